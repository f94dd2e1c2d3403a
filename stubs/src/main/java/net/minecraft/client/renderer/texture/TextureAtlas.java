// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Many sprites packed into one texture; a name it lacks gives the missing-texture sprite. */
public class TextureAtlas extends AbstractTexture {
    private static final Identifier MISSING = Identifier.withDefaultNamespace("missingno");

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing = new TextureAtlasSprite(new SpriteContents(MISSING, 16, 16), 0, 1, 0, 1);

    public TextureAtlas(Identifier location) {
    }

    /**
     * Nothing fills the map, so every name gets the missing sprite here.
     */
    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.getOrDefault(name, missing);
    }
}
