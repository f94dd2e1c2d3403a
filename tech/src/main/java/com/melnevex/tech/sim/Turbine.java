package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.SourceNetwork;
import com.melnevex.tech.steam.SteamTurbineBlockEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A steam turbine on a power net: at the ticks of its phase it turns the steam
 * in its tank into power. A turn either owns the net's delivery for that tick
 * or draws on another turbine's behalf, and both kinds are recorded so the
 * status, use and spin can be read back.
 */
public final class Turbine extends Node {
    static final byte TYPE = 11;
    /** Ticks between turns. */
    public static final int CYCLE = 5;

    private static final int RUNNING = SteamTurbineBlockEntity.Status.RUNNING.ordinal();
    private static final int WAITING = SteamTurbineBlockEntity.Status.WAITING.ordinal();

    /** Steam in the tank, mB, at most 4000. */
    int steam;

    /** What the bank holds, mW.t, at most {@link #capacityWt()}. */
    long stored;

    /**
     * How fast it spins, 0..100, which is what a client sees. It rises while
     * its cycles run and falls while they don't.
     */
    int spin;

    /**
     * The tick the spin was last brought up to. The spin is caught up lazily,
     * when something reads it or the turbine turns.
     */
    long spinTick;

    /** Tick this turn owned, {@link Long#MIN_VALUE} if it never owned one. */
    long lastCycle = Long.MIN_VALUE;

    /** That cycle's outcome. Only meaningful when it owned one; otherwise {@link #drove} is false. */
    int status = WAITING;

    /** Steam use rate in that cycle. */
    int used;

    /** Current, voltage and power it last delivered. */
    int shownMilliamps;

    int shownMillivolts;
    long shownMilliwatts;

    /** Tick it drew on another turbine's behalf, for catching its spin up. */
    long lastHelp = Long.MIN_VALUE;
    /** What it showed for that draw. */
    int helpStatus = WAITING;
    int helpUsed;
    int helpMilliamps;
    int helpMillivolts;
    long helpMilliwatts;

    public Turbine(long key) {
        super(key);
    }

    /** Sets the initial state, before the turbine is in a site. */
    public Turbine with(int steam, long storedWt, int spin) {
        if (site != null) throw new IllegalStateException("use an action once the turbine is in a site");
        this.steam = Math.clamp(steam, 0, 4000);
        this.stored = Math.clamp(storedWt, 0L, capacityWt());
        this.spin = Math.clamp(spin, 0, 100);
        return this;
    }

    public static long capacityWt() {
        return 960000L;
    }

    public int steam() {
        return steam;
    }

    public long storedWt() {
        return stored;
    }

    /** Which ticks belong to this one. */
    public int phase() {
        return Math.floorMod(key, CYCLE);
    }

    public boolean enabled() {
        return com.melnevex.tech.electricity.PowerNet.enabled(source());
    }

    /** The last tick before `tick` on this turbine's phase. */
    long lastPhaseTick(long tick) {
        // Steps back from tick - 1 to the nearest tick whose residue mod CYCLE is the phase. With
        // phase 2 and tick 13, tick - 1 - phase is 10, floorMod gives 0, so 12; with tick 12 it is
        // 11 - 0 - 4 = 7.
        return tick - 1 - Math.floorMod(tick - 1 - phase(), (long) CYCLE);
    }

    /** Did this turbine own the delivery at its last phase tick before `tick`? */
    boolean drove(long tick) {
        return lastCycle == lastPhaseTick(tick);
    }

    /** Did another turbine's draw, on the same power net, stand for its last turn? */
    boolean helping(long tick) {
        // A draw on or after tick - 1 or never made counts for nothing; reads at tick see only
        // turns that finished before it.
        if (lastHelp == Long.MIN_VALUE || lastHelp > tick - 1) return false;
        long firstAfter = com.melnevex.tech.electricity.PowerNet.nextTickOn(phase(), lastHelp);
        // The helped draw stands only for the first phase tick after it; once a later phase tick
        // has passed without a new draw it no longer shows.
        if (lastPhaseTick(tick) >= firstAfter + CYCLE) return false;
        // A draw of its own made after the helped one wins; a helped draw at or after its own
        // cycle stands instead.
        return !drove(tick) || lastCycle <= lastHelp;
    }

    public int status(long tick) {
        // The helped record takes precedence, then its own cycle; with neither, the turbine reads
        // as waiting and the readers below as zero.
        return helping(tick) ? helpStatus : (drove(tick) ? status : WAITING);
    }

    public int used(long tick) {
        return helping(tick) ? helpUsed : (drove(tick) ? used : 0);
    }

    public int shownMilliamps(long tick) {
        return helping(tick) ? helpMilliamps : (drove(tick) ? shownMilliamps : 0);
    }

    public int shownMillivolts(long tick) {
        return helping(tick) ? helpMillivolts : (drove(tick) ? shownMillivolts : 0);
    }

    public long shownMilliwatts(long tick) {
        return helping(tick) ? helpMilliwatts : (drove(tick) ? shownMilliwatts : 0L);
    }

    /** The spin as last caught up, 0..100. */
    public int spin() {
        return spin;
    }

    /** This turbine as the net reads it: its stored energy and the steam in its tank. */
    com.melnevex.tech.electricity.PowerNet.Source source() {
        return com.melnevex.tech.electricity.PowerNet.steamTurbine(key, stored, steam);
    }

    /** Settles what its own term in the draw ate. */
    void absorb(com.melnevex.tech.electricity.PowerNet.Source after) {
        // Both deltas go to the ledger before the fields are overwritten, so energy and steam are
        // each counted once per settle.
        long before = stored;
        stored = after.store().milliwattTicks();
        ledger().energyStored(stored - before);
        int left = (int) ((com.melnevex.tech.electricity.PowerNet.OnDemand) after.fuel()).units();
        ledger().steamUsed(steam - left);
        steam = left;
    }

    /**
     * It drove this tick: the status, use and shown power reflect that, and the
     * spin steps once per tick.
     */
    void drove(long tick, int took, SourceNetwork.Delivered shown) {
        catchUp(tick);
        // Output is current times the fixed 24000 mV, in mW: 500 mA gives 12000.
        long out = 24000L * shown.milliamps() / 1000;
        status = SteamTurbineBlockEntity.status(took, out, steam).ordinal();
        // Steam taken per turn scaled by 20 / 5, so 10 mB taken gives 40; integer division drops
        // any remainder.
        used = took * 20 / 5;
        shownMilliamps = shown.milliamps();
        shownMillivolts = shown.millivolts();
        shownMilliwatts = shown.milliwatts();
        // Guards against stepping the spin twice when the same tick is reported again.
        if (lastCycle != tick) spin = SteamTurbineBlockEntity.spun(spin, status == RUNNING);
        lastCycle = tick;
        // Marks the spin caught up past this tick, so a later catchUp does not also slow it over
        // the tick it just drove.
        spinTick = Math.max(spinTick, tick + 1);
    }

    /** It drew on another turbine's behalf: records what that draw showed for it. */
    void helped(long tick, int took, SourceNetwork.Delivered shown) {
        // Catches up before lastHelp moves, so the previous helped draw still decides how the
        // elapsed ticks are walked.
        catchUp(tick);
        long out = 24000L * shown.milliamps() / 1000;
        helpStatus = SteamTurbineBlockEntity.status(took, out, steam).ordinal();
        helpUsed = took * 20 / 5;
        helpMilliamps = shown.milliamps();
        helpMillivolts = shown.millivolts();
        helpMilliwatts = shown.milliwatts();
        lastHelp = tick;
    }

    /**
     * Walks the spin from the last caught-up tick to `tick`: up over the
     * deliveries covered by a running helped draw, down over the idle rest.
     */
    private void catchUp(long tick) {
        // Never walks backwards, and a repeat call for the same tick changes nothing.
        if (tick <= spinTick) return;
        long from = spinTick;
        if (lastHelp != Long.MIN_VALUE && helpStatus == RUNNING) {
            // A running helped draw covers ticks from the draw up to one cycle past it; ticks
            // before lo slow, ticks in the window raise.
            long lo = Math.max(from, lastHelp), hi = Math.min(tick, lastHelp + CYCLE + 1);
            if (lo < hi) {
                slow(from, lo);
                long running = com.melnevex.tech.electricity.PowerNet.deliveries(phase(), lo - 1, hi - 1);
                // Each covered delivery adds 10, at most 10 of them count, and the result is
                // capped at 100.
                if (running > 0) spin = (int) Math.min(100, spin + Math.min(running, 10) * 10);
                from = hi;
            }
        }
        slow(from, tick);
        spinTick = tick;
    }

    /** The rotor idling over a slice of ticks no draw was given: running down, to rest. */
    private void slow(long from, long to) {
        if (to <= from) return;
        long idle = com.melnevex.tech.electricity.PowerNet.deliveries(phase(), from - 1, to - 1);
        // Each idle delivery takes 4, at most 25 of them count, so one gap can take a full 100
        // spin to rest, never below 0.
        if (idle > 0 && spin > 0) spin = (int) Math.max(0, spin - Math.min(idle, 25) * 4);
    }

    /** Also brings the spin up to `tick`. */
    @Override
    void syncTo(long tick) {
        super.syncTo(tick);
        catchUp(tick);
    }

    /** Spin counting starts at the tick it joins. */
    @Override
    void joined(long tick) {
        // Without this, a new turbine would walk its spin down over every tick before it joined.
        spinTick = tick;
    }

    /** A hose filled the tank; returns how much went. */
    int fillSteam(int amount) {
        // A negative amount or a full tank gives n <= 0; the tank is left as is and 0 is returned.
        int n = Math.min(amount, 4000 - steam);
        if (n > 0) steam += n;
        return Math.max(0, n);
    }

    /** A bucket, or a hose the other way: the delta actually achieved. */
    int changeTank(int delta) {
        // Widened to long so a delta near the int limits cannot overflow before the clamp to
        // 0..4000.
        int after = Math.clamp((long) steam + delta, 0, 4000);
        delta = after - steam;
        steam = after;
        return delta;
    }

    @Override
    int steamMb() {
        return steam;
    }

    @Override
    long energyWt() {
        return stored;
    }

    @Override
    long energyCapacityWt() {
        return capacityWt();
    }

    @Override
    byte type() {
        return TYPE;
    }

    @Override
    void writeState(DataOutput out) throws IOException {
        out.writeInt(steam);
        out.writeLong(stored);
        out.writeByte(spin);
        out.writeLong(lastCycle);
        out.writeByte(status);
        out.writeInt(used);
        out.writeInt(shownMilliamps);
        out.writeInt(shownMillivolts);
        out.writeLong(shownMilliwatts);
        out.writeLong(lastHelp);
        out.writeByte(helpStatus);
        out.writeInt(helpUsed);
        out.writeInt(helpMilliamps);
        out.writeInt(helpMillivolts);
        out.writeLong(helpMilliwatts);
    }

    @Override
    void readState(DataInput in) throws IOException {
        // With no version given, the current layout with helped-draw fields is assumed.
        readState(in, 5);
    }

    @Override
    void readState(DataInput in, int version) throws IOException {
        steam = in.readInt();
        stored = in.readLong();
        // Spin and status are written as single bytes; their ranges fit, so the sign is never
        // lost.
        spin = in.readByte();
        lastCycle = in.readLong();
        status = in.readByte();
        used = in.readInt();
        shownMilliamps = in.readInt();
        shownMillivolts = in.readInt();
        shownMilliwatts = in.readLong();
        // Older saves end before the helped-draw fields; they are reset so helping() reads false.
        if (version >= 5) {
            lastHelp = in.readLong();
            helpStatus = in.readByte();
            helpUsed = in.readInt();
            helpMilliamps = in.readInt();
            helpMillivolts = in.readInt();
            helpMilliwatts = in.readLong();
        } else {
            lastHelp = Long.MIN_VALUE;
            helpStatus = WAITING;
            helpUsed = 0;
            helpMilliamps = 0;
            helpMillivolts = 0;
            helpMilliwatts = 0;
        }
    }
}
