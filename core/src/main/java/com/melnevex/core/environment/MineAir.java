package com.melnevex.core.environment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Seam for the gas held in mines. An installed model answers when there is
 * one; otherwise {@link #STATIC} reads the pocket gas from {@link Underground}.
 */
public interface MineAir {
    /** Metres of rock cover below which no pocket gas is held. */
    double POCKET_COVER_M = 40.0;

    /**
     * The gas mix held at {@code standPos}, which sits under {@code coverM} metres
     * of rock; null where no mine gas is known.
     */
    @Nullable GasMix gas(Level level, BlockPos standPos, double coverM);

    /**
     * Adds {@code m3} cubic metres of {@code released} gas at {@code pos}. Does
     * nothing by default.
     */
    default void release(Level level, BlockPos pos, GasMix released, double m3) {}

    /** A vent at {@code pos} moves {@code m3PerSecond}; ignored by default. */
    default void ventilate(Level level, BlockPos pos, double m3PerSecond) {}

    /** The ventilation at {@code pos}; zero by default. */
    default double ventilation(Level level, BlockPos pos) {
        return 0.0;
    }

    /**
     * Reads the mix of the underground pocket at the position once the cover
     * reaches {@link #POCKET_COVER_M}; null otherwise or where there is no pocket.
     */
    MineAir STATIC = (level, standPos, coverM) -> {
        // Pocket gas is only read under at least 40 m of cover; shallower positions answer null.
        if (coverM < POCKET_COVER_M) return null;
        Underground.Pocket pocket = Underground.of(level)
                .pocket(level, standPos.getX(), standPos.getY(), standPos.getZ());
        // Null where Underground finds no pocket at the position.
        return pocket == null ? null : pocket.mix();
    };

    /** The installed model, or {@link #STATIC} when there is none. */
    static MineAir of(Level level) {
        MineAir installed = Holder.INSTALLED.get();
        // Falls back to STATIC, so callers never see a null model; its release and ventilate do
        // nothing.
        return installed != null ? installed : STATIC;
    }

    static void install(MineAir air) {
        Holder.INSTALLED.set(air);
    }

    final class Holder {
        private static final java.util.concurrent.atomic.AtomicReference<MineAir> INSTALLED =
                new java.util.concurrent.atomic.AtomicReference<>();

        private Holder() {
        }
    }
}
