// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

/**
 * The server side of tracking one entity: sends watchers the entity when they start seeing it,
 * then its changes every {@code updateInterval} ticks.
 */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
    }

    /** One tick of tracking; the stand-in sends no packets. */
    public void sendChanges() {
        tickCount++;
    }

    /** The packets that show the entity to a new watcher; the stand-in has none to send. */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> broadcast) {
    }

}
