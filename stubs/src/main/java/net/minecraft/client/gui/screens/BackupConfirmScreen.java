// Stand-in for Minecraft's net.minecraft.client.gui.screens.BackupConfirmScreen
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Asks whether to back up a world before opening it. */
public class BackupConfirmScreen extends Screen {
    public BackupConfirmScreen(Component title) {
        super(title);
    }
}
