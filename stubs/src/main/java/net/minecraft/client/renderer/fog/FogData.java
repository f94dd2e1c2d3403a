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
}
