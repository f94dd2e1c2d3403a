// Stand-in for Minecraft's net.minecraft.client.DeltaTracker
package net.minecraft.client;

/** The fraction of a tick elapsed at this frame. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
