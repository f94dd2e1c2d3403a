// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerRotationPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Turns the client's player; each angle is absolute, or added to the current one when relative. */
public record ClientboundPlayerRotationPacket(float yRot, boolean relativeY, float xRot, boolean relativeX)
        implements Packet<ClientGamePacketListener> {
}
