// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

/** Draws each frame: the camera and the main framebuffer. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Fills the lightmap state each frame. */
    public final LightmapRenderStateExtractor lightmapRenderStateExtractor =
            new LightmapRenderStateExtractor(this, net.minecraft.client.Minecraft.getInstance());

    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();
    private final com.mojang.renderpearl.api.textures.GpuTextureView lightmap = new com.mojang.renderpearl.api.textures.GpuTextureView() { };

    /** The frame's extracted state. */
    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() {
        return gameRenderState;
    }

    /** The lightmap texture shaders sample block and sky light from. */
    public com.mojang.renderpearl.api.textures.GpuTextureView lightmap() {
        return lightmap;
    }
}
