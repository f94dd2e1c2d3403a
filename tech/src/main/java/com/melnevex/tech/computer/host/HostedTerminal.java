/*
 * Hosts a fixed computer's kernel, power accounting and saved state, whether or not its block
 * entity is loaded. Cable supply arrives through the terminal load on one face and is turned into
 * buffered energy over a short paid window; each step then draws idle power plus load-scaled busy
 * power from the buffer, and a hold counter decides whether the kernel stays powered. Detaching
 * parks copies of the slot stacks, so the TerminalMachine view keeps reading parts, media and
 * cards from them, and reattaching merges them back. save and load write either a brief form with
 * the kernel's random state or a full record that also holds the supply window, parked slots,
 * network card and kernel image.
 */
package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.kernel.Machine;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.electricity.ElectricLoad;
import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.EnergyBuffer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** The fixed computer: its slot stacks are parked here while the block entity is detached. */
public final class HostedTerminal extends Hosted {
    public HostedTerminal(boolean switchOn) {
        this.switchOn = switchOn;
    }

    @Override
    String kind() {
        return "terminal";
    }

    /**
     * Null while detached, and also when the attached view is not a TerminalBlockEntity.
     */
    private @Nullable TerminalBlockEntity be() {
        return this.view instanceof TerminalBlockEntity t ? t : null;
    }

    /**
     * Built lazily by kernel(), or replaced by a full load; null until one of those runs.
     */
    private @Nullable Kernel kernel;
    /**
     * Seed state read by a brief load and handed to Images.cold when the kernel is first built, so
     * a cold start resumes the saved random sequence.
     */
    private boolean savedSeeded;
    private long savedRandom;

    /**
     * Every kernel installed goes through here, so both cold-started and restored kernels get the
     * ring callback that wakes the host.
     */
    private void use(Kernel k) {
        this.kernel = k;
        k.onRing(this::wake); // a ring wakes the host
    }

    public Kernel kernel() {
        // A cold kernel is made on first demand from the saved seed and random state; later calls
        // return the same instance.
        if (this.kernel == null) this.use(Images.cold(this.machine, this.savedSeeded, this.savedRandom));
        return this.kernel;
    }

    public Machine machine() {
        return this.machine;
    }

    @Override
    List<Kernel> kernels() {
        return List.of(this.kernel());
    }

    @Override
    List<com.melnevex.tech.computer.net.Nic> cards() {
        return this.machine.nics();
    }

    /** Ticks the machine stays online after it last had power to draw. */
    int holdOnlineTicks;
    /**
     * Turned off by toggleSwitch or switchOff; while off, demandStep zeroes the hold and draw on
     * every step.
     */
    boolean switchOn = true;
    long drawMilliwatts;
    /**
     * How many of the current supply window's ticks still pay energy into the buffer; PAID_TICKS
     * is smaller than SUPPLY_WINDOW_TICKS.
     */
    int paidTicksRemaining;

    public boolean online() {
        // Needs both the switch and a positive hold, so a switched-off machine is offline even
        // with a full buffer.
        return this.switchOn && this.holdOnlineTicks > 0;
    }

    public boolean switchOn() {
        return this.switchOn;
    }

    /** The draw of the last power tick, or zero when the buffer could not cover it. */
    public long drawMilliwatts() {
        return this.drawMilliwatts;
    }

    /**
     * A supply is treated as live for 12 ticks after it arrives, though only the first PAID_TICKS
     * of them charge the buffer.
     */
    private static final int SUPPLY_WINDOW_TICKS = 12;
    public static final int PAID_TICKS = 5;
    private static final int HOLD_ONLINE_TICKS = 40;

    /**
     * Last supply values, kept after the window closes; the getters below report zero once
     * supplyTicksRemaining reaches 0.
     */
    int suppliedMillivolts;
    int suppliedMilliamps;
    int supplyTicksRemaining;

    public boolean supplied() {
        return this.supplyTicksRemaining > 0;
    }

    public int supplyMillivolts() {
        return this.supplyTicksRemaining > 0 ? this.suppliedMillivolts : 0;
    }

    public int currentMilliamps() {
        return this.supplyTicksRemaining > 0 ? this.suppliedMilliamps : 0;
    }

    public void acceptElectricity(ElectricSupply supply) {
        // settle runs before any field changes, so the update works from settled state.
        this.settle();
        // A zero or negative supply does not close the current window; it only reports a power
        // change.
        if (supply.millivolts() <= 0 || supply.milliamps() <= 0) {
            this.powerChanged();
            return;
        }
        this.suppliedMillivolts = supply.millivolts();
        this.suppliedMilliamps = supply.milliamps();
        this.supplyTicksRemaining = SUPPLY_WINDOW_TICKS;
        this.paidTicksRemaining = PAID_TICKS;
        // A supply refreshes the hold only while switched on, so power on the cable does not bring
        // a switched-off machine online.
        if (this.switchOn) this.holdOnlineTicks = HOLD_ONLINE_TICKS;
        this.powerChanged();
    }

    public final ViewerGate viewers = new ViewerGate();
    public void toggleSwitch() {
        this.switchOn = !this.switchOn;
        // Switching off zeroes the hold and the paid ticks at once; switching on comes online only
        // when there is buffered energy or a live supply, otherwise the hold stays as it was.
        if (!this.switchOn) { this.holdOnlineTicks = 0; this.paidTicksRemaining = 0; } else if (!this.energy.isEmpty() || this.supplyTicksRemaining > 0) {
            this.holdOnlineTicks = HOLD_ONLINE_TICKS;
        }
        // Woken either way so the host reruns its step and sees the new switch state.
        this.wake();
    }

    /** Keeps the machine online while it is switched on and has power to draw. */
    public void keepAwake() {
        if (this.switchOn && (this.supplyTicksRemaining > 0 || !this.energy.isEmpty())) this.holdOnlineTicks = HOLD_ONLINE_TICKS;
    }

    /**
     * One power tick: charges the buffer from a paid supply tick, then draws idle plus busy times
     * util, and returns whether the machine is online afterwards.
     */
    private boolean demandStep(long idle, long busy, double util, boolean powered) {

        if (!this.switchOn) {
            this.holdOnlineTicks = 0;
            this.drawMilliwatts = 0L;
            return false;
        }

        if (this.supplyTicksRemaining > 0) {
            if (this.paidTicksRemaining > 0) {
                // Power in milliwatts from millivolts times milliamps: 12,000 mV at 500 mA gives
                // 12,000 * 500 / 1000 = 6,000 mW.
                long chargeMw = (long) this.suppliedMillivolts * this.suppliedMilliamps / 1000L;
                if (chargeMw > 0) this.energy.receivePower(chargeMw, 1);
                this.paidTicksRemaining--;
            }
            // The window counts down on every step, paid or not, so a supply stops counting as
            // present 12 steps after it last arrived.
            this.supplyTicksRemaining--;
        }
        // The busy share counts only when the kernel is not OFF: idle 400, busy 1,000 and util
        // 0.25 ask for 400 + 250 = 650 mW.
        long want = idle + (powered ? Math.round(busy * util) : 0L);
        boolean drew = this.energy.consumePower(want, 1);
        this.drawMilliwatts = drew ? want : 0L;
        // The hold decays only when the draw failed, no supply window is open and the buffer is
        // empty; any successful draw or live supply resets it to 40, so a starved machine stays
        // online for 40 more steps.
        if (!drew && this.supplyTicksRemaining <= 0 && this.energy.isEmpty()) {
            if (this.holdOnlineTicks > 0) this.holdOnlineTicks--;
        } else {
            this.holdOnlineTicks = HOLD_ONLINE_TICKS;
        }
        return this.online();
    }

    /**
     * The load the power network sees on this block's input face; it forwards to the host's own
     * methods.
     */
    private final ElectricLoad terminal = new ElectricLoad() {
        public int resistanceMilliohms() { return HostedTerminal.this.resistanceMilliohms(); }
        public int requestedMilliamps(int sourceMillivolts) { return HostedTerminal.this.requestedMilliamps(sourceMillivolts); }
        public void acceptElectricity(ElectricSupply supply) { HostedTerminal.this.acceptElectricity(supply); }
    };

    static final int RESISTANCE_MOHM = 96_000;

    public int resistanceMilliohms() {
        return RESISTANCE_MOHM;
    }

    public int requestedMilliamps(int sourceMillivolts) {
        if (!this.switchOn || sourceMillivolts <= 0) return 0;
        // Draw less once the buffer is full.
        int byOhm = Math.max(1, sourceMillivolts * 1_000 / RESISTANCE_MOHM);
        // The result is clamped to 84..200 mA when the buffer is full and 200..500 mA otherwise;
        // at 12,000 mV that is 125 when full and 200 when not, and at 48,000 mV it is 200 and 500.
        return this.energy.isFull() ? Math.min(200, Math.max(84, byOhm)) : Math.min(500, Math.max(200, byOhm));
    }

    @Override
    @Nullable ElectricLoad powerTerminal(@Nullable Direction side) {
        // Only the face opposite the block's facing accepts power; a null side gets no load.
        return side != null && side == this.facing.getOpposite() ? this.terminal : null;
    }

    @Override
    void step() {
        Kernel k = this.kernel();
        // The kernel is told whether it runs without a loaded block entity before this step.
        k.quietSeconds(!this.loaded());
        boolean powered = this.demandStep(this.machine.idleMilliwatts(), this.machine.busyMilliwatts(), k.load(), k.state() != Kernel.State.OFF);
        // The kernel learns its powered state every step, even when it does not tick.
        k.setPowered(powered);
        if (powered) {
            // Ticking and device servicing happen only on a powered step, so an unpowered kernel
            // is frozen rather than advanced.
            k.tick();
            k.serviceDevices();
        }
    }

    @Override
    boolean aheadable(long now) {
        // Stepping ahead needs the previous tick applied, a built kernel, the switch on and a load
        // of at least AHEAD_LOAD.
        if (this.registry == null || this.applied != now - 1 || this.kernel == null || !this.switchOn || this.kernel.load() < AHEAD_LOAD) return false;
        // An unloaded machine is not stepped ahead while the registry is asleep.
        if (!this.loaded() && this.registry.sleep) return false;
        if (this.nic != null || !this.cards().isEmpty()) return false; // no fast-forwarding a networked machine
        if (!this.kernel.aheadable()) return false;
        // The loaded state is captured here for stepAhead to use, so aheadable must run before
        // stepAhead.
        this.aheadLoaded = this.loaded();
        return true;
    }

    private boolean aheadLoaded;

    /** Machines below this load are not stepped ahead. */
    static final double AHEAD_LOAD = 0.05;

    @Override
    void stepAhead() {
        Kernel k = this.kernel();
        k.quietSeconds(!this.aheadLoaded);
        boolean powered = this.demandStep(this.machine.idleMilliwatts(), this.machine.busyMilliwatts(), k.load(), k.state() != Kernel.State.OFF);
        k.setPowered(powered);
        // Remembered so stepFinish finishes only a tick that actually ran powered.
        this.aheadOn = powered;
        if (powered) k.tickAhead();
    }

    private boolean aheadOn;

    @Override
    void stepFinish() {
        if (!this.aheadOn) return;
        Kernel k = this.kernel();
        k.tickFinish();
        k.serviceDevices();
    }

    private boolean inert() {
        // Inert means the kernel is OFF and either the switch is off or there is no energy, supply
        // window or hold left, so nothing could start it on a later step.
        return this.kernel().state() == Kernel.State.OFF && (!this.switchOn || this.energy.isEmpty() && this.supplyTicksRemaining == 0 && this.holdOnlineTicks == 0);
    }

    /** Ticks the stored energy could pay for at full draw. */
    private long affordable() {
        long joules = this.energy.storedMillijoules();
        long most = Math.max(1, this.machine.idleMilliwatts() + this.machine.busyMilliwatts());
        // Stored millijoules over milliwatts gives seconds, times 20 gives ticks: 48,000 mJ at 400
        // + 1,600 mW allows 48,000 * 20 / 2,000 = 480 ticks; the max avoids dividing by zero.
        return joules * 20 / most;
    }

    @Override
    long idleSpan() {
        Kernel k = this.kernel();
        // An inert machine reports the large constant as its idle span; an OFF machine that could
        // still be powered reports 1 so it is checked each tick.
        if (k.state() == Kernel.State.OFF) return this.inert() ? 2305843009213693951L : 1;
        if (!this.switchOn) return 1;
        long span = k.idleUntil() - k.ticks();
        // Waits due within a tick, or already past, give a span of 1.
        if (span <= 1) return 1;
        // A wait is bounded by what the stored energy can pay for.
        return Math.max(1, Math.min(span, this.affordable()));
    }

    @Override
    long skip(long n) {
        Kernel k = this.kernel();
        // An inert machine absorbs the whole skip without accounting; an OFF machine that is not
        // inert skips nothing.
        if (k.state() == Kernel.State.OFF) return this.inert() ? n : 0;
        if (!this.switchOn) return 0;
        // The skip is capped by affordable(), so skipped ticks never outrun the stored energy at
        // full draw.
        long m = Math.min(n, this.affordable());
        if (m <= 0) return 0;
        double load = k.load();
        long idle = this.machine.idleMilliwatts();
        long busy = this.machine.busyMilliwatts();
        // The kernel decides how many of the m ticks it can skip; power is then charged for
        // exactly that many.
        long done = k.skipQuiet(m);
        for (long i = 0; i < done; i++) {
            this.demandStep(idle, busy, load, true);
            // The load decays by 10% per skipped tick for the busy share: 0.5 becomes 0.45, then
            // 0.405.
            load = load * 0.9;
        }
        return done;
    }

    @Override
    void attachView(net.minecraft.world.level.block.entity.BlockEntity be) {
        TerminalBlockEntity t = (TerminalBlockEntity) be;
        this.view = t;
        // A parked stack is put back only into a slot whose current stack still matches the
        // snapshot taken at detach; slots changed meanwhile keep their new contents.
        if (this.items != null && this.before != null) {
            for (int i = 0; i < this.items.size() && i < t.getContainerSize(); i++) {
                if (net.minecraft.world.item.ItemStack.matches(t.getItem(i), this.before.get(i))) t.restoreSlot(i, this.items.get(i));
            }
        }
        // The parked lists are cleared either way, so later reads go through the block entity.
        this.items = null;
        this.before = null;
        this.kindName = t.kind();
        // Marked changed because restored slots and the model name may differ from what the block
        // entity last stored.
        t.setChanged();
    }

    @Override
    void detachView() {
        TerminalBlockEntity t = this.be();
        if (t != null) {
            // Two copies are taken: items is the working set the machine may edit while detached,
            // and before stays as the snapshot attachView compares against.
            net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> copy = net.minecraft.core.NonNullList.withSize(t.getContainerSize(), net.minecraft.world.item.ItemStack.EMPTY);
            java.util.List<net.minecraft.world.item.ItemStack> was = new java.util.ArrayList<>(t.getContainerSize());
            for (int i = 0; i < t.getContainerSize(); i++) {
                copy.set(i, t.getItem(i).copy());
                was.add(t.getItem(i).copy());
            }
            this.items = copy;
            this.before = was;
            this.kindName = t.kind();
        }
        this.view = null;
    }

    void joined() {
        // Dropping the card here makes the next nics() call build a new Nic and reapply any
        // pending saved card state.
        this.nic = null; // rebuilt from the card on the next poll
    }

    boolean kindPoolable() {
        return true;
    }

    void destroy() {
        // The kernel is only powered off if one was built, so destroying does not cold-start one.
        if (this.kernel != null) this.kernel.setPowered(false);
        // The link registration is dropped so the registry no longer holds this machine's card.
        if (this.nic != null && this.registry != null) this.registry.links().forget(this.nic);
        this.nic = null;
    }

    void save(ValueOutput out, boolean full) {
        // Energy, switch, hold and flash are in both forms; the brief form adds only the random
        // seed and stamp.
        out.putLong("Energy", this.energy.storedMillijoules());
        out.putInt("EnergyInRem", this.energy.incomingRemainder());
        out.putBoolean("SwitchOn", this.switchOn);
        out.putInt("HoldOnline", this.holdOnlineTicks);
        this.flash.save(out, "Flash");
        if (!full) {
            // Falls back to the saved seed fields when no kernel was built, so a brief save does
            // not create one.
            out.putBoolean("Seeded", this.kernel != null ? this.kernel.seeded() : this.savedSeeded);
            out.putLong("Random", this.kernel != null ? this.kernel.randomState() : this.savedRandom);
            this.saveStamp(out);
            return;
        }
        this.saveWhere(out);
        out.putString("Model", this.kindName);
        out.putInt("SupplyMv", this.suppliedMillivolts);
        out.putInt("SupplyMa", this.suppliedMilliamps);
        out.putInt("SupplyTicks", this.supplyTicksRemaining);
        out.putInt("PaidTicks", this.paidTicksRemaining);
        out.putLong("Draw", this.drawMilliwatts);
        out.putLong("Incarnation", this.incarnation);
        // Parked slot stacks and the copy they were taken from, so reattaching restores only unchanged slots.
        if (this.items != null && this.before != null) {
            // Both lists are written together or not at all, as load accepts them only as a pair.
            out.store("Slots", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf(), new java.util.ArrayList<>(this.items));
            out.store("Before", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf(), this.before);
        }
        // A card read back but not yet rebuilt on poll is written as it was read.
        com.melnevex.tech.computer.net.Nic card = this.nic;
        // A card loaded from a save but not yet rebuilt is made from its saved state just to be
        // written back, so a save before the first poll keeps the card's data.
        if (card == null && this.pendingNic != null) {
            card = new com.melnevex.tech.computer.net.Nic(this.pendingNic.getStringOr("Hw", ""), false, this::level, List::of);
            card.load(this.pendingNic);
        }
        if (card != null) {
            ValueOutput n = out.child("Nic");
            n.putString("Hw", card.hw());
            card.save(n);
        }
        this.devices.save(out);
        // kernel() builds a cold kernel here if none exists, so a full save always carries a
        // kernel image.
        Images.save(out, "", this.kernel(), this.key);
    }

    void load(ValueInput in, boolean full) {
        this.energy.setStoredMillijoules(in.getLongOr("Energy", 0L));
        this.energy.setRemainders(in.getIntOr("EnergyInRem", 0), 0);
        this.switchOn = in.getBooleanOr("SwitchOn", true);
        // A negative saved hold is raised to 0.
        this.holdOnlineTicks = Math.max(0, in.getIntOr("HoldOnline", 0));
        this.flash = com.melnevex.tech.computer.DiskFilesystem.load(in, "Flash", FLASH_BYTES);
        if (!full) {
            this.savedSeeded = in.getBooleanOr("Seeded", false);
            // Read before any kernel is built; kernel() uses these for the cold start.
            this.savedRandom = in.getLongOr("Random", 0L);
            this.loadStamp(in);
            return;
        }
        this.loadWhere(in);
        this.kindName = in.getStringOr("Model", "terminal");
        this.suppliedMillivolts = in.getIntOr("SupplyMv", 0);
        this.suppliedMilliamps = in.getIntOr("SupplyMa", 0);
        this.supplyTicksRemaining = in.getIntOr("SupplyTicks", 0);
        // Old saves without PaidTicks get the smaller of the remaining supply ticks and
        // PAID_TICKS, all clamped to 0..5: 3 supply ticks give 3, 12 give 5.
        this.paidTicksRemaining = Math.clamp(in.getIntOr("PaidTicks", Math.min(this.supplyTicksRemaining, PAID_TICKS)), 0, PAID_TICKS);
        this.drawMilliwatts = in.getLongOr("Draw", 0L);
        this.incarnation = in.getLongOr("Incarnation", 0L);
        // Parked slot stacks come back only when both lists are present and their lengths match.
        java.util.Optional<java.util.List<net.minecraft.world.item.ItemStack>> slots
                = in.read("Slots", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf());
        java.util.Optional<java.util.List<net.minecraft.world.item.ItemStack>> was
                = in.read("Before", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf());
        // Lists of different lengths leave the parked fields as they were.
        if (slots.isPresent() && was.isPresent() && slots.get().size() == was.get().size()) {
            this.items = net.minecraft.core.NonNullList.withSize(slots.get().size(), net.minecraft.world.item.ItemStack.EMPTY);
            for (int i = 0; i < slots.get().size(); i++) this.items.set(i, slots.get().get(i));
            this.before = new java.util.ArrayList<>(was.get());
        }
        // Kept raw until nics() builds the card, since the card's hardware id is only known then.
        in.child("Nic").ifPresent(n -> this.pendingNic = n);
        this.devices.load(in);
        // A full load replaces any kernel with the restored image and registers its ring callback.
        this.use(Images.restore(in, "", this.machine, this.key));
    }

    /** Restore a card's state if it is the card that was saved; a different card comes up as it came. */
    private void restoreNic(com.melnevex.tech.computer.net.Nic card) {
        // A missing hardware id reads as an empty string, which fails the match unless the card's
        // id is also empty; the pending state is dropped either way.
        if (this.pendingNic != null && this.pendingNic.getStringOr("Hw", "").equals(card.hw())) card.load(this.pendingNic);
        this.pendingNic = null;
    }

    private net.minecraft.world.level.storage.@Nullable ValueInput pendingNic;

    /** Built from the card on first poll and kept while the same card stays in. */
    private com.melnevex.tech.computer.net.@Nullable Nic nic;

    private final com.melnevex.tech.computer.net.Nic.Owner owner = new com.melnevex.tech.computer.net.Nic.Owner() {
        // The card counts as attached only while the block entity is loaded.
        public boolean attached() {
            return HostedTerminal.this.loaded();
        }

        public boolean online() {
            return HostedTerminal.this.online();
        }

        public void arriving(com.melnevex.tech.computer.net.Nic arriving) {
            // An arriving packet wakes the host and, if a kernel exists, the kernel itself,
            // without building a kernel.
            HostedTerminal.this.wake();
            if (HostedTerminal.this.kernel != null) HostedTerminal.this.kernel.wake();
        }
    };

    /** The computer's always-present self on the bus: read-only telemetry, the machine speaking about itself. */
    private final Device computerDevice = new Device() {
        public DeviceInfo info() {
            return new DeviceInfo("computer", "computer", "This computer");
        }

        public List<OpSpec> ops() {
            return List.of(OpSpec.of("status",
                    "Clock, memory, power draw, stored energy, whether the cable is live, and the parts in its sockets with their makers."));
        }

        public Object call(String op, List<Object> args) {
            // Status is the only operation; any other name throws a DeviceException.
            if (op.equals("status")) {
                // A LinkedHashMap keeps the keys in the order they are put.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("clock_hz", HostedTerminal.this.machine.clockHz());
                out.put("ram_bytes", HostedTerminal.this.machine.ramBytes());
                TerminalBlockEntity t = HostedTerminal.this.be();
                // Parts come from the live block entity or, while detached, from the parked
                // stacks, and from an empty list when neither exists.
                out.put("parts", TerminalBlockEntity.parts(t != null ? t.slots()
                        : HostedTerminal.this.items == null ? List.of() : HostedTerminal.this.items));
                out.put("watts", HostedTerminal.this.machine.watts());
                out.put("stored_j", HostedTerminal.this.machine.storedMillijoules() / 1000.0);
                out.put("capacity_j", HostedTerminal.this.machine.capacityMillijoules() / 1000.0);
                out.put("supplied", HostedTerminal.this.machine.supplied());
                return out;
            }
            throw new com.melnevex.tech.computer.bus.DeviceException("the computer has no operation '" + op + "'");
        }

    };

    /** The slot stacks from whichever side is live: the block entity when attached, the parked copy when not. */
    private List<ItemStack> slots() {
        TerminalBlockEntity t = this.be();
        // While detached with no parked stacks this is an immutable empty list.
        return t != null ? t.slots() : this.items == null ? List.of() : this.items;
    }

    /** A level for the company records whether or not we are attached right now. */
    private @Nullable Level anyLevel() {
        if (this.view != null && this.view.getLevel() != null) return this.view.getLevel();
        // Without a view level this falls back to the registry's overworld, and to null when there
        // is no registry.
        return this.registry == null ? null : this.registry.overworld();
    }

    public final class TerminalMachine implements Machine {
        public DiskFilesystem internal() { return HostedTerminal.this.flash; }
        /**
         * Replacing the internal flash marks the host touched so the change is saved.
         */
        public void setInternal(DiskFilesystem fs) { HostedTerminal.this.flash = fs; HostedTerminal.this.touch(); }
        public int bays() { return 2; }
        public DiskFilesystem media(int bay) { com.melnevex.tech.computer.TerminalBlockEntity t = HostedTerminal.this.be(); return t != null ? t.media(bay) : com.melnevex.tech.computer.TerminalBlockEntity.media(slots(), bay); }
        /**
         * While detached the write goes into the parked stacks, so attachView later keeps it only
         * in slots the block entity has not changed.
         */
        public void setMedia(int bay, DiskFilesystem fs) { com.melnevex.tech.computer.TerminalBlockEntity t = HostedTerminal.this.be(); if (t != null) t.setMedia(bay, fs); else com.melnevex.tech.computer.TerminalBlockEntity.setMedia(slots(), bay, fs); }
        public String mediaKind(int bay) { return TerminalBlockEntity.mediaKind(HostedTerminal.this.slots(), bay); }
        public Chip chip(int bay)
        {
            return TerminalBlockEntity.chip(HostedTerminal.this.slots(), bay);
        }

        public boolean burn(int bay, String name, String source) {
            boolean done = TerminalBlockEntity.burn(HostedTerminal.this.slots(), bay, name, source);
            // Only a successful burn marks the host touched.
            if (done) HostedTerminal.this.touch();
            return done;
        }

        public long dayTime() {
            // Prefers the registry's day time, then the attached level's overworld clock, and
            // reports 0 when neither is available.
            return HostedTerminal.this.registry != null ? HostedTerminal.this.registry.dayTime() : HostedTerminal.this.view != null && HostedTerminal.this.view.getLevel() != null ? HostedTerminal.this.view.getLevel().getOverworldClockTime() : 0L;
        }

        /**
         * The last step's draw in watts: 1,500 mW reads as 1.5.
         */
        public double watts() { return drawMilliwatts / 1000.0; }
        public long storedMillijoules() { return energy.storedMillijoules(); }
        public long capacityMillijoules() { return energy.capacityMillijoules(); }
        public boolean supplied() { return supplyTicksRemaining > 0; }
        /**
         * Same effect on the power fields as switching off with toggleSwitch, but it marks the
         * host touched instead of waking it.
         */
        public void switchOff() { switchOn = false; holdOnlineTicks = 0; paidTicksRemaining = 0; HostedTerminal.this.touch(); }
        long idleMilliwatts() { com.melnevex.tech.computer.TerminalBlockEntity t = HostedTerminal.this.be(); return t != null ? t.idleMilliwatts() : com.melnevex.tech.computer.TerminalBlockEntity.idleMilliwatts(slots()); }
        long busyMilliwatts() { return com.melnevex.tech.computer.TerminalBlockEntity.busyMilliwatts(slots()); }
        public int clockHz() { com.melnevex.tech.computer.TerminalBlockEntity t = HostedTerminal.this.be(); return t != null ? t.clockHz() : com.melnevex.tech.computer.TerminalBlockEntity.clockHz(slots()); }
        public int ramBytes() { com.melnevex.tech.computer.TerminalBlockEntity t = HostedTerminal.this.be(); return t != null ? t.ramBytes() : com.melnevex.tech.computer.TerminalBlockEntity.ramBytes(slots()); }
        public String kind() { return HostedTerminal.this.kindName; }
        /**
         * Company records are read and written under the shared kernel-pool lock.
         */
        public String setCompany(java.util.UUID player, String text) { synchronized (KernelPool.SHARED) { return com.melnevex.tech.computer.parts.Companies.setFrom(anyLevel(), player, text); } }
        public String companyOf(java.util.UUID player) { synchronized (KernelPool.SHARED) { return com.melnevex.tech.computer.parts.Companies.getFrom(anyLevel(), player); } }
        /**
         * No card forgets any old link and returns an empty list; a card without a hardware id is
         * given one and the host is touched; a Nic is rebuilt only when the card's id differs from
         * the current one, the old link is forgotten first, and saved card state is reapplied if
         * the ids match.
         */
        public java.util.List<com.melnevex.tech.computer.net.Nic> nics() { ItemStack card = TerminalBlockEntity.nicCard(slots()); if (card == null) { if (nic != null && registry != null) registry.links().forget(nic); nic = null; return List.of(); } String hw = PartItem.hwId(card); if (hw == null) { hw = PartItem.ensureHwId(card); HostedTerminal.this.touch(); } if (nic == null || !nic.hw().equals(hw)) { if (nic != null && registry != null) registry.links().forget(nic); nic = new com.melnevex.tech.computer.net.Nic(hw, false, HostedTerminal.this::level, () -> { TerminalBlockEntity t = be(); return t == null ? List.of() : t.networks(); }).own(key + "/" + "nic", owner, registry == null ? null : registry.links()); restoreNic(nic); } return List.of(nic); }
        /**
         * The bus is built on each use: attached with a server level it lists the computer device,
         * neural-link devices near the block and found devices; otherwise only the computer
         * device, headless.
         */
        public DeviceBus bus() { return () -> { TerminalBlockEntity t = HostedTerminal.this.be(); ServerLevel level = HostedTerminal.this.level(); if (t != null && level != null) { java.util.List<Device> own = new java.util.ArrayList<>(); own.add(computerDevice); own.addAll(com.melnevex.tech.implant.NeuralLink.devices(level, HostedTerminal.this.pos)); return devices.live(level, own, t.found()); } return devices.headless(List.of(computerDevice)); }; }
        /**
         * Without a server level the speaker is reported offline by throwing rather than returning
         * false.
         */
        public boolean playNote(String instrument, int note, float volume) { ServerLevel level = HostedTerminal.this.level(); if (level == null) throw new com.melnevex.tech.volt.VoltException(com.melnevex.tech.computer.bus.OfflineDevice.error("the speaker"), 0); return com.melnevex.tech.computer.WorldProbe.note(level, HostedTerminal.this.pos, instrument, note, volume); }
        public Sky sky() { ServerLevel level = HostedTerminal.this.level(); return level == null ? null : com.melnevex.tech.computer.WorldProbe.sky(level, HostedTerminal.this.view.getBlockPos(), dayTime()); }
        public Survey survey(int radius) { ServerLevel level = HostedTerminal.this.level(); if (level == null) throw new com.melnevex.tech.volt.VoltException(com.melnevex.tech.computer.bus.OfflineDevice.error("the ground around this computer"), 0); return com.melnevex.tech.computer.WorldProbe.survey(level, HostedTerminal.this.view.getBlockPos(), radius); }
        public Machine.@Nullable Place place() { ServerLevel level = HostedTerminal.this.level(); return level == null ? null : new Machine.Place(level, HostedTerminal.this.view.getBlockPos()); }
        /**
         * An empty key falls back to the model name.
         */
        public String machineKey() { return HostedTerminal.this.key.isEmpty() ? HostedTerminal.this.kindName : HostedTerminal.this.key; }
    }

    /**
     * The one Machine view handed to kernels; every call reads host state at call time.
     */
    final TerminalMachine machine = new TerminalMachine();

    final DeviceMemory devices = new DeviceMemory();

    public EnergyBuffer energy() { return energy; }

    public DiskFilesystem flash() {
        return flash;
    }

    /**
     * Buffer capacity in millijoules, 48 J, which bounds affordable() and so how far a skip can
     * run.
     */
    public static final long ENERGY_CAPACITY_MJ = 48_000;

    public static final int FLASH_BYTES = 8_000;

    final EnergyBuffer energy = new EnergyBuffer(ENERGY_CAPACITY_MJ);

    DiskFilesystem flash = new DiskFilesystem(FLASH_BYTES);

    /**
     * Parked slot stacks while detached; null when attached or when nothing was parked.
     */
    @Nullable NonNullList<ItemStack> items;

    /**
     * Snapshot of the slots at detach, compared against the block entity on reattach; set and
     * cleared together with items.
     */
    @Nullable List<ItemStack> before;

    String kindName = "terminal";

}
