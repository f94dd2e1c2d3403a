package com.melnevex.tech.electricity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * The simulation of one electric cluster.
 *
 * <p>Sources, banks and loads are advanced only in whole
 * {@linkplain #CYCLE CYCLE}-tick deliveries. Each node delivers on its own
 * phase, {@code key mod CYCLE}; the owner of a delivery is the first enabled
 * source, or failing that the first bank able to discharge.</p>
 *
 * <h2>Ledger</h2>
 *
 * <p>{@code generated = delivered + stored + wireLoss + overflow − unpaid}, in
 * every delivery and in total.</p>
 *
 * <h2>Arithmetic</h2>
 *
 * <p>Stored energy is kept in <em>milliwatt-ticks</em>; a millijoule is exactly
 * 20 of them, so every charge, discharge and expenditure is whole. Flowing
 * power is milliwatts, derived from {@code milliamps × millivolts}.</p>
 */
public final class PowerNet {

    /** Ticks between deliveries. */
    public static final int CYCLE = 5;

    private Wiring wiring;

    // ---- atoms ------------------------------------------------------------

    /** Energy held, as milliwatt-ticks: one milliwatt for one tick. */
    public record Store(long capacityMillijoules, long milliwattTicks) {
        public Store {
            if (capacityMillijoules <= 0)
                throw new IllegalArgumentException("capacity must be positive");
            // The stored amount is clamped into 0..capacity×20, so an overfull or negative value
            // is cut to the bound rather than rejected.
            milliwattTicks = Math.clamp(milliwattTicks, 0,
                capacityMillijoules * 20);
        }
        /** Convenience for whole millijoules. */
        public static Store ofMillijoules(long capacityMillijoules, long millijoules) {
            // Whole millijoules are clamped to the capacity before being scaled by 20, so the
            // result is always a whole number of millijoules.
            return new Store(capacityMillijoules,
                Math.clamp(millijoules, 0, capacityMillijoules) * 20);
        }
        /** Whole millijoules held, rounded down. */
        public long millijoules() { return milliwattTicks / 20; }
        public boolean full() { return milliwattTicks >= capacityMillijoules * 20; }
        public boolean empty() { return milliwattTicks == 0; }
    }

    // ---- the two source models -------------------------------------------

    public sealed interface Fuel permits Burner, OnDemand {}

    /** An item-burning source. A lit item burns for {@code itemTicks}, then the next one is taken. */
    public record Burner(long generationMilliwatts, int burnTicks, int itemTicks, int items)
            implements Fuel {
        public Burner {
            if (generationMilliwatts < 0 || burnTicks < 0 || itemTicks < 0 || items < 0)
                throw new IllegalArgumentException("negative fuel");
        }
    }

    /** A source that converts fuel units only as far as the energy is needed. */
    public record OnDemand(long millijoulesPerUnit, int maxUnitsPerCycle, long units)
            implements Fuel {
        public OnDemand {
            if (millijoulesPerUnit <= 0 || maxUnitsPerCycle < 0 || units < 0)
                throw new IllegalArgumentException("bad fuel");
        }
    }

    public record Source(long key, int millivolts, int maxMilliamps, Store store, Fuel fuel) {
        public Source {
            if (millivolts <= 0 || maxMilliamps < 0)
                throw new IllegalArgumentException("bad source " + key);
        }
    }

    /**
     * A battery bank: a store and the most current it can take in or give out
     * each delivery.
     */
    public record Storage(long key, int millivolts, int chargeMilliamps,
                          int dischargeMilliamps, Store store) {
        public Storage {
            if (millivolts <= 0 || chargeMilliamps < 0 || dischargeMilliamps < 0)
                throw new IllegalArgumentException("bad bank " + key);
        }
    }

    /**
     * A machine's present demand: its resistance, the current it requests and
     * a base current.
     */
    public record Load(long key, int resistanceMilliohms, int requestedMilliamps, int baseMilliamps) {
        public Load(long key, int resistanceMilliohms, int requestedMilliamps) {
            this(key, resistanceMilliohms, requestedMilliamps, 0);
        }
    }

    public record Wiring(int capacityMilliamps, int resistanceMilliohms) {
        public static Wiring of(SourceNetwork.Network network) {
            return new Wiring(network.capacityMa(), network.resistanceMohm());
        }
    }

    // ---- fuel factories ---------------------------------------------------

    /** A coal generator: 24 V, up to 4 A, generating 96 W while burning. */
    public static Source coalGenerator(long key, long milliwattTicks, int burnTicks,
                                       int itemTicks, int items) {
        return new Source(key, 24_000, 4_000,
            new Store(96_000, milliwattTicks),
            new Burner(96_000, burnTicks, itemTicks, items));
    }

    /** A steam turbine: 400 mJ per unit of steam, at most 150 units a delivery. */
    public static Source steamTurbine(long key, long milliwattTicks, long steamMillibuckets) {
        return new Source(key, 24_000, 10_000,
            new Store(48_000, milliwattTicks),
            new OnDemand(400, 150, steamMillibuckets));
    }

    /** The reference bank: 24 V, 2 A in and 4 A out. */
    public static Storage batteryBank(long key, long milliwattTicks) {
        return new Storage(key, 24_000, 2_000, 4_000,
            new Store(200_000_000, milliwattTicks));
    }

    /** What one stretch of time did, in whole milliwatt-ticks. See the class notes. */
    public record Ledger(long generated, long delivered, long stored,
                         long wireLoss, long overflow, long unpaid) {
        public static final Ledger ZERO = new Ledger(0, 0, 0, 0, 0, 0);
        public long imbalance() {
            // This is zero whenever the class ledger identity holds; unpaid is added because it
            // was booked as spent without being covered by stored energy.
            return generated + unpaid - delivered - stored - wireLoss - overflow;
        }
        public Ledger plus(Ledger o) {
            return new Ledger(generated + o.generated, delivered + o.delivered,
                stored + o.stored, wireLoss + o.wireLoss, overflow + o.overflow,
                unpaid + o.unpaid);
        }
        public Ledger times(long n) {
            return new Ledger(generated * n, delivered * n, stored * n,
                wireLoss * n, overflow * n, unpaid * n);
        }
    }

    /**
     * What a helping source contributed to a delivery. The split is set by
     * {@link CircuitSolver#fill}. {@code took} is fuel units spent by an
     * on-demand helper; burners leave it zero.
     */
    public record Help(SourceNetwork.Delivered shown, boolean burning, int took) {
        /** A burner helper: all it reports is whether it burned. */
        public Help(SourceNetwork.Delivered shown, boolean burning) {
            this(shown, burning, 0);
        }
    }

    // ---- the live event -----------------------------------------------------

    /**
     * One delivery: what every load, charging bank and discharging bank got,
     * what the owner showed and whether it burned, what each helper did, and
     * the ledger. {@code took}-style spending of helpers is in {@code helped}.
     */
    public record Delivery(long owner,
                           Map<Long, ElectricSupply> loads,
                           Map<Long, ElectricSupply> charges,
                           Map<Long, ElectricSupply> discharges,
                           SourceNetwork.Delivered shown,
                           boolean burning,
                           Map<Long, Help> helped,
                           Ledger ledger) {
        public boolean idle() {
            return loads.isEmpty() && charges.isEmpty() && discharges.isEmpty()
                && ledger.equals(Ledger.ZERO);
        }
    }

    /** {@code count} identical deliveries starting at {@code firstTick}, every `CYCLE`. */
    public record Segment(long firstTick, long count, Delivery delivery) {
        public long lastTick() { return firstTick + (count - 1) * CYCLE; }
    }

    /** A node's delivery phase. */
    public static int phase(long key) {
        // floorMod keeps negative keys in 0..CYCLE−1. For example, key −1 has phase 4, not −1.
        return Math.floorMod(key, CYCLE);
    }

    /**
     * Delivery ticks of a phase in the window {@code (after, to]}. A phase is
     * the ticks `t ≡ phase (mod CYCLE)`.
     */
    public static long deliveries(int phase, long after, long to) {
        // The bounds are half-open, so a delivery exactly at after is excluded and one at to is
        // included. For example, phase 2, after 2, to 12 gives floorDiv(10,5) − floorDiv(0,5) = 2,
        // the ticks 7 and 12.
        return to <= after ? 0 : Math.floorDiv(to - phase, CYCLE) - Math.floorDiv(after - phase, CYCLE);
    }

    /** The first delivery tick of a phase after {@code after}. */
    public static long nextTickOn(int phase, long after) {
        // This is the smallest tick greater than after that is congruent to the phase. For
        // example, phase 3 and after 10 give 11 + floorMod(−8,5) = 13.
        return after + 1 + Math.floorMod(phase - (after + 1), (long) CYCLE);
    }

    // ---- the machine --------------------------------------------------------

    private Source[] sources = new Source[0];
    private Storage[] storages = new Storage[0];
    private final TreeMap<Long, Load> loads = new TreeMap<>();
    /**
     * All mutable state: per source three — stored mW-t, burn ticks left (or
     * fuel units), held items — and per bank one — stored mW-t.
     */
    private long[] vars = new long[0];
    /** Nodes sharded by delivery phase, each shard in key order. */
    private int[][] byPhase = new int[CYCLE][];
    /** Current tick and the lifetime ledger. */
    private long tick;
    private Ledger ledger = Ledger.ZERO;

    public PowerNet(Wiring wiring, Collection<Source> sources, Collection<Storage> storages,
                    Collection<Load> machines, long tick) {
        this.wiring = wiring;
        this.tick = tick;
        // Loads are keyed by their key, so a later load with the same key replaces an earlier one.
        for (Load l : machines) this.loads.put(l.key(), l);
        // Nodes must not share a key, and a bank must not also be a load.
        rebuild(List.copyOf(sources), List.copyOf(storages));
    }

    public long tick() { return tick; }
    public Wiring wiring() { return wiring; }
    /** The lifetime ledger: the sum of every delivery so far. */
    public Ledger ledger() { return ledger; }

    public List<Load> loads() { return List.copyOf(loads.values()); }

    /** The current states, materialised, in key order. */
    public List<Source> sources() {
        var out = new ArrayList<Source>(sources.length);
        for (int i = 0; i < sources.length; i++) out.add(sourceNow(i));
        return out;
    }

    public List<Storage> storages() {
        var out = new ArrayList<Storage>(storages.length);
        for (int k = 0; k < storages.length; k++) out.add(storageNow(k));
        return out;
    }

    /** Key of the current owner, or {@code Long.MIN_VALUE} if quiet. */
    public long owner() {
        int o = owner(vars);
        return o < 0 ? Long.MIN_VALUE : key(o);
    }

    /** Next delivery tick of the current owner, or {@link Long#MAX_VALUE} if quiet. */
    public long nextDeliveryTick() {
        int o = owner(vars);
        return o < 0 ? Long.MAX_VALUE : nextTickOn(phase(key(o)), tick);
    }

    /** The next delivery, computed on a copy of the state. */
    public @Nullable Delivery next() {
        int o = owner(vars);
        // The delivery runs on a clone of vars, so peeking never changes the live state.
        return o < 0 ? null : deliver(vars.clone(), o).delivery();
    }

    /**
     * Tick of the next delivery whose output changes, or {@link Long#MAX_VALUE}
     * if nothing ever will again: the end of the owner's repetition run.
     */
    public long nextEventTick() {
        int o = owner(vars);
        if (o < 0) return Long.MAX_VALUE;
        long first = nextTickOn(phase(key(o)), tick);
        // The cap keeps first + count×CYCLE within a long when a run is long.
        Run run = run(o, (Long.MAX_VALUE / CYCLE - first / CYCLE) - 1);
        // A run that never changes the state repeats indefinitely, so there is no next event.
        return run.forever ? Long.MAX_VALUE : first + run.count * CYCLE;
    }

    // ---- the one delivery mutation ----------------------------------------

    /**
     * Advance to {@code toTick}, delivering on each owner's phase. Runs of
     * identical deliveries are applied in bulk. Returns the non-idle deliveries,
     * merged into segments.
     */
    public List<Segment> advance(long toTick) {
        var out = new ArrayList<Segment>();
        while (tick < toTick) {
            int o = owner(vars);
            // With no owner, no node can deliver, so the loop stops before reaching toTick.
            if (o < 0) break;                 // no owner, nothing pends
            long first = nextTickOn(phase(key(o)), tick);
            if (first > toTick) break;        // next is past the window

            // This counts the whole cycles after first that still fit in the window. A bulk run
            // may use at most this many, which leaves room for the single explicit delivery at the
            // end.
            long more = (toTick - first) / CYCLE;
            if (more > 0) {
                var run = run(o, more);
                if (run.count > 0) {
                    // Each variable moves by count × its per-delivery delta. run() has already
                    // checked that every intermediate state stays in range and decides the same
                    // way.
                    for (int j = 0; j < vars.length; j++) vars[j] += run.count * run.delta[j];
                    ledger = ledger.plus(run.step.ledger().times(run.count));
                    add(out, first, run.count, run.step.delivery());
                    // After the run, first lands on the owner's phase at a tick no later than
                    // toTick.
                    first += run.count * CYCLE;
                }
            }
            // runTick delivers only for a node that owns the state at that moment. It is called
            // after the bulk step because the owner may differ once the run's state has been
            // applied.
            runTick(first, out);
            tick = first;
        }
        // The clock always reaches toTick, even when the loop stopped early because there was no
        // owner or no delivery in the window.
        tick = Math.max(tick, toTick);
        return out;
    }

    // ---- topology changes ---------------------------------------------------

    public void putLoad(Load load) {
        // A key that names a bank cannot also be a load. rebuild() enforces the same rule from the
        // other side.
        if (storageIndex(load.key()) >= 0)
            throw new IllegalArgumentException("a bank is not a load: " + load.key());
        loads.put(load.key(), load);
    }

    public void removeLoad(long key) { loads.remove(key); }

    public void putSource(Source source) {
        var s = new ArrayList<>(sources());
        s.removeIf(x -> x.key() == source.key());
        s.add(source);
        // sources() and storages() materialise the current vars, so rebuilding keeps the live
        // stores and fuel of the unchanged nodes.
        rebuild(s, storages());
    }

    public void putStorage(Storage storage) {
        var s = new ArrayList<>(storages());
        s.removeIf(x -> x.key() == storage.key());
        s.add(storage);
        rebuild(sources(), s);
    }

    public void remove(long key) {
        var s = new ArrayList<>(sources());
        var b = new ArrayList<>(storages());
        s.removeIf(x -> x.key() == key);
        b.removeIf(x -> x.key() == key);
        // A key is removed both as a source and as a bank; loads with that key are left alone.
        rebuild(s, b);
    }

    public void setWiring(Wiring wiring) {
        this.wiring = wiring;
    }

    /**
     * Rebuild the topology. Nodes are sorted by key; duplicate keys and banks
     * that are also loads are rejected.
     */
    private void rebuild(List<Source> newSources, List<Storage> newStorages) {
        // One key set covers sources and banks together, so a source and a bank cannot share a key
        // either.
        var keys = new HashSet<Long>();
        for (Source source : newSources)
            if (!keys.add(source.key()))
                throw new IllegalArgumentException("two nodes share key " + source.key());
        for (Storage storage : newStorages) {
            if (!keys.add(storage.key()))
                throw new IllegalArgumentException("two nodes share key " + storage.key());
            if (loads.containsKey(storage.key()))
                throw new IllegalArgumentException("a bank is not a load: " + storage.key());
        }
        sources = newSources.toArray(Source[]::new);
        Arrays.sort(sources, Comparator.comparingLong(Source::key));
        storages = newStorages.toArray(Storage[]::new);
        Arrays.sort(storages, Comparator.comparingLong(Storage::key));
        int n = sources.length;
        // The layout is three slots per source (stored, burn ticks or units, items), then one per
        // bank. Code indexing vars relies on this order.
        vars = new long[3 * n + storages.length];
        for (int i = 0; i < n; i++) {
            vars[3 * i] = sources[i].store().milliwattTicks();
            switch (sources[i].fuel()) {
                case Burner b -> {
                    vars[3 * i + 1] = b.burnTicks();
                    vars[3 * i + 2] = b.items();
                }
                // For an on-demand source the items slot stays zero.
                case OnDemand d -> vars[3 * i + 1] = d.units();
            }
        }
        for (int k = 0; k < storages.length; k++)
            vars[3 * n + k] = storages[k].store().milliwattTicks();
        // Group the nodes by delivery phase, keeping key order within each.
        @SuppressWarnings("unchecked") List<Integer>[] phases = new List[CYCLE];
        for (int p = 0; p < CYCLE; p++) phases[p] = new ArrayList<>();
        var all = new ArrayList<Integer>();
        for (int i = 0; i < n + storages.length; i++) all.add(i);
        // Nodes are ordered by key across sources and banks together, so each phase shard is in
        // key order regardless of node kind.
        all.sort(Comparator.comparingLong(this::key));
        for (int node : all) phases[phase(key(node))].add(node);
        for (int p = 0; p < CYCLE; p++) {
            List<Integer> on = phases[p];
            int[] nodes = new int[on.size()];
            for (int j = 0; j < nodes.length; j++) nodes[j] = on.get(j);
            byPhase[p] = nodes;
        }
    }

    private Source sourceNow(int i) {
        Source s = sources[i];
        Fuel fuel = switch (s.fuel()) {
            case Burner b -> new Burner(b.generationMilliwatts(), (int) vars[3 * i + 1],
                b.itemTicks(), (int) vars[3 * i + 2]);
            case OnDemand d -> new OnDemand(d.millijoulesPerUnit(), d.maxUnitsPerCycle(),
                vars[3 * i + 1]);
        };
        return new Source(s.key(), s.millivolts(), s.maxMilliamps(),
            new Store(s.store().capacityMillijoules(), vars[3 * i]), fuel);
    }

    private Storage storageNow(int k) {
        Storage s = storages[k];
        return new Storage(s.key(), s.millivolts(), s.chargeMilliamps(),
            s.dischargeMilliamps(),
            new Store(s.store().capacityMillijoules(), vars[3 * sources.length + k]));
    }

    private long key(int node) {
        return node < sources.length ? sources[node].key() : storages[node - sources.length].key();
    }

    private int storageIndex(long key) {
        for (int k = 0; k < storages.length; k++) if (storages[k].key() == key) return k;
        return -1;
    }

    // ---- the delivery -----------------------------------------------------
    //
    // `vars` is [source·3][storage·1].

    /** Energy wholly stored, in millijoules. */
    private static long mj(long milliwattTicks) {
        return milliwattTicks / 20;
    }

    /** The current a bank can give for one cycle, capped by its discharge limit. */
    private static int canGive(Storage s, long stored, int mv) {
        if (mv <= 0) return 0;
        // Only whole millijoules count. Dividing the milliwatt-ticks by CYCLE gives milliwatts,
        // and ×1000 / mv gives milliamps. For example, 100 mJ is 2000 mW-t, which is 400 mW over 5
        // ticks, or 16 mA at 24 V.
        return (int) Math.clamp(mj(stored) * 20 * 1000 / (CYCLE * (long) mv),
            0, s.dischargeMilliamps());
    }

    /** What it would take right now, capped by its charge limit and the room left. */
    private static int requested(Storage s, long stored, int mv) {
        long room = s.store().capacityMillijoules() - mj(stored);
        if (room <= 0) return 0;
        // The room left is in millijoules, so it is scaled to milliwatt-ticks before being turned
        // into a current over one cycle. max(1, mv) keeps the divisor positive.
        return (int) Math.min(s.chargeMilliamps(),
            room * 20 * 1000 / (CYCLE * (long) Math.max(1, mv)));
    }

    /**
     * The bank's resistance for what it would take at its own voltage. Zero
     * when it takes nothing.
     */
    private static int resistance(Storage s, long stored) {
        int ma = requested(s, stored, s.millivolts());
        // This is resistance in milliohms: mv × 1000 / mA. For example, 24 V at 2 A gives 12000
        // mΩ. The result is capped at Integer.MAX_VALUE for tiny currents.
        return ma <= 0 ? 0 : (int) Math.min((long) Integer.MAX_VALUE, s.millivolts() * 1000L / ma);
    }

    /** The current the stored energy alone can pay for one cycle, capped at the source's maximum. */
    private static int affordable(Source s, long stored) {
        // A source's store alone is always converted at its own voltage.
        return (int) Math.clamp(mj(stored) * 20 * 1000 / (CYCLE * (long) s.millivolts()),
            0, s.maxMilliamps());
    }

    /**
     * The current an on-demand source can pay for one cycle: its stored energy
     * plus the most fuel it may convert, capped at the source's maximum.
     */
    private static int payable(Source s, OnDemand d, long stored, long units) {
        long paid = mj(stored) * 20
            + Math.clamp(units, 0, d.maxUnitsPerCycle()) * d.millijoulesPerUnit() * 20;
        return (int) Math.clamp(paid * 1000 / (CYCLE * (long) s.millivolts()),
            0, s.maxMilliamps());
    }

    /** Whether a source has fuel or enough stored energy to deliver. */
    private boolean sourceEnabled(int i, long[] v) {
        return switch (sources[i].fuel()) {
            // A burner counts as enabled while lit, while it holds an item it can light, or when
            // its store can pay at least 1 mA for a cycle.
            case Burner b -> v[3 * i + 1] > 0
                || v[3 * i + 2] > 0 && b.itemTicks() > 0
                || affordable(sources[i], v[3 * i]) > 0;
            case OnDemand d -> v[3 * i + 1] > 0 || affordable(sources[i], v[3 * i]) > 0;
        };
    }

    /** The same test for a standalone source state. */
    public static boolean enabled(Source s) {
        long stored = s.store().milliwattTicks();
        return switch (s.fuel()) {
            case Burner b -> b.burnTicks() > 0 || b.items() > 0 && b.itemTicks() > 0
                || affordable(s, stored) > 0;
            case OnDemand d -> d.units() > 0 || affordable(s, stored) > 0;
        };
    }

    /**
     * The owner of this state: the first enabled source, or if there is none,
     * the first bank able to discharge; -1 if neither.
     */
    private int owner(long[] v) {
        // Sources always take precedence over banks; within each group the lowest index (lowest
        // key) wins.
        for (int i = 0; i < sources.length; i++) if (sourceEnabled(i, v)) return i;
        int n = sources.length;
        for (int k = 0; k < storages.length; k++)
            if (canGive(storages[k], v[3 * n + k], storages[k].millivolts()) > 0) return n + k;
        return -1;
    }

    private int millivolts(int node) {
        return node < sources.length ? sources[node].millivolts()
            : storages[node - sources.length].millivolts();
    }

    /** Whether any load or bank would take current at {@code mv}. */
    private boolean hasDemand(long[] v, int mv) {
        for (var l : loads.values())
            if (l.resistanceMilliohms() > 0 && l.requestedMilliamps() > 0) return true;
        int n = sources.length;
        for (int k = 0; k < storages.length; k++) {
            long s = v[3 * n + k];
            if (resistance(storages[k], s) > 0 && requested(storages[k], s, mv) > 0) return true;
        }
        return false;
    }

    /** The result of one delivery, built up while it mutates the state. */
    private static final class Step {
        final long owner;
        final TreeMap<Long, ElectricSupply> loads = new TreeMap<>();
        final TreeMap<Long, ElectricSupply> charges = new TreeMap<>();
        final TreeMap<Long, ElectricSupply> discharges = new TreeMap<>();
        final TreeMap<Long, Help> helped = new TreeMap<>();
        SourceNetwork.Delivered shown = SourceNetwork.Delivered.NONE;
        boolean burning;
        long generated, delivered, stored, overflow, unpaid, sent, received;
        long took;
        /** Fuel units taken by each helper, indexed by source; zero for non-helpers. */
        final long[] helperTook;
        /** What each helper showed, matching {@link #helpers}. */
        SourceNetwork.Delivered[] helpedShown = new SourceNetwork.Delivered[0];
        Step(long owner, int sources) {
            this.owner = owner;
            this.helperTook = new long[sources];
        }
        Ledger ledger() {
            return new Ledger(generated, delivered, stored, sent - received, overflow, unpaid);
        }
        Delivery delivery() {
            return new Delivery(owner, loads, charges, discharges, shown, burning, helped, ledger());
        }
    }

    private Step deliver(long[] v, int o) {
        int n = sources.length;
        int mv = millivolts(o);
        var step = new Step(key(o), n);
        // Demand is evaluated before any fuel is lit or any store moves, and every decision in
        // this delivery uses that one value.
        boolean demand = hasDemand(v, mv);

        if (o >= n) {
            // A bank owner offers no current of its own; only other banks can discharge into the
            // pool.
            if (demand) pool(step, v, mv, 0, NONE, NONE);
            return step;
        }

        Source source = sources[o];
        long stored = v[3 * o];
        boolean full = stored >= source.store().capacityMillijoules() * 20;
        boolean empty = stored == 0;
        switch (source.fuel()) {
            case Burner b -> {
                boolean wantsFuel = demand || !full;
                // A new item is lit only when the last one has run out and fuel is wanted, either
                // for demand or to refill a store that is not full.
                if (wantsFuel && v[3 * o + 1] == 0 && v[3 * o + 2] > 0 && b.itemTicks() > 0) {
                    v[3 * o + 2] -= 1;
                    v[3 * o + 1] = b.itemTicks();
                }
                boolean burning = v[3 * o + 1] > 0 && wantsFuel;
                // Without burning, a burner offers only what its store holds.
                boolean offer = demand && (burning || !empty);
                int[] helpers = offer ? helpers(v, o, mv) : NONE;
                int[] shares = new int[helpers.length];

                int own = offer ? pool(step, v, mv,
                    burning ? source.maxMilliamps() : affordable(source, stored),
                    helpers, shares) : 0;
                long outMw = (long) mv * own / 1000;
                settle(step, v, o, burning ? b.generationMilliwatts() : 0, outMw);
                // Burn time falls by a whole cycle per delivery and stops at zero, so an item with
                // fewer than CYCLE ticks left still burns for the whole delivery.
                if (burning) v[3 * o + 1] = Math.max(0, v[3 * o + 1] - CYCLE);
                step.burning = burning;
                help(step, v, mv, helpers, shares);
            }
            case OnDemand d -> {
                // An on-demand source runs only while it has units and there is either demand or
                // room in its store.
                boolean running = v[3 * o + 1] > 0 && (demand || !full);
                boolean offer = demand && (running || !empty);
                int[] helpers = offer ? helpers(v, o, mv) : NONE;
                int[] shares = new int[helpers.length];
                int own = offer ? pool(step, v, mv,
                    payable(source, d, stored, v[3 * o + 1]), helpers, shares) : 0;
                long outMw = (long) mv * own / 1000;
                long took = 0;
                if (running) {
                    long neededMj = outMw * CYCLE / 20
                        + (source.store().capacityMillijoules() - mj(stored));
                    // This is ceiling division. For example, 1000 mJ needed at 400 mJ per unit
                    // takes 3 units.
                    long want = (neededMj + d.millijoulesPerUnit() - 1) / d.millijoulesPerUnit();
                    took = Math.min(want, Math.min(v[3 * o + 1], d.maxUnitsPerCycle()));
                    v[3 * o + 1] -= took;
                }
                step.took = took;
                step.burning = took > 0;
                // The units are spread over the cycle as power. For example, 3 × 400 mJ × 20 =
                // 24000 mW-t, which is 4800 mW over 5 ticks.
                settle(step, v, o, took * d.millijoulesPerUnit() * 20 / CYCLE, outMw);
                help(step, v, mv, helpers, shares);
            }
        }
        return step;
    }

    private static final int[] NONE = new int[0];

    /** The other enabled sources at the same voltage, in key order. */
    private int[] helpers(long[] v, int o, int mv) {
        int count = 0;
        int[] out = new int[sources.length];
        for (int i = 0; i < sources.length; i++)
            if (i != o && sources[i].millivolts() == mv && sourceEnabled(i, v)) out[count++] = i;
        return count == 0 ? NONE : Arrays.copyOf(out, count);
    }

    /** The current a helper could give right now. */
    private int offer(long[] v, int i) {
        return switch (sources[i].fuel()) {
            case Burner b -> v[3 * i + 1] > 0 || v[3 * i + 2] > 0 && b.itemTicks() > 0
                ? sources[i].maxMilliamps() : affordable(sources[i], v[3 * i]);
            case OnDemand d -> payable(sources[i], d, v[3 * i], v[3 * i + 1]);
        };
    }

    /** Each helper with a positive share burns or converts fuel and pays for it. */
    private void help(Step step, long[] v, int mv, int[] helpers, int[] shares) {
        for (int h = 0; h < helpers.length; h++) {
            int i = helpers[h];
            int share = shares[h];
            // A helper given no share burns no fuel and is not recorded in helped.
            if (share <= 0) continue;
            long outMw = (long) mv * share / 1000;
            switch (sources[i].fuel()) {
                case Burner b -> {
                    // A helper lights a new item whenever its last one is spent, without the
                    // owner's wants-fuel test.
                    if (v[3 * i + 1] == 0 && v[3 * i + 2] > 0 && b.itemTicks() > 0) {
                        v[3 * i + 2] -= 1;
                        v[3 * i + 1] = b.itemTicks();
                    }
                    boolean burning = v[3 * i + 1] > 0;
                    settle(step, v, i, burning ? b.generationMilliwatts() : 0, outMw);
                    if (burning) v[3 * i + 1] = Math.max(0, v[3 * i + 1] - CYCLE);
                    step.helped.put(sources[i].key(),
                        new Help(step.helpedShown[h], burning));
                }
                case OnDemand d -> {
                    long took = take(sources[i], d, v, i, outMw);
                    settle(step, v, i, took * d.millijoulesPerUnit() * 20 / CYCLE, outMw);
                    step.helperTook[i] = took;
                    step.helped.put(sources[i].key(),
                        new Help(step.helpedShown[h], took > 0, (int) took));
                }
            }
        }
    }

    /** Consume the fuel units an on-demand helper needs for its output and to refill its store. */
    private static long take(Source source, OnDemand d, long[] v, int i, long outMw) {
        long neededMj = outMw * CYCLE / 20
            + (source.store().capacityMillijoules() - mj(v[3 * i]));
        long want = (neededMj + d.millijoulesPerUnit() - 1) / d.millijoulesPerUnit();
        long took = Math.min(want, Math.min(v[3 * i + 1], d.maxUnitsPerCycle()));
        v[3 * i + 1] -= took;
        return took;
    }

    /** One circuit solve over the shared pool. Returns the owner's share in milliamps. */
    private int pool(Step step, long[] v, int mv, int ownMa, int[] helpers, int[] shares) {
        int n = sources.length;
        var machines = new ArrayList<CircuitSolver.Demand>(loads.size());
        for (var l : loads.values())
            machines.add(new CircuitSolver.Demand(
                l.key(), l.resistanceMilliohms(), l.requestedMilliamps(), l.baseMilliamps()));
        var banks = new ArrayList<CircuitSolver.Bank>(storages.length);
        for (int k = 0; k < storages.length; k++) {
            Storage s = storages[k];
            long stored = v[3 * n + k];
            banks.add(new CircuitSolver.Bank(s.key(), canGive(s, stored, mv),
                new CircuitSolver.Demand(s.key(),
                    resistance(s, stored), requested(s, stored, mv))));
        }
        int[] offers = new int[1 + helpers.length];
        // Slot 0 is always the owner's offer, and the helpers follow in the same order as
        // helpers[].
        offers[0] = Math.max(0, ownMa);
        long pool = offers[0];
        for (int h = 0; h < helpers.length; h++) {
            offers[h + 1] = offer(v, helpers[h]);
            pool += offers[h + 1];
        }

        var pooled = CircuitSolver.pooled(mv,
            (int) Math.min((long) Integer.MAX_VALUE, pool),
            wiring.capacityMilliamps(), wiring.resistanceMilliohms(), machines, banks);

        int millivolts = 0;
        long mw = 0;
        long chargeMw = 0;
        for (var d : pooled.machines()) {
            var s = d.supply();
            step.loads.put(d.stableKey(), s);
            millivolts = Math.max(millivolts, s.millivolts());
            mw += s.milliwatts();
            step.delivered += s.milliwatts() * CYCLE;
            step.received += s.milliwatts() * CYCLE;
        }
        // A discharge the bank cannot fully cover is booked as unpaid.
        for (var d : pooled.discharges().entrySet()) {
            int ma = d.getValue();
            if (ma <= 0) continue;
            int at = 3 * n + storageIndex(d.getKey());
            // Discharge is always at the pool voltage, not the bank's own.
            var supply = new ElectricSupply(mv, ma, (long) mv * ma / 1000, false);
            step.discharges.put(d.getKey(), supply);
            long need = Math.max(0, supply.milliwatts()) * CYCLE;
            long before = v[at];
            if (need == 0) continue;
            // The bank pays what it can and is left at zero. The full need still counts as sent,
            // and the part it could not cover is booked as unpaid.
            v[at] = need <= before ? before - need : 0;
            step.stored -= before - v[at];
            step.sent += need;
            // A negative stored change plus unpaid always equals the full need.
            step.unpaid += need - (before - v[at]);
        }
        for (var d : pooled.charges()) {
            var s = d.supply();
            millivolts = Math.max(millivolts, s.millivolts());
            chargeMw += s.milliwatts();
            // Charges with no power or no current still count toward the shown totals, but they do
            // not touch any store.
            if (s.milliwatts() <= 0 || s.milliamps() <= 0) continue;
            int k = storageIndex(d.stableKey());
            int at = 3 * n + k;
            step.charges.put(d.stableKey(), s);
            long give = s.milliwatts() * CYCLE;
            long before = v[at];
            v[at] = receive(before, storages[k].store().capacityMillijoules(), give);
            step.stored += v[at] - before;
            step.received += give;
            // Energy sent that does not fit in the bank is booked as overflow, so received =
            // stored + overflow.
            step.overflow += give - (v[at] - before);
        }

        // The total the solver drew, for loads and charging, is split across the offers in offer
        // order. The owner's slot is first, and the helpers' ranges follow consecutively.
        int[] split = CircuitSolver.fill(pooled.fromOwn() + pooled.chargeMilliamps(), offers);
        step.shown = SourceNetwork.part(0, split[0], pooled, mw, chargeMw, millivolts);
        step.helpedShown = new SourceNetwork.Delivered[helpers.length];
        int start = split[0];
        for (int h = 0; h < helpers.length; h++) {
            shares[h] = split[h + 1];
            step.helpedShown[h] = SourceNetwork.part(start, shares[h], pooled, mw, chargeMw, millivolts);
            start += shares[h];
        }
        return split[0];
    }

    /** Adds energy to a store, clamped at its capacity. */
    private static long receive(long before, long capacityMillijoules, long amount) {
        long cap = capacityMillijoules * 20;
        // A non-positive amount or an already full store leaves the value unchanged.
        if (amount <= 0 || before >= cap) return before;
        return Math.min(cap, before + amount);
    }

    /** Produce, spend, store. A shortfall the store cannot cover is booked as unpaid. */
    private void settle(Step step, long[] v, int i, long generatedMw, long outMw) {
        long stored = v[3 * i];
        long after;
        step.generated += generatedMw * CYCLE;
        step.sent += outMw * CYCLE;
        // Any surplus goes to the store, and what does not fit is booked as overflow.
        if (generatedMw >= outMw) {
            long surplus = (generatedMw - outMw) * CYCLE;
            after = receive(stored, sources[i].store().capacityMillijoules(), surplus);
            step.overflow += surplus - (after - stored);
        } else {
            long need = (outMw - generatedMw) * CYCLE;
            // A shortfall is paid only in full from the store. If the store is too small it is
            // left untouched and the whole need is booked as unpaid.
            if (need <= stored) {
                after = stored - need;
            } else {
                after = stored;
                step.unpaid += need;
            }
        }
        v[3 * i] = after;
        step.stored += after - stored;
    }

    // ---- the fixed point --------------------------------------------------
    //
    // Evaluate one delivery, take what it changed as a per-delivery delta, and
    // binary-search how many further deliveries repeat it exactly.

    /** One solved delivery, its delta and how often it repeats. */
    private record Run(Step step, long[] delta, long count, boolean forever) {}

    private Run run(int o, long cap) {
        long[] v1 = vars.clone();
        Step step = deliver(v1, o);
        long[] delta = new long[vars.length];
        boolean moves = false;
        for (int j = 0; j < vars.length; j++) {
            delta[j] = v1[j] - vars[j];
            moves |= delta[j] != 0;
        }
        // Nothing moves: the same delivery repeats forever.
        if (!moves) return new Run(step, delta, cap, true);

        int mv = millivolts(o);
        // A state with the same features makes the same decisions.
        long[] features = features(vars, o, mv);
        // bound() limits the search to counts where no value could cross zero or capacity.
        long limit = Math.min(cap, bound(delta));
        long lo = 0, hi = limit;
        long[] at = new long[vars.length]; // scratch
        while (lo < hi) {
            // Rounding mid up prevents an endless loop when hi = lo + 1. The search assumes that
            // once a delivery stops repeating, later ones do not repeat either.
            long mid = lo + (hi - lo + 1) / 2;
            if (repeats(mid, delta, o, mv, step, features, at)) lo = mid;
            else hi = mid - 1;
        }
        return new Run(step, delta, lo, false);
    }

    /** Does the {@code j}-th delivery of the run still repeat the first one? Touches nothing. */
    private boolean repeats(long j, long[] delta, int o, int mv, Step step, long[] features,
                            long[] at) {
        // This is the state just before the j-th delivery of the run. The first delivery started
        // from vars itself.
        for (int x = 0; x < vars.length; x++) at[x] = vars[x] + (j - 1) * delta[x];
        if (!linear(at, delta, o, step)) return false;
        for (int x = 0; x < vars.length; x++) at[x] += delta[x];
        // The state after that delivery must have the same features as the starting state, so the
        // delivery after it decides identically.
        return Arrays.equals(features(at, o, mv), features);
    }

    /**
     * May one more delivery move the state exactly by {@code delta}? Not if a
     * value would go negative, a store would overflow, or fuel would run short.
     */
    private boolean linear(long[] v, long[] delta, int o, Step step) {
        int n = sources.length;
        for (int x = 0; x < v.length; x++) {
            if (delta[x] == 0) continue;
            if (v[x] + delta[x] < 0) return false;
            // Store slots are every source's first slot and every bank slot. The other source
            // slots are fuel counters.
            boolean store = x >= 3 * n || x % 3 == 0;
            if (store && delta[x] > 0) {
                long cap = x >= 3 * n ? storages[x - 3 * n].store().capacityMillijoules()
                    : sources[x / 3].store().capacityMillijoules();
                if (v[x] + delta[x] > cap * 20) return false;
            }
        }
        for (int i = 0; i < n; i++)
            if (step.helperTook[i] > 0 && v[3 * i + 1] < step.helperTook[i]) return false;
        return o >= n || !(sources[o].fuel() instanceof OnDemand) || v[3 * o + 1] >= step.took;
    }

    /**
     * The furthest a search may probe: until a falling value would pass zero
     * or a rising store would pass its capacity.
     */
    private long bound(long[] delta) {
        long bound = Long.MAX_VALUE / 4;
        int n = sources.length;
        for (int x = 0; x < vars.length; x++) {
            if (delta[x] < 0) {
                // This is the number of steps until the value would go below zero. For example, 10
                // with a delta of −3 gives 10/3 + 1 = 4.
                bound = Math.min(bound, vars[x] / -delta[x] + 1);
            } else if (delta[x] > 0) {
                boolean store = x >= 3 * n || x % 3 == 0;
                // A rising fuel counter only occurs when an item is lit, which happens once, so it
                // cannot be repeated in bulk.
                if (!store) return 1; // a rising counter other than a store: one delivery at a time
                long cap = x >= 3 * n ? storages[x - 3 * n].store().capacityMillijoules()
                    : sources[x / 3].store().capacityMillijoules();
                // This is the number of steps until the store would go past capacity. The +1 lets
                // linear() make the exact check on the last step.
                bound = Math.min(bound, (cap * 20 - vars[x]) / delta[x] + 1);
            }
        }
        return bound;
    }

    /**
     * The discrete things a delivery decides on. Two states with equal
     * features deliver identically.
     */
    private long[] features(long[] v, int o, int mv) {
        int n = sources.length;
        int pooling = 0;
        if (o < n)
            for (int i = 0; i < n; i++)
                if (i != o && sources[i].millivolts() == mv) pooling++;
        // The owner always takes six slots, padded, and each bank and each possible helper takes
        // five, so the arrays stay the same length for a given owner.
        long[] out = new long[(o < n ? 6 : 0) + 5 * storages.length + 5 * pooling];
        int at = 0;

        boolean demand = hasDemand(v, mv);

        if (o < n) {
            Source s = sources[o];
            long stored = v[3 * o];
            boolean full = stored >= s.store().capacityMillijoules() * 20;
            boolean empty = stored == 0;
            out[at++] = full ? 1 : 0;
            out[at++] = empty ? 1 : 0;
            switch (s.fuel()) {
                case Burner b -> {
                    // Burn time is clamped to one cycle, because beyond that only "at least a
                    // cycle left" affects the outcome.
                    out[at++] = Math.min(v[3 * o + 1], CYCLE); // burn ticks left, up to one cycle
                    out[at++] = v[3 * o + 2] > 0 ? 1 : 0;
                    boolean burning = (v[3 * o + 1] > 0
                        || v[3 * o + 2] > 0 && b.itemTicks() > 0) && (demand || !full);
                    // −1 marks the case where the affordable current is not used.
                    out[at++] = !burning && demand && !empty ? affordable(s, stored) : -1;
                    out[at++] = 0; // padding
                }
                case OnDemand d -> {
                    boolean running = v[3 * o + 1] > 0 && (demand || !full);
                    out[at++] = v[3 * o + 1] > 0 ? 1 : 0;
                    out[at++] = running ? s.store().capacityMillijoules() - mj(stored) : -1;
                    out[at++] = demand && (running || !empty) ? payable(s, d, stored, v[3 * o + 1]) : -1;
                    out[at++] = 0; // padding
                }
            }
        }

        for (int k = 0; k < storages.length; k++) {
            Storage s = storages[k];
            long stored = v[3 * n + k];
            // Bank figures are recorded at both the pool voltage and the bank's own voltage,
            // because delivery uses both.
            out[at++] = canGive(s, stored, mv);
            out[at++] = requested(s, stored, mv);
            out[at++] = requested(s, stored, s.millivolts());
            out[at++] = canGive(s, stored, s.millivolts());
            out[at++] = stored >= s.store().capacityMillijoules() * 20 ? 1 : 0;
        }
        if (o < n) {
            // Every source at the owner's voltage may help.
            for (int i = 0; i < n; i++) {
                if (i == o || sources[i].millivolts() != mv) continue;
                out[at++] = sourceEnabled(i, v) ? offer(v, i) : -1;
                switch (sources[i].fuel()) {
                    case Burner b -> {
                        out[at++] = Math.min(v[3 * i + 1], CYCLE);
                        out[at++] = v[3 * i + 2] > 0 ? 1 : 0;
                    }
                    case OnDemand d -> {
                        out[at++] = v[3 * i + 1] > 0 ? 1 : 0;
                        out[at++] = sources[i].store().capacityMillijoules() - mj(v[3 * i]);
                    }
                }
                out[at++] = v[3 * i] >= sources[i].store().capacityMillijoules() * 20 ? 1 : 0;
                out[at++] = v[3 * i] == 0 ? 1 : 0;
            }
        }

        return out;
    }

    private void runTick(long t, List<Segment> out) {
        // The owner is checked again for each node. A delivery can change the state, and then a
        // later node in the same shard may become the owner.
        for (int node : byPhase[(int) Math.floorMod(t, (long) CYCLE)]) {
            if (owner(vars) == node) {
                Step step = deliver(vars, node);
                ledger = ledger.plus(step.ledger());
                add(out, t, 1, step.delivery());
            }
        }
    }

    private static void add(List<Segment> out, long first, long count, Delivery delivery) {
        if (delivery.idle()) return;
        if (!out.isEmpty()) {
            Segment last = out.getLast();
            // Segments merge only when the delivery is equal and follows exactly one cycle after
            // the previous segment's last tick.
            if (last.delivery().equals(delivery) && last.lastTick() + CYCLE == first) {
                out.set(out.size() - 1, new Segment(last.firstTick(),
                    last.count() + count, delivery));
                return;
            }
        }
        out.add(new Segment(first, count, delivery));
    }
}
