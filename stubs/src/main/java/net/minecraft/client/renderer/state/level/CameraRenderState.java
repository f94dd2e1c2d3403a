// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as extracted for a frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    /** What the camera is inside, for fog. */
    public net.minecraft.world.level.material.FogType fogType = net.minecraft.world.level.material.FogType.NONE;
    /** The view volume sections are culled against. */
    public net.minecraft.client.renderer.culling.Frustum cullFrustum = new net.minecraft.client.renderer.culling.Frustum();

    /** The fraction of a tick the camera's entity had moved at the frame. */
    public float cameraEntityPartialTicks;
}
