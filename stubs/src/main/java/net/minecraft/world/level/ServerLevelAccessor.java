// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** What spawn rules may read of a server level. */
public interface ServerLevelAccessor extends LevelReader {
    ServerLevel getLevel();

    int getSeaLevel();

    int getMaxLocalRawBrightness(BlockPos pos);

    /** The light at {@code pos} with the sky darkened by {@code skyDarken}. */
    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(0, getMaxLocalRawBrightness(pos) - skyDarken);
    }
}
