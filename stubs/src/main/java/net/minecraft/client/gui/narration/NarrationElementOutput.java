// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Where a widget puts its narration; narration is not spoken here. */
public interface NarrationElementOutput {
    void add(Component text);
}
