// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A shulker box's 27 slots, and whether its lid is open. */
public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    /**
     * Unlike vanilla's shulker box, this one has no loot table and no dye colour, as it skips the
     * randomizable base.
     */
    private static final BlockEntityType<ShulkerBoxBlockEntity> TYPE = new BlockEntityType<>(ShulkerBoxBlockEntity::new);

    /** Where the lid is. */
    public enum AnimationStatus {
        CLOSED,
        OPENING,
        OPENED,
        CLOSING
    }

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;

    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** The stand-in has no lid animation: open while someone has the box open, closed otherwise. */
    public AnimationStatus getAnimationStatus() {
        return openCount > 0 ? AnimationStatus.OPENED : AnimationStatus.CLOSED;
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

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.shulkerBox");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new ShulkerBoxMenu(containerId, inventory, this);
    }
}
