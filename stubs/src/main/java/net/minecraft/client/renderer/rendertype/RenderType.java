// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** How geometry is drawn: a named pipeline with an optional texture. Nothing is drawn in the stand-in. */
public record RenderType(String name, @Nullable Identifier texture) {
}
