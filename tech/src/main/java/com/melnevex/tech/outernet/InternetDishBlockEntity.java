/*
 * Ties a network device to the world by running three steps each server tick: it charges power
 * from a MachinePower buffer, ticks a DishCore with whether that power was paid, and copies the
 * core's online state into the block's LIT property. Work the core hands back is moved onto the
 * server thread through an executor built here. Computers see the machine through Device
 * operations, which mostly delegate to the core. The screen sees it through a MachineData list
 * whose slot order must match the index constants in InternetDishMenu. Power, device id, byte
 * counters and recent hosts are kept through save and load.
 */
package com.melnevex.tech.outernet;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.outernet.web.DishCore;
import com.melnevex.tech.outernet.web.WebWorkers;
import com.mojang.logging.LogUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A dish on the network.
 *
 * <p>The whole power story is {@link MachinePower#run(long)}: the dish draws a small
 * idle cost and more while it moves data.</p>
 */
public final class InternetDishBlockEntity extends BlockEntity implements MenuProvider, Device, DeviceWatch.Source {

    /**
     * Milliwatts requested from the buffer each tick: serverTick asks for idle while web access is
     * on, busy while the core reports a transfer, and zero when web access is off.
     */
    public static final long IDLE_MILLIWATTS = 2_000;
    public static final long BUSY_MILLIWATTS = 8_000;

    /**
     * Buffer capacity in millijoules; the screen slot divides by 1000, so 40_000 shows as 40.
     */
    public static final long CAPACITY_MJ = 40_000;

    private static final Logger LOGGER = LogUtils.getLogger();

    private final MachinePower power = new MachinePower(CAPACITY_MJ, 500);
    private final DishCore core;
    /**
     * Identity on the bus. A fresh id is made at construction and replaced by the saved one in
     * loadAdditional.
     */
    private java.lang.String deviceId = com.melnevex.tech.computer.bus.DeviceIds.fresh();
    /**
     * Milliwatts actually paid on the last tick, or 0 when the buffer could not pay.
     */
    private long drawn;
    /**
     * The bytesIn value last marked for saving; serverTick compares against it so it does not call
     * setChanged every tick.
     */
    private long savedBytes;

    public final MachineData data;

    public InternetDishBlockEntity(BlockPos pos, BlockState state) {
        super(OuternetContent.DISH_ENTITY.get(), pos, state);
        // Built in the constructor, before level is set. That is why serverThread reads this.level
        // inside each task rather than once here.
        this.core = new DishCore(DishService::settings, DishService.FETCHER, WebWorkers.workers(),
                serverThread(), DishService.BUDGET, System::currentTimeMillis);
        // Slot order must match InternetDishMenu's indices, ONLINE 0 through DECIWATTS 11, and
        // inserting a supplier shifts every later slot. Kilobytes today are split into two 15-bit
        // halves: 40_000 KB gives low 40_000 & 0x7FFF = 7_232 and high 1. drawn / 100 turns
        // milliwatts into deciwatts, so a busy 8_000 mW reads 80.
        this.data = new MachineData()
                .flag(core::online).add(this::reasonCode)
                .add(core::queued).add(core::active).add(core::done).add(core::failed)
                .add(() -> (int) ((core.bytesToday() / 1024) & 0x7FFF))
                .add(() -> (int) ((core.bytesToday() / 1024) >> 15 & 0x7FFF))
                .clamped(() -> power.storedMillijoules() / 1000).clamped(() -> CAPACITY_MJ / 1000)
                .flag(power::supplied)
                .clamped(() -> drawn / 100);
    }

    /** Every request and reply comes back to the server thread, through the live block entity. */
    private Executor serverThread() {
        return task -> {
            // Without a server level (client side, or not yet placed) the task is dropped.
            if (!(this.level instanceof ServerLevel server)) {
                return;
            }
            MinecraftServer mc = server.getServer();
            // If the server refuses the task, the catch below drops it silently.
            try {
                mc.executeIfPossible(() -> {
                    // Rechecked when the task runs, so a dish broken between scheduling and
                    // running gets no late callback. A task that is not on the server thread is
                    // skipped.
                    if (!mc.isSameThread() || isRemoved()) {
                        return;
                    }
                    try {
                        task.run();
                    } catch (RuntimeException ex) {
                        // A failing task is logged here and not rethrown into the server's task
                        // loop.
                        LOGGER.error("Internet Dish at {} could not finish a request", this.worldPosition, ex);
                    }
                });
            } catch (RejectedExecutionException ignored) { }
        };
    }

    public DishCore core() {
        return core;
    }

    public MachinePower power() {
        return power;
    }

    /**
     * Maps the core's free-text reason to a slot code. Empty gives REASON_NONE, exactly the
     * web-access-off text gives REASON_OFF, and any other text gives REASON_POWER, so rewording
     * that message in the core would turn it into REASON_POWER.
     */
    private int reasonCode() {
        String reason = core.reason();
        if (reason.isEmpty()) {
            return REASON_NONE;
        }
        return reason.equals("offline: web access is off on this server") ? REASON_OFF : REASON_POWER;
    }

    public static final int REASON_NONE = 0;
    public static final int REASON_POWER = 1;
    public static final int REASON_OFF = 2;

    public void serverTick(ServerLevel level, BlockState state) {
        boolean enabled = DishService.settings().enabled();
        // Idle costs while the feature is on; transfers cost more. Nothing costs when it is off.
        long want = !enabled ? 0 : core.transferring() ? BUSY_MILLIWATTS : IDLE_MILLIWATTS;
        boolean paid = power.run(want);
        drawn = paid ? want : 0;
        // The core counts as powered only when the buffer paid and something was asked. With web
        // access off, want is 0, so the core ticks unpowered even if paid is true.
        core.tick(paid && want > 0);

        boolean lit = core.online();
        // LIT is written only when it changes, which avoids a block update every tick.
        if (state.getValue(InternetDishBlock.LIT) != lit) {
            level.setBlock(this.worldPosition, state.setValue(InternetDishBlock.LIT, lit), Block.UPDATE_ALL);
        }

        // The byte counters are worth keeping, but at most once a second.
        if (core.bytesIn() != savedBytes && level.getGameTime() % 20 == 0) {
            savedBytes = core.bytesIn();
            setChanged();
        }
    }

    // Device and watch source

    @Override
    public DeviceInfo info() {
        // The translated block name is the label when no network name is set, or when the dish is
        // outside a server level.
        String fallback = net.minecraft.network.chat.Component.translatable(
                getBlockState().getBlock().getDescriptionId()).getString();
        String label = this.level instanceof ServerLevel server
                ? NetworkNames.getOr(server, this.worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "internet", label);
    }

    /** Names the dish; outside a world there is nothing to name. */
    @Override
    public java.lang.String rename(java.lang.String name) {
        if (!(this.level instanceof ServerLevel server)) {
            throw new DeviceException("the dish is not in a world");
        }
        java.lang.String set = NetworkNames.set(server, this.worldPosition, name);
        // When NetworkNames.set returns null, the current label from info() is returned instead.
        return set == null ? info().label() : set;
    }

    @Override
    public java.util.List<OpSpec> ops() {
        // The core's ops are copied into a new list, so appending rename leaves the core's list
        // unchanged.
        java.util.List<OpSpec> ops = new java.util.ArrayList<>(core.ops());
        ops.add(OpSpec.of("rename",
                "Names the dish; programs and the Devices app can use the name.", "name"));
        return ops;
    }

    @Override
    public java.lang.Object call(java.lang.String op, java.util.List<java.lang.Object> args) {
        if (op.equals("rename")) {
            // rename takes its name from the first argument, which must be a String; any extra
            // arguments are ignored.
            if (args.isEmpty() || !(args.getFirst() instanceof java.lang.String name)) {
                throw new DeviceException("rename needs a name, like rename(\"Roof dish\")");
            }
            return rename(name);
        }
        // Every other op, including unknown ones, goes to the core.
        return core.call(op, args);
    }

    @Override
    public DeviceWatch.Signal signal() {
        return core.signal();
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power connects only from below; every other side, and a null side, gets no node.
        return side == Direction.DOWN ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu gets the live MachineData, so its slots keep syncing while the screen is open.
        // Hosts are taken once, at the moment of opening.
        return new InternetDishMenu(id, data, worldPosition, core.recentHosts(), inv.player.level());
    }

    @Override
    public void setRemoved() {
        // Works with the isRemoved check in serverThread: tasks still queued after this point are
        // dropped.
        core.close();
        super.setRemoved();
    }

    // Save

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        DeviceIds.save(out, deviceId);
        // counters() layout, shared with restore: [0] bytes_in, [1] bytes_today, [2] bytes_day,
        // [3] next_request, which is narrowed to int.
        long[] c = core.counters();
        out.putLong("bytes_in", c[0]);
        out.putLong("bytes_today", c[1]);
        out.putLong("bytes_day", c[2]);
        out.putInt("next_request", (int) c[3]);
        // Hosts are joined with single spaces, and loadAdditional splits on the same character.
        out.putString("recent_hosts", String.join(" ", core.recentHosts()));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        deviceId = DeviceIds.load(in, deviceId);
        // Stripped so that an empty saved value becomes List.of() and not a list holding one empty
        // host.
        java.lang.String hosts = in.getStringOr("recent_hosts", "").strip();
        // Missing keys restore as zero bytes, day -1 and next request 1, in the index order that
        // save writes.
        core.restore(new long[] {in.getLongOr("bytes_in", 0), in.getLongOr("bytes_today", 0),
                in.getLongOr("bytes_day", -1), in.getIntOr("next_request", 1)},
                hosts.isEmpty() ? java.util.List.of() : java.util.List.of(hosts.split(" ")));
        // Seeds the save check, so loading alone does not mark the entity changed on the next
        // twentieth tick.
        this.savedBytes = core.bytesIn();
    }
}
