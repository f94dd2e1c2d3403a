// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingContainer
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/** A crafting grid. */
public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();

    /** The grid's items as a recipe input. */
    default CraftingInput asCraftInput() {
        List<ItemStack> items = new ArrayList<>(getContainerSize());
        for (int i = 0; i < getContainerSize(); i++) items.add(getItem(i).copy());
        return CraftingInput.of(getWidth(), getHeight(), items);
    }
}
