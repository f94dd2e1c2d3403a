// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer
package net.minecraft.world.level.chunk;

/** The light values of one section: a level 0..15 per block. */
public class DataLayer {
    private final byte[] data = new byte[4096];

    public int get(int x, int y, int z) {
        return data[y << 8 | z << 4 | x];
    }

    public void set(int x, int y, int z, int value) {
        data[y << 8 | z << 4 | x] = (byte) value;
    }
}
