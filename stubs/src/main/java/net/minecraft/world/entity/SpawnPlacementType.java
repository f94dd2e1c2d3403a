// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementType
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/** Where a mob of a type may be placed when it spawns naturally. */
@FunctionalInterface
public interface SpawnPlacementType {
    boolean isSpawnPositionOk(LevelReader level, BlockPos pos, EntityType<?> type);
}
