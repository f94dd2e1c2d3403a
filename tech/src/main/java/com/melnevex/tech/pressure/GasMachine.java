/*
 * Lists the three gas machine kinds with the lowest tier each is made at, and builds each kind's
 * per-tier ratings on first request.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierTable;

import java.util.Locale;

/**
 * The three gas machines: the compressor (fills vessels with air from the
 * intake), the air separator (splits air into oxygen and nitrogen, and pulls
 * helium) and the gas blender (mixes a target gas from supplies and air).
 */
public enum GasMachine {
    COMPRESSOR(Tier.T2),
    AIR_SEPARATOR(Tier.T3),
    GAS_BLENDER(Tier.T3);

    private final Tier first;
    /**
     * This stays null until table() first runs, and every later call then reuses it.
     */
    private TierTable<GasMachineTier> table;

    GasMachine(Tier first) {
        this.first = first;
    }

    /** The lowest tier the machine is made at. */
    public Tier first() {
        return first;
    }

    /** The machine family's id, e.g. "gas_blender". */
    public String id() {
        // The id is the lower-cased constant name, so AIR_SEPARATOR gives air_separator.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Every tier's ratings. */
    public TierTable<GasMachineTier> table() {
        if (table == null) table = TierTable.of(t -> GasMachineTier.make(this, t));
        return table;
    }
}
