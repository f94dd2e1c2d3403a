/*
 * Each server tick is throttled to one cycle every CYCLE ticks, staggered by block position. In
 * each cycle, work burns fuel from slot 0, moves heat toward MAX_HEAT or toward 0, and boils water
 * into the steam tank in proportion to heat. serverTick then recomputes the three setup bits from
 * machines reachable by pipe. It pushes up to 500 mB of steam outward and keeps the furnace LIT
 * property in step with the fire. The data view publishes eight values in the order BoilerMenu's
 * index constants expect. On the computer bus it answers status and rename.
 */
package com.melnevex.tech.steam;

import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachineSlots;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The boiler burns fuel items from its one slot to heat water into steam, and
 * pushes the steam into connected pipes. It shows up on the computer bus as a
 * {@code boiler} device.
 */
public final class BoilerBlockEntity extends BlockEntity implements MenuProvider, Device, SteamMachineBlock.Machine {

    /** Steam boiled per tick at full heat, in millibuckets. */
    public static final int STEAM_PER_TICK = 30;
    /**
     * Tank capacities are in millibuckets.
     */
    public static final int WATER_CAPACITY = 8_000;
    public static final int STEAM_CAPACITY = 8_000;
    /**
     * Heat units; the status call divides by 10, so full heat reads as 100.
     */
    public static final int MAX_HEAT = 1_000;
    /** The boiler works once every this many ticks. */
    static final int CYCLE = 5;
    /**
     * Heat gained per cycle while burning: going from 0 to MAX_HEAT takes 84 cycles (84 × 12 =
     * 1008, capped at 1000), which is 420 ticks.
     */
    static final int HEAT_UP = 12;
    /**
     * Heat lost per cycle when not burning: cooling from full heat to 0 takes 167 cycles.
     */
    static final int COOL_DOWN = 6;

    /**
     * The ordinal is synced through data, and BoilerMenu maps it back by index into values(), so
     * reordering the constants changes what the client shows.
     */
    public enum Status { BOILING, HEATING, NO_FUEL, NO_WATER, STEAM_FULL }

    /**
     * Slot 0 accepts only items for which CoalGeneratorBlockEntity.fuelTicks is positive.
     */
    private final MachineSlots slots = new MachineSlots(this::setChanged, MachineSlots.Role.FUEL)
            .filter(0, stack -> CoalGeneratorBlockEntity.fuelTicks(stack) > 0);
    private final SteamTank water = new SteamTank(WATER_CAPACITY, fluid -> fluid.isSame(Fluids.WATER),
            true, false, this::setChanged);
    private final SteamTank steam = new SteamTank(STEAM_CAPACITY,
            fluid -> fluid.isSame(SteamContent.STEAM.get()), false, true, this::setChanged);
    /**
     * One combined water-and-steam handler, returned for every side.
     */
    private final ResourceHandler<FluidResource> fluids = new CombinedResourceHandler<>(water, steam);

    /**
     * Held in 0..MAX_HEAT by work and by the clamp on load.
     */
    private int heat;
    /** Burn-down ticks left on the current fuel item. */
    private int fuel;
    /** Total burn time of the current fuel item, kept for the gauge. */
    private int fuelTotal;
    /** Steam produced last cycle, in millibuckets per second, for the reading. */
    private int made;
    /** Which of the three build steps are standing, bit i = step i. Synced to the screen. */
    private int setup;
    /**
     * Stays NO_FUEL until the first work cycle sets it.
     */
    private Status status = Status.NO_FUEL;
    /**
     * A new id for each fresh block entity; loadAdditional replaces it with the saved id.
     */
    private String deviceId = DeviceIds.fresh();
    /**
     * Registration order defines the sync indices: STATUS=0 through SETUP=7 in BoilerMenu must
     * match this sequence.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> heat)
            .add(() -> fuel)
            .add(() -> fuelTotal)
            .add(water::amount)
            .add(steam::amount)
            .add(() -> made)
            .add(() -> setup);

    public BoilerBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.BOILER_ENTITY.get(), pos, state);
    }

    public MachineSlots slots() {
        return slots;
    }

    public SteamTank water() {
        return water;
    }

    public SteamTank steam() {
        return steam;
    }

    public int heat() {
        return heat;
    }

    public int fuelLeft() {
        return fuel;
    }

    public Status status() {
        return status;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Runs only when game time mod 5 equals the packed position mod 5. floorMod keeps negative
        // positions in 0..4: a packed value of -7 gives 3, so that boiler works at times 3, 8, 13
        // and so on.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) {
            return;
        }
        // Runs before the setup bits are computed, so the fuel bit sees any item just consumed.
        boolean burning = work();
        // Build steps: a water source on the pipe network, fuel to burn, a turbine on the network.
        var joined = com.melnevex.tech.machine.base.Reach.byPipe(level, worldPosition);
        // Bit 0 means a water pump or tank is reachable by pipe. Bit 1 means fuel is burning or
        // burnable fuel sits in the slot. Bit 2 means a turbine is reachable.
        setup = com.melnevex.tech.machine.base.Reach.bits(
                com.melnevex.tech.machine.base.Reach
                        .any(joined, WaterPumpBlockEntity.class, FluidTankBlockEntity.class),
                fuel > 0 || CoalGeneratorBlockEntity.fuelTicks(slots.stack(0)) > 0,
                com.melnevex.tech.machine.base.Reach.any(joined, SteamTurbineBlockEntity.class));
        // Offers at most 500 mB per cycle and removes from the tank the amount that push returns.
        steam.take(FluidPipes.push(level, worldPosition, SteamContent.STEAM.get(),
                Math.min(steam.amount(), 500)));
        // Writes the block only when LIT actually differs, so an unchanged fire causes no block
        // update; flag 3 updates neighbours and clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != burning) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, burning), 3);
        }
        setChanged();
    }

    /** Burn, heat, and boil for one cycle. Returns whether the fire is lit. */
    boolean work() {
        // The boiler wants to run only with both steam room and some water; otherwise it neither
        // lights new fuel nor burns its current fuel.
        boolean wants = steam.room() > 0 && water.amount() > 0;
        // A new item is lit only after the previous one is fully spent.
        if (fuel == 0 && wants) {
            ItemStack fuelStack = slots.stack(0);
            // A boiler that cannot use the fuel does not eat it: steam-full and
            // no-water stalls must not burn the stack away.
            int ticks = CoalGeneratorBlockEntity.fuelTicks(fuelStack);
            if (ticks > 0) {
                // Removes one item by replacing the stack with a copy one smaller; a count of 1
                // leaves an empty stack.
                slots.setStack(0, fuelStack.copyWithCount(fuelStack.getCount() - 1));
                fuelTotal = ticks;
                fuel = ticks;
            }
        }
        // Unused fuel is kept while the boiler stalls, because burning also requires wants.
        boolean burning = fuel > 0 && wants;
        heat = burning ? Math.min(MAX_HEAT, heat + HEAT_UP) : Math.max(0, heat - COOL_DOWN);

        // Boiling scales with heat: at 1000 it is 150 mB per cycle, at 500 it is 75, and at 6
        // integer division gives 0. The result is then capped by the water available and the steam
        // room.
        int boil = Math.min(STEAM_PER_TICK * CYCLE * heat / MAX_HEAT, Math.min(water.amount(), steam.room()));
        water.take(boil);
        steam.add(SteamContent.STEAM.get(), boil);
        // Converts a 5-tick cycle to a per-second rate at 20 ticks per second: 150 mB per cycle
        // gives 600 mB/s.
        made = boil * 20 / CYCLE;

        if (burning) {
            // Fuel ticks drain by CYCLE each cycle, so an item worth 1600 ticks lasts 320 cycles.
            fuel = Math.max(0, fuel - CYCLE);
            // Reports HEATING until heat reaches exactly MAX_HEAT.
            status = heat < MAX_HEAT ? Status.HEATING : Status.BOILING;
        } else {
            // Precedence for stalls: NO_WATER wins over STEAM_FULL, which wins over NO_FUEL, even
            // when fuel is still present.
            status = water.amount() == 0 ? Status.NO_WATER
                    : steam.room() == 0 ? Status.STEAM_FULL : Status.NO_FUEL;
        }
        return burning;
    }

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return fluids;
    }

    /**
     * The side is ignored; every side gets the input-mode view of the slots.
     */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        return slots.sided(PortMode.INPUT);
    }

    @Override
    public DeviceInfo info() {
        // The block's translated name serves as the label on the client, or when no custom name is
        // stored.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel serverLevel
                ? NetworkNames.getOr(serverLevel, worldPosition, fallback)
                : fallback;
        return new DeviceInfo(deviceId, "boiler", label);
    }

    @Override
    public String rename(String label) {
        if (level instanceof ServerLevel serverLevel) {
            String set = NetworkNames.set(serverLevel, worldPosition, label);
            // When NetworkNames.set returns null, the current label is returned instead.
            return set == null ? info().label() : set;
        }
        // Reached whenever level is not a ServerLevel, including on the client.
        throw new DeviceException("the boiler is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "{status, heat, water_mb, steam_mb, steam_mb_per_s, fuel_left_s, coal}: how it is burning.")
        );
    }

    @Override
    public Object call(String operation, List<Object> args) {
        return switch (operation) {
            case "status" -> {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("status", this.status.name().toLowerCase());
                // Heat is reported on a 0–100 scale (735 becomes 73.5), and fuel in seconds (100
                // ticks becomes 5.0).
                status.put("heat", heat / 10.0);
                status.put("water_mb", water.amount());
                status.put("steam_mb", steam.amount());
                status.put("steam_mb_per_s", made);
                status.put("fuel_left_s", fuel / 20.0);
                status.put("coal", slots.stack(0).getCount());
                yield status;
            }
            // With no arguments the label becomes an empty string; otherwise the first argument is
            // passed through String.valueOf.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the boiler has no operation '" + operation + "'");
        };
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new BoilerMenu(id, inv, slots, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // OPTIONAL_CODEC allows an empty fuel slot to be saved. made, setup and status are not
        // saved; the next cycle recomputes them.
        out.store("fuel_slot", ItemStack.OPTIONAL_CODEC, slots.stack(0));
        water.save(out, "water");
        steam.save(out, "steam");
        out.putInt("heat", heat);
        out.putInt("fuel", fuel);
        out.putInt("fuel_total", fuelTotal);
        // Persisting the id keeps the boiler's bus identity across reloads.
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        slots.setStack(0, in.read("fuel_slot", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY));
        water.load(in, "water");
        steam.load(in, "steam");
        // fuel_total is read before fuel because fuel is clamped to fuelTotal, which keeps the
        // fuel gauge at or below 1.
        heat = Math.clamp(in.getIntOr("heat", 0), 0, MAX_HEAT);
        fuelTotal = Math.clamp(in.getIntOr("fuel_total", 0), 0, 16_000);
        fuel = Math.clamp(in.getIntOr("fuel", 0), 0, fuelTotal);
        deviceId = DeviceIds.load(in, deviceId);
    }
}
