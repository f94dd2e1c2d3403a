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
    /**
     * Stored but never read in this stub; in the game it decides whether velocity changes are sent
     * to the watchers along with the other updates.
     */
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
        equipmentChanges();
    }

    /** What the watchers last saw the entity hold and wear, by slot. */
    private final java.util.Map<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack> sentEquipment =
            new java.util.EnumMap<>(net.minecraft.world.entity.EquipmentSlot.class);

    /** The slots whose stacks differ from what the watchers last saw, now taken as seen; every filled slot the first time. */
    private java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>> equipmentChanges() {
        java.util.List<com.mojang.datafixers.util.Pair<net.minecraft.world.entity.EquipmentSlot, net.minecraft.world.item.ItemStack>> changed =
                new java.util.ArrayList<>();
        if (!(entity instanceof net.minecraft.world.entity.LivingEntity living)) return changed;
        for (net.minecraft.world.entity.EquipmentSlot slot : net.minecraft.world.entity.EquipmentSlot.VALUES) {
            net.minecraft.world.item.ItemStack now = living.getItemBySlot(slot);
            if (net.minecraft.world.item.ItemStack.matches(now, sentEquipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY))) continue;
            sentEquipment.put(slot, now.copy());
            changed.add(com.mojang.datafixers.util.Pair.of(slot, now));
        }
        return changed;
    }

    /** Where the watchers last saw the entity. */
    private net.minecraft.world.phys.Vec3 sentPosition;

    /**
     * One tick of tracking: a velocity the server changed, changed synced values and equipment go to the watchers (changed
     * synced values and attributes also to the entity itself, when it is a player), and every
     * {@code updateInterval} ticks a moved entity's place goes to them all but its rider, who moves it himself;
     * the stand-in sends no other changes.
     */
    public void sendChanges() {
        tickCount++;
        var data = entity.getEntityData().packDirty();
        if (data != null) broadcastAndSend(new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(entity.getId(), data));
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && !living.getAttributes().getAttributesToSync().isEmpty()) {
            broadcastAndSend(new net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket(entity.getId(),
                    living.getAttributes().getAttributesToSync()));
            living.getAttributes().getAttributesToSync().clear();
        }
        var equipment = equipmentChanges();
        if (!equipment.isEmpty()) {
            synchronizer.sendToTrackingPlayers(new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(entity.getId(), equipment));
        }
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

    /** Sends to the watchers and, when the entity is a player, to the player itself. */
    private void broadcastAndSend(Packet<? super ClientGamePacketListener> packet) {
        synchronizer.sendToTrackingPlayers(packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }

    /** Where a tracked entity's packets go: the players who see it. */
    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet, java.util.function.Predicate<ServerPlayer> filter);
    }

    /**
     * The packets that show the entity to a new watcher: the entity itself (with its synced values and attributes), then what it holds and
     * wears; then its synced attachments.
     */
    public void sendPairingData(ServerPlayer player, Consumer<Packet<ClientGamePacketListener>> broadcast) {
        // Unlike the game, which after the add packet also sends the entity's non-default synced
        // values and, when it carries riders, a passengers packet, this stub sends neither.
        broadcast.accept(new net.minecraft.network.protocol.game.ClientboundAddEntityPacket(entity));
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            broadcast.accept(new net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket(entity.getId(),
                    living.getAttributes().getSyncableAttributes()));
        }
        if (!sentEquipment.isEmpty()) {
            broadcast.accept(new net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket(entity.getId(),
                    sentEquipment.entrySet().stream().map(e -> com.mojang.datafixers.util.Pair.of(e.getKey(), e.getValue())).toList()));
        }
        for (var type : java.util.List.copyOf(entity.attachments().keySet())) entity.syncData(type);
    }

}
