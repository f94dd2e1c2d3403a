// Stand-in for Minecraft's net.minecraft.world.level.chunk.DataLayer
package net.minecraft.world.level.chunk;

/** The light values of one section: a level 0..15 per block. */
public class DataLayer {
    /**
     * One byte per block, 4096 in all, unlike Minecraft's layer, which packs two 4-bit levels into
     * each of 2048 bytes.
     */
    private final byte[] data = new byte[4096];

    public int get(int x, int y, int z) {
        return data[y << 8 | z << 4 | x];
    }

    /** Whether no light was set in the section. */
    public boolean isEmpty() {
        for (byte b : data) if (b != 0) return false;
        return true;
    }

    /** Whether every block of the section holds the same light. */
    public boolean isDefinitelyHomogenous() {
        for (byte b : data) if (b != data[0]) return false;
        return true;
    }

    public DataLayer copy() {
        DataLayer copy = new DataLayer();
        System.arraycopy(data, 0, copy.data, 0, data.length);
        return copy;
    }

    /** The light values as stored, one byte per block. */
    public byte[] getData() {
        return data.clone();
    }
}
