// Stand-in for Minecraft's net.minecraft.client.renderer.LightmapRenderStateExtractor
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap state each frame, rebuilding the lightmap when something changed. */
public class LightmapRenderStateExtractor {
    private final Minecraft minecraft;
    private boolean needsUpdate;

    public LightmapRenderStateExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void extract(LightmapRenderState state, float partialTicks) {
        state.needsUpdate = needsUpdate;
        needsUpdate = false;
    }
}
