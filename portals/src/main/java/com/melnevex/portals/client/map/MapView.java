package com.melnevex.portals.client.map;

/**
 * Viewport projection between screen pixels, world blocks and map texels,
 * given a centre in blocks, a scale in screen pixels per block, the panel
 * rectangle, the map's size in blocks and its texture's size in texels.
 */
public record MapView(double centerX, double centerZ, double scale,
                      int left, int top, int width, int height,
                      int blocksX, int blocksZ,
                      int texW, int texH) {

    public double screenX(double blockX) {
        return left + width / 2.0 + (blockX - centerX) * scale;
    }

    public double screenY(double blockZ) {
        return top + height / 2.0 + (blockZ - centerZ) * scale;
    }

    /**
     * This is the inverse of screenX, so a scale of zero yields an infinite or NaN result.
     */
    public double blockX(double screenX) {
        return centerX + (screenX - left - width / 2.0) / scale;
    }

    public double blockZ(double screenY) {
        return centerZ + (screenY - top - height / 2.0) / scale;
    }

    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    /** How many blocks one texel's whole side spans, per axis. */
    public double blocksPerTexelX() {
        return blocksX / (double) texW;
    }

    public double blocksPerTexelZ() {
        return blocksZ / (double) texH;
    }

    /** Screen pixels per texel along x. */
    public double pixelsPerTexel() {
        // This uses the x axis only, so it matches the z axis only when the blocks-per-texel
        // ratios of both axes are equal.
        return scale * blocksPerTexelX();
    }

    /** Block offsets in texel offsets. */
    public double texelX(double blockX) {
        // This converts an offset, not an absolute position: no origin is subtracted, so 64 blocks
        // at 4 blocks per texel become 16 texels.
        return blockX / blocksPerTexelX();
    }

    public double texelZ(double blockZ) {
        return blockZ / blocksPerTexelZ();
    }
}
