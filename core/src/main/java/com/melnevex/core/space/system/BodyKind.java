package com.melnevex.core.space.system;

/** What a catalogued body is. */
public enum BodyKind {
    /** Silicate world. */
    ROCKY,
    /** A world mostly covered by sea. */
    OCEAN,
    /** Ice world. */
    ICE,
    /** A dry silicate world. */
    DESERT,
    /** A silicate world without air or water to speak of. */
    BARREN,
    HOTHOUSE,          // Venus-like
    DWARF,
    ICE_GIANT,
    GAS_GIANT,
    /** A field of small bodies; its ring holds its extent. */
    BELT,
    /** A stellar-mass black hole. */
    BLACK_HOLE;

    /**
     * Only landing on these kinds is allowed; Body rejects a landing profile on any other.
     */
    public boolean solid() { return this != HOTHOUSE && this != ICE_GIANT && this != GAS_GIANT && this != BELT && this != BLACK_HOLE; }

    public boolean giant() { return this == ICE_GIANT || this == GAS_GIANT; }
}
