// Stand-in for Minecraft's net.minecraft.world.Container
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container extends Clearable {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    int DEFAULT_DISTANCE_BUFFER = 4;

    default boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    /** Splits up to {@code amount} off a slot. */
    default ItemStack removeItem(int slot, int amount) {
        ItemStack in = getItem(slot);
        if (in.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = in.split(amount);
        setChanged();
        return taken;
    }

    /** Empties a slot without notifying anyone. */
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack in = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return in;
    }

    /**
     * Does nothing by default here, while Minecraft makes every container define it, so
     * removeItem's call notifies nobody unless a container overrides it.
     */
    default void setChanged() {
    }

    default boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    @Override
    default void clearContent() {
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }


    default void startOpen(net.minecraft.world.entity.player.Player user) {
    }

    default void stopOpen(net.minecraft.world.entity.player.Player user) {
    }

    default int countItem(net.minecraft.world.item.Item item) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    /** True while the player stands close enough to the block entity, and it is still there. */
    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                         net.minecraft.world.entity.player.Player player) {
        return stillValidBlockEntity(blockEntity, player, DEFAULT_DISTANCE_BUFFER);
    }

    static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                         net.minecraft.world.entity.player.Player player, float distance) {
        var level = blockEntity.getLevel();
        var pos = blockEntity.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != blockEntity) return false;
        // Reach here is a fixed 8 blocks plus the buffer, from the block's centre (a buffer of 4
        // gives 12, squared 144), unlike Minecraft, which uses the player's block interaction
        // range.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                <= (double) (8 + distance) * (8 + distance);
    }
}
