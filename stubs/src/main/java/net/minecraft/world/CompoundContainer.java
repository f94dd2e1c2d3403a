// Stand-in for Minecraft's net.minecraft.world.CompoundContainer
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers as one, the first's slots before the second's: a double chest. */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container container1, Container container2) {
        this.container1 = container1;
        this.container2 = container2;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public ItemStack getItem(int slot) {
        int first = container1.getContainerSize();
        return slot < first ? container1.getItem(slot) : container2.getItem(slot - first);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int first = container1.getContainerSize();
        if (slot < first) container1.setItem(slot, stack);
        else container2.setItem(slot - first, stack);
    }
}
