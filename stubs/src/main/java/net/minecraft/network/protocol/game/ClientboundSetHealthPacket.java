// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetHealthPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The player's health, as the server has it. */
public record ClientboundSetHealthPacket(float health) implements Packet<ClientGamePacketListener> {
    /**
     * Only health here, while Minecraft's packet also carries food and saturation.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetHealth(this);
    }
}
