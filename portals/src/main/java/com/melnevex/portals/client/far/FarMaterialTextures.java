package com.melnevex.portals.client.far;

import java.nio.ByteBuffer;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Per material texture data for the far mesh's uniform block: the sprite's atlas window,
 * its texel size and the alpha-weighted mean colour of its texels. Rows follow
 * {@link FarMaterial} declaration order and are recomputed only when a material's sprite
 * changes.
 */
final class FarMaterialTextures {

    /**
     * Row order and the uniform block layout follow FarMaterial ordinals, so reordering the enum
     * moves every row.
     */
    static final int COUNT = FarMaterial.values().length;
    /** Three {@code vec4}s per material. */
    static final int UBO_SIZE = COUNT * 3 * 16;

    private final TextureAtlasSprite[] sprites = new TextureAtlasSprite[COUNT];

    // Three blocks of COUNT vec4s: atlas bounds (u0, v0, width, height), texel size with
    // filter radius, and mean colour.
    private final float[] data = new float[COUNT * 12];

    /**
     * Writes the block atlas sprites' data into the buffer.
     */
    void write(TextureAtlas atlas, ByteBuffer buffer) {
        write(atlas::getSprite, buffer);
    }

    /**
     * As {@link #write(TextureAtlas, ByteBuffer)}, resolving sprites through the supplied
     * lookup.
     */
    void write(java.util.function.Function<Identifier, TextureAtlasSprite> lookup,
            ByteBuffer buffer) {
        for (FarMaterial material : FarMaterial.values()) {
            int i = material.ordinal();
            TextureAtlasSprite sprite = lookup.apply(material.sprite);
            // Identity check: a row is recomputed only when the lookup returns a different sprite
            // object, so the texel scan runs once per sprite.
            if (sprites[i] != sprite) {
                sprites[i] = sprite;
                put(i, sprite);
            }
        }
        // The whole array is written every call, all of COUNT * 12 floats (UBO_SIZE bytes), so the
        // buffer needs that much room remaining.
        for (float value : data) {
            buffer.putFloat(value);
        }
    }

    private void put(int i, TextureAtlasSprite sprite) {
        int bounds = i * 4;
        // Each block is COUNT vec4s long: with five materials, material 2's size row starts at 20
        // + 8 = 28 and its colour row at 40 + 8 = 48.
        int size = COUNT * 4 + bounds;
        int average = COUNT * 8 + bounds;
        data[bounds] = sprite.getU0();
        data[bounds + 1] = sprite.getV0();
        data[bounds + 2] = sprite.getU1() - sprite.getU0();
        data[bounds + 3] = sprite.getV1() - sprite.getV0();
        int width = sprite.contents().width();
        int height = sprite.contents().height();
        data[size] = width;
        data[size + 1] = height;
        // Filter radius is half the shorter side but never below one texel: a 16x16 sprite gives
        // 8, a 1x1 sprite gives 1.
        data[size + 2] = Math.max(1.0f, Math.min(width, height) / 2.0f);
        // Alpha-weighted mean colour of the first frame.
        long r = 0;
        long g = 0;
        long b = 0;
        long weight = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = sprite.getPixelRGBA(0, x, y);
                int alpha = pixel >>> 24;
                // Colour channels are weighted by alpha, so transparent texels add nothing to the
                // mean.
                r += (long) ((pixel >> 16 & 0xFF) * alpha);
                g += (long) ((pixel >> 8 & 0xFF) * alpha);
                b += (long) ((pixel & 0xFF) * alpha);
                weight += alpha;
            }
        }
        // A fully transparent sprite has zero weight; clamping to one yields black rather than
        // NaN. The extra 255 maps the 0..255 sums into 0..1.
        float divisor = Math.max(1L, weight) * 255.0f;
        data[average] = r / divisor;
        data[average + 1] = g / divisor;
        data[average + 2] = b / divisor;
        data[average + 3] = 1.0f;
    }
}
