// Stand-in for Minecraft's net.minecraft.client.gui.components.debug.DebugScreenDisplayer
package net.minecraft.client.gui.components.debug;

import java.util.Collection;

import net.minecraft.resources.Identifier;

/** Collects the lines F3 entries add. */
public interface DebugScreenDisplayer {
    void addToGroup(Identifier group, Collection<String> lines);
}
