// Stand-in for Minecraft's net.minecraft.world.inventory.ArmorSlot
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A slot for one armour piece: takes only what goes in its equipment slot, one at a time. */
public class ArmorSlot extends Slot {
    private final LivingEntity owner;
    private final EquipmentSlot slot;

    /**
     * The empty icon is ignored here, and no binding-curse check stops a piece being taken off,
     * unlike in Minecraft.
     */
    public ArmorSlot(Container container, LivingEntity owner, EquipmentSlot slot, int index, int x, int y,
            @Nullable Identifier emptyIcon) {
        super(container, index, x, y);
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public void setByPlayer(ItemStack stack, ItemStack old) {
        owner.onEquipItem(slot, old, stack);
        super.setByPlayer(stack, old);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return owner.getEquipmentSlotForItem(stack) == slot;
    }

}
