// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;

/** The survival inventory, with its 2x2 crafting grid and the effect list beside it. */
public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    public InventoryScreen(InventoryMenu menu, Inventory inventory) {
        super(menu, inventory, Component.translatable("container.crafting"));
    }

    @Override
    public boolean showsActiveEffects() {
        return true;
    }
}
