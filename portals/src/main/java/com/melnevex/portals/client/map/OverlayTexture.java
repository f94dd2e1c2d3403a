package com.melnevex.portals.client.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A dynamic texture filled from an ARGB buffer and registered under its own
 * id. It is drawn with nearest filtering, or with linear filtering when
 * created smooth.
 */
public final class OverlayTexture implements AutoCloseable {

    private final Identifier id;
    private final boolean smooth;
    private @Nullable DynamicTexture texture;
    private int width;
    private int height;
    private @Nullable Object shown;

    public OverlayTexture(String name, boolean smooth) {
        this.id = Identifier.fromNamespaceAndPath("melnevex_portals", "dynamic/" + name);
        this.smooth = smooth;
    }

    /**
     * Uploads {@code argb} as the texture's pixels and records {@code key}
     * as shown; the texture is recreated when the size changes.
     */
    public void show(Object key, int[] argb, int w, int h) {
        // A size change forces close() first, which releases the old registration under the same
        // id before the new texture takes it.
        if (texture == null || w != this.width || h != this.height) {
            close();
            texture = new DynamicTexture(id::toString, w, h, false);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            this.width = w;
            this.height = h;
        }
        NativeImage image = texture.getPixels();
        // When no pixel image is available, the method returns before the upload, so shown keeps
        // its previous key.
        if (image == null) {
            return;
        }
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // The buffer is row-major with a stride of w and must hold at least w × h values,
                // or the copy throws.
                image.setPixel(i, j, argb[j * w + i]);
            }
        }
        texture.upload();
        // Shown is set only after a successful upload, so ready() reports true only once the
        // pixels are on the GPU.
        shown = key;
    }

    public @Nullable Object shown() {
        return this.shown;
    }

    public boolean ready() {
        return texture != null && shown != null;
    }

    /**
     * Blits the texture's uv rectangle over the given screen rectangle; a
     * no-op before the first show.
     */
    public void draw(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                     float u0, float u1, float v0, float v1) {
        if (texture == null) {
            return;
        }
        // The smooth path binds a linear, repeating sampler directly; the other path blits by id
        // with its default filtering.
        if (smooth) {
            g.blit(texture.getTextureView(),
                    RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR),
                    x0, y0, x1, y1, u0, u1, v0, v1);
        } else {
            g.blit(id, x0, y0, x1, y1, u0, u1, v0, v1);
        }
    }

    @Override
    public void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
        // Shown is cleared even when no texture exists, so ready() is false after any close.
        shown = null;
    }
}
