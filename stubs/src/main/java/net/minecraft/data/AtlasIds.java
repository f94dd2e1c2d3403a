// Stand-in for Minecraft's net.minecraft.data.AtlasIds
package net.minecraft.data;

import net.minecraft.resources.Identifier;

/** The ids of the game's texture atlases. */
public final class AtlasIds {
    public static final Identifier BLOCKS = Identifier.withDefaultNamespace("blocks");

    private AtlasIds() {
    }
}
