// Stand-in for Mojang's com.mojang.blaze3d.platform.FramerateLimitTracker
package com.mojang.blaze3d.platform;

/** Lowers the frame rate while the player is away or the window is hidden. */
public class FramerateLimitTracker {
    public enum FramerateThrottleReason { NONE, WINDOW_ICONIFIED, LONG_AFK, SHORT_AFK, OUT_OF_LEVEL_MENU }

    public FramerateThrottleReason getThrottleReason() {
        // Always NONE here; Minecraft's reports the actual reason.
        return FramerateThrottleReason.NONE;
    }
}
