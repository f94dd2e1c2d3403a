// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu
package net.minecraft.world.inventory;

/** The player's own menu: inventory, armour and the 2x2 crafting grid. */
public abstract class InventoryMenu extends AbstractCraftingMenu {
    protected InventoryMenu(MenuType<?> menuType, int containerId) {
        super(menuType, containerId);
    }

    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_HELMET = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/helmet");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_CHESTPLATE = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/chestplate");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_LEGGINGS = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/leggings");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_BOOTS = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/boots");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_SHIELD = net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/shield");
}
