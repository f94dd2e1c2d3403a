// Stand-in for Minecraft's net.minecraft.client.InactivityFpsLimit
package net.minecraft.client;

/** When the frame rate drops while the window is not in use. */
public enum InactivityFpsLimit {
    MINIMIZED, AFK
}
