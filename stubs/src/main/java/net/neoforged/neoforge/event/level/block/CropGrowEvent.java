// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.CropGrowEvent
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/** Fired when a crop would grow. */
public abstract class CropGrowEvent extends Event {
    private final Level level;
    private final BlockPos pos;

    /**
     * The state is ignored in this stub; NeoForge keeps it for getState().
     */
    protected CropGrowEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /** Before the growth: a listener may hold it back, or force it. */
    public static class Pre extends CropGrowEvent {
        /** Whether the crop grows: as the game decides, always, or not at all. */
        public enum Result { GROW, DEFAULT, DO_NOT_GROW }

        private Result result = Result.DEFAULT;

        public Pre(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }

        /**
         * There is no getResult() here, unlike NeoForge.
         */
        public void setResult(Result result) { this.result = result; }
    }
}
