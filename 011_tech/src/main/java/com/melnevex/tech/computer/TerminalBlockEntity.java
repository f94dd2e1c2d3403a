/*
 * Runs one computer inside a block. Each server tick it banks electricity delivered at its back
 * face into an energy buffer and draws an idle load plus a CPU-load share from that buffer. It
 * keeps the kernel powered while the switch is on and a short hold-online countdown is positive.
 * The container slots are two drive bays, then four part sockets, then any subclass slots; clock
 * speed, memory, power draw and the network card are all read from the sockets. A device bus and
 * the network card both gather neighbours and data-network grids on every face except the front.
 * Energy, switch, countdown, internal flash and items are saved and loaded with the block.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electronics.MicrocontrollerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The terminal block entity: one computer instance, with persistent storage.
 *
 * <p>Its internal flash, drives and parts are saved with the block, so a built
 * computer is still there after a restart. It draws power like an electrical
 * machine; the kernel runs only while the power switch is on and power is
 * supplied or still stored.
 */
public class TerminalBlockEntity extends BlockEntity implements MenuProvider, ElectricLoad, MachinePowerInfo,
        Container, Machine, ComputerHost, NetHost {

    /**
     * Buffer capacity in millijoules, which the status operation reports as 48 J.
     */
    public static final long ENERGY_CAPACITY_MJ = 48_000;
    /**
     * Size of the internal flash in bytes, used both for a fresh filesystem and when loading a
     * saved one.
     */
    public static final int INTERNAL_FLASH_BYTES = 8_000;
    /** The two drive bays. */
    public static final int BAYS = 2;
    /** Upgrade sockets, in order: CPU, memory 1, memory 2, network card. */
    public static final int SOCKET_CPU = 2;
    public static final int SOCKET_RAM1 = 3;
    public static final int SOCKET_RAM2 = 4;
    public static final int SOCKET_NIC = 5;
    /**
     * Number of sockets, so socket slots run from 2 to 5 and SLOTS is 6.
     */
    public static final int SOCKETS = 4;
    /** Bays plus sockets; slots added by subclasses come after these. */
    public static final int SLOTS = SOCKET_CPU + SOCKETS;
    /** On-board chipset: the clock without a CPU, and the memory before any modules. */
    public static final int ONBOARD_CLOCK_HZ = 500_000;
    /**
     * 65,536 bytes; ramBytes adds each fitted memory module on top of this.
     */
    public static final int ONBOARD_RAM_BYTES = 64 * 1024;

    /** Idle draw and the added draw at full CPU load, milliwatts. */
    static final int IDLE_MW = 1_500;
    /**
     * Used only when no CPU is fitted, and scaled by the kernel's load each tick.
     */
    static final int BUSY_MW = 2_500;

    /**
     * 96 ohms. requestedMilliamps applies Ohm's law with it: 12,000 mV gives 12,000 × 1,000 /
     * 96,000 = 125 mA.
     */
    private static final int RESISTANCE_MOHM = 96_000;
    /**
     * One delivery counts as live supply for this many ticks, and serverTick charges at the last
     * delivered power on each of them.
     */
    private static final int SUPPLY_WINDOW_TICKS = 12;
    /**
     * Grace period: once nothing powers the machine, isOnline stays true for up to this many more
     * ticks.
     */
    private static final int HOLD_ONLINE_TICKS = 40;

    private final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);
    /**
     * Sized once at construction to SLOTS plus the subclass's extra slots, so indices never shift.
     */
    private final NonNullList<ItemStack> items;

    private DiskFilesystem internal = new DiskFilesystem(INTERNAL_FLASH_BYTES);
    /**
     * Last delivered voltage and current, which are meaningful only while supplyTicksRemaining is
     * positive.
     */
    private int suppliedMillivolts;
    private int suppliedMilliamps;
    private int supplyTicksRemaining;
    private int holdOnlineTicks;
    /**
     * Overwritten in the constructor from the block state.
     */
    private boolean switchOn = true;
    /**
     * The previous tick's draw, or zero when the buffer could not cover it.
     */
    private long drawMilliwatts;

    private final Kernel kernel = new Kernel(this);
    private final DesktopViewers viewers = new DesktopViewers();

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        this(ComputerContent.TERMINAL_ENTITY.get(), pos, state, 0);
    }

    protected TerminalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int extraSlots) {
        super(type, pos, state);
        items = NonNullList.withSize(SLOTS + extraSlots, ItemStack.EMPTY);
        // A state without the POWERED property starts switched off.
        switchOn = state.hasProperty(TerminalBlock.POWERED) && state.getValue(TerminalBlock.POWERED);
    }

    /** Tick entry point. Server-side only. */
    public static void tick(Level level, BlockPos pos, BlockState state, TerminalBlockEntity terminal) {
        // Clients do nothing here; all power and kernel work runs on the server.
        if (level.isClientSide()) {
            return;
        }
        terminal.serverTick(level, pos, state);
    }

    private void serverTick(Level level, BlockPos pos, BlockState state) {
        // Charging happens only while switched on and inside the supply window. Each tick reuses
        // the last delivery, so one delivery can charge for up to 12 ticks.
        if (switchOn && supplyTicksRemaining > 0) {
            // The long cast keeps the product from overflowing int. For example, 12,000 mV × 250
            // mA / 1,000 gives 3,000 mW.
            long chargeMw = (long) suppliedMillivolts * suppliedMilliamps / 1_000;
            if (chargeMw > 0) {
                energy.receivePower(chargeMw, 1);
            }
            supplyTicksRemaining -= 1;
        }
        if (switchOn) {
            // Demand is the idle draw plus the busy draw scaled by load, or the idle draw alone
            // while the kernel is OFF. With no parts fitted and a load of 0.5, that is 1,500 +
            // round(2,500 × 0.5) = 2,750 mW.
            long want = idleMilliwatts() + (kernel.state() == Kernel.State.OFF
                    ? 0 : Math.round(busyMilliwatts() * kernel.load()));
            // The draw is reported only when the buffer covered the whole demand, so watts() reads
            // zero on a failed tick.
            boolean drew = energy.consumePower(want, 1);
            drawMilliwatts = drew ? want : 0;
            // The countdown refills on any sign of power. It only falls when the draw failed, no
            // supply is live and the buffer is empty, so a machine that runs dry stays online for
            // 40 more ticks.
            if (drew || supplyTicksRemaining > 0 || !energy.isEmpty()) {
                holdOnlineTicks = HOLD_ONLINE_TICKS;
            } else if (holdOnlineTicks > 0) {
                holdOnlineTicks -= 1;
            }
        } else {
            // Switching off ends uptime at once, with no grace period.
            holdOnlineTicks = 0;
            drawMilliwatts = 0;
        }

        // Online is worked out after the power update, and the kernel is told before it ticks so
        // that it can react to a power change first.
        boolean online = isOnline();
        kernel.setPowered(online);
        if (online) {
            kernel.tick();
            kernel.serviceDevices();
        }
        // The block state is rewritten only when a property differs, which avoids a block update
        // every tick. LIT always mirrors ONLINE.
        boolean stateDirty = state.getValue(TerminalBlock.POWERED) != switchOn
                || state.getValue(TerminalBlock.ONLINE) != online
                || state.getValue(TerminalBlock.LIT) != online;
        if (stateDirty) {
            level.setBlock(pos, state
                            .setValue(TerminalBlock.POWERED, switchOn)
                            .setValue(TerminalBlock.ONLINE, online)
                            .setValue(TerminalBlock.LIT, online),
                    Block.UPDATE_ALL);
        }
        if (level instanceof ServerLevel server) {
            afterTick(server, online);
        }
        syncViewers(level);
        // The block is marked dirty once per 20 game ticks, so energy and countdown changes reach
        // the save without marking it dirty every tick.
        if (level.getGameTime() % 20 == 0) {
            setChanged();
        }
    }

    /** Subclass hook: run per-tick behavior once the core tick is done. */
    protected void afterTick(ServerLevel level, boolean online) {
    }

    /** Subclass hook: contribute devices that belong to this machine itself. */
    protected void builtInDevices(List<Device> into) {
    }

    /** Subclass hook: accept item kinds that live in subclass-added slots (ids {@code >= SLOTS}). */
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        return false;
    }

    /** The menu this machine opens. */
    protected MenuType<TerminalMenu> menuType() {
        // Subclasses can override this to open their own menu type.
        return ComputerContent.TERMINAL_MENU.get();
    }

    /** Item in a container slot; the machine's own contents unless overridden. */
    protected ItemStack slot(int index) {
        // Hook for subclasses that present a different item in a slot.
        return items.get(index);
    }

    private void syncViewers(Level level) {
        if (level instanceof ServerLevel server) {
            // Viewers are synced only on a server level.
            viewers.sync(server, this);
        }
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input is dropped while offline. Otherwise the operator is recorded, the raw event bytes
        // go to the kernel, and viewers are synced at once rather than on the next tick.
        if (!isOnline()) {
            return;
        }
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        if (player.level() != null) {
            syncViewers(player.level());
        }
    }

    @Override
    public boolean isOnline() {
        // Both conditions must hold, so a switched-off machine is never online even with countdown
        // left.
        return switchOn && holdOnlineTicks > 0;
    }

    public boolean switchIsOn() {
        return switchOn;
    }

    @Override
    public Kernel kernel() {
        return kernel;
    }

    @Override
    public ContainerData screenData() {
        return data;
    }

    // ===== Machine (player tools) =====

    @Override
    public Container driveBays() {
        // A view of slots 0 and 1 only.
        return new ContainerView(this, 0, BAYS);
    }

    @Override
    public Container partSlots() {
        // Runs from the CPU socket to the end of the list, so it includes any subclass slots.
        return new ContainerView(this, SOCKET_CPU, items.size() - SOCKET_CPU);
    }

    /** The part in a socket, if it is the expected kind. */
    private PartItem part(int slot, PartItem.Kind kind) {
        // Gives null for an empty socket or a part of the wrong kind, so a mismatched part counts
        // as absent.
        return items.get(slot).getItem() instanceof PartItem p && p.kind() == kind ? p : null;
    }

    @Override
    public int clockHz() {
        PartItem cpu = part(SOCKET_CPU, PartItem.Kind.CPU);
        // Falls back to the on-board 500,000 Hz clock when no CPU is fitted.
        return cpu == null ? ONBOARD_CLOCK_HZ : cpu.clockHz();
    }

    @Override
    public int ramBytes() {
        // With one module reporting 32,768 bytes, the total is 65,536 + 32,768 = 98,304 bytes.
        int ram = ONBOARD_RAM_BYTES;
        for (int slot : new int[] {SOCKET_RAM1, SOCKET_RAM2}) {
            PartItem m = part(slot, PartItem.Kind.RAM);
            if (m != null) {
                ram += m.ramBytes();
            }
        }
        return ram;
    }

    /** The base idle draw plus each fitted part's own idle draw. */
    protected long idleMilliwatts() {
        long mw = IDLE_MW;
        // Any part item in slots 2 to 5 adds its idle draw, whatever its kind. Subclass slots lie
        // beyond SLOTS and are not counted.
        for (int slot = SOCKET_CPU; slot < SLOTS; slot++) {
            if (items.get(slot).getItem() instanceof PartItem p) {
                mw += p.idleMilliwatts();
            }
        }
        return mw;
    }

    long busyMilliwatts() {
        PartItem cpu = part(SOCKET_CPU, PartItem.Kind.CPU);
        // The fitted CPU's own busy draw replaces the on-board figure.
        return cpu == null ? BUSY_MW : cpu.busyMilliwatts();
    }

    /** Whether a stack may go into a socket (only while switched off). */
    public boolean socketTakes(int slot, ItemStack stack) {
        // Nothing is accepted while switched on, so parts can only change with the machine off.
        if (switchOn) {
            return false;
        }
        // Each socket takes one part kind; slot indices outside 2 to 5 take nothing.
        return switch (slot) {
            case SOCKET_CPU -> PartItem.is(stack, PartItem.Kind.CPU);
            case SOCKET_RAM1, SOCKET_RAM2 -> PartItem.is(stack, PartItem.Kind.RAM);
            case SOCKET_NIC -> PartItem.is(stack, PartItem.Kind.NIC);
            default -> false;
        };
    }

    @Override
    public List<Nic> nics() {
        ItemStack card = items.get(SOCKET_NIC);
        // Removing or changing the card's kind clears the cached Nic.
        if (part(SOCKET_NIC, PartItem.Kind.NIC) == null) {
            nic = null;
            return List.of();
        }
        String hw = PartItem.hwId(card);
        // A card without a hardware id is given one here, and the block is marked changed so the
        // id is saved.
        if (hw == null) {
            hw = PartItem.ensureHwId(card);
            setChanged();
        }
        // The Nic is rebuilt only when the card's hardware id changes. Its level supplier resolves
        // lazily and gives null off a server level.
        if (nic == null || !nic.hw().equals(hw)) {
            nic = new Nic(hw, false, () -> {
                Level current = this.level;
                return current instanceof ServerLevel s ? s : null;
            }, this::networks);
        }
        return List.of(nic);
    }

    /**
     * Cached network card object, rebuilt when the fitted card changes.
     */
    private Nic nic;

    /** Grids at the five faces that are not the front: the data network. */
    private List<Object> networks() {
        // A grid touching several faces is added only once. The list stays empty off a server
        // level.
        List<Object> out = new ArrayList<>(2);
        if (level instanceof ServerLevel server) {
            Direction front = getBlockState().getValue(TerminalBlock.FACING);
            for (Direction side : Direction.values()) {
                if (side == front) {
                    continue;
                }
                com.melnevex.tech.grid.Grid network = DataNetwork.at(server, worldPosition.relative(side));
                if (network != null && !out.contains(network)) {
                    out.add(network);
                }
            }
            return out;
        }
        return out;
    }

    @Override
    public List<Nic> nics(Direction face) {
        // The front face has no NIC port.
        if (isOnline() && (face == null || face != getBlockState().getValue(TerminalBlock.FACING))) {
            return nics();
        }
        return List.of();
    }

    @Override
    public void toggleMasterPower() {
        // Turning on grants uptime only if energy is stored or a supply is live; otherwise the
        // machine stays offline until power arrives.
        switchOn = !switchOn;
        if (switchOn && (!energy.isEmpty() || supplyTicksRemaining > 0)) {
            holdOnlineTicks = HOLD_ONLINE_TICKS;
        }
        // Turning off clears the countdown immediately.
        if (!switchOn) {
            holdOnlineTicks = 0;
        }
        setChanged();
    }

    @Override
    public DiskFilesystem internal() {
        return internal;
    }

    @Override
    public String kind() {
        return "terminal";
    }

    @Override
    public String setCompany(UUID player, String name) {
        // Company records are looked up through the level this block is in.
        return Companies.setFrom(level, player, name);
    }

    @Override
    public String companyOf(UUID player) {
        return Companies.getFrom(level, player);
    }

    @Override
    public void setInternal(DiskFilesystem fs) {
        // Replaces the whole flash and marks the block changed so the new contents are saved.
        internal = fs;
        setChanged();
    }

    @Override
    public int bays() {
        return BAYS;
    }

    @Override
    public DiskFilesystem media(int bay) {
        ItemStack stack = items.get(bay);
        // Returns null when the bay holds anything but storage media, including when it is empty.
        return StorageMediaItem.isMedia(stack) ? StorageMediaItem.filesystem(stack) : null;
    }

    @Override
    public void setMedia(int bay, DiskFilesystem fs) {
        ItemStack stack = items.get(bay);
        // Writes to a bay that holds no media are ignored.
        if (!StorageMediaItem.isMedia(stack)) {
            return;
        }
        StorageMediaItem.setFilesystem(stack, fs);
        setChanged();
    }

    @Override
    public Machine.Chip chip(int bay) {
        // The bounds check makes out-of-range bays read as holding no chip. An unprogrammed chip
        // reports an empty name and empty source.
        if (bay < 0 || bay >= BAYS) {
            return null;
        }
        ItemStack stack = items.get(bay);
        if (stack.getItem() instanceof com.melnevex.tech.electronics.MicrocontrollerItem chip) {
            com.melnevex.tech.electronics.MicrocontrollerItem.Program p
                    = com.melnevex.tech.electronics.MicrocontrollerItem.program(stack);
            return new Machine.Chip(chip.capacityBytes(),
                    p == null ? "" : p.name(),
                    p == null ? "" : p.source());
        }
        return null;
    }

    @Override
    public boolean burn(int bay, String name, String source) {
        // Going through chip() checks both the bay range and the item kind before burning.
        if (chip(bay) == null) {
            return false;
        }
        com.melnevex.tech.electronics.MicrocontrollerItem.burn(items.get(bay),
                new com.melnevex.tech.electronics.MicrocontrollerItem.Program(name, source));
        setChanged();
        return true;
    }

    @Override
    public String mediaKind(int bay) {
        ItemStack stack = items.get(bay);
        // Any other item, and an empty bay, is reported as "Hard disk".
        return stack.getItem() instanceof StorageMediaItem media && media.kind().equalsIgnoreCase("Floppy")
                ? "Floppy disk" : "Hard disk";
    }

    @Override
    public long dayTime() {
        // Reads zero while the block has no level.
        return level == null ? 0 : level.getOverworldClockTime();
    }

    @Override
    public boolean playNote(String instrument, int note, float volume) {
        return level instanceof ServerLevel server
                && WorldProbe.note(server, worldPosition, instrument, note, volume);
    }

    @Override
    public Machine.Sky sky() {
        return level instanceof ServerLevel server ? WorldProbe.sky(server, worldPosition, dayTime()) : null;
    }

    @Override
    public Machine.Survey survey(int radius) {
        return level instanceof ServerLevel server ? WorldProbe.survey(server, worldPosition, radius) : null;
    }

    @Override
    public double watts() {
        // Converts the last tick's draw from milliwatts to watts.
        return drawMilliwatts / 1_000.0;
    }

    @Override
    public boolean supplied() {
        return supplyTicksRemaining > 0;
    }

    @Override
    public void switchOff() {
        // Unlike toggleMasterPower, this always ends in the off state.
        switchOn = false;
        holdOnlineTicks = 0;
        setChanged();
    }

    @Override
    public com.melnevex.tech.computer.bus.DeviceBus bus() {
        // The returned bus builds a new list on each call. This computer comes first, then the
        // subclass's built-in devices, then each neighbour's device on a non-front face, then
        // every device on each distinct grid found there. contains() skips devices already listed.
        return () -> {
            List<com.melnevex.tech.computer.bus.Device> devices = new java.util.ArrayList<>();
            devices.add(computerDevice);
            builtInDevices(devices);
            if (level == null) {
                return devices;
            }
            Direction front = getBlockState().getValue(TerminalBlock.FACING);
            List<com.melnevex.tech.grid.Grid> networks = new java.util.ArrayList<>(2);
            for (Direction side : Direction.values()) {
                // The front face takes no devices.
                if (side == front) {
                    continue;
                }
                BlockPos at = worldPosition.relative(side);
                // Neighbours in unloaded positions are skipped.
                if (!level.isLoaded(at)) {
                    continue;
                }
                com.melnevex.tech.computer.bus.Device d = level.getCapability(
                        com.melnevex.tech.computer.bus.DeviceCapabilities.DEVICE, at, side.getOpposite());
                if (d != null && !devices.contains(d)) {
                    devices.add(d);
                }
                // The data network: a probe anywhere on a grid discovers
                // everything plugged into it, like a network scan.
                if (level instanceof ServerLevel server) {
                    com.melnevex.tech.grid.Grid network = com.melnevex.tech.computer.bus.DataNetwork.at(server, at);
                    if (network != null && !networks.contains(network)) {
                        networks.add(network);
                    }
                }
            }
            for (com.melnevex.tech.grid.Grid network : networks) {
                for (com.melnevex.tech.computer.bus.Device d
                        : DataNetwork.devices((ServerLevel) level, network)) {
                    if (!devices.contains(d)) {
                        devices.add(d);
                    }
                }
            }
            return devices;
        };
    }

    /** This machine itself, as it appears on the bus. */
    private final com.melnevex.tech.computer.bus.Device computerDevice
            = new com.melnevex.tech.computer.bus.Device() {
        @Override
        public com.melnevex.tech.computer.bus.DeviceInfo info() {
            return new com.melnevex.tech.computer.bus.DeviceInfo("computer", "computer", "This computer");
        }

        @Override
        public List<com.melnevex.tech.computer.bus.OpSpec> ops() {
            return List.of(com.melnevex.tech.computer.bus.OpSpec.of("status",
                    "Clock, memory, power draw, stored energy, whether the cable is live, and"
                            + " the parts in its sockets with their makers."));
        }

        @Override
        public Object call(String op, List<Object> args) {
            // Any name other than "status" raises a DeviceException.
            if (!op.equals("status")) {
                throw new com.melnevex.tech.computer.bus.DeviceException(
                        "the computer has no operation '" + op + "'");
            }
            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("clock_hz", clockHz());
            out.put("ram_bytes", ramBytes());
            List<Object> parts = new java.util.ArrayList<>();
            // Indexed by slot − SOCKET_CPU, so slot 2 is cpu, slots 3 and 4 are memory and slot 5
            // is network. Empty sockets are left out of the list.
            String[] names = {"cpu", "memory", "memory", "network"};
            for (int slot = SOCKET_CPU; slot < SLOTS; slot++) {
                ItemStack part = items.get(slot);
                if (!part.isEmpty()) {
                    java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
                    m.put("socket", names[slot - SOCKET_CPU]);
                    m.put("name", part.getHoverName().getString());
                    m.put("maker", com.melnevex.tech.computer.parts.Maker.of(part));
                    parts.add(m);
                }
            }
            out.put("parts", parts);
            out.put("watts", watts());
            // Both energy figures are converted from millijoules to joules.
            out.put("stored_j", storedMillijoules() / 1_000.0);
            out.put("capacity_j", capacityMillijoules() / 1_000.0);
            out.put("supplied", supplied());
            return out;
        }
    };

    // ===== ElectricLoad =====

    public ElectricLoad powerTerminal(Direction side) {
        // Power comes in at the back only.
        return side != null && side == getBlockState().getValue(TerminalBlock.FACING).getOpposite() ? this : null;
    }

    @Override
    public int resistanceMilliohms() {
        return RESISTANCE_MOHM;
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        // The request is zero while off or when the source gives no voltage. At 12,000 mV, byOhm
        // is 125, so a full buffer asks for 125 (clamped to 84–200) and a buffer with room asks
        // for 200 (clamped to 200–500). At 96,000 mV, byOhm is 1,000, so the answers are 200 and
        // 500.
        if (!switchOn || sourceMillivolts <= 0) {
            return 0;
        }
        int byOhm = Math.max(1, sourceMillivolts * 1_000 / RESISTANCE_MOHM);
        if (energy.isFull()) {
            return Math.min(200, Math.max(84, byOhm));
        }
        return Math.min(500, Math.max(200, byOhm));
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        // Empty deliveries leave the previous values and the window untouched.
        if (supply.millivolts() <= 0 || supply.milliamps() <= 0) {
            return;
        }
        suppliedMillivolts = supply.millivolts();
        suppliedMilliamps = supply.milliamps();
        supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
        // The countdown is refreshed only while switched on, though the supply window opens either
        // way.
        if (switchOn) {
            holdOnlineTicks = HOLD_ONLINE_TICKS;
        }
    }

    @Override
    public int supplyMillivolts() {
        // Reads zero once the supply window has run out.
        return supplyTicksRemaining > 0 ? suppliedMillivolts : 0;
    }

    @Override
    public int currentMilliamps() {
        return supplyTicksRemaining > 0 ? suppliedMilliamps : 0;
    }

    @Override
    public long powerMilliwatts() {
        return isOnline() ? drawMilliwatts : 0;
    }

    @Override
    public long storedMillijoules() {
        return energy.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return energy.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        // Checks run in order: off, then online (running if supplied, otherwise on battery), then
        // charging while offline, then empty or idle.
        if (!switchOn) {
            return "off";
        }
        if (isOnline()) {
            return supplyTicksRemaining > 0 ? "running" : "on battery";
        }
        if (supplyTicksRemaining > 0 && !energy.isFull()) {
            return "charging";
        }
        return energy.isEmpty() ? "empty" : "idle";
    }

    // ===== menu / container plumbing =====

    /** Three flags for the screen: switch on, supply live, online. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> switchOn ? 1 : 0;
                case 1 -> supplyTicksRemaining > 0 ? 1 : 0;
                case 2 -> isOnline() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only.
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Opening the screen with power available refills the countdown, so the machine is online
        // straight away.
        if (switchOn && (supplyTicksRemaining > 0 || !energy.isEmpty())) {
            holdOnlineTicks = HOLD_ONLINE_TICKS; // opening a live screen grants immediate uptime
        }
        // The player's entry in the viewer set is dropped before the new menu opens.
        viewers.forget(player.getUUID());
        return new TerminalMenu(menuType(), id, inventory, this, "");
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Every removal marks the block changed so the slot contents are saved.
        ItemStack out = ContainerHelper.removeItem(items, slot, amount);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = ContainerHelper.takeItem(items, slot);
        setChanged();
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // Empties every slot without marking the block changed.
        items.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Subclass slots defer to extraSlotTakes. Bays take storage media or microcontrollers, and
        // sockets go through socketTakes, so the switched-on refusal applies there.
        if (slot >= SLOTS) {
            return extraSlotTakes(slot, stack);
        }
        return slot < BAYS ? StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack)
                : socketTakes(slot, stack);
    }

    /** Set once the contents have dropped, so they drop only once. */
    private boolean dropping;

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drop the contents once, server-side only.
        if (!dropping && level != null && !level.isClientSide()) {
            // The flag is set before dropping, so a second call during the same removal drops
            // nothing.
            dropping = true;
            Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public int getMaxStackSize() {
        // Every slot holds at most one item.
        return 1;
    }

    // ===== persistence =====

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the buffer's incoming remainder is saved alongside the stored energy.
        out.putLong("Energy", energy.storedMillijoules());
        out.putInt("EnergyInRem", energy.incomingRemainder());
        out.putBoolean("SwitchOn", switchOn);
        out.putInt("HoldOnline", holdOnlineTicks);
        internal.save(out, "Flash");
        ContainerHelper.saveAllItems(out, items);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
        // The second remainder is not saved, so it comes back as zero.
        energy.setRemainders(in.getIntOr("EnergyInRem", 0), 0);
        // Saves without the field come up switched on.
        switchOn = in.getBooleanOr("SwitchOn", true);
        // A negative saved countdown is clamped to zero.
        holdOnlineTicks = Math.max(0, in.getIntOr("HoldOnline", 0));
        internal = DiskFilesystem.load(in, "Flash", INTERNAL_FLASH_BYTES);
        // Slots are cleared first, so slots missing from the save end up empty.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
    }
}
