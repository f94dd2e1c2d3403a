/*
 * Boxes one mutable value so that a frame and its closures share updates to it.
 */
package com.melnevex.tech.volt;

/** A box for one variable, shared between a frame and the closures that captured it. */
final class Cell {
    Object value;

    Cell(Object value) {
        this.value = value;
    }
}
