// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.FogEnvironment
package net.minecraft.client.renderer.fog.environment;

/** One kind of fog the camera may be in. */
public abstract class FogEnvironment {
}
