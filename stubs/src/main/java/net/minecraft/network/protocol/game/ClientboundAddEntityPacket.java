// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** A new entity for the client to show: its ids, type, place, facing and motion. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final Vec3 position;
    private final Vec3 movement;
    private final float xRot;
    private final float yRot;
    private final float yHeadRot;

    public ClientboundAddEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.position = entity.position();
        this.movement = entity.getDeltaMovement();
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.yHeadRot = entity.getYHeadRot();
    }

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
