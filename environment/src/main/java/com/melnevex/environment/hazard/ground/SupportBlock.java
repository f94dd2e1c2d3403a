/*
 * Marks roof supports for the ground-strain code. Each block holds one fixed Kind, and that Kind's
 * radius decides how far across the block holds the roof.
 */
package com.melnevex.environment.hazard.ground;

import net.minecraft.world.level.block.Block;

/**
 * A ground support: it carries the roof over every open column within its {@link Kind#radius()}
 * (measured across, whatever the height), so the span it covers takes no strain, and rock
 * bursts never throw it.
 */
public class SupportBlock extends Block {

    /** The kinds of support, by how far across they carry the roof. */
    public enum Kind {
        /**
         * Steel sets reach furthest at 4 blocks, timber props reach 3 and roof bolts only 2.
         */
        TIMBER_PROP(3), STEEL_SET(4), ROOF_BOLT(2);

        private final int radius;

        Kind(int radius) {
            this.radius = radius;
        }

        /** Blocks across within which this support carries the roof. */
        public int radius() {
            return radius;
        }
    }

    /**
     * Set at construction, so one block instance always stands for one kind.
     */
    private final Kind kind;

    public SupportBlock(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
