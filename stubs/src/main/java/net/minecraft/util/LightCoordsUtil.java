// Stand-in for Minecraft's net.minecraft.util.LightCoordsUtil
package net.minecraft.util;

/** Packed light: block light in bits 4-7, sky light in bits 20-23. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    /** The packed block and sky light at a position of a level. */
    public static int getLightCoords(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return pack(level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos),
                level.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
    }

    /** The packed block and sky light at a position of a meshing region. */
    public static int getLightCoords(net.minecraft.client.renderer.block.BlockAndTintGetter region,
            net.minecraft.core.BlockPos pos) {
        return pack(region.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos),
                region.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
    }

    public static int pack(int block, int sky) {
        return (block & 0xF) << 4 | (sky & 0xF) << 20;
    }

    public static int block(int packed) {
        return (packed >> 4) & 0xF;
    }

    public static int sky(int packed) {
        return (packed >> 20) & 0xF;
    }

    public static int withBlock(int packed, int block) {
        return pack(block, sky(packed));
    }

    /** The brighter of each channel. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }
}
