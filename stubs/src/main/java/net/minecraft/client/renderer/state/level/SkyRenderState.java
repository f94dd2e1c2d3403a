// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.SkyRenderState
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

/** What the sky renderer draws this frame, extracted from the level. */
public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.NONE;
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
}
