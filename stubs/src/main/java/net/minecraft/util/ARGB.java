// Stand-in for Minecraft's net.minecraft.util.ARGB
package net.minecraft.util;

/** Packed 32-bit ARGB colour arithmetic. */
public final class ARGB {
    private ARGB() {}

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    public static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    /** The RGB with the given alpha (0..255). */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | (rgb & 0xFFFFFF);
    }

    /** The RGB with the alpha of {@code alpha} (0..1). */
    public static int color(float alpha, int rgb) {
        return color(Math.round(Math.clamp(alpha, 0f, 1f) * 255f), rgb);
    }

    /** White with the alpha of {@code alpha} (0..1). */
    public static int white(float alpha) {
        return color(Math.round(Math.clamp(alpha, 0f, 1f) * 255f), 0xFFFFFF);
    }

    /** The colour with its alpha scaled by {@code factor} (0..1). */
    public static int multiplyAlpha(int color, float factor) {
        return color(Math.round(alpha(color) * Math.clamp(factor, 0f, 1f)), color);
    }

    /** Blends channel by channel from {@code a} (t = 0) to {@code b} (t = 1) in sRGB space. */
    /** Blends two linear colours through sRGB space by {@code t}. */
    public static org.joml.Vector3fc srgbLerp(float t, org.joml.Vector3fc a, org.joml.Vector3fc b) {
        return new org.joml.Vector3f(
                linear(lerpSrgb(t, srgb(a.x()), srgb(b.x()))),
                linear(lerpSrgb(t, srgb(a.y()), srgb(b.y()))),
                linear(lerpSrgb(t, srgb(a.z()), srgb(b.z()))));
    }

    private static float lerpSrgb(float t, float a, float b) {
        return a + (b - a) * t;
    }

    private static float srgb(float linear) {
        return linear <= 0.0031308F ? linear * 12.92F : (float) (1.055 * Math.pow(linear, 1 / 2.4) - 0.055);
    }

    private static float linear(float srgb) {
        return srgb <= 0.04045F ? srgb / 12.92F : (float) Math.pow((srgb + 0.055) / 1.055, 2.4);
    }

}
