// Stand-in for Minecraft's net.minecraft.client.renderer.texture.SpriteContents
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's image: its name and size in texels. */
public record SpriteContents(Identifier name, int width, int height) {
}
