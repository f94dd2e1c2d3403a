/*
 * Runs a four-port network router block that is also a small computer. Each server tick prices the
 * draw from the switch state and kernel load and pays it through the MachinePower store. Only when
 * switched on and paid does it power and step the Kernel, and the outcome is kept in the online
 * flag. That flag gates the per-face port list, operator input, screen data and the block's LIT
 * state. Ports are Nic objects built lazily from per-port six-hex-digit hardware ids, each finding
 * the cable Grid on its own face. Switch state, hardware ids, power and the flash filesystem are
 * saved and reloaded.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.DesktopViewers;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.rack.ConsoleTarget;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A router — {@link #PORTS} network ports on its faces, each a {@link Nic} on the cable attached
 * there. It <em>is</em> a computer: a {@link Kernel} runs from its internal flash, operated through
 * its desktop console, from which the operator can also power the box off. It draws a trickle at
 * rest and more while working.
 */
public final class RouterBlockEntity extends BlockEntity implements Machine, ConsoleTarget, NetHost,
        MachinePowerInfo {

    /**
     * One port per face returned by face(int): back, right, left and top.
     */
    public static final int PORTS = 4;
    public static final int CLOCK_HZ = 1_000_000;
    public static final int RAM_BYTES = 64 * 1024;
    public static final int FLASH_BYTES = 16_000;
    /** Draw while idle, and the extra drawn at full load. */
    public static final long IDLE_MILLIWATTS = 3_000;
    /**
     * Added on top of IDLE_MILLIWATTS in proportion to kernel load: at load 1.0 the draw is 5,000
     * mW, at 0.5 it is 4,000 mW.
     */
    public static final long BUSY_MILLIWATTS = 2_000;

    /**
     * Energy store and meter for the router, handed out only on the bottom face by powerTerminal;
     * the second argument evaluates to 500.
     */
    private final MachinePower power = new MachinePower(24_000L,
            1000 * 1000 / 2000);
    private final Kernel kernel = new Kernel(this);
    private final com.melnevex.tech.computer.host.ViewerGate viewers = new com.melnevex.tech.computer.host.ViewerGate();
    /**
     * Built on first use by port(int), null until then, and reset to null on load so they pick up
     * restored ids.
     */
    private final Nic[] ports = new Nic[PORTS];
    /**
     * Per-port hardware ids of six lowercase hex digits; these are what get saved, not the Nic
     * objects.
     */
    private final String[] hw = new String[PORTS];
    private DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);
    /** The product switch — an operator may turn the box off. */
    private boolean switchOn = true;
    /**
     * Recomputed every serverTick; read by nics(face), input and slot 2 of screenData.
     */
    private boolean online;

    public RouterBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.ROUTER_ENTITY.get(), pos, state);
        // Fresh random ids for each port; loadAdditional overwrites any that were saved.
        for (int i = 0; i < PORTS; i++) hw[i] = freshHw();
    }

    private static String freshHw() {
        // Draws from 0 to 2^24 - 1 and zero-pads to exactly six hex digits, so 255 becomes 0000ff
        // and the largest value ffffff still fits; loadAdditional relies on that length.
        return String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(1 << 24));
    }

    /** The face port {@code i} is on, derived from the facing: 0 back, 1 right, 2 left, 3 top. */
    public Direction face(int port) {
        // Example: facing north puts port 0 south, port 1 east, port 2 west and port 3 up; any
        // port number above 2 maps to up.
        Direction f = getBlockState().getValue(RouterBlock.FACING);
        return switch (port) {
            case 0 -> f.getOpposite();
            case 1 -> f.getClockWise();
            case 2 -> f.getCounterClockWise();
            default -> Direction.UP;
        };
    }

    private Nic port(int i) {
        // The suppliers run on each call, so the Nic follows the current level and looks up the
        // grid on its face afresh; off the server, or with no grid there, it sees no grids.
        if (ports[i] == null) {
            ports[i] = new Nic(hw[i], true, () -> level instanceof ServerLevel s ? s : null,
                    () -> {
                        if (!(level instanceof ServerLevel s)) return List.of();
                        Grid grid = DataNetwork.at(s, worldPosition.relative(face(i)));
                        return grid == null ? List.of() : List.of(grid);
                    });
        }
        return ports[i];
    }

    public void serverTick(ServerLevel level) {
        // Switched off, the draw is 0. Switched on, it is 3,000 mW plus the busy share, which
        // counts only while the kernel is not OFF: at load 0.25, 3,000 + round(500) = 3,500 mW.
        long mw = switchOn ? IDLE_MILLIWATTS + Math.round(
                (double) BUSY_MILLIWATTS
                        * (kernel.state() == Kernel.State.OFF ? 0.0 : kernel.load())) : 0;
        boolean paid = power.run(mw);
        // Online only when switched on and the store covered the draw; a failed payment drops the
        // router offline for this tick.
        online = switchOn && paid && mw > 0;
        // The kernel learns its power state before it is stepped, and is stepped only while
        // online.
        kernel.setPowered(online);
        if (online) {
            kernel.tick();
            kernel.serviceDevices();
        }
        // Viewers are synced every tick whether or not the kernel ran.
        viewers.sync(level, this);
        boolean lit = online;
        BlockState s = getBlockState();
        // The block state is written only when LIT actually changes, avoiding an update every
        // tick; flag 3 notifies neighbours and sends the change to clients.
        if (s.getValue(RouterBlock.LIT) != lit)
            level.setBlock(worldPosition, s.setValue(RouterBlock.LIT, lit), 3);
        // Marks the entity dirty once per 20 game ticks rather than every tick, so the power
        // store's state is saved periodically.
        if (level.getGameTime() % 20 == 0) setChanged();
    }

    // --- power & network ---

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power connects only from below; every other face, and a null side, gets no terminal.
        return side == Direction.DOWN ? power : null;
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        if (!online) return List.of(); // off ⇒ dead links
        List<Nic> out = new ArrayList<>(1);
        // A null face asks for every port; otherwise only the port on that face is returned.
        for (int i = 0; i < PORTS; i++)
            if (face == null || face(i) == face) out.add(port(i));
        return out;
    }

    /** Every port's nic, whatever its power. */
    @Override
    public List<Nic> nics() {
        List<Nic> out = new ArrayList<>(PORTS);
        // Unlike nics(face) this ignores online and builds any Nic not yet created.
        for (int i = 0; i < PORTS; i++) out.add(port(i));
        return out;
    }

    // --- NetHost ---

    @Override
    public String kind() {
        return "router";
    }

    @Override
    public String setCompany(UUID player, String name) {
        return Companies.setFrom(level, player, name);
    }

    @Override
    public String companyOf(UUID player) {
        return Companies.getFrom(level, player);
    }

    /** A managed switch: far more throughput than an end station. */
    @Override
    public int netSendsPerTick() {
        return 256;
    }

    // --- Machine: the router's own computer ---

    @Override
    public int clockHz() {
        return CLOCK_HZ;
    }

    @Override
    public int ramBytes() {
        return RAM_BYTES;
    }

    @Override
    public DiskFilesystem internal() {
        return flash;
    }

    @Override
    public void setInternal(DiskFilesystem fs) {
        // Marking the entity dirty makes the new filesystem get saved.
        flash = fs;
        setChanged();
    }

    @Override
    public int bays() {
        // The router has no removable media, so the bay methods below return null, an empty kind
        // or an empty container and ignore writes.
        return 0;
    }

    @Override
    public DiskFilesystem media(int bay) {
        return null;
    }

    @Override
    public void setMedia(int bay, DiskFilesystem fs) {
    }

    @Override
    public String mediaKind(int bay) {
        return "";
    }

    @Override
    public long dayTime() {
        // 0 before the entity is placed in a level.
        return level == null ? 0 : level.getOverworldClockTime();
    }

    @Override
    public double watts() {
        // Milliwatts to watts: a 4,000 mW draw reads as 4.0.
        return power.powerMilliwatts() / 1000.0;
    }

    @Override
    public boolean supplied() {
        return power.supplied();
    }

    @Override
    public void switchOff() {
        // Takes effect on the next serverTick, which then charges nothing and drops online.
        switchOn = false;
        setChanged();
    }

    @Override
    public String name() {
        String def = Component.translatable("block.melnevex_tech.router").getString();
        // On the server a name registered for this position wins; elsewhere, or with none set, the
        // translated block name is used.
        return level instanceof ServerLevel s
                ? NetworkNames.getOr(s, worldPosition, def) : def;
    }

    @Override
    public com.melnevex.tech.computer.host.ViewerGate viewers() {
        return viewers;
    }

    @Override
    public Kernel kernel() {
        return kernel;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** The desktop menu's data: the box's three booleans, read live. */
    @Override
    public ContainerData screenData() {
        return screenData;
    }

    @Override
    public Container driveBays() {
        return new SimpleContainer(0);
    }

    @Override
    public void toggleMasterPower() {
        switchOn = !switchOn;
        setChanged();
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input while offline is dropped before the operator is recorded.
        if (!online) return;
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        // Synced straight away so viewers get the result without waiting for the next tick.
        if (player.level() instanceof ServerLevel server) viewers.sync(server, this);
    }

    @Override
    public boolean stillValid(Player player) {
        return false;
    }

    private final ContainerData screenData = new ContainerData() {
        @Override
        public int get(int slot) {
            // Slots 0 to 2 read switchOn, supply and online live as 1 or 0; any other slot reads
            // 0.
            return switch (slot) {
                case 0 -> switchOn ? 1 : 0;
                case 1 -> power.supplied() ? 1 : 0;
                case 2 -> online ? 1 : 0;
                default -> 0;
            };
        }

        // Writes from the menu are ignored; the switch changes only through switchOff and
        // toggleMasterPower.
        @Override
        public void set(int slot, int value) {
        }

        @Override
        public int getCount() {
            // Three slots, matching the cases in get.
            return 3;
        }
    };

    // --- bridge ---

    @Override
    public int supplyMillivolts() {
        return power.supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return power.currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return power.powerMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return power.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return power.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return power.powerStatus();
    }

    /** Every port and its address on one line: "port: address", separated by two spaces. */
    public String summary() {
        // With only port 1 addressed the result reads "1: <address>  2: -  3: -  4: -"; ports are
        // numbered from 1 and an empty address shows as "-".
        var out = new StringBuilder();
        for (int i = 0; i < PORTS; i++) {
            if (i > 0) out.append("  ");
            // Calling port(i) builds any Nic not yet visited.
            String ip = port(i).address();
            out.append(i + 1).append(": ").append(ip.isEmpty() ? "-" : ip);
        }
        return out.toString();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putBoolean("SwitchOn", switchOn);
        // Only the hardware ids are saved, comma-joined, e.g. "a1b2c3,0000ff,..."; the Nics are
        // rebuilt from them.
        out.putString("Ports", String.join(",", hw));
        flash.save(out, "Flash");
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // A missing SwitchOn means on, matching the field default.
        switchOn = in.getBooleanOr("SwitchOn", true);
        String[] saved = in.getStringOr("Ports", "").split(",");
        // Only entries of exactly six characters replace an id; with no saved Ports, or a short
        // list, the random ids from the constructor stay.
        for (int i = 0; i < PORTS && i < saved.length; i++)
            if (saved[i].length() == 6) hw[i] = saved[i];
        Arrays.fill(ports, null); // nics rebuild with the saved addresses, once visited
        // Reloaded with the same FLASH_BYTES capacity the router creates it with.
        flash = DiskFilesystem.load(in, "Flash", FLASH_BYTES);
    }
}
