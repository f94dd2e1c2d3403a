/*
 * Implements the menu slot that holds a single world core. It refuses any other item, caps its
 * stack at one, and after every change pushes the menu's state out so the values derived from the
 * core update.
 */
package com.melnevex.tech.reality;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

/**
 * The dimension creator's core slot: takes one world core, and tells the menu
 * when the core changes so the plan limits refresh.
 */
final class DimensionCreatorMenuClosure extends ResourceHandlerSlot {
    private final DimensionCreatorMenu menu;

    DimensionCreatorMenuClosure(DimensionCreatorMenu menu, ResourceHandler<ItemResource> handler,
                                IndexModifier<ItemResource> modifier, int index, int x, int y) {
        super(handler, modifier, index, x, y);
        this.menu = menu;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // Both the item type and the handler's own placement check must pass.
        return stack.getItem() instanceof WorldCoreItem && super.mayPlace(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Broadcasting right after the slot change sends the new core-derived values without
        // waiting for the next regular update.
        menu.broadcastChanges();
    }
}
