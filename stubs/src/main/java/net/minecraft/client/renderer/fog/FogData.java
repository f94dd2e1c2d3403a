// Stand-in for Minecraft's net.minecraft.client.renderer.fog.FogData
package net.minecraft.client.renderer.fog;

/** This frame's fog distances, in blocks; listeners may shorten them. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
    /** The fog's colour; alpha fades it. */
    public org.joml.Vector4f color = new org.joml.Vector4f(1.0F, 1.0F, 1.0F, 1.0F);
}
