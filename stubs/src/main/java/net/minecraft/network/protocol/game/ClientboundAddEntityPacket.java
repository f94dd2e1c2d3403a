// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * A new entity for the client to show: its ids, type, place, facing and motion; the stand-in's also carries the
 * entity's synced values that differ from their defaults and, for NeoForge's complex spawn, its spawn data.
 */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final Vec3 position;
    private final Vec3 movement;
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;
    private final java.util.@org.jspecify.annotations.Nullable List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> data;
    private final byte @org.jspecify.annotations.Nullable [] spawnData;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.position = entity.position();
        this.movement = entity.getDeltaMovement();
        // Each angle is kept here as an exact float, while Minecraft's packet packs it into one
        // byte, so its angles read back only to steps of about 1.4 degrees.
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.yHeadRot = entity.getYHeadRot();
        this.data = entity.getEntityData().getNonDefaultValues();
        if (entity instanceof net.neoforged.neoforge.entity.IEntityWithComplexSpawn complex) {
            net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            complex.writeSpawnData(buf);
            this.spawnData = new byte[buf.readableBytes()];
            buf.readBytes(spawnData);
        } else {
            this.spawnData = null;
        }
    }

    /** The entity's synced values that differ from their defaults, or null. */
    public java.util.@org.jspecify.annotations.Nullable List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> getData() { return data; }

    /** NeoForge's spawn data of a complex-spawn entity, or null. */
    public byte @org.jspecify.annotations.Nullable [] getSpawnData() { return spawnData; }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAddEntity(this);
    }

    public int getId() { return id; }

    public UUID getUUID() { return uuid; }

    public EntityType<?> getType() { return type; }

    public Vec3 position() { return position; }

    public Vec3 getMovement() { return movement; }

    public float getXRot() { return xRot; }

    public float getYRot() { return yRot; }

    public float getYHeadRot() { return yHeadRot; }
}
