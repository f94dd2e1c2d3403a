// Stand-in for Minecraft's net.minecraft.core.QuartPos
package net.minecraft.core;

/** Quarter-chunk positions: biomes are stored every four blocks. */
public final class QuartPos {
    private QuartPos() {
    }


    public static int toBlock(int quart) {
        return quart << 2;
    }
}
