// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket
package net.minecraft.network.protocol.game;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** What an entity now holds and wears, slot by slot (copies of the stacks as they were sent). */
public class ClientboundSetEquipmentPacket implements Packet<ClientGamePacketListener> {
    private final int entity;
    private final List<Pair<EquipmentSlot, ItemStack>> slots;

    public ClientboundSetEquipmentPacket(int entity, List<Pair<EquipmentSlot, ItemStack>> slots) {
        this.entity = entity;
        this.slots = slots.stream().map(slot -> Pair.of(slot.getFirst(), slot.getSecond().copy())).toList();
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetEquipment(this);
    }

    public int getEntity() { return entity; }

    public List<Pair<EquipmentSlot, ItemStack>> getSlots() { return slots; }
}
