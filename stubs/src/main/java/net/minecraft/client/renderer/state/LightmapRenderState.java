// Stand-in for Minecraft's net.minecraft.client.renderer.state.LightmapRenderState
package net.minecraft.client.renderer.state;

/** The lightmap inputs extracted for a frame. */
public class LightmapRenderState {
    public boolean needsUpdate;

    /** How much the sky lights the scene, 0 at night to 1 at noon. */
    public float skyFactor;
    public float blockFactor;
    /** The colour unlit places fade to. */
    public org.joml.Vector3fc ambientColor = new org.joml.Vector3f(0.0F, 0.0F, 0.0F);
    public org.joml.Vector3fc nightVisionColor = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
    public float nightVisionEffectIntensity;
    public float bossOverlayWorldDarkening;
    public float darknessEffectScale;
    /** The brightness option, 0 to 1. */
    public float brightness = 0.5F;

    /** The colour block light tints lit places with. */
    public org.joml.Vector3fc blockLightTint = new org.joml.Vector3f(1.0F, 1.0F, 1.0F);
}
