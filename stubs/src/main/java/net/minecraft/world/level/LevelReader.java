// Stand-in for Minecraft's net.minecraft.world.level.LevelReader
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Read access to a level's blocks. */
public interface LevelReader extends BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** The chunk at chunk coordinates; the stand-in's readers are levels, which make chunks on demand. */
    default net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ) {
        if (this instanceof Level level) return level.getChunk(chunkX, chunkZ);
        // Other readers throw in this stub, unlike Minecraft, where every reader supplies its
        // chunks.
        throw new UnsupportedOperationException("Not a level: " + this);
    }

    /** The highest block y; levels answer with their own. */
    default int getMaxY() {
        return this instanceof Level level ? level.getMaxY() : 319;
    }

    /** Whether no other living entity's box overlaps {@code entity}'s. */
    default boolean isUnobstructed(net.minecraft.world.entity.Entity entity) {
        return !(this instanceof Level level) || level.getEntities(entity, entity.getBoundingBox(),
                other -> other instanceof net.minecraft.world.entity.LivingEntity && other.isAlive()).isEmpty();
    }

    /** The light at {@code pos} with the sky darkened by {@code skyDarken}: full light off a level (a level answers its own). */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        // Always full light in this stub, unlike Minecraft, which asks the light engine.
        return 15;
    }

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }
}
