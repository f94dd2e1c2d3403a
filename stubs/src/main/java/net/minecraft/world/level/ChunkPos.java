// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** A chunk column's coordinates: block coordinates divided by 16. */
public record ChunkPos(int x, int z) {

    /** Whether chunk coordinates lie inside the world's bounds. */
    public static boolean isValid(int x, int z) {
        return Math.abs(x) <= 1875000 && Math.abs(z) <= 1875000;
    }

    public static ChunkPos containing(BlockPos pos) {
        return new ChunkPos(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /** x in the low 32 bits, z in the high. */
    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    /** The packed chunk position of a block. */
    public static long pack(BlockPos pos) {
        return pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long pack() {
        return pack(x, z);
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32 & 0xFFFFFFFFL);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos(getX(packed), getZ(packed));
    }

    public int getMinBlockX() {
        return SectionPos.sectionToBlockCoord(x);
    }

    public int getMinBlockZ() {
        return SectionPos.sectionToBlockCoord(z);
    }

    public int getMiddleBlockX() {
        return getMinBlockX() + 8;
    }

    public int getMiddleBlockZ() {
        return getMinBlockZ() + 8;
    }

    public int getMaxBlockX() {
        return (x << 4) + 15;
    }

    public int getMaxBlockZ() {
        return (z << 4) + 15;
    }

    /** The block at the chunk's middle column, at that height. */
    public net.minecraft.core.BlockPos getMiddleBlockPosition(int y) {
        return new net.minecraft.core.BlockPos(getMiddleBlockX(), y, getMiddleBlockZ());
    }
}
