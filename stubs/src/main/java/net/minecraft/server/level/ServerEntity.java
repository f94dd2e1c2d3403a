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
    private final Synchronizer synchronizer;
    private int tickCount;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta, Synchronizer synchronizer) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.synchronizer = synchronizer;
        this.sentPosition = entity.position();
    }

    /** Where the watchers last saw the entity. */
    private net.minecraft.world.phys.Vec3 sentPosition;

    /**
     * One tick of tracking: a velocity the server changed goes to the watchers, and every {@code updateInterval}
     * ticks a moved entity's place goes to them all but its rider, who moves it himself; the stand-in sends no
     * other changes.
     */
    public void sendChanges() {
        tickCount++;
        if (entity.syncVelocity) {
            entity.syncVelocity = false;
            synchronizer.sendToTrackingPlayers(new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(entity));
        }
        if (tickCount % updateInterval == 0 && !entity.position().equals(sentPosition)) {
            sentPosition = entity.position();
            synchronizer.sendToTrackingPlayersFiltered(new net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket(
                    entity.getId(), sentPosition), player -> !entity.hasPassenger(player));
        }
    }

    /** Where a tracked entity's packets go: the players who see it. */
    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet, java.util.function.Predicate<ServerPlayer> filter);
    }

    /** The packets that show the entity to a new watcher; the stand-in has none to send. */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> broadcast) {
    }

}
