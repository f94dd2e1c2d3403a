// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player this client controls. */
public class LocalPlayer extends Player {
    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the open container screen. */
    public void closeContainer() {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }
}
