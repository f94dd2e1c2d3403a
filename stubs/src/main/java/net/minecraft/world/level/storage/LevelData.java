// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelData
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** What a level's save knows of itself; only the respawn data in the stand-in. */
public interface LevelData {
    /** Where players respawn, and facing which way. */
    record RespawnData(GlobalPos globalPos, float yaw, float pitch) {
        public static RespawnData of(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
            return new RespawnData(GlobalPos.of(dimension, pos.immutable()), yaw, pitch);
        }

        public ResourceKey<Level> dimension() { return globalPos.dimension(); }

        public BlockPos pos() { return globalPos.pos(); }
    }

    /** Whether the world is hardcore: one life. */
    default boolean isHardcore() {
        // Always false in this stub, whereas Minecraft's interface leaves isHardcore to each
        // implementation.
        return false;
    }
}
