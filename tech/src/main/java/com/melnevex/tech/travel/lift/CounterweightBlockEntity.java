/*
 * Keeps nine item slots whose total mass, computed by LiftMass, is read as the counterweight's
 * weight, and opens a menu that also shows numbers taken from a lift head standing beside the
 * block. The SimpleContainer, the item handler wrapped around it and the mass reading all use the
 * same slots. Any change to those slots marks the block entity changed, so saveAdditional writes
 * it out and loadAdditional reads it back. Head values are looked up again through
 * LiftHeadBlock.beside on every read, so they follow whichever head is beside the block at that
 * moment.
 */
package com.melnevex.tech.travel.lift;

import com.melnevex.tech.machine.base.MachineData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

import org.jspecify.annotations.Nullable;

/**
 * The counterweight: a store whose contents count only by their mass.
 * Its menu also mirrors readings from the lift head beside it.
 */
public final class CounterweightBlockEntity extends BlockEntity implements MenuProvider {

    public static final int SLOTS = 9;

    private final SimpleContainer items = new SimpleContainer(SLOTS) {
        @Override
        public void setChanged() {
            super.setChanged();
            // Passes container edits on to the block entity so the chunk is marked for saving;
            // without this, changes made through the menu or the handler could be lost on reload.
            CounterweightBlockEntity.this.setChanged();
        }
    };

    /**
     * Wraps the same container, so transfers through this handler change the same slots and set
     * off the same setChanged.
     */
    private final ResourceHandler<ItemResource> handler = VanillaContainerWrapper.of(items);

    // Own mass, whether a head is attached, then values copied from the head's data slots.
    public final MachineData data = new MachineData()
            .clamped(() -> Math.round(kg()))
            .flag(() -> head() != null)
            .add(() -> fromHead(8))
            .add(() -> fromHead(9))
            .add(() -> fromHead(10))
            .add(() -> fromHead(11))
            .add(() -> fromHead(12))
            .add(() -> fromHead(1))
            .add(() -> fromHead(2))
            .add(() -> fromHead(3));

    public CounterweightBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.COUNTERWEIGHT_ENTITY.get(), pos, state);
    }

    public SimpleContainer items() {
        return items;
    }

    public ResourceHandler<ItemResource> handler() {
        return handler;
    }

    public double kg() {
        return LiftMass.of(items);
    }

    public @Nullable LiftHeadBlockEntity head() {
        // Before the block entity has a level there is no world to search, so this gives null.
        return level == null ? null : LiftHeadBlock.beside(level, worldPosition);
    }

    private int fromHead(int index) {
        LiftHeadBlockEntity head = head();
        // With no head beside the block, every value copied from the head reads as 0.
        return head == null ? 0 : head.data.get(index);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return LiftStoreMenu.counterweight(containerId, inventory, this);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the stored stacks into the world when the block is removed, so they are not
        // deleted along with it.
        if (level != null) { Containers.dropContents(level, pos, items); }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items.getItems());
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Clearing first leaves any slot that is absent from the saved data empty, instead of
        // keeping the stack it held before.
        items.getItems().clear();
        ContainerHelper.loadAllItems(input, items.getItems());
    }
}
