package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.DeviceWatch;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.host.HostedRack;
import com.melnevex.tech.computer.host.KernelRegistry;
import com.melnevex.tech.computer.net.NetFabric;
import com.melnevex.tech.computer.net.NetHost;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * One rack: four bays, each takes one cabinet. A 2U cabinet fills one bay; a 4U fills two. The lights
 * show what runs - any online chassis in either of its bays lights that half.
 * <p>
 * It draws the running sum of its chassis and stands for the whole enclosure on the data bus: one
 * network identity, whatever is installed.
 */
public final class ServerRackBlockEntity extends BlockEntity implements MenuProvider, ElectricLoad, MachinePowerInfo,
        Container, NetHost {

    public static final int BAYS = 4;
    public static final int UNITS_PER_BAY = 2;
    public static final long ENERGY_CAPACITY_MJ = 96_000L;

    private final NonNullList<ItemStack> items = NonNullList.withSize(BAYS, ItemStack.EMPTY);
    /** The machine itself: what runs, on which clock, whether the power is on. */
    private HostedRack host;
    private boolean dropping;
    /** Set when the chunk unloads, so the removal that follows detaches the host instead of removing it. */
    private boolean unloading;
    private String deviceId = DeviceIds.fresh();
    /** Bits for the menu: supplied, a chassis fitted, a console in data reach. Refreshed once a second. */
    private int setup;
    /**
     * What the menu shows: each bay's light, the draw, stored energy and capacity, whether the rack is
     * supplied, each bay's switch and the setup bits.
     */
    public final MachineData data = new MachineData()
            .add(() -> light(0).ordinal())
            .add(() -> light(1).ordinal())
            .add(() -> light(2).ordinal())
            .add(() -> light(3).ordinal())
            .clamped(() -> host.drawMilliwatts() / 100L)
            .clamped(() -> host.energy().storedMillijoules() / 1000L)
            .clamped(() -> host.energy().capacityMillijoules() / 1000L)
            .flag(this::supplied)
            .flag(() -> host.switchOn(0))
            .flag(() -> host.switchOn(1))
            .flag(() -> host.switchOn(2))
            .flag(() -> host.switchOn(3))
            .add(() -> setup);

    public ServerRackBlockEntity(BlockPos pos, BlockState state) {
        super(RackContent.RACK_ENTITY.get(), pos, state);
        // A fresh rack starts with a host of its own that ticks alone until onLoad joins it to the
        // world's kernel.
        this.host = KernelRegistry.alone(new HostedRack(), this);
    }

    /** Advances the rack's own clock by one tick. */
    public void run() {
        host.tickAlone();
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // While the kernel holds the host it drives the clock, so ticking here as well would
        // advance it twice; the rack ticks its own host only when it stands alone.
        if (!KernelRegistry.joined(host)) {
            host.tickAlone();
        }
        // Each running chassis is synced every tick, before the lights are worked out from their
        // online state.
        for (int bay = 0; bay < BAYS; bay++) {
            var c = host.running(bay);
            if (c != null) {
                c.sync(level);
            }
        }
        showLights(level, state);
        boolean news = false;
        for (int bay = 0; bay < BAYS; bay++) {
            Light now = light(bay);
            // The first sighting of a bay finds null here, so it is recorded without signalling;
            // the bus is told only when a light already seen turns into another.
            if (shown[bay] != now) {
                // Several bays may change in one tick, but they are gathered into one signal
                // below.
                news |= shown[bay] != null;
            }
            shown[bay] = now;
        }
        if (news) {
            device.signal.changed();
        }
        // The setup bits - power, a fitted chassis, a console in data reach - change without a bay
        // changing, so they are looked at once a second.
        if (level.getGameTime() % 20 == 0) {
            // Marked changed once a second, so stored energy and the clock are saved without a
            // save request on every tick.
            setChanged();
            boolean fitted = false;
            for (int bay = 0; bay < BAYS; bay++) {
                fitted |= host.running(bay) != null;
            }
            setup = Reach.bits(supplied(), fitted,
                    Reach.any(Reach.byData(level, worldPosition, worldPosition.above()), ConsoleBlockEntity.class));
        }
    }

    /** Joins the world's kernel when the rack loads, handing it the host it has kept. */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) {
            // The kernel may hand back a different host than the one kept, so the field takes
            // whatever attach returns and every later call goes to that.
            host = KernelRegistry.of(server.getServer()).attach(this, host);
        }
    }

    /** A shutdown, not a breakage: the host is detached from the {@link KernelRegistry}, not removed. */
    @Override
    public void onChunkUnloaded() {
        // Set before super, so that a setRemoved following the unload sees it and detaches rather
        // than removes.
        unloading = true;
        if (level instanceof ServerLevel server) {
            KernelRegistry.of(server.getServer()).detach(this, host);
        }
        super.onChunkUnloaded();
    }

    /** Broken or replaced: the host is removed, so nothing is left running on a rack that is gone. */
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Both the client side and an unload skip removal; only a server-side break or replace
        // takes the host out of the kernel.
        if (!unloading && level instanceof ServerLevel server) {
            KernelRegistry.of(server.getServer()).remove(this, host);
        }
    }

    public HostedRack host() {
        return host;
    }

    public @Nullable RackChassis chassis(int bay) {
        return host.chassis(bay);
    }

    /**
     * What a bay shows. EMPTY is no cabinet; OFF is a cabinet that is not running, whether it was switched
     * off or has no power.
     */
    public enum Light { EMPTY, OFF, ON }

    public Light light(int bay) {
        if (!ChassisItem.isChassis(items.get(bay))) {
            return Light.EMPTY;
        }
        var c = host.running(bay);
        return c != null && c.isOnline() ? Light.ON : Light.OFF;
    }

    /**
     * One face per 4U enclosure - a 2U fills only half of it. A half is ON if either of its bays is, else
     * OFF if either holds a cabinet: a 4U runs its chassis in one bay and leaves the other empty.
     */
    private Light halfLight(int half) {
        // Half 0 covers bays 0 and 1, half 1 covers bays 2 and 3.
        Light first = light(half * UNITS_PER_BAY);
        Light second = light(half * UNITS_PER_BAY + 1);
        // ON wins over OFF, OFF over EMPTY: a 2U running in bay 1 with bay 0 empty lights the
        // lower face ON.
        return first == Light.ON || second == Light.ON ? Light.ON
                : first == Light.OFF || second == Light.OFF ? Light.OFF : Light.EMPTY;
    }

    /** Shows each half's light in the BAY state of its block: the lower half here, the upper on the block above. */
    private void showLights(ServerLevel level, BlockState lower) {
        var upperPos = worldPosition.above();
        var upper = level.getBlockState(upperPos);
        var lowerBay = ServerRackBlock.Bay.of(halfLight(0));
        var upperBay = ServerRackBlock.Bay.of(halfLight(1));
        // Re-put only when a face changed: a put is a block update, and this runs every tick for as long
        // as the rack stands.
        if (lower.getValue(ServerRackBlock.BAY) != lowerBay) {
            // UPDATE_ALL tells neighbours and clients, so the face is seen to change.
            level.setBlock(worldPosition, lower.setValue(ServerRackBlock.BAY, lowerBay), Block.UPDATE_ALL);
        }
        // Not a rack standing there, nothing to show.
        if (upper.getBlock() instanceof ServerRackBlock && upper.getValue(ServerRackBlock.BAY) != upperBay) {
            level.setBlock(upperPos, upper.setValue(ServerRackBlock.BAY, upperBay), Block.UPDATE_ALL);
        }
    }

    /** Each bay's last shown light, so the bus is told only of real changes. */
    private final Light[] shown = new Light[BAYS];

    public boolean switchOn(int bay) {
        return host.switchOn(bay);
    }

    /** Flips a bay's power and stores it. */
    public void toggle(int bay) {
        host.toggle(bay);
        setChanged();
    }

    public long dayTime() {
        return host.dayTime();
    }

    public BlockPos pos() {
        return worldPosition;
    }

    public boolean supplied() {
        return host.supplied();
    }

    /**
     * The devices the rack reaches: the rack itself, then every device touching a face of either of its
     * blocks but the front, then everything on the grids those faces touch. The faces between the two
     * blocks are inside the cabinet, so they are not neighbours of anything.
     */
    public List<DataNetwork.Found> found() {
        // The order here is the bus's order: the rack, then direct neighbours, then devices found
        // on the grids.
        List<DataNetwork.Found> out = new ArrayList<>();
        // The rack itself first, so it comes first on the bus's order.
        out.add(new DataNetwork.Found(device, worldPosition));
        if (!(level instanceof ServerLevel server)) {
            return out;
        }
        Direction front = getBlockState().getValue(ServerRackBlock.FACING);
        List<BlockPos> parts = List.of(worldPosition, worldPosition.above());
        for (var part : parts) {
            for (var side : Direction.values()) {
                if (side == front) {
                    continue;
                }
                var at = part.relative(side);
                // The other block of the rack and any unloaded position are skipped, so no chunk
                // is loaded just to look.
                if (parts.contains(at) || !server.isLoaded(at)) {
                    continue;
                }
                // The capability is asked for on the side facing the rack, which is the opposite
                // of the side walked from.
                var n = server.getCapability(DeviceCapabilities.DEVICE, at, side.getOpposite());
                if (n != null && !contains(out, n)) {
                    out.add(new DataNetwork.Found(n, at));
                }
            }
        }
        for (var network : networks()) {
            for (var f : DataNetwork.found(server, network)) {
                if (!contains(out, f.device())) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    private static boolean contains(List<DataNetwork.Found> list, Device d) {
        for (var f : list) {
            // Matches by identity first, then by equals, so the same device seen through a face
            // and through a grid is listed once.
            if (f.device() == d || f.device().equals(d)) {
                return true;
            }
        }
        return false;
    }

    List<Device> reach() {
        List<Device> out = new ArrayList<>();
        for (var f : found()) {
            out.add(f.device());
        }
        return out;
    }

    /**
     * Every grid a face of the enclosure touches. A 4U is placed across two blocks and owns faces on BOTH;
     * the front and the faces between the two blocks are left out.
     */
    public List<Grid> networks() {
        List<Grid> networks = new ArrayList<>(2);
        if (!(level instanceof ServerLevel server)) {
            return networks;
        }
        Direction front = getBlockState().getValue(ServerRackBlock.FACING);
        List<BlockPos> parts = List.of(worldPosition, worldPosition.above());
        for (var part : parts) {
            for (var side : Direction.values()) {
                var at = part.relative(side);
                // Same face rules as found(): no front, no face between the two blocks, no
                // unloaded neighbour.
                if (side == front || parts.contains(at) || !server.isLoaded(at)) {
                    continue;
                }
                var network = DataNetwork.at(server, at);
                // A grid touching several faces is listed once.
                if (network != null && !networks.contains(network)) {
                    networks.add(network);
                }
            }
        }
        return networks;
    }

    /** The rack's whole segment set - every grid any face touches - plus itself. */
    public List<Object> segments() {
        List<Object> out = new ArrayList<>(networks());
        out.add(this);
        // An unloaded face makes whatever lies beyond it unknown - not unconnected.
        if (level instanceof ServerLevel server && touchesUnloaded(server)) {
            out.add(NetFabric.EDGE);
        }
        return out;
    }

    /** Whether any face of either block lies on an unloaded chunk. */
    private boolean touchesUnloaded(ServerLevel server) {
        for (var part : List.of(worldPosition, worldPosition.above())) {
            for (var side : Direction.values()) {
                // Unlike networks(), every face is checked here, the front included.
                if (!server.isLoaded(part.relative(side))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The level, when the rack stands on the server. */
    @Nullable ServerLevel serverLevel() {
        return level instanceof ServerLevel s ? s : null;
    }

    /**
     * The NICs of every installed chassis. The face is ignored - the whole enclosure is one machine.
     */
    @Override
    public List<Nic> nics(@Nullable Direction face) {
        List<Nic> out = new ArrayList<>();
        for (int bay = 0; bay < BAYS; bay++) {
            var c = host.chassis(bay);
            if (c != null) {
                out.addAll(c.nics());
            }
        }
        return out;
    }

    public final RackDevice device = new RackDevice();

    /** The rack's face on the data bus: one device for the whole enclosure. */
    public final class RackDevice implements Device, DeviceWatch.Source {

        /**
         * One signal for the whole rack; serverTick fires it when any bay's light changes.
         */
        final DeviceWatch.Signal signal = new DeviceWatch.Signal();

        @Override
        public DeviceWatch.Signal signal() {
            return signal;
        }

        @Override
        public DeviceInfo info() {
            String fallback = Component.translatable("block.melnevex_tech.server_rack").getString();
            String label = ServerRackBlockEntity.this.level instanceof ServerLevel server
                    ? NetworkNames.getOr(server, ServerRackBlockEntity.this.worldPosition, fallback) : fallback;
            return new DeviceInfo(ServerRackBlockEntity.this.deviceId, "server_rack", label);
        }

        @Override
        public String rename(String name) {
            if (!(ServerRackBlockEntity.this.level instanceof ServerLevel server)) {
                throw new DeviceException("the rack is not in a world");
            }
            String set = NetworkNames.set(server, ServerRackBlockEntity.this.worldPosition, name);
            // When no name is set, the current label is reported back instead of null.
            return set == null ? info().label() : set;
        }

        @Override
        public List<OpSpec> ops() {
            return List.of(
                    OpSpec.of("status", "{bays: [{bay, chassis, units, on, running, watts}], stored_j,"
                            + " supplied}: what runs in the rack. Bays 1-4 count from the bottom; a 4U chassis"
                            + " fills bays 1-2 or 3-4."),
                    OpSpec.of("power", "Switches the chassis in a bay (1-4) on or off. Off ends what it"
                            + " runs, as a power cut would.", "bay", "on"));
        }

        @Override
        public Object call(String op, List<Object> args) {
            return switch (op) {
                case "status" -> {
                    List<Object> bays = new ArrayList<>();
                    for (int bay = 0; bay < BAYS; bay++) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        var c = ServerRackBlockEntity.this.host.running(bay);
                        m.put("bay", bay + 1);
                        // An empty bay, or a 4U's second half, reports an empty name and zero
                        // watts.
                        m.put("chassis", c == null ? "" : c.name());
                        m.put("units", ChassisItem.unitsOf(
                                ServerRackBlockEntity.this.items.get(bay)));
                        m.put("on", ServerRackBlockEntity.this.host.switchOn(bay));
                        m.put("running", c != null && c.isOnline());
                        m.put("watts", c == null ? 0.0 : c.watts());
                        bays.add(m);
                    }
                    Map<String, Object> out = new LinkedHashMap<>();
                    out.put("bays", bays);
                    out.put("stored_j",
                            ServerRackBlockEntity.this.host.energy().storedMillijoules() / 1000.0);
                    out.put("supplied", ServerRackBlockEntity.this.supplied());
                    yield out;
                }
                case "power" -> {
                    // Numbers arrive as Double and count bays from 1, so 2.0 becomes index 1 and
                    // 2.6 rounds to index 2; a missing or non-number argument gives -1 and is
                    // refused below.
                    int bay = !args.isEmpty() && args.getFirst() instanceof Double d
                            ? (int) Math.round(d) - 1 : -1;
                    if (bay < 0 || bay >= BAYS) {
                        throw new DeviceException("bay is 1 to " + BAYS);
                    }
                    // With no second argument, or one that is not a Boolean, the bay is switched
                    // on.
                    boolean on = args.size() < 2 || !(args.get(1) instanceof Boolean b) || b;
                    // Toggling only on a mismatch makes the call idempotent: asking for the state
                    // a bay already has changes and stores nothing.
                    if (ServerRackBlockEntity.this.host.switchOn(bay) != on) {
                        ServerRackBlockEntity.this.toggle(bay);
                    }
                    yield on;
                }
                // No argument renames to the empty string.
                case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
                default -> throw new DeviceException("the server rack has no operation '" + op + "'");
            };
        }
    }

    /** Only the BACK takes power. */
    public @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // The back is the side opposite FACING; null and every other side get no terminal, so
        // power reaches the rack only from behind.
        if (side == null || side != getBlockState().getValue(ServerRackBlock.FACING).getOpposite()) {
            return null;
        }
        return this;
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

    /** Reads zero while the rack is not supplied. */
    @Override
    public int supplyMillivolts() {
        // Only the supply readings drop to zero when unsupplied; draw and stored energy still read
        // true while running on battery.
        return supplied() ? host.suppliedMillivolts() : 0;
    }

    @Override
    public int currentMilliamps() {
        return supplied() ? host.suppliedMilliamps() : 0;
    }

    @Override
    public long powerMilliwatts() {
        return host.drawMilliwatts();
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
        long draw = host.drawMilliwatts();
        // Checked in order: any draw means running, even on battery; then supplied with no draw is
        // idle; then unsupplied, it is empty or on battery by the store.
        return draw > 0 ? "running" : supplied() ? "idle" : host.energy().isEmpty() ? "empty" : "on battery";
    }

    /*
     * The container half: one slot per bay. Where a cabinet may go is refused here, on the block entity.
     */

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.melnevex_tech.server_rack");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new ServerRackMenu(id, inventory, this, data, worldPosition);
    }

    @Override
    public int getContainerSize() {
        return BAYS;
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
        var out = ContainerHelper.removeItem(items, slot, amount);
        // Taking from a bay always rebinds it, so the chassis that ran from that stack stops being
        // bound to it.
        host.bayChanged(slot);
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        var out = ContainerHelper.takeItem(items, slot);
        host.bayChanged(slot);
        setChanged();
        return out;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Compared by reference, not contents: putting back the very stack already there does not
        // rebind the bay, while an equal but new stack does.
        boolean different = stack != items.get(slot);
        items.set(slot, stack);
        if (different) {
            // Only a new stack rebinds the bay.
            host.bayChanged(slot);
        }
        setChanged();
    }

    /** Sets a slot without rebinding the bay or marking the rack changed. */
    public void restoreSlot(int slot, ItemStack stack) {
        // For the menu and loading, where the host's binding is already right and a rebind would
        // restart the bay.
        items.set(slot, stack);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return fits(this, slot, stack);
    }

    /**
     * Where a cabinet may sit. A 2U takes any bay not covered by a 4U; a 4U needs an even bay and the odd one
     * above it empty. Anything that is not a chassis is refused from every slot.
     */
    public static boolean fits(Container rack, int bay, ItemStack stack) {
        int units = ChassisItem.unitsOf(stack);
        // unitsOf gives 0 for anything that is not a chassis, so non-chassis items and bays
        // outside 0-3 are refused here.
        if (units == 0 || bay < 0 || bay >= BAYS) {
            return false;
        }
        if (units > ServerRackBlockEntity.UNITS_PER_BAY) {
            // A 4U needs bay 0 or 2, with bay 1 or 3 free for its second half; bay 1 or 3 would
            // leave its upper half outside its face.
            return bay % 2 == 0 && rack.getItem(bay + 1).isEmpty();
        }
        // A 2U may go anywhere that is not the upper half of a 4U below it.
        return !covered(rack, bay);
    }

    /** An odd bay is gone while the one below it is a 4U - it is that chassis's second half. */
    public static boolean covered(Container rack, int bay) {
        // Bay 3 is covered when bay 2 holds more than 2 units; even bays are never covered.
        return bay % 2 == 1 && ChassisItem.unitsOf(rack.getItem(bay - 1)) > ServerRackBlockEntity.UNITS_PER_BAY;
    }

    @Override
    public int getMaxStackSize() {
        // One cabinet per bay.
        return 1;
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The flag keeps contents from being dropped twice should removal side effects run again;
        // the client never drops.
        if (!dropping && level != null && !level.isClientSide()) {
            dropping = true;
            Containers.dropContents(level, pos, this);
        }
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Items are written before the host, and the id last.
        ContainerHelper.saveAllItems(out, items);
        host.save(out);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Cleared first, so slots absent from the save read empty rather than keeping what was
        // there.
        items.clear();
        ContainerHelper.loadAllItems(in, items);
        // An older layout kept the second chassis in slot 1; it now sits in slot 2.
        if (in.getIntOr("Layout", 1) < 2) {
            items.set(2, items.get(1));
            items.set(1, ItemStack.EMPTY);
        }
        // A host the kernel already holds keeps its live state; only a host standing alone is read
        // back from the save.
        if (!KernelRegistry.joined(host)) {
            host.load(in);
        }
        // The saved id is kept when present, so the rack stays the same device on the bus across
        // reloads; otherwise the fresh id from construction stands.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
