/*
 * Holds one tank block's own storage and charge, and hands most behaviour to the TankGroup found
 * at its position. On the server, the item handler and the electric terminal forward to that
 * group, and each server tick asks the group to tick. Off the server, the handler is this block's
 * own storage and the terminal reports zero. An electric supply opens a window of five takeSupply
 * calls that return the supplied power. Storage changes update the FILL state, the group sets
 * ONLINE through showOnline, and contents move to and from the dropped item as a CONTAINER
 * component.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
 * A block of the tank network: holds its own storage and charge, and exposes the
 * group's shared inventory on the server wherever a group exists. Server ticks
 * drive the group it belongs to.
 */
public final class ItemTankBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /** Ticks a received supply stays available to {@link #takeSupply()}. */
    private static final int SUPPLY_WINDOW_TICKS = 5;
    private final TankStorage storage;
    /**
     * Last supplied power, returned by takeSupply while window is above zero.
     */
    private long suppliedMilliwatts;
    /**
     * Remaining takeSupply calls that return suppliedMilliwatts; acceptElectricity refills it.
     */
    private int window;
    /**
     * Stored energy in millijoules, held within 0–2000 by the setter and by loading.
     */
    private long charge;

    public ItemTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.TANK_ENTITY.get(), pos, state);
        // A state of some other block falls back to 16 slots, the same as ratio 1.
        int perBlock = state.getBlock() instanceof ItemTankBlock tank ? tank.perBlock() : 16;
        // The callback keeps FILL and the dirty flag in step with every storage change.
        this.storage = new TankStorage(perBlock, this::contentsChanged);
    }

    public TankStorage storage() {return storage;}

    public void serverTick(ServerLevel level) {
        // The group is looked up again on each tick, not cached.
        TankGroup group = TankGroup.of(level, worldPosition);
        if (group != null) {
            group.tick(level);
        }
    }

    @Override
    public int capacity() {return storage.capacity();}

    @Override
    public int used() {return storage.total();}

    @Override
    public long charge() {return charge;}

    @Override
    public void charge(long millijoules) {
        // Values outside the range are clamped, e.g. 2500 becomes 2000 and -5 becomes 0; an
        // unchanged value skips setChanged.
        long clamped = Math.clamp(millijoules, 0L, 2000L);
        if (clamped == charge) {
            return;
        }
        charge = clamped;
        setChanged();
    }

    // --- TankMember ---

    @Override
    public long takeSupply() {
        // After five calls the window is empty and 0 is returned until the next supply arrives.
        if (window <= 0) {
            return 0;
        }
        window--;
        return suppliedMilliwatts;
    }

    // --- online state (stored in the blockstate) ---

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        if (this.level != null && state.getValue(ItemTankBlock.ONLINE) != online) {
            // Flag 2 sends the new state to clients without neighbour updates.
            this.level.setBlock(this.worldPosition, state.setValue(ItemTankBlock.ONLINE, online), 2);
        }
    }

    /** Fill bucket 0–4: any item = at least one, full capacity = four. */
    private void contentsChanged() {
        setChanged();
        // setChanged runs first, so the client still marks the entity dirty but never writes FILL.
        if (this.level == null || this.level.isClientSide()) {return;}
        // With capacity 64: 5 items rounds to 0, then is raised to 1; 40 items gives 2.5, which
        // rounds to 3; 64 items gives 4.
        int fill = storage.total() == 0 ? 0 : Math.max(1, Math.round(4f * storage.total() / storage.capacity()));
        BlockState state = getBlockState();
        if (state.getValue(ItemTankBlock.FILL) != fill) {
            this.level.setBlock(this.worldPosition, state.setValue(ItemTankBlock.FILL, fill), 2);
        }
    }

    // --- inventory proxy ---

    /**
     * On the server the group's shared handler, or an empty handler when there is no
     * group; elsewhere this block's own storage.
     */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (level instanceof ServerLevel server) {
            TankGroup group = TankGroup.of(server, worldPosition);
            return group == null ? EmptyResourceHandler.instance() : group.items(server);
        }
        return storage;
    }

    public final ElectricLoad terminal =
            new ElectricLoad() {
                @Override
                public int baseMilliamps(int sourceMillivolts) {
                    if (ItemTankBlockEntity.this.level instanceof ServerLevel server) {
                        TankGroup group = TankGroup.of(server, worldPosition);
                        return group == null ? 0 : group.baseMilliamps(sourceMillivolts);
                    }
                    return 0;
                }

                @Override
                public int requestedMilliamps(int sourceMillivolts) {
                    if (ItemTankBlockEntity.this.level instanceof ServerLevel server) {
                        TankGroup group = TankGroup.of(server, worldPosition);
                        return group == null ? 0 : group.requestedMilliamps(sourceMillivolts);
                    }
                    return 0;
                }

                @Override
                public int resistanceMilliohms() {
                    int ma = requestedMilliamps(24_000);
                    // Resistance follows from the current drawn at 24 V, e.g. 500 mA gives 24 000
                    // 000 / 500 = 48 000 mΩ; no draw means 0.
                    return ma <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, 24_000_000L / ma);
                }

                @Override
                public void acceptElectricity(ElectricSupply supply) {
                    suppliedMilliwatts = supply.milliwatts();
                    // A supply of zero closes the window at once, so takeSupply returns 0 from
                    // then on.
                    window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
                }
            };

    // --- menu / persistence ---

    @Override
    public Component getDisplayName() {
        // The name comes from the block, so each tank size shows its own title.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets only the position; its contents come from the snapshot sent when the menu
        // opens.
        return new ItemTankMenu(id, inv, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        storage.serialize(out);
        out.putLong("charge", charge);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        storage.deserialize(in);
        // clamp out-of-range stored values
        charge = Math.clamp(in.getLongOr("charge", 0L), 0L, 2000L);
    }

    // --- item components: the stored contents, capped at 256 stacks ---

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        List<ItemStack> items = storage.contents();
        components.set(DataComponents.CONTAINER,
                ItemContainerContents.fromItems(items.subList(0, Math.min(items.size(), 256))));
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        ItemContainerContents contents = components.get(DataComponents.CONTAINER);
        if (contents != null) {
            // The item's non-empty stacks are copied and replace the storage contents entirely.
            storage.replaceAll(contents.nonEmptyItemCopyStream().toList());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The contents travel in the CONTAINER component, so these keys are removed from the tag
        // copied to the item, and the charge is not carried over.
        output.discard("stacks");
        output.discard("charge");
    }
}
