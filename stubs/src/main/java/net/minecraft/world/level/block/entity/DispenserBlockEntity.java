// Stand-in for Minecraft's net.minecraft.world.level.block.entity.DispenserBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.*;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A dispenser's nine slots. */
public class DispenserBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * A type of its own, listed with no blocks, where vanilla uses its registered dispenser type.
     */
    private static final BlockEntityType<DispenserBlockEntity> TYPE = new BlockEntityType<>(DispenserBlockEntity::new);

    private final NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.dispenser");
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new DispenserMenu(containerId, inventory, this);
    }
}
