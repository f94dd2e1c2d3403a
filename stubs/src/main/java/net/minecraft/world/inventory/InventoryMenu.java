// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu
package net.minecraft.world.inventory;

/** The player's own menu: inventory, armour and the 2x2 crafting grid. */
public class InventoryMenu extends AbstractCraftingMenu {
    /** Slot 0 the result, 1-4 the grid, 5-8 the armour (head first), 9-35 the main slots, 36-44 the hotbar, 45 the offhand. */
    public InventoryMenu(net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player owner) {
        super(null, 0, 2, 2);
        addResultSlot(owner, 154, 28);
        addCraftingGridSlots(98, 18);
        net.minecraft.world.entity.EquipmentSlot[] armour = {net.minecraft.world.entity.EquipmentSlot.HEAD,
                net.minecraft.world.entity.EquipmentSlot.CHEST, net.minecraft.world.entity.EquipmentSlot.LEGS,
                net.minecraft.world.entity.EquipmentSlot.FEET};
        for (int i = 0; i < armour.length; i++) {
            // No empty-slot sprite here; Minecraft gives each armour slot its EMPTY_ARMOR_SLOT_
            // sprite, as named below.
            addSlot(new ArmorSlot(inventory, owner, armour[i], 36 + armour[i].getIndex(), 8, 8 + i * 18, null));
        }
        addStandardInventorySlots(inventory, 8, 84);
        // A plain slot here, so the empty offhand shows no shield sprite as Minecraft's does.
        addSlot(new Slot(inventory, net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND, 77, 62));
    }

    /**
     * A shift-click: a piece worn in an empty armour slot goes there; else the main slots and the hotbar trade, and
     * the grid, armour and offhand empty into the inventory. The result slot does not move by shift-click here.
     */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        Slot slot = slots.get(index);
        if (index == 0 || !slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        net.minecraft.world.item.ItemStack original = stack.copy();
        net.minecraft.world.entity.EquipmentSlot worn = player.getEquipmentSlotForItem(stack);
        int armour = 8 - worn.getIndex();
        boolean moved;
        if (index < 9 || index == 45) moved = moveItemStackTo(stack, 9, 45, false);
        else if (worn.getType() == net.minecraft.world.entity.EquipmentSlot.Type.HUMANOID_ARMOR && !slots.get(armour).hasItem()) {
            moved = moveItemStackTo(stack, armour, armour + 1, false);
        } else moved = index < 36 ? moveItemStackTo(stack, 36, 45, false) : moveItemStackTo(stack, 9, 36, false);
        if (!moved) return net.minecraft.world.item.ItemStack.EMPTY;
        slot.setByPlayer(stack.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : stack, original);
        return original;
    }

    @Override
    public Slot getResultSlot() {
        return slots.get(0);
    }

    /** The grid changed: on the server the result follows the recipe it matches. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        if (owner() != null && owner().level() instanceof net.minecraft.server.level.ServerLevel level) {
            CraftingMenu.slotChangedCraftingGrid(this, level, owner(), craftSlots, resultSlots, null);
        }
    }

    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_HELMET = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/helmet");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_CHESTPLATE = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/chestplate");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_LEGGINGS = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/leggings");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_BOOTS = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/boots");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_SHIELD = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/shield");
}
