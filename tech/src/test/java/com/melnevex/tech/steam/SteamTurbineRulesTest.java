/*
 * Checks the turbine's current cap when its buffer is empty.
 */
package com.melnevex.tech.steam;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The turbine's rules: it offers no more current than its buffer and one cycle's burn pay for. */
class SteamTurbineRulesTest {
    @Test
    void anEmptyBufferOffersOnlyWhatOneCyclesSteamPays() {
        // burn() takes at most 30 mB a cycle: 30 x 400 mJ over 5 ticks at 24 V is 2,000 mA.
        assertEquals(2_000, SteamTurbineBlockEntity.payableMilliamps(0, 1_000));
    }
}
