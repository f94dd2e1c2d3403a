/*
 * Checks that the milk label trims the owner's name and uses "Someone's" when the name is blank or
 * null.
 */
package com.melnevex.core.status;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The label a milk bottle wears. */
class MilkTest {
    @Test
    void aBlankNameIsSomeonesAndANameIsStripped() {
        assertEquals("Someone's milk", Milk.label(" "));
        assertEquals("Someone's milk", Milk.label(null));
        assertEquals("Bessie's milk", Milk.label(" Bessie "));
    }
}
