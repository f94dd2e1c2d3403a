// Stand-in for Minecraft's net.minecraft.client.renderer.LightmapRenderStateExtractor
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.LightmapRenderState;

/** Fills the lightmap state each frame, rebuilding the lightmap when something changed. */
public class LightmapRenderStateExtractor {
    private final Minecraft minecraft;
    public boolean needsUpdate;

    public LightmapRenderStateExtractor(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public LightmapRenderStateExtractor(GameRenderer gameRenderer, Minecraft minecraft) {
        this(minecraft);
    }

    public void extract(LightmapRenderState state, float partialTicks) {
        state.needsUpdate = needsUpdate;
        needsUpdate = false;
    }

    /** One client tick: the block light flickers, so the lightmap is rebuilt at the next extract. */
    public void tick() {
        // Only the flag is set here. The game also advances the random block-light flicker value
        // in this tick.
        needsUpdate = true;
    }
}
