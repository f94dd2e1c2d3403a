package com.melnevex.portals.client;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The dynamic texture behind a planet's map, allocated on demand and released
 * when closed or replaced.
 */
final class PlanetMapTexture implements AutoCloseable {

    private final Identifier id;
    private @Nullable DynamicTexture texture;
    private @Nullable PlanetMap map;

    PlanetMapTexture(String name) {
        // Every texture from this object shares one id, so a new upload replaces the earlier one
        // under the same key.
        this.id = Identifier.fromNamespaceAndPath(MelneVexPortals.MOD_ID, "dynamic/" + name);
    }

    /** Allocate and upload {@code next} in its own colours. */
    void show(PlanetMap next) {
        show(next, next.colors());
    }

    /**
     * Allocate and upload {@code next} coloured with {@code rgb}, one colour per
     * cell in row order.
     */
    void show(PlanetMap next, int[] rgb) {
        // rgb must hold at least width × height colours; in a 4 × 2 map, cell (3, 1) reads index 1
        // × 4 + 3 = 7. The alpha byte is forced opaque whatever rgb holds.
        NativeImage image = new NativeImage(next.width, next.height, false);
        for (int y = 0; y < next.height; y++) {
            for (int x = 0; x < next.width; x++) {
                image.setPixel(x, y, 0xFF_000000 | rgb[y * next.width + x]);
            }
        }
        // The old texture is released only after the new image is built, just before registering
        // the new one under the same id.
        close();
        texture = new DynamicTexture(id::toString, image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        map = next;
    }

    @Nullable PlanetMap map() {
        return map;
    }

    Identifier id() {
        return id;
    }

    boolean ready() {
        return texture != null;
    }

    @Override
    public void close() {
        // Calling this twice, or before any upload, does nothing. The map reference is kept after
        // closing.
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
    }
}
