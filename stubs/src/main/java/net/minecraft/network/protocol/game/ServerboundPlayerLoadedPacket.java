// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client has loaded the world around it and the player may act. */
public record ServerboundPlayerLoadedPacket() implements Packet<Object> {
}
