// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AtlasManager
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The client's texture atlases, by id. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /** The atlas of that id, made empty on first use. */
    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // Never throws, unlike Minecraft for an unknown id.
        return atlases.computeIfAbsent(id, TextureAtlas::new);
    }
}
