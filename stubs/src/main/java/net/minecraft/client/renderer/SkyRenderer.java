// Stand-in for Minecraft's net.minecraft.client.renderer.SkyRenderer
package net.minecraft.client.renderer;

/** Draws the sky, sun, moon and stars. */
public class SkyRenderer {

    /** Draws the vanilla sky for the state; nothing is drawn without a GPU. */
    public void render(com.mojang.renderpearl.api.buffers.GpuBufferSlice fogBuffer,
            net.minecraft.client.renderer.state.level.SkyRenderState state) {
    }
}
