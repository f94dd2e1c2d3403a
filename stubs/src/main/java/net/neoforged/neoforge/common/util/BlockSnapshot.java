// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it stood at a position, so a change there can be undone. */
public final class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state) {
        this(dimension, level, pos, state, 3);
    }

    private final int flags;

    /**
     * The dimension is dropped and no block entity data is kept, unlike NeoForge's snapshot, which
     * keeps both.
     */
    private BlockSnapshot(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, BlockState state, int flags) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.flags = flags;
    }

    /** The block at {@code pos} now, about to be changed with the given update flags. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos, int flags) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos), flags);
    }

    /** The update flags of the change the snapshot was taken for. */
    public int getFlags() {
        return flags;
    }

    /** The block at {@code pos} now. */
    public static BlockSnapshot create(ResourceKey<Level> dimension, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }


    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state taken. */
    public BlockState getState() {
        return state;
    }

    /** The state at the position now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Puts the taken state back. */
    public boolean restore(int flags) {
        // Sets only the block state; NeoForge also puts back the saved block entity data.
        return level.setBlock(pos, state, flags);
    }
}
