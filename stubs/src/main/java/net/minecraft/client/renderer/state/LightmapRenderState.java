// Stand-in for Minecraft's net.minecraft.client.renderer.state.LightmapRenderState
package net.minecraft.client.renderer.state;

/** The lightmap inputs extracted for a frame. */
public class LightmapRenderState {
    public boolean needsUpdate;
}
