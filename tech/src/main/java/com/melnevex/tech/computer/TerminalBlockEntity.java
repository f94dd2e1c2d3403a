package com.melnevex.tech.computer;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.host.HostedTerminal;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.implant.NeuralLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The terminal's block entity: its item slots, its hosted machine, and its power draw.
 *
 * It is an {@link ElectricLoad} fed from its back face, a {@link MenuProvider} that opens
 * the screen, and a {@link Container} of its drive bays and part sockets. The machine
 * state itself lives in a {@link HostedTerminal}, which this class delegates to.
 */
public class TerminalBlockEntity extends BlockEntity implements MenuProvider, ElectricLoad,
                                                               MachinePowerInfo, Container,
                                                               ComputerHost, NetHost {
    /** The battery's capacity. */
    public static final long ENERGY_CAPACITY_MJ = 48_000;

    /** The size of the machine's internal flash in bytes. */
    public static final int INTERNAL_FLASH_BYTES = 8_000;

    /** Slots 0-{BAYS-1}: the drive bays. */
    public static final int BAYS = 2;

    /** Slots BAYS..SLOTS-1: the motherboard sockets, fixed order. */
    public static final int SOCKET_CPU = 2;
    public static final int SOCKET_RAM1 = 3;
    public static final int SOCKET_RAM2 = 4;
    public static final int SOCKET_NIC = 5;
    public static final int SOCKETS = 4;

    /** The terminal's own slots: the bays plus the sockets. */
    public static final int SLOTS = BAYS + SOCKETS;

    /** Onboard CPU clock in hertz, used when no CPU is socketed. */
    public static final int ONBOARD_CLOCK_HZ = 500_000;

    /** The terminal's own 64 KB of RAM, added to by the RAM sockets. */
    public static final int ONBOARD_RAM_BYTES = 65_536;

    /** The terminal's idle draw in milliwatts, before parts. */
    static final int IDLE_MW = 1500;
    /** The draw under load in milliwatts when no CPU is socketed. */
    static final int BUSY_MW = 2500;

    private final NonNullList<ItemStack> items;

    /** The hosted machine, delegated to. */
    private HostedTerminal host;

    /**
     * True while the chunk is being unloaded rather than the block removed - the
     * kernel registry survives that, a removal ends it.
     */
    private boolean unloading;

    /** The flags the screen reads: switch, supply, online. */
    public final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // The indices are fixed: 0 is the switch, 1 is supply and 2 is online. They must
                // match getCount.
                case 0 -> host.switchOn() ? 1 : 0;
                case 1 -> host.supplied() ? 1 : 0;
                case 2 -> isOnline() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Read-only from the server's side.
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    /** Set once the contents have been dropped into the world, so they are not dropped twice. */
    private boolean dropping;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        this(ComputerContent.TERMINAL_ENTITY.get(), pos, state, 0);
    }

    /** For the variants: {@code extraSlots} are slots beyond the terminal's own. */
    protected TerminalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                  int extraSlots) {
        super(type, pos, state);
        // The slot count is six plus the variant's extra slots.
        this.items = NonNullList.withSize(SLOTS + extraSlots, ItemStack.EMPTY);
        // A fresh host starts out alone, and its switch is seeded from the POWERED property when
        // the block has one. Variant blocks that lack that property start with the switch off.
        this.host = KernelRegistry.alone(
                new HostedTerminal(state.hasProperty(TerminalBlock.POWERED)
                        && state.getValue(TerminalBlock.POWERED)),
                this);
    }

    /** The ticker: only the server steps the machine. */
    public static void tick(Level level, BlockPos pos, BlockState state,
                            TerminalBlockEntity terminal) {
        if (level.isClientSide()) {
            return;
        }
        terminal.serverTick(level, pos, state);
    }

    private void serverTick(Level level, BlockPos pos, BlockState state) {
        // Alone, the machine ticks itself. The kernel's registry ticks the joined.
        if (!KernelRegistry.joined(host)) {
            host.tickAlone();
        }

        // The block state follows the machine: powered with the switch, online and lit
        // while it runs. Written only on change.
        boolean online = isOnline();
        boolean switchOn = host.switchOn();
        // The block state is compared with the machine on every tick, but it is written only when
        // one of the three properties differs. Flag 3 both notifies the neighbours and sends the
        // change to clients. Writing on every tick would resend the block each tick.
        boolean stateDirty = state.getValue(TerminalBlock.POWERED) != switchOn
                || state.getValue(TerminalBlock.ONLINE) != online
                || state.getValue(TerminalBlock.LIT) != online;
        if (stateDirty) {
            level.setBlock(pos, state
                    .setValue(TerminalBlock.POWERED, switchOn)
                    .setValue(TerminalBlock.ONLINE, online)
                    .setValue(TerminalBlock.LIT, online), 3);
        }
        if (level instanceof ServerLevel server) {
            afterTick(server, online);
            // Push the screen to its viewers.
            host.viewers.sync(server, this);
        }

        // Mark the entity dirty once a second.
        if (level.getGameTime() % 20 == 0) {
            setChanged();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // Register with the server's kernel registry, which may hand back another host.
            host = KernelRegistry.of(server.getServer()).attach(this, host);
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Detach rather than remove: an unload does not end the machine.
        unloading = true;
        if (level instanceof ServerLevel server) {
            KernelRegistry.of(server.getServer()).detach(this, host);
        }
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Chunk unload calls setRemoved after onChunkUnloaded, so the unloading flag is what keeps
        // an unload from ending the machine. Only a real removal reaches remove().
        if (!unloading && level instanceof ServerLevel server) {
            // The block is gone: the machine (or this terminal's part of it) ends.
            KernelRegistry.of(server.getServer()).remove(this, host);
        }
    }

    /** The hosted machine. */
    public HostedTerminal host() {
        return host;
    }

    // -------------------------------------------------------------------------------
    //  The variants' seams: the terminal proper uses none of them.
    // -------------------------------------------------------------------------------

    /** The variant's extra work each server tick, after the core's own. */
    protected void afterTick(ServerLevel level, boolean online) {
    }

    /** Devices built into the case; the terminal has none. */
    protected void builtInDevices(java.util.List<Device> into) {
    }

    /** Whether a variant's extra slot accepts the stack. */
    protected boolean extraSlotTakes(int slot, ItemStack stack) {
        return false;
    }

    /** The variant's menu type. */
    protected MenuType<TerminalMenu> menuType() {
        return ComputerContent.TERMINAL_MENU.get();
    }

    /** Raw slot access. */
    protected ItemStack slot(int index) {
        return items.get(index);
    }

    // -------------------------------------------------------------------------------
    //  Raw slot access from outside.
    // -------------------------------------------------------------------------------

    /** Every slot. */
    public List<ItemStack> slots() {
        return items;
    }

    /** Puts one slot back, without the side effects of {@link #setItem}. */
    public void restoreSlot(int slot, ItemStack stack) {
        // Unlike setItem, this neither marks the entity changed nor wakes the host.
        items.set(slot, stack);
    }

    // -------------------------------------------------------------------------------
    //  Controlling the machine.
    // -------------------------------------------------------------------------------

    /** Input from a player's screen, applied only while the machine is online. */
    @Override
    public void input(Player player, byte[] event) {
        // Input is dropped while the machine is offline, so an operator is never noted on a
        // stopped machine.
        if (!isOnline()) {
            return;
        }
        var kernel = kernel();
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        // Send the result now, not a tick from now.
        if (player.level() instanceof ServerLevel server) {
            host.viewers.sync(server, this);
        }
    }

    /** Whether the machine is running. */
    @Override
    public boolean isOnline() {
        return host.online();
    }

    /** Whether the power switch is on. */
    public boolean switchIsOn() {
        return host.switchOn();
    }

    /** The machine's kernel. */
    @Override
    public Kernel kernel() {
        return host.kernel();
    }

    // -------------------------------------------------------------------------------
    //  What the screen shows.
    // -------------------------------------------------------------------------------

    @Override
    public ContainerData screenData() {
        return data;
    }

    /** The bays. */
    @Override
    public Container driveBays() {
        // These are views onto the same item list, not copies.
        return new ContainerView(this, 0, BAYS);
    }

    /** Every slot after the bays: the sockets and any variant slots. */
    @Override
    public Container partSlots() {
        // This covers the sockets plus any variant slots, so its size is items.size() - 2.
        return new ContainerView(this, BAYS, items.size() - BAYS);
    }

    // -------------------------------------------------------------------------------
    //  The slots, read as pure functions of a slot list.
    // -------------------------------------------------------------------------------

    /** The part of the given kind in a slot, or null. */
    private static PartItem part(java.util.List<ItemStack> items, int slot, PartItem.Kind kind) {
        // This is null for an empty socket, for a short slot list, or for a part of the wrong
        // kind. It is never an exception.
        return slot < items.size() && items.get(slot).getItem() instanceof PartItem p
                && p.kind() == kind ? p : null;
    }

    /** The CPU's clock: the part's, else the onboard 500 KHz. */
    public static int clockHz(java.util.List<ItemStack> items) {
        PartItem cpu = part(items, SOCKET_CPU, PartItem.Kind.CPU);
        return cpu == null ? ONBOARD_CLOCK_HZ : cpu.clockHz();
    }

    /** 64 KB onboard, plus what the two RAM sockets give. */
    public static int ramBytes(java.util.List<ItemStack> items) {
        // With no RAM parts this gives 65,536 bytes. Two modules of 32,768 bytes each would give
        // 131,072 bytes.
        int ram = ONBOARD_RAM_BYTES;
        for (int slot : new int[]{SOCKET_RAM1, SOCKET_RAM2}) {
            PartItem m = part(items, slot, PartItem.Kind.RAM);
            if (m != null) {
                ram += m.ramBytes();
            }
        }
        return ram;
    }

    /** The machine's resting draw: the floor plus each socketed part's own idle draw. */
    public static long idleMilliwatts(java.util.List<ItemStack> items) {
        long mw = IDLE_MW;
        // The loop covers only the motherboard sockets, slots 2 to 5, so variant slots add no
        // draw. Any PartItem in a socket is counted, whatever its kind.
        for (int slot = SOCKET_CPU; slot < SLOTS && slot < items.size(); slot++) {
            if (items.get(slot).getItem() instanceof PartItem p) {
                mw += p.idleMilliwatts();
            }
        }
        return mw;
    }

    /** The CPU's draw while it executes, or the onboard default. */
    public static long busyMilliwatts(java.util.List<ItemStack> items) {
        PartItem cpu = part(items, SOCKET_CPU, PartItem.Kind.CPU);
        return cpu == null ? BUSY_MW : cpu.busyMilliwatts();
    }

    /** The filesystem in a bay, or null when there is none. */
    public static DiskFilesystem media(java.util.List<ItemStack> items, int bay) {
        if (bay < 0 || bay >= BAYS || bay >= items.size()) {
            return null;
        }
        ItemStack stack = items.get(bay);
        return StorageMediaItem.isMedia(stack) ? StorageMediaItem.filesystem(stack) : null;
    }

    /** Puts a filesystem into a bay's media. */
    public static void setMedia(java.util.List<ItemStack> items, int bay, DiskFilesystem fs) {
        if (bay < 0 || bay >= BAYS || bay >= items.size()) {
            return;
        }
        ItemStack stack = items.get(bay);
        if (StorageMediaItem.isMedia(stack)) {
            StorageMediaItem.setFilesystem(stack, fs);
        }
    }

    /** The disk in a bay, by what it is: "Floppy disk" or "Hard disk". */
    public static String mediaKind(java.util.List<ItemStack> items, int bay) {
        // Anything that is not a floppy, an empty bay included, is reported as "Hard disk". This
        // method does not stop at BAYS, unlike media and chip.
        ItemStack stack = bay >= 0 && bay < items.size() ? items.get(bay) : ItemStack.EMPTY;
        return stack.getItem() instanceof StorageMediaItem m && m.kind().equalsIgnoreCase("Floppy")
                ? "Floppy disk" : "Hard disk";
    }

    /** The chip in a bay with its burnt program, or null when the bay holds no chip. */
    public static Machine.Chip chip(java.util.List<ItemStack> items, int bay) {
        if (bay < 0 || bay >= BAYS || bay >= items.size()) {
            return null;
        }
        ItemStack stack = items.get(bay);
        if (!(stack.getItem() instanceof MicrocontrollerItem chip)) {
            return null;
        }
        MicrocontrollerItem.Program p = MicrocontrollerItem.program(stack);
        // A chip with nothing burnt on it is given empty strings, not null, so callers can tell a
        // blank chip from an empty bay.
        return new Machine.Chip(chip.capacityBytes(), p == null ? "" : p.name(),
                p == null ? "" : p.source());
    }

    /** Burns the chip in a bay, whatever it held before. False: no chip in the bay. */
    public static boolean burn(java.util.List<ItemStack> items, int bay, String name, String source) {
        // chip() also rejects bays that are out of range, so the items.get below is safe whenever
        // this check passes.
        if (chip(items, bay) == null) {
            return false;
        }
        MicrocontrollerItem.burn(items.get(bay), new MicrocontrollerItem.Program(name, source));
        return true;
    }

    /** The card in the motherboard's NIC socket. Null when the socket is empty. */
    public static @Nullable ItemStack nicCard(java.util.List<ItemStack> items) {
        // This returns the stack itself, not a copy, so changes made to it reach the socket.
        return part(items, SOCKET_NIC, PartItem.Kind.NIC) == null ? null : items.get(SOCKET_NIC);
    }

    /** Summary maps of the socketed parts: socket, display name, maker. */
    public static java.util.List<Object> parts(java.util.List<ItemStack> items) {
        java.util.List<Object> parts = new java.util.ArrayList<>();
        // The names are indexed by slot minus SOCKET_CPU: slot 2 is cpu, slots 3 and 4 are memory,
        // and slot 5 is network. The array must keep the same order as the socket constants.
        String[] names = {"cpu", "memory", "memory", "network"};
        for (int slot = SOCKET_CPU; slot < SLOTS && slot < items.size(); slot++) {
            ItemStack part = items.get(slot);
            if (part.isEmpty()) {
                continue;
            }
            Map<String, Object> m = new java.util.LinkedHashMap<>();
            m.put("socket", names[slot - SOCKET_CPU]);
            m.put("name", part.getHoverName().getString());
            m.put("maker", com.melnevex.tech.computer.parts.Maker.of(part));
            parts.add(m);
        }
        return parts;
    }

    /** The CPU's clock: the part's, else the onboard 500 KHz. */
    public int clockHz() {
        return clockHz(items);
    }

    /** 64 KB onboard, plus what the two RAM sockets give. */
    public int ramBytes() {
        return ramBytes(items);
    }

    /** The machine's resting draw, every part's own cost plus the floor. */
    public long idleMilliwatts() {
        return idleMilliwatts(items);
    }

    /** What the block is. */
    public String kind() {
        return "terminal";
    }

    /** The filesystem in a bay, or null when there is none. */
    public DiskFilesystem media(int bay) {
        return media(items, bay);
    }

    /** Puts a filesystem into a bay's media. */
    public void setMedia(int bay, DiskFilesystem fs) {
        setMedia(items, bay, fs);
        setChanged();
    }

    /**
     * The socket gate: parts go in only while the switch is off, and only by their
     * socket's kind.
     */
    public boolean socketTakes(int slot, ItemStack stack) {
        // Parts can be changed only while the switch is off. Setting the switch therefore locks
        // the CPU, RAM and NIC slots against insertion. Removal is not gated here.
        if (host.switchOn()) {
            return false;
        }
        return switch (slot) {
            case SOCKET_CPU -> PartItem.is(stack, PartItem.Kind.CPU);
            case SOCKET_RAM1, SOCKET_RAM2 -> PartItem.is(stack, PartItem.Kind.RAM);
            case SOCKET_NIC -> PartItem.is(stack, PartItem.Kind.NIC);
            default -> false;
        };
    }

    /** The machine's network interfaces. */
    public java.util.List<Nic> nics() {
        return host.machine().nics();
    }

    /**
     * The networks touching every face but the front, plus the edge marker when any of
     * those neighbours is unloaded. Empty off the server.
     */
    public List<Object> networks() {
        List<Object> out = new ArrayList<>(2);
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        Direction front = getBlockState().getValue(TerminalBlock.FACING);
        for (Direction side : Direction.values()) {
            // The front face is the screen and never joins a network. A neighbour that is unloaded
            // adds EDGE once, however many faces are unloaded.
            if (side == front) {
                continue;
            }
            BlockPos at = worldPosition.relative(side);
            if (!server.isLoaded(at)) {
                if (!out.contains(NetFabric.EDGE)) {
                    out.add(NetFabric.EDGE);
                }
                continue;
            }
            Grid network = DataNetwork.at(server, at);
            // A network that touches several faces is listed only once.
            if (network != null && !out.contains(network)) {
                out.add(network);
            }
        }
        return out;
    }

    /** Every terminal face except the front. */
    @Override
    public java.util.List<Nic> nics(net.minecraft.core.Direction face) {
        // A null face counts as any face, so it gets every NIC.
        if (face != null && face == getBlockState().getValue(TerminalBlock.FACING)) {
            return java.util.List.of();
        }
        return nics();
    }

    /** The menu's power button. */
    @Override
    public void toggleMasterPower() {
        host.toggleSwitch();
        setChanged();
    }

    /** The machine's data bus. */
    public DeviceBus bus() {
        return host.machine().bus();
    }

    /**
     * Every data device the machine can reach: its own built-in devices first, then
     * those on its faces other than the front, then those on the networks those faces
     * touch. Each device appears once.
     */
    public java.util.List<DataNetwork.Found> found() {
        java.util.List<DataNetwork.Found> out = new ArrayList<>();
        java.util.List<Device> own = new ArrayList<>();
        builtInDevices(own);
        for (Device d : own) {
            out.add(new DataNetwork.Found(d, worldPosition));
        }
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        Direction front = getBlockState().getValue(TerminalBlock.FACING);
        java.util.List<Grid> networks = new ArrayList<>(2);
        for (Direction side : Direction.values()) {
            if (side == front) {
                continue;
            }
            BlockPos at = worldPosition.relative(side);
            if (!server.isLoaded(at)) {
                continue;
            }
            // The capability is asked for on the neighbour's face that points back at this block.
            Device d = server.getCapability(DeviceCapabilities.DEVICE, at, side.getOpposite());
            if (d != null && !contains(out, d)) {
                out.add(new DataNetwork.Found(d, at));
            }
            Grid network = DataNetwork.at(server, at);
            if (network != null && !networks.contains(network)) {
                networks.add(network);
            }
        }
        // Devices on the networks come after the adjacent ones, so a device that is both adjacent
        // and networked keeps its own position, not the one the network gives.
        for (Grid network : networks) {
            for (DataNetwork.Found f : DataNetwork.found(server, network)) {
                if (!contains(out, f.device())) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static boolean contains(java.util.List<DataNetwork.Found> list, Device d) {
        for (var f : list) {
            // Identity is checked first, and equality catches devices that are distinct objects
            // but equal.
            if (f.device() == d || f.device().equals(d)) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------------
    //  ElectricLoad: the grid's side, delegated to the host.
    // -------------------------------------------------------------------------------

    /** The load a wire on this side connects to: this from the back, null elsewhere. */
    public ElectricLoad powerTerminal(Direction side) {
        // Power enters only through the back, which is the face opposite FACING. Every other side,
        // and null, gets no load.
        return side != null && side == getBlockState().getValue(TerminalBlock.FACING).getOpposite()
                ? this : null;
    }

    @Override
    public int resistanceMilliohms() {
        return host.resistanceMilliohms();
    }

    @Override
    public int requestedMilliamps(int sourceMillivolts) {
        return host.requestedMilliamps(sourceMillivolts);
    }

    @Override
    public void acceptElectricity(ElectricSupply supply) {
        host.acceptElectricity(supply);
    }

    @Override
    public int supplyMillivolts() {
        return host.supplyMillivolts();
    }

    // -------------------------------------------------------------------------------
    //  MachinePowerInfo
    // -------------------------------------------------------------------------------

    @Override
    public int currentMilliamps() {
        return host.currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        // A machine that is switched on but offline reports zero draw, even though it may be
        // charging.
        return isOnline() ? host.drawMilliwatts() : 0L;
    }

    @Override
    public long storedMillijoules() {
        return host.energy().storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return host.energy().capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        // The order of checks matters. Off comes first, then running or on battery while online.
        // An offline machine reports charging only when it is supplied and its battery is not
        // full.
        if (!host.switchOn()) {
            return "off";
        }
        if (isOnline()) {
            return host.supplied() ? "running" : "on battery";
        }
        if (host.supplied() && !host.energy().isFull()) {
            return "charging";
        }
        return host.energy().isEmpty() ? "empty" : "idle";
    }

    // -------------------------------------------------------------------------------
    //  MenuProvider
    // -------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // Keep the machine awake and register the player as a viewer of the screen.
        host.keepAwake();
        host.viewers.opened(player.getUUID());
        return new TerminalMenu(menuType(), id, inventory, this, "");
    }

    // -------------------------------------------------------------------------------
    //  Container
    // -------------------------------------------------------------------------------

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
        ItemStack out = ContainerHelper.removeItem(items, slot, amount);
        changed(slot);
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack out = ContainerHelper.takeItem(items, slot);
        changed(slot);
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        changed(slot);
    }

    private void changed(int slot) {
        setChanged();
        // A change in a drive bay wakes the host and its kernel (not on the client).
        if (slot < BAYS && (level == null || !level.isClientSide())) {
            host.wake();
            host.kernel().wake();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // In reach of the block, or linked to this terminal through a neural link.
        return Container.stillValidBlockEntity(this, player)
                || NeuralLink.linkedTo(player, this);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slots from SLOTS upward belong to variants and go to their hook. Below BAYS a slot takes
        // disks or chips, and everything between BAYS and SLOTS goes through the socket gate.
        if (slot >= SLOTS) {
            return extraSlotTakes(slot, stack);
        }
        return slot < BAYS
                ? StorageMediaItem.isMedia(stack) || MicrocontrollerItem.is(stack) // disk or chip
                : socketTakes(slot, stack);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The contents drop with the block, once, on the server.
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            net.minecraft.world.Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    public int getMaxStackSize() {
        // Every bay and socket holds a single item.
        return 1;
    }

    // -------------------------------------------------------------------------------
    //  Persistence
    // -------------------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        host.save(out);
        ContainerHelper.saveAllItems(out, items);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A host already joined to the registry keeps its state.
        if (!KernelRegistry.joined(host)) {
            host.load(in);
        }
        // Clearing first matters because loadAllItems sets only the saved slots. Without it, stale
        // stacks would remain in slots that were not saved.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
    }
}
