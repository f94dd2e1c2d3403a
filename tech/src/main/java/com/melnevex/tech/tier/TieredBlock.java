package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

/** A block that is one tier of a family. */
public interface TieredBlock {

    /**
     * The tier this block stands at within its family.
     */
    Tier tier();

    /** The family this block is one tier of. */
    TierFamily<?, ?> tierFamily();
}
