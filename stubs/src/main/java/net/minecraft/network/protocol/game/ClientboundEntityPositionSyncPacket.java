// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** Where an entity now is, sent to the clients that see it. */
public record ClientboundEntityPositionSyncPacket(int id, Vec3 position) implements Packet<ClientGamePacketListener> {
    /**
     * Only the position travels here, while Minecraft's packet also carries motion, rotation and
     * ground state.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
