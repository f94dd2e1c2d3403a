/*
 * Orders a glyph's tiers; Access.rankFor maps each tier to the rank that opens it.
 */
package com.melnevex.magic.glyph;

/** A glyph's tier within its school: I is the first learned, III the last. */
public enum Tier {
    I, II, III
}
