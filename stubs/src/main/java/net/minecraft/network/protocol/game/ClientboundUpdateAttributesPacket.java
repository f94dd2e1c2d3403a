// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** An entity's attributes as the server has them: each one's base value and modifiers, as they were when sent. */
public class ClientboundUpdateAttributesPacket implements Packet<ClientGamePacketListener> {
    private final int entityId;
    private final List<AttributeSnapshot> attributes;

    public ClientboundUpdateAttributesPacket(int entityId, Collection<AttributeInstance> instances) {
        this.entityId = entityId;
        this.attributes = instances.stream().map(instance -> new AttributeSnapshot(instance.getAttribute(), instance.getBaseValue(),
                List.copyOf(instance.getModifiers()))).toList();
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleUpdateAttributes(this);
    }

    public int getEntityId() { return entityId; }

    public List<AttributeSnapshot> getValues() { return attributes; }

    public record AttributeSnapshot(Holder<Attribute> attribute, double base, List<AttributeModifier> modifiers) {
    }
}
