// Stand-in for Minecraft's net.minecraft.world.level.chunk.UpgradeData
package net.minecraft.world.level.chunk;

/** Fixes a chunk saved by an older version needs when it loads; {@link #EMPTY} needs none. */
public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }

}
