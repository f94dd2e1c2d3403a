/*
 * Holds one tank's own FluidTankStorage, sized from its block's perBlock, and serves the group as
 * a TankMember by reporting capacity and amount used, keeping a per-tank charge and showing the
 * online flag. On the server, outside fluid access and the electric terminal look up this tank's
 * TankGroup on every call and defer to it, so any member stands for the whole group. On the
 * client, fluids returns the tank's own storage. Each change to the contents marks the entity
 * dirty and pushes FILL and LIQUID into the blockstate. Power handed to the terminal is given out
 * again by takeSupply for a limited number of calls.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.steam.SteamContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.EmptyResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/** One tank's holding. The group's totals come from its members. */
public final class FluidTankBlockEntity extends BlockEntity implements MenuProvider, TankMember {

    /** How many takeSupply() calls one delivered supply lasts. */
    private static final int SUPPLY_WINDOW_TICKS = 5;

    /**
     * Calls contentsChanged on every change to its contents.
     */
    private final FluidTankStorage storage;
    /**
     * Last delivered power, and how many takeSupply calls may still return it.
     */
    private long suppliedMilliwatts;
    private int window;

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(LogisticsContent.FLUID_TANK_ENTITY.get(), pos, state);
        // Falls back to 16000 mB, the ratio 1 size, when the state's block is not a
        // FluidTankBlock.
        int per = state.getBlock() instanceof FluidTankBlock tank ? tank.perBlock() : 16000;
        this.storage = new FluidTankStorage(per, this::contentsChanged);
    }

    public FluidTankStorage storage() {
        return storage;
    }

    @Override
    public int capacity() {
        return storage.capacity();
    }

    @Override
    public int used() {
        return storage.amount();
    }

    /** Server tick: lets the tank's group tick. */
    public void serverTick(ServerLevel level) {
        // Every member looks up its group and ticks it.
        TankGroup group = TankGroup.fluidAt(level, worldPosition);
        if (group != null) {
            group.tick(level);
        }
    }

    @Override
    public long takeSupply() {
        // A supply of 3000 mW sets the window to 5, so the next five calls return 3000 and the
        // sixth returns 0 unless the wire delivers again.
        if (window <= 0) {
            return 0L;
        }
        window--;
        return suppliedMilliwatts;
    }

    /** This tank's slice of the group's power buffer, in mJ (not saved; it refills from the wire). */
    private long charge;

    @Override
    public long charge() {
        return charge;
    }

    @Override
    public void charge(long millijoules) {
        // Each tank's slice is held between 0 and 2000 mJ.
        charge = Math.clamp(millijoules, 0L, 2000L);
    }

    @Override
    public void showOnline(boolean online) {
        BlockState state = getBlockState();
        // Writes the blockstate only when the flag really changes, and skips this while the entity
        // has no level.
        if (level != null && state.getValue(FluidTankBlock.ONLINE) != online) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.ONLINE, online), Block.UPDATE_CLIENTS);
        }
    }

    private void contentsChanged() {
        setChanged();
        if (level == null || level.isClientSide()) {
            return;
        }
        // Empty is 0; anything else rounds to quarters and is at least 1. With 1000 of 16000 mB, 4
        // * 0.0625 = 0.25 rounds to 0 and is raised to 1; with 10000 mB, 2.5 rounds to 3; full
        // gives 4.
        int fill = storage.amount() == 0 ? 0
                : Math.max(1, Math.round(4f * storage.amount() / storage.capacity()));
        int liquid = liquidOf(storage.fluid().getFluid());
        BlockState state = getBlockState();
        // Changes the state only when FILL or LIQUID differ. That setBlock keeps the same block,
        // so onPlace does not invalidate the grid.
        if (state.getValue(FluidTankBlock.FILL) != fill || state.getValue(FluidTankBlock.LIQUID) != liquid) {
            level.setBlock(worldPosition, state.setValue(FluidTankBlock.FILL, fill)
                    .setValue(FluidTankBlock.LIQUID, liquid), Block.UPDATE_CLIENTS);
        }
    }

    /** The blockstate's liquid model index (0 for any other fluid). */
    static int liquidOf(Fluid fluid) {
        if (fluid.isSame(Fluids.WATER)) {
            return 1;
        }
        if (fluid.isSame(Fluids.LAVA)) {
            return 2;
        }
        if (fluid.isSame(SteamContent.STEAM.get())) {
            return 3;
        }
        return 0;
    }

    // === Storage (shared) ===

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        // Outside callers on the server always see the whole group, or an empty handler if the
        // tank has no group.
        if (level instanceof ServerLevel server) {
            TankGroup group = TankGroup.fluidAt(server, worldPosition);
            return group == null ? EmptyResourceHandler.instance() : group.fluids(server);
        }
        return storage;
    }

    public final ElectricLoad terminal = new ElectricLoad() {
        @Override
        public int requestedMilliamps(int m) {
            // The client never draws current.
            if (level instanceof ServerLevel server) {
                TankGroup group = TankGroup.fluidAt(server, worldPosition);
                return group == null ? 0 : group.requestedMilliamps(m);
            }
            return 0;
        }

        @Override
        public int resistanceMilliohms() {
            // Resistance is 24,000,000 divided by the demand in mA, e.g. 2000 mA gives 12000 mΩ.
            // No demand gives 0.
            int demand = requestedMilliamps(24_000);
            return demand <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE, 24_000_000L / demand);
        }

        @Override
        public void acceptElectricity(ElectricSupply supply) {
            // A positive supply opens a fresh five-call window; a zero supply closes it at once.
            suppliedMilliwatts = supply.milliwatts();
            window = supply.milliwatts() > 0 ? SUPPLY_WINDOW_TICKS : 0;
        }
    };

    // === Menu ===

    @Override
    public Component getDisplayName() {
        // Takes the block's own description id, so each tier shows its own name.
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Uses the server-side constructor, which reads the group live.
        return new FluidTankMenu(id, inv, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the fluid is saved; charge and the supply window begin empty after loading.
        storage.serialize(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        storage.deserialize(in);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Only a non-empty tank puts its fluid on the dropped item; applyImplicitComponents puts
        // it back into storage when the item is placed.
        if (storage.amount() > 0) {
            builder.set(LogisticsContent.TANK_FLUID.get(), SimpleFluidContent.copyOf(storage.stack()));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter input) {
        super.applyImplicitComponents(input);
        SimpleFluidContent content = input.get(LogisticsContent.TANK_FLUID.get());
        if (content != null) {
            storage.setStack(content.copy());
        }
    }

    @Override
    public void removeComponentsFromTag(ValueOutput output) {
        super.removeComponentsFromTag(output);
        // The "stacks" entry is dropped from the tag written next to the components, so the item
        // data does not also keep it.
        output.discard("stacks");
    }
}
