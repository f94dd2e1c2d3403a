// Stand-in for Minecraft's net.minecraft.world.inventory.PlayerEnderChestContainer
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A player's ender chest: 27 slots that go with the player. */
public class PlayerEnderChestContainer implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    private net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable EnderChestBlockEntity activeChest;

    /** The ender chest block the inventory is open at, or null when it is not open at one. */
    public void setActiveChest(net.minecraft.world.level.block.entity.@org.jspecify.annotations.Nullable EnderChestBlockEntity chest) {
        this.activeChest = chest;
    }

    @Override
    public void stopOpen(net.minecraft.world.entity.player.Player user) {
        // Only forgets the chest here; Minecraft first tells the active chest that the player
        // stopped viewing it.
        this.activeChest = null;
    }
}
