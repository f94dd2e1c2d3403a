// Stand-in for Minecraft's net.minecraft.core.SectionPos
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

/** A 16-block cube of the world, by section coordinates. */
public record SectionPos(int x, int y, int z) {

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(ChunkPos chunk, int y) {
        return new SectionPos(chunk.x(), y, chunk.z());
    }

    public static SectionPos of(long packed) {
        return new SectionPos(x(packed), y(packed), z(packed));
    }

    /** x in 22 bits, z in 22 bits, y in 20 bits. */
    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }

    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }

    public int minBlockX() {
        return sectionToBlockCoord(x);
    }

    public int minBlockY() {
        return sectionToBlockCoord(y);
    }

    public int minBlockZ() {
        return sectionToBlockCoord(z);
    }

    public static int blockToSectionCoord(double block) { return blockToSectionCoord((int) Math.floor(block)); }

    /** The lowest-corner block of the section. */
    public net.minecraft.core.BlockPos origin() {
        return new net.minecraft.core.BlockPos(sectionToBlockCoord(x), sectionToBlockCoord(y), sectionToBlockCoord(z));
    }

    /** Blocks along each side of a section. */
    public static final int SECTION_SIZE = 16;

    /** The packed section moved by whole sections. */
    public static long offset(long packed, int dx, int dy, int dz) {
        return asLong(x(packed) + dx, y(packed) + dy, z(packed) + dz);
    }
}
