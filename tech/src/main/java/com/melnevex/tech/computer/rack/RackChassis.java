/*
 * Runs one bay's computer for a rack. Parts, flash, switch and power store are read through the
 * Rack callback on every use instead of being copied, so changing the chassis item in the bay
 * changes the machine. The rack asks wantMilliwatts to size its draw, then calls tick with whether
 * it paid; tick decides online and powers and runs the kernel. The kernel reaches the world only
 * through ChassisMachine. card() rebuilds the network card whenever the fitted NIC's hardware id
 * changes, and retire ends everything for good.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.host.DeviceMemory;
import com.melnevex.tech.computer.host.ViewerGate;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.melnevex.tech.computer.parts.Companies;
import com.melnevex.tech.computer.parts.PartItem;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/**
 * The computer in one rack bay: a kernel running on the chassis item's parts and flash, powered
 * from the rack's shared store, reachable from a console. It lives as long as the rack host keeps
 * the chassis in the bay.
 */
public final class RackChassis implements ConsoleTarget {

    /** What a chassis needs from the rack holding it. */
    public interface Rack {
        ItemStack chassisItem(int bay);

        /** The chassis item changed (its flash or parts were written). */
        void itemChanged();

        boolean switchOn(int bay);

        void toggle(int bay);

        boolean supplied();

        long storedMillijoules();

        long capacityMillijoules();

        long dayTime();

        @Nullable Level anyLevel();

        BlockPos pos();

        /**
         * Used to build the card's owner name and the machine key; may be empty.
         */
        String key();

        /** The network segments the rack's back plane touches. */
        List<Object> segments();

        /** The devices the rack reaches over data cables. */
        List<DataNetwork.Found> found();

        @Nullable NetLinks links();

        Nic.Owner cardOwner(RackChassis c);
    }

    private final Rack rack;
    private final int bay;
    private final ChassisMachine machine = new ChassisMachine();
    private final Kernel kernel;
    private final ViewerGate viewers = new ViewerGate();
    private final DeviceMemory devices = new DeviceMemory();
    /**
     * The live card built from the NIC part; null before card() builds one and whenever no NIC is
     * fitted.
     */
    private @Nullable Nic card;
    /**
     * Saved card state waiting for a card build; the next build consumes it whether or not the
     * hardware id matches.
     */
    private @Nullable ValueInput pendingCard;
    private boolean online;
    /**
     * What the last tick or bulk idle run drew, read by watts().
     */
    private long drawnMilliwatts;
    /**
     * Never cleared once set: the chassis then asks for no power and never comes online.
     */
    private boolean retired;

    public RackChassis(Rack rack, int bay, Function<Machine, Kernel> make) {
        this.rack = rack;
        this.bay = bay;
        this.kernel = make.apply(machine);
    }

    public Kernel kernel() {
        return kernel;
    }

    public Machine machine() {
        return machine;
    }

    @Override
    public boolean isOnline() {
        return online && !retired;
    }

    public boolean switchOn() {
        return rack.switchOn(bay);
    }

    public ChassisItem.Spec spec() {
        return ChassisItem.spec(rack.chassisItem(bay));
    }

    public DeviceMemory devices() {
        return devices;
    }

    /** What the chassis asks of the rack's store this tick. */
    public long wantMilliwatts() {
        // Nothing is asked for while retired, switched off, or when the chassis spec reports a
        // fault.
        if (retired || !switchOn()) {
            return 0;
        }
        ChassisItem.Spec spec = spec();
        if (spec.fault() != null) {
            return 0;
        }
        // An OFF kernel counts as idle; otherwise busy draw scales with load: idle 500 and busy
        // 1000 at load 0.25 want 500 + 250 = 750 mW.
        double load = kernel.state() == Kernel.State.OFF ? 0.0 : kernel.load();
        return spec.idleMilliwatts() + Math.round(spec.busyMilliwatts() * load);
    }

    /** One tick: runs the kernel when switched on, fitted and paid for. */
    public void tick(boolean paid) {
        long want = wantMilliwatts();
        // A want of 0 also covers switched-off and faulty chassis, so any zero want keeps the
        // chassis offline even when paid.
        online = !retired && paid && want > 0;
        drawnMilliwatts = online ? want : 0;
        // Powered is set on every tick, so a missed payment cuts the kernel at once.
        kernel.setPowered(online);
        if (online) {
            // Devices are serviced after the kernel's own tick, and only while online.
            kernel.tick();
            kernel.serviceDevices();
        }
    }

    /** The rack ran idle ticks for it in bulk, drawing {@code milliwatts} at the end. */
    public void ranIdle(long milliwatts) {
        // Replaces the last draw without running the kernel; online is left as it is.
        drawnMilliwatts = milliwatts;
    }

    public double watts() {
        return drawnMilliwatts / 1000.0;
    }

    /** The chassis leaves the bay: its kernel stops and its card leaves the network. */
    public void retire() {
        retired = true;
        // Nothing can bring it back: tick and isOnline both check retired.
        online = false;
        kernel.setPowered(false);
        NetLinks links = rack.links();
        if (card != null && links != null) {
            links.forget(card);
        }
        card = null;
    }

    /** Pushes the screen to whoever watches it. */
    public void sync(ServerLevel level) {
        viewers.sync(level, this);
    }

    // --- the network card ---

    /** The card's saved state, applied when the card with that hardware id is built. */
    public void restoreCard(ValueInput in) {
        pendingCard = in;
    }

    /** The network card in the chassis, or null when it has none. */
    public @Nullable Nic card() {
        ItemStack item = rack.chassisItem(bay);
        // A missing or non-modular chassis has no card, and any old card is taken off the network.
        if (!(item.getItem() instanceof ChassisItem c) || !c.modular()) {
            dropCard();
            return null;
        }
        NonNullList<ItemStack> parts = ChassisItem.parts(item);
        ItemStack nic = parts.get(ChassisItem.SLOT_NIC);
        if (!PartItem.is(nic, PartItem.Kind.NIC)) {
            dropCard();
            return null;
        }
        String hw = PartItem.hwId(nic);
        // A NIC without an id is stamped on a copy that goes back into the chassis parts, and the
        // rack is told the item changed so it is saved.
        if (hw == null) {
            ItemStack stamped = nic.copy();
            hw = PartItem.ensureHwId(stamped);
            parts.set(ChassisItem.SLOT_NIC, stamped);
            ChassisItem.setParts(item, parts);
            rack.itemChanged();
        }
        // Only a new or changed hardware id builds a new card, so repeated calls return the same
        // Nic with its state.
        if (card == null || !card.hw().equals(hw)) {
            dropCard();
            // The card finds the level and the rack's segments on demand and is owned under the
            // rack key, the bay counted from 1 and "/nic": key "r" and bay 0 give "r#1/nic".
            card = new Nic(hw, false, () -> rack.anyLevel() instanceof ServerLevel s ? s : null, rack::segments)
                    .own(rack.key() + "#" + (bay + 1) + "/nic", rack.cardOwner(this), rack.links());
            // Saved state is applied only when it was saved for this hardware id; otherwise it is
            // discarded.
            if (pendingCard != null && pendingCard.getStringOr("Hw", "").equals(hw)) {
                card.load(pendingCard);
            }
            pendingCard = null;
        }
        return card;
    }

    /** Takes the current card off the network and clears it. */
    private void dropCard() {
        // Without links the card is simply cleared.
        NetLinks links = rack.links();
        if (card != null && links != null) {
            links.forget(card);
        }
        card = null;
    }

    public List<Nic> nics() {
        Nic c = card();
        return c == null ? List.of() : List.of(c);
    }

    // --- ConsoleTarget ---

    @Override
    public String name() {
        ItemStack item = rack.chassisItem(bay);
        // Bays show counted from 1: bay 0 reads "(bay 1)".
        return item.getHoverName().getString() + " (bay " + (bay + 1) + ")";
    }

    @Override
    public ViewerGate viewers() {
        return viewers;
    }

    @Override
    public ContainerData screenData() {
        // A fresh view on each call, read live: switch, rack supply and online; writes are
        // ignored.
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> switchOn() ? 1 : 0;
                    case 1 -> rack.supplied() ? 1 : 0;
                    case 2 -> isOnline() ? 1 : 0;
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    @Override
    public void toggleMasterPower() {
        rack.toggle(bay);
    }

    @Override
    public void input(Player player, byte[] event) {
        // Input is ignored unless online, so no operator is recorded for an unpowered or retired
        // chassis.
        if (!isOnline()) {
            return;
        }
        kernel.noteOperator(player.getUUID(), player.getGameProfile().name());
        ComputerInput.apply(kernel, event);
        if (player.level() instanceof ServerLevel server) {
            viewers.sync(server, this);
        }
    }

    @Override
    public Container driveBays() {
        return new SimpleContainer(0);
    }

    @Override
    public boolean stillValid(Player player) {
        // The console menu closes once the chassis is retired or the bay no longer holds a chassis
        // item.
        return !retired && ChassisItem.isChassis(rack.chassisItem(bay));
    }

    /** The chassis' internal disk, as its item carries it. */
    public DiskFilesystem internal() {
        return ChassisItem.files(rack.chassisItem(bay));
    }

    /** The machine the chassis kernel runs against. */
    private final class ChassisMachine implements Machine {
        @Override
        public DiskFilesystem internal() {
            // Read from the item on every call, so a swapped chassis item is seen at once.
            return ChassisItem.files(rack.chassisItem(bay));
        }

        @Override
        public void setInternal(DiskFilesystem fs) {
            ChassisItem.setFiles(rack.chassisItem(bay), fs);
            // Tells the rack the item changed so the written files are saved.
            rack.itemChanged();
        }

        @Override
        public int bays() {
            // No removable media: zero bays, no media, and media writes are ignored.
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
        public String rootKind() {
            return ChassisItem.storageKind(rack.chassisItem(bay));
        }

        @Override
        public String postFault() {
            String fault = spec().fault();
            // Null when the spec has no fault; otherwise the key ChassisItem gives for that fault.
            return fault == null ? null : ChassisItem.faultKey(fault);
        }

        @Override
        public long dayTime() {
            return rack.dayTime();
        }

        @Override
        public int clockHz() {
            int hz = spec().clockHz();
            // Falls back to Kernel.CLOCK_HZ when the spec reports no clock.
            return hz > 0 ? hz : Kernel.CLOCK_HZ;
        }

        @Override
        public int ramBytes() {
            int bytes = spec().ramBytes();
            // Falls back to 64 KiB (65536 bytes) when the spec reports no memory.
            return bytes > 0 ? bytes : 64 * 1024;
        }

        @Override
        public double watts() {
            return RackChassis.this.watts();
        }

        @Override
        public long storedMillijoules() {
            return rack.storedMillijoules();
        }

        @Override
        public long capacityMillijoules() {
            return rack.capacityMillijoules();
        }

        @Override
        public boolean supplied() {
            return rack.supplied();
        }

        @Override
        public void switchOff() {
            // Only flips a switch that is on, so this never turns a bay on.
            if (rack.switchOn(bay)) {
                rack.toggle(bay);
            }
        }

        @Override
        public List<Nic> nics() {
            return RackChassis.this.nics();
        }

        @Override
        public DeviceBus bus() {
            // A lazy bus that decides on each use: live devices when the rack's position is
            // loaded, headless ones otherwise, with no devices of its own.
            return () -> {
                Level level = rack.anyLevel();
                List<Device> own = List.of();
                return level instanceof ServerLevel server && server.isLoaded(rack.pos())
                        ? devices.live(server, own, rack.found())
                        : devices.headless(own);
            };
        }

        @Override
        public String kind() {
            return "chassis";
        }

        @Override
        public String machineKey() {
            // Without a rack key the machine is keyed by kind, so bay 0 gives "chassis#1";
            // otherwise the key is "<rack key>#1".
            return rack.key().isEmpty() ? kind() + "#" + (bay + 1) : rack.key() + "#" + (bay + 1);
        }

        @Override
        public @Nullable Place place() {
            Level level = rack.anyLevel();
            // Null when no level is known or the rack's position is not loaded.
            return level instanceof ServerLevel server && server.isLoaded(rack.pos())
                    ? new Place(server, rack.pos()) : null;
        }

        @Override
        public String setCompany(UUID player, String name) {
            // Null when the rack has no level with a server, as Companies.setFrom returns.
            return Companies.setFrom(rack.anyLevel(), player, name);
        }

        @Override
        public String companyOf(UUID player) {
            return Companies.getFrom(rack.anyLevel(), player);
        }
    }
}
