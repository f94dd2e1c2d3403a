// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.UVPair
package net.minecraft.client.model.geom.builders;

/** A texture coordinate pair, packed into a long as two float bit patterns. */
public record UVPair(float u, float v) {
    public static long pack(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | (Float.floatToIntBits(v) & 0xFFFFFFFFL);
    }


}
