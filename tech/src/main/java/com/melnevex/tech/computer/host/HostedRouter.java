package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.electricity.ElectricLoad;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A router: four Ethernet ports, no screen, its program kept in flash.
 *
 * Behind the ports sits the same {@link Kernel} as a computer's, built through {@link Images};
 * everything else here is transport and power.
 */
public final class HostedRouter extends Hosted {

    /** Fixed port count. */
    public static final int PORTS = 4;

    /** The advertised CPU clock, in hertz. */
    public static final int CLOCK_HZ = 1_000_000;
    /** RAM, bytes. */
    public static final int RAM_BYTES = 65_536;
    /** Flash, bytes. */
    public static final int FLASH_BYTES = 16_000;
    /** Draw while switched on, before any load. */
    public static final long IDLE_MILLIWATTS = 3_000;
    /** Extra draw over {@link #IDLE_MILLIWATTS} at full load. */
    public static final long BUSY_MILLIWATTS = 2_000;

    final MachinePower power = new MachinePower(24_000, 500);
    final String[] hw = new String[PORTS];
    private final Nic[] ports = new Nic[PORTS];
    private final @Nullable ValueInput[] pendingPorts = new ValueInput[PORTS];
    DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);

    boolean switchOn = true;
    boolean online;

    private @Nullable Kernel kernel;
    /** The random stream's saved state, waiting for {@link #kernel()} to build an engine
     * from it; kept apart from {@link #kernel} so a roster-only save needs no engine. */
    private boolean savedSeeded;
    private long savedRandom;

    final RouterMachine machine = new RouterMachine();
    public final ViewerGate viewers = new ViewerGate();

    /** A fresh router names its own Ethernet cards. */
    public HostedRouter() {
        for (int i = 0; i < PORTS; i++) hw[i] = freshHw();
    }

    private static String freshHw() {
        // Six hex digits, from 1 << 24 = 16,777,216 possible values, zero-padded so that 0xA3
        // becomes "0000a3". load() keeps only saved entries of exactly this length.
        return String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(1 << 24));
    }

    @Override
    String kind() {
        return "router";
    }

    /** The engine behind this machine, built on first use from the saved random stream. */
    public Kernel kernel() {
        // The engine is built lazily, so a router loaded roster-only carries no engine until
        // something asks for it.
        if (kernel == null) use(Images.cold(machine, savedSeeded, savedRandom));
        return kernel;
    }

    /** Installs an engine. */
    private void use(Kernel k) {
        kernel = k;
        // The engine's ring wakes this host.
        k.onRing(this::wake);
    }

    public Machine machine() {
        return machine;
    }

    public MachinePower power() {
        return power;
    }

    public boolean online() {
        return online;
    }

    public boolean switchOn() {
        return switchOn;
    }

    @Override
    List<Kernel> kernels() {
        return List.of(kernel());
    }

    @Override
    List<Nic> cards() {
        return machine.nics();
    }

    /** Flips the physical power switch. */
    public void toggleSwitch() {
        settle();
        switchOn = !switchOn;
        woken = true;
    }

    /** A port's physical face; the fourth faces up. */
    public Direction face(int port) {
        return switch (port) {
            case 0 -> facing.getOpposite();
            case 1 -> facing.getClockWise();
            case 2 -> facing.getCounterClockWise();
            // Port 3, and any higher index, faces up.
            default -> Direction.UP;
        };
    }

    /** The ports facing {@code face}; {@code null} takes all of them. */
    public List<Nic> ports(@Nullable Direction face) {
        List<Nic> all = machine.nics();
        List<Nic> out = new ArrayList<>(1);
        for (int i = 0; i < PORTS; i++) {
            // A null face matches every port, so all four are returned in port order.
            if (face == null || face(i) == face) out.add(all.get(i));
        }
        return out;
    }

    // - The behaviour half: power, then the engine.

    /** One tick of power accounting, shared by {@link #step} and {@link #skip}. */
    private boolean powerTick(double load, boolean kernelOn) {
        long want = !switchOn ? 0
                : IDLE_MILLIWATTS + Math.round((double) BUSY_MILLIWATTS * (kernelOn ? load : 0));
        boolean paid = power.run(want);
        // The router is online only when the switch is on and the draw was paid. A zero want never
        // counts as online.
        online = switchOn && paid && want > 0;
        return online;
    }

    @Override
    @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // Power enters only through the bottom face.
        return side == Direction.DOWN ? power : null;
    }

    @Override
    void step() {
        Kernel k = kernel();
        k.quietSeconds(!loaded());
        boolean on = powerTick(k.load(), k.state() != Kernel.State.OFF);
        k.setPowered(on);
        if (on) {
            k.tick();
            k.serviceDevices();
        }
    }

    /** Off, and either switched off or unsupplied with too little charge for an idle tick. */
    private boolean inert() {
        // An idle tick costs IDLE_MILLIWATTS / 20 = 150 mJ. Multiplying the stored charge by 20
        // compares it without integer division.
        return kernel().state() == Kernel.State.OFF
                && (!switchOn || (!power.supplied() && power.storedMillijoules() * 20 < IDLE_MILLIWATTS));
    }

    /** The most ticks a bank's current charge can carry. */
    private long affordable() {
        // A full-load tick costs (3,000 + 2,000) / 20 = 250 mJ. With 10,000 mJ stored this gives
        // 40 ticks, and with less than 250 mJ it gives 0.
        return power.storedMillijoules() * 20 / (IDLE_MILLIWATTS + BUSY_MILLIWATTS);
    }

    @Override
    long idleSpan() {
        Kernel k = kernel();
        // An inert router has nothing to do until woken, so it may sleep an effectively unbounded
        // span. A router that is off but can still draw power is checked every tick.
        if (k.state() == Kernel.State.OFF) return inert() ? Long.MAX_VALUE / 4 : 1;
        if (!switchOn) return 1;
        long span = k.idleUntil() - k.ticks();
        if (span <= 1) return 1;
        // The span is capped at what the charge can carry and is never below 1, even when
        // affordable() is 0.
        return Math.max(1L, Math.min(span, affordable()));
    }

    @Override
    long skip(long n) {
        Kernel k = kernel();
        if (k.state() == Kernel.State.OFF) return inert() ? n : 0;
        if (!switchOn) return 0;
        // affordable() prices every tick at full load, so the m ticks replayed below can never
        // cost more than the bank held when the skip began.
        long m = Math.min(n, affordable());
        if (m <= 0) return 0;
        // Power is replayed tick by tick over the skipped span, with the load decaying.
        double load = k.load();
        // Power is replayed only for the ticks the kernel actually skipped, which may be fewer
        // than m.
        long done = k.skipQuiet(m);
        for (long i = 0; i < done; i++) {
            powerTick(load, true);
            // The load decays by a tenth each skipped tick, so 0.5 becomes 0.45, then 0.405. Later
            // ticks of a long skip therefore draw close to idle.
            load = load * 0.9 + 0.0;
        }
        return done;
    }

    // - Lifecycle around the body.

    @Override
    void attachView(BlockEntity be) {
        view = be;
        be.setChanged();
    }

    @Override
    void detachView() {
        view = null;
    }

    @Override
    void destroy() {
        // Uses the field rather than kernel(), which would build an engine just to park it.
        if (kernel != null) kernel.setPowered(false);
        for (int i = 0; i < PORTS; i++) {
            // Each port's link is forgotten before the port is dropped. A port that was never
            // built has nothing to forget.
            if (ports[i] != null && registry != null) registry.links().forget(ports[i]);
            ports[i] = null;
        }
    }

    @Override
    void joined() {
        // Clearing the ports makes nics() rebuild them against the links of the registry now
        // joined.
        for (int i = 0; i < PORTS; i++) ports[i] = null;
    }

    // - Persistence.

    @Override
    void save(ValueOutput out, boolean full) {
        power.save(out);
        out.putBoolean("SwitchOn", switchOn);
        // Addresses are comma-joined here and split on commas by load(), in port order.
        out.putString("Ports", String.join(",", hw));
        flash.save(out, "Flash");

        // Roster-only write: never builds the engine.
        if (!full) {
            // The random stream is read from the engine if one exists, else from the saved state.
            out.putBoolean("Seeded", kernel != null ? kernel.seeded() : savedSeeded);
            out.putLong("Random", kernel != null ? kernel.randomState() : savedRandom);
            saveStamp(out);
            return;
        }

        saveWhere(out);
        out.putLong("Incarnation", incarnation);
        out.putBoolean("Online", online);
        savePowerWindow(power, out);

        ValueOutput.ValueOutputList cards = out.childrenList("Cards");
        for (int i = 0; i < PORTS; i++) {
            ValueOutput c = cards.addChild();
            c.putString("Hw", hw[i]);
            if (ports[i] != null) ports[i].save(c);
        }
        // A full save always has an engine, building one through kernel() if none exists yet.
        Images.save(out, "", kernel(), key);
    }

    @Override
    void load(ValueInput in, boolean full) {
        power.load(in);
        switchOn = in.getBooleanOr("SwitchOn", true);
        String[] saved = in.getStringOr("Ports", "").split(",");
        for (int i = 0; i < PORTS && i < saved.length; i++) {
            // A missing or malformed entry leaves the address that the constructor generated.
            if (saved[i].length() == 6) hw[i] = saved[i];
        }
        // Ports are dropped so that the next nics() call rebuilds them and consumes pendingPorts.
        Arrays.fill(ports, null);
        flash = DiskFilesystem.load(in, "Flash", FLASH_BYTES);

        // Roster-only read: no engine; kernel() builds one from the stream on first use.
        if (!full) {
            savedSeeded = in.getBooleanOr("Seeded", false);
            savedRandom = in.getLongOr("Random", 0L);
            loadStamp(in);
            return;
        }

        loadWhere(in);
        incarnation = in.getLongOr("Incarnation", 0);
        online = in.getBooleanOr("Online", false);
        loadPowerWindow(power, in);

        int i = 0;
        for (ValueInput c : in.childrenListOrEmpty("Cards")) {
            // Saved cards beyond the fourth are ignored.
            if (i < PORTS) pendingPorts[i++] = c;
        }
        use(Images.restore(in, "", machine, key));
    }

    // - The ports' owner, and the machine after it.

    private final Nic.Owner owner = new Nic.Owner() {
        @Override
        public boolean attached() {
            return loaded();
        }

        @Override
        public boolean online() {
            return HostedRouter.this.online;
        }

        @Override
        public void arriving(Nic card) {
            wake();
            // The field is used here, so a frame arriving before any engine exists does not build
            // one.
            if (kernel != null) kernel.wake();
        }
    };

    /** The {@link Machine} the router's kernel runs against. */
    public final class RouterMachine implements Machine {
        @Override
        public List<Nic> nics() {
            List<Nic> out = new ArrayList<>(PORTS);
            for (int i = 0; i < PORTS; i++) {
                if (ports[i] == null) {
                    int port = i;
                    ports[i] = new Nic(hw[i], true, HostedRouter.this::level, () -> {
                        ServerLevel level = level();
                        if (level == null) return List.of();
                        // Each port links to the block on its own face. An unloaded neighbour
                        // yields NetFabric.EDGE, and having no level yields no links at all.
                        BlockPos at = pos.relative(face(port));
                        if (!level.isLoaded(at)) return List.of(NetFabric.EDGE);
                        Grid grid = DataNetwork.at(level, at);
                        return grid == null ? List.of() : List.of(grid);
                    }).own(key + "/port" + (i + 1), owner, registry == null ? null : registry.links());
                    ValueInput saved = pendingPorts[i];
                    pendingPorts[i] = null;
                    // Saved port state is applied only if it was written under this port's current
                    // hardware address. Otherwise the port keeps a fresh state.
                    if (saved != null && saved.getStringOr("Hw", "").equals(hw[i])) {
                        ports[i].load(saved);
                    }
                }
                out.add(ports[i]);
            }
            return out;
        }

        @Override
        public String kind() {
            return "router";
        }

        @Override
        public String setCompany(UUID player, String name) {
            return Companies.setFrom(anyLevel(), player, name);
        }

        @Override
        public String companyOf(UUID player) {
            return Companies.getFrom(anyLevel(), player);
        }

        @Override
        public int netSendsPerTick() {
            return 256;
        }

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
            flash = fs;
            touch();
        }

        @Override
        public int bays() {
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
            // Routers have no media bays, so every bay query reports empty.
            return "";
        }

        @Override
        public long dayTime() {
            if (registry != null) return registry.dayTime();
            return view != null && view.getLevel() != null ? view.getLevel().getOverworldClockTime() : 0;
        }

        @Override
        public double watts() {
            return power.powerMilliwatts() / 1000.0;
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
        public boolean supplied() {
            return power.supplied();
        }

        @Override
        public void switchOff() {
            switchOn = false;
            touch();
        }

        @Override
        public Machine.@Nullable Place place() {
            ServerLevel level = level();
            return level == null ? null : new Place(level, view.getBlockPos());
        }

        @Override
        public String machineKey() {
            // A router with an empty key reports its kind instead.
            return key.isEmpty() ? kind() : key;
        }
    }

    /** The view's level, or the registry's overworld while unloaded. */
    private @Nullable Level anyLevel() {
        if (view != null && view.getLevel() != null) return view.getLevel();
        return registry == null ? null : registry.overworld();
    }
}
