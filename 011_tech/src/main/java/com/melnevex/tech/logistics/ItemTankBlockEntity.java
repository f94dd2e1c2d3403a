/*
 * Backs one tank block, owning a TankStorage sized by its block's per-block capacity and answering
 * the TankMember queries of the TankGroup found at its position. Each server tick looks up that
 * group and ticks it. The electricity terminal forwards current requests to the group and keeps
 * the last received supply available for a few takeSupply calls. Storage changes mark the entity
 * dirty and set the block's FILL property. Contents are saved with the entity and copied into and
 * out of the item's CONTAINER component.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * One tank block of a {@link TankGroup} structure. It holds its own share of
 * the storage, reports capacity and electricity supply to the group, and
 * carries its contents in the {@code CONTAINER} component when picked up.
 */
public final class ItemTankBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /**
     * Created with contentsChanged as its callback, so every change to the contents updates the
     * dirty flag and the FILL state.
     */
    private final TankStorage storage;
    /**
     * Power from the last acceptElectricity call, returned by takeSupply while the window is open.
     */
    private long suppliedMilliwatts;
    private int window; // remaining ticks the last supply still counts for

    public ItemTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.TANK_ENTITY.get(), pos, state);
        // A block that is not an ItemTankBlock falls back to 16 items, the per-block size of ratio
        // 1.
        int perBlock = state.getBlock() instanceof ItemTankBlock tank ? tank.perBlock() : 16;
        this.storage = new TankStorage(perBlock, this::contentsChanged);
    }

    public TankStorage storage() {
        return storage;
    }

    /** Finds this tank's group, then ticks it. */
    public void serverTick(ServerLevel level) {
        // The group is looked up again on every tick from this tank's position, and nothing is
        // ticked when no group is found.
        TankGroup group = TankGroup.of(level, worldPosition);
        if (group != null) {
            group.tick(level);
        }
    }

    // ---- TankMember --------------------------------------------------------

    @Override
    public int capacity() {
        return storage.capacity();
    }

    @Override
    public int used() {
        return storage.total();
    }

    @Override
    public long takeSupply() {
        // After a 500 mW supply, the window is 5, so the next five calls return 500 and the sixth
        // returns 0 unless a new supply arrives.
        if (window <= 0) {
            return 0L;
        }
        window--;
        return suppliedMilliwatts;
    }

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        // The block is written only when the flag actually changes. UPDATE_CLIENTS sends the
        // change to clients without notifying neighbours.
        if (level != null && state.getValue(ItemTankBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(ItemTankBlock.ONLINE, online), Block.UPDATE_CLIENTS);
        }
    }

    private void contentsChanged() {
        setChanged();
        // Clients only mark the entity changed, and the FILL state is set on the server.
        if (level == null || level.isClientSide()) {
            return;
        }
        // Any non-empty tank shows at least level 1. With capacity 64, a total of 1 gives
        // round(0.0625) = 0 and is raised to 1, 10 gives round(0.625) = 1, and 56 gives round(3.5)
        // = 4.
        int fill = storage.total() == 0 ? 0 : Math.max(1, Math.round(4f * storage.total() / storage.capacity()));
        BlockState state = getBlockState();
        if (state.getValue(ItemTankBlock.FILL) != fill) {
            level.setBlock(worldPosition, state.setValue(ItemTankBlock.FILL, fill), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * The structure's shared items on the server, an empty handler when no group
     * is found, or this block's own storage elsewhere.
     */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // On the server, callers reach the group's shared items. On the client, this tank's own
        // storage is returned.
        if (level instanceof ServerLevel server) {
            TankGroup group = TankGroup.of(server, worldPosition);
            return group == null
                    ? (ResourceHandler<ItemResource>) EmptyResourceHandler.instance() : group.items(server);
        }
        return storage;
    }

    // ---- electricity -------------------------------------------------------

    public final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int requestedMilliamps(int sourceMillivolts) {
            // Off the server, no current is requested.
            if (level instanceof ServerLevel server) {
                TankGroup group = TankGroup.of(server, worldPosition);
                return group == null ? 0 : group.requestedMilliamps(sourceMillivolts);
            }
            return 0;
        }

        @Override
        public int resistanceMilliohms() {
            // Converts the group's demand at a 24 V reference into milliohms. A request of 2000 mA
            // gives 24000 × 1000 / 2000 = 12000 mΩ, and a request of zero or less gives 0.
            int ma = requestedMilliamps(24000);
            return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE,
                    24000 * 1000L / ma);
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            suppliedMilliwatts = supply.milliwatts();
            // A zero supply closes the window at once, so takeSupply returns 0 on its next call.
            window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
        }
    };

    /** How many {@link #takeSupply()} calls one received supply stays available for. */
    private static final int SUPPLY_WINDOW_TICKS = 5;

    // ---- menu --------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        // Uses the block's own description id, so each tier shows its own name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new ItemTankMenu(id, inv, worldPosition);
    }

    // ---- persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The storage writes its contents into the same output as the base data.
        storage.serialize(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        storage.deserialize(in);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Each slot is copied so the component does not share stacks with the live storage.
        NonNullList<ItemStack> items = NonNullList.withSize(storage.size(), ItemStack.EMPTY);
        for (int i = 0; i < storage.size(); i++) {
            items.set(i, storage.stack(i).copy());
        }
        components.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        ItemContainerContents contents = components.get(DataComponents.CONTAINER);
        if (contents == null) {
            return;
        }
        // The list starts all empty and copyInto fills it from the component, so every slot of the
        // storage is overwritten. Slots the component does not fill are set to empty with count 0.
        NonNullList<ItemStack> items = NonNullList.withSize(storage.size(), ItemStack.EMPTY);
        contents.copyInto(items);
        for (int i = 0; i < items.size(); i++) {
            storage.set(i, ItemResource.of(items.get(i)), items.get(i).getCount());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // Drops the saved "stacks" entry from the tag, since the contents already travel in the
        // CONTAINER component collected above.
        output.discard("stacks");
    }
}
