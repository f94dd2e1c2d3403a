// Stand-in for NeoForge's net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.IEntityWithComplexSpawn;

/** The extra spawn data of an entity that sends some ({@link IEntityWithComplexSpawn}), sent after the entity and its synced values. */
public record AdvancedAddEntityPayload(int entityId, byte[] customSpawnData) implements Packet<ClientGamePacketListener> {
    public AdvancedAddEntityPayload(Entity entity) {
        this(entity.getId(), write(entity));
    }

    private static byte[] write(Entity entity) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), entity.registryAccess());
        ((IEntityWithComplexSpawn) entity).writeSpawnData(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleAdvancedAddEntity(this);
    }
}
