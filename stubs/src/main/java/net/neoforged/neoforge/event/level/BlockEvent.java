// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** Events about a block at a position. */
public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** An entity placed a block; cancelling it takes the block back. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final net.neoforged.neoforge.common.util.BlockSnapshot blockSnapshot;
        private final @Nullable Entity entity;

        /** The block now standing where {@code blockSnapshot} was taken. */
        public EntityPlaceEvent(net.neoforged.neoforge.common.util.BlockSnapshot blockSnapshot, BlockState placedAgainst,
                @Nullable Entity entity) {
            // placedAgainst is ignored in this stub, which has no getPlacedAgainst(); NeoForge
            // keeps it.
            super((Level) blockSnapshot.getLevel(), blockSnapshot.getPos(), blockSnapshot.getCurrentState());
            this.blockSnapshot = blockSnapshot;
            this.entity = entity;
        }

        /** The block as it stood before the placement. */
        public net.neoforged.neoforge.common.util.BlockSnapshot getBlockSnapshot() {
            return blockSnapshot;
        }

        public @Nullable Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

    }

    /** A block changed and is about to tell its neighbours; cancelling keeps them from hearing. */
    public static class NeighborNotifyEvent extends BlockEvent implements ICancellableEvent {
        /**
         * This stub takes no notified sides and no forceRedstoneUpdate flag, unlike NeoForge,
         * which has getNotifiedSides() and getForceRedstoneUpdate().
         */
        public NeighborNotifyEvent(Level level, BlockPos pos, BlockState state) {
            super(level, pos, state);
        }
    }

}
