// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.CameraRenderState
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as extracted for a frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
