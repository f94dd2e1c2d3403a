// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.SkyRenderState
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

/** What the sky renderer draws this frame, extracted from the level. */
public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.NONE;
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public net.minecraft.world.level.MoonPhase moonPhase = net.minecraft.world.level.MoonPhase.FULL_MOON;
    public float starBrightness;
    /** How much rain dims the sky: 1 when clear. */
    public float rainBrightness = 1.0F;
    /** The sky's colour. */
    public org.joml.Vector3fc skyColor = new org.joml.Vector3f(0.47F, 0.65F, 1.0F);
}
