// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen with a recipe book beside it, as the inventory and crafting table have. */
public abstract class AbstractRecipeBookScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * No recipe book is created or drawn in this stub.
     */
    protected AbstractRecipeBookScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
