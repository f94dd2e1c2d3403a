/*
 * Runs the server-side water pump that generates water, pushes it into pipes and reports on its
 * state. Every ten ticks, at a phase set by the block position, serverTick counts water sources
 * below the pump, fills the tank, drains it into pipes and recomputes the status, flow and setup
 * fields. The menu reads those fields through MachineData, and the network device API reads them
 * through call. The tank contents and device id are saved with the block.
 */
package com.melnevex.tech.steam;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A passive water pump. When enough water source blocks lie in the 3x3 below it, it fills its tank
 *  every cycle and pushes the water out through connected pipes. It is also a network device. */
public final class WaterPumpBlockEntity extends BlockEntity implements MenuProvider, Device, SteamMachineBlock.Machine {

    /**
     * Each status's ordinal is exposed through data, so reordering these constants changes the
     * numbers the menu receives.
     */
    public enum Status {PUMPING, NO_WATER, BACKED_UP}

    /**
     * This is a per-tick rate, but water is added in batches once per cycle: 40 × 10 = 400 mB.
     */
    public static final int MB_PER_TICK = 40;
    /** Water source blocks in the 3x3 below the pump needed before it produces water. */
    public static final int SOURCES_NEEDED = 2;
    public static final int CAPACITY = 4000;

    private static final int CYCLE = 10;

    /**
     * The tank accepts only fluids that match water and is given setChanged as its change
     * callback.
     */
    private final SteamTank tank = new SteamTank(CAPACITY, f -> f.isSame(Fluids.WATER), false, true, this::setChanged);
    private Status status = Status.NO_WATER;
    private int sources;
    private int flow;
    private int setup;
    private String deviceId = DeviceIds.fresh();

    /**
     * The slot order here is status ordinal, sources, water amount, flow, then setup bits.
     */
    public final MachineData data = new MachineData().add(() -> status.ordinal()).add(() -> sources)
            .add(tank::amount).add(() -> flow).add(() -> setup);

    public WaterPumpBlockEntity(BlockPos pos, BlockState state) {
        super(SteamContent.PUMP_ENTITY.get(), pos, state);
    }

    public SteamTank tank() { return tank; }
    public Status status() { return status; }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // floorMod keeps the phase between 0 and 9 even when the packed position is negative, so
        // pumps at different positions spread their work over different ticks.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) return;
        sources = waterSources(level);
        if (sources >= SOURCES_NEEDED) tank.add(Fluids.WATER, MB_PER_TICK * CYCLE);
        // At most 1000 mB is offered to the pipes per cycle, and the amount handed back by push is
        // what gets taken from the tank.
        int moved = tank.take(FluidPipes.push(level, worldPosition, Fluids.WATER, Math.min(tank.amount(), 1000)));
        // Converts millibuckets per cycle into millibuckets per second at 20 ticks per second. For
        // example, 400 moved gives 400 × 20 / 10 = 800, using integer division.
        flow = moved * 20 / CYCLE;
        // PUMPING also covers a cycle that moved nothing while the tank still has room. BACKED_UP
        // needs both zero movement and a full tank.
        status = sources < SOURCES_NEEDED ? Status.NO_WATER
                : (moved == 0 && tank.room() == 0) ? Status.BACKED_UP : Status.PUMPING;
        // Packs two flags: whether there is enough water, and whether a boiler or fluid tank is
        // reachable through pipes.
        setup = Reach.bits(sources >= SOURCES_NEEDED,
                Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class, FluidTankBlockEntity.class));
        // Lit while it is actually moving water.
        boolean lit = moved > 0;
        // The block state is written only when LIT actually changes, which avoids a block update
        // every cycle. Flag 3 both updates neighbours and sends the change to clients.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /**
     * Counts the nine cells in the layer directly below, so the result ranges from 0 to 9. Only
     * source blocks tagged as water count; flowing water does not.
     */
    private int waterSources(ServerLevel level) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                var f = level.getFluidState(worldPosition.offset(dx, -1, dz));
                if (f.isSource() && f.is(FluidTags.WATER)) n++;
            }
        }
        return n;
    }

    // ---- network device ----

    @Override public DeviceInfo info() {
        // The translated block name is the fallback, and it is always used outside a server level.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "water_pump", label);
    }

    @Override public String rename(String name) {
        if (level instanceof ServerLevel server) {
            String set = NetworkNames.set(server, worldPosition, name);
            // When set returns null, the current label is reported instead.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the pump is not in a world");
    }

    @Override public List<OpSpec> ops() {
        return List.of(OpSpec.of("status",
                "{status, sources, water_mb, flow_mb_per_s}: what it pumps and why."));
    }

    /**
     * "rename" passes its first argument through String.valueOf, or an empty name when there are
     * no arguments.
     */
    @Override public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                // LinkedHashMap keeps the keys in the order they are listed in ops.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase());
                m.put("sources", sources);
                m.put("water_mb", tank.amount());
                m.put("flow_mb_per_s", flow);
                yield m;
            }
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the water pump has no operation '" + op + "'");
        };
    }

    @Override public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SteamMenu(SteamContent.PUMP_MENU.get(), id, data,
                ContainerLevelAccess.create(inv.player.level(), worldPosition));
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // The "water" key must match the one used in loadAdditional.
        tank.save(out, "water");
        DeviceIds.save(out, deviceId);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        tank.load(in, "water");
        // When no id is saved, the freshly generated id is kept.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
