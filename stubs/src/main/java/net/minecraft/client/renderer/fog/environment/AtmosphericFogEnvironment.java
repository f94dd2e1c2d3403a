// Stand-in for Minecraft's net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment
package net.minecraft.client.renderer.fog.environment;

/** The open-air fog. */
public class AtmosphericFogEnvironment extends FogEnvironment {
}
