// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderTypes
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** The render types the mods draw with. */
public final class RenderTypes {
    private RenderTypes() {
    }

    /** Full-bright, as for glowing eyes. */
    public static RenderType eyes(Identifier texture) {
        return new RenderType("eyes", texture);
    }

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

}
