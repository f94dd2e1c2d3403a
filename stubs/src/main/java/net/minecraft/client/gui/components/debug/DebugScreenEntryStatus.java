// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenEntryStatus
package net.minecraft.client.gui.components.debug;

public enum DebugScreenEntryStatus {
    ALWAYS_ON, IN_OVERLAY, NEVER
}
