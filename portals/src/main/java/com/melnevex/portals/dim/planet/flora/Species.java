package com.melnevex.portals.dim.planet.flora;

import java.util.List;

/**
 * One species of tree: its wood, its crown form and the numbers that shape
 * its trunk, branches, crown and roots.
 */
public record Species(
        String name,
        Wood wood,
        Form form,
        /** Trunk height range. */
        int minHeight,
        int maxHeight,
        /** Trunk width. */
        double width,
        /** Fraction of the trunk that runs bare below the crown. */
        double clear,
        /** Height from which the trunk is built thick. */
        int thickFrom,
        /** Angle in degrees at which branches leave the trunk. */
        double branchAngle,
        /** Curl of the branch tips: negative droops, positive turns up. */
        double tipCurve,
        /** Levels of branching. */
        int depth,
        /** Crown size across. */
        double leafRadius,
        /** Crown height. */
        double leafHeight,
        /** How crooked the growth is. */
        double gnarl,
        /** Species scale for the slope response. */
        double sweep,
        /** Number of roots. */
        int roots,
        /** Flare at the trunk base. */
        double buttress,
        /** Amount of vines. */
        double vines,
        /** Whether the species tolerates cold; {@link Groves.Grove#hardy} picks
         *  only these. */
        boolean hardy,
        /** How far the trunk may lean. */
        double lean
) {

    /** Which wood this species grows. */
    public enum Wood {
        /**
         * Spruce wood also serves pine and fir, and conifer() keys on it rather than on the form.
         */
        OAK, BIRCH, SPRUCE, DARK_OAK,
        JUNGLE, ACACIA, CHERRY, POPLAR
    }

    /** How the crown assembles. */
    public enum Form {
        /** Spruce and fir spires. */
        CONIFER,
        /** A leading stem that keeps going. */
        LEADER,
        /** A wide, spreading crown. */
        SPREADING,
        /** A broad flat deck: acacia umbrellas. */
        UMBRELLA
    }

    /**
     * Argument order follows the record components; a swapped neighbour still compiles, since many
     * share a type.
     */
    public static final Species OAK = new Species("oak", Wood.OAK, Form.SPREADING,
            7, 15, 0.82, 0.26, 0, 58.0, 0.05, 3, 2.3, 1.8, 0.6, 1.0, 4, 0.25, 0.0, false, 5.0);
    public static final Species BIRCH = new Species("birch", Wood.BIRCH, Form.LEADER,
            8, 15, 0.46, 0.28, 0, 38.0, -0.07, 2, 2.2, 1.8, 0.2, 1.0, 2, 0.0, 0.0, false, 4.0);
    /**
     * Spruce has thickFrom 21, inside its 9 to 24 height range, unlike most species at 0 or 1.
     */
    public static final Species SPRUCE = new Species("spruce", Wood.SPRUCE, Form.CONIFER,
            9, 24, 0.44, 0.08, 21, 95.0, 0.12, 1, 1.4, 1.0, 0.1, 1.5, 3, 0.2, 0.0, true, 2.0);
    /** Spruce wood with a leader crown and a tall bare stem. */
    public static final Species PINE = new Species("pine", Wood.SPRUCE, Form.LEADER,
            12, 22, 0.55, 0.62, 0, 66.0, 0.14, 2, 2.3, 0.9, 0.35, 1.3, 3, 0.1, 0.0, true, 5.0);
    /** A slender spruce-wood conifer. */
    public static final Species FIR = new Species("fir", Wood.SPRUCE, Form.CONIFER,
            8, 18, 0.24, 0.04, 0, 85.0, 0.10, 1, 1.2, 1.0, 0.05, 1.5, 3, 0.1, 0.0, true, 1.0);
    public static final Species DARK_OAK = new Species("dark_oak", Wood.DARK_OAK, Form.SPREADING,
            7, 12, 1.0, 0.30, 1, 68.0, 0.02, 3, 2.7, 1.9, 0.4, 0.8, 5, 0.45, 0.0, false, 3.0);
    public static final Species JUNGLE = new Species("jungle", Wood.JUNGLE, Form.SPREADING,
            7, 30, 0.55, 0.62, 17, 50.0, 0.08, 2, 2.7, 1.5, 0.2, 1.0, 6, 1.0, 0.28, false, 3.0);
    /**
     * Acacia's lean of 14 is the largest of all species.
     */
    public static final Species ACACIA = new Species("acacia", Wood.ACACIA, Form.UMBRELLA,
            6, 10, 1.3, 0.40, 0, 55.0, 0.05, 2, 3.3, 0.9, 0.3, 1.0, 3, 0.10, 0.0, false, 14.0);
    public static final Species CHERRY = new Species("cherry", Wood.CHERRY, Form.SPREADING,
            7, 11, 1.0, 0.25, 0, 52.0, -0.06, 3, 2.5, 1.6, 0.5, 1.0, 4, 0.1, 0.0, false, 5.0);
    public static final Species SWAMP_OAK = new Species("swamp_oak", Wood.OAK, Form.SPREADING,
            5, 9, 1.0, 0.35, 0, 64.0, -0.02, 2, 2.5, 1.3, 0.5, 1.0, 5, 0.4, 0.35, false, 8.0);

    /** Tall and slender with a small crown. */
    public static final Species POPLAR = new Species("poplar", Wood.POPLAR, Form.LEADER,
            10, 17, 0.26, 0.30, 0, 24.0, 0.10, 2, 1.6, 2.2, 0.1, 1.0, 3, 0.0, 0.0, false, 2.0);

    /** Every species. */
    public static final List<Species> ALL = List.of(OAK, BIRCH, SPRUCE, PINE, FIR,
            DARK_OAK, JUNGLE, ACACIA, CHERRY, SWAMP_OAK, POPLAR);

    /** Whether this species grows spruce wood. */
    public boolean conifer() {
        // True for spruce, pine and fir, and not tied to the CONIFER form.
        return wood == Wood.SPRUCE;
    }
}
