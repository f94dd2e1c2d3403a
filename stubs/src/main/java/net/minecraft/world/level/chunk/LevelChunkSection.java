// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** One 16-block cube of a chunk, read from the level's blocks. */
public class LevelChunkSection {
    private final Level level;
    private final SectionPos pos;

    public LevelChunkSection(Level level, SectionPos pos) {
        this.level = level;
        this.pos = pos;
        this.states = null;
        this.biomes = null;
    }

    /** A section holding its own blocks, apart from any level, as a generator builds one. */
    public LevelChunkSection(PalettedContainer<BlockState> states, Object biomes) {
        this.level = null;
        this.pos = null;
        this.states = states;
        this.biomes = biomes;
    }

    final PalettedContainer<BlockState> states;
    private final Object biomes;

    /** The biomes of the section; carried over when a generator replaces its blocks. */
    public PalettedContainer<?> getBiomes() {
        return (PalettedContainer<?>) biomes;
    }

    /** Sets a block at local coordinates 0..15 and gives back the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean locked) {
        if (states != null) return states.getAndSet(x, y, z, state);
        BlockPos at = new BlockPos(pos.minBlockX() + x, pos.minBlockY() + y, pos.minBlockZ() + z);
        BlockState old = level.getBlockState(at);
        // Writes straight into the level with flag 2 and ignores locked, unlike Minecraft's
        // section, which only changes its own container and block counts.
        level.setBlock(at, state, 2);
        return old;
    }

    /** The block at local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        if (states != null) return states.get(x, y, z);
        return level.getBlockState(new BlockPos(pos.minBlockX() + x, pos.minBlockY() + y, pos.minBlockZ() + z));
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    /** Whether any block of the section matches. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (test.test(getBlockState(x, y, z))) return true;
        return false;
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    /** The section's blocks; for a section of a level, a copy taken now. */
    public PalettedContainer<BlockState> getStates() {
        // For a section of a level this is a snapshot, so edits to it never reach the level,
        // unlike Minecraft, which hands back the section's own container.
        if (states != null) return states;
        PalettedContainer<BlockState> copy = new PalettedContainer<>(
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                Strategy.createForBlockStates(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY));
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    copy.getAndSet(x, y, z, getBlockState(x, y, z));
        return copy;
    }
}
