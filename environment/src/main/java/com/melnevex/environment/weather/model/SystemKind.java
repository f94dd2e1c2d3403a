/*
 * Names the three kinds of pressure system a Systems slot can produce.
 */
package com.melnevex.environment.weather.model;

/** The kinds of surface pressure system. */
public enum SystemKind {
    HIGH, LOW, WAVE
}
