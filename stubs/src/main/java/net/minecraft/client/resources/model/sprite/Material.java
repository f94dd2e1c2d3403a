// Stand-in for Minecraft's net.minecraft.client.resources.model.sprite.Material
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture by atlas and name. */
public record Material(Identifier atlas, Identifier texture) {
    /** A texture of the blocks atlas. */
    public Material(Identifier texture) {
        this(Identifier.withDefaultNamespace("textures/atlas/blocks.png"), texture);
    }

    /** A material resolved to its sprite. */
    public record Baked(Material material, TextureAtlasSprite sprite) {}
}
