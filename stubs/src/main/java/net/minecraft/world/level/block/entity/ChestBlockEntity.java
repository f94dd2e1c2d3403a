// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 slots, and how many players have it open. */
public class ChestBlockEntity extends RandomizableContainerBlockEntity {

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    /** The chest keeps its slots when saved and loaded. */
    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        // Items are always written and the pending loot table is not; vanilla writes the loot
        // table in place of the items while one is set.
        net.minecraft.world.ContainerHelper.saveAllItems(output, items);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        java.util.Collections.fill(items, ItemStack.EMPTY);
        net.minecraft.world.ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return ChestMenu.threeRows(containerId, inventory, this);
    }

    @Override
    public void startOpen(Player user) {
        // Spectators count as openers here; vanilla skips them.
        if (!isRemoved()) openCount++;
    }

    @Override
    public void stopOpen(Player user) {
        if (!isRemoved() && openCount > 0) openCount--;
    }

    /** How many players have the chest at a position open; 0 when no chest is there. */
    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }
}
