/*
 * Holds a site's nodes keyed in a sorted map and moves them forward through an EventQueue: callers
 * add and remove nodes, apply actions, and call advance to run every queued event before a target
 * tick. Each node keeps a synced tick and a gen counter; schedule bumps gen before queuing the
 * next wake, so any event queued earlier with the old gen is skipped as stale. Each action catches
 * its target up to the action's tick, changes it, books item, energy or fluid changes in the
 * Ledger, reschedules the node and tells the power net. Saving writes the power net, pipes,
 * ledger, nodes and pending actions; loading rebuilds node and power events by scheduling again. A
 * RuntimeException while advancing freezes the site.
 */
package com.melnevex.tech.sim;

import com.mojang.logging.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * One factory site: machines that share a power net and pipes, advanced together on their own
 * clock. Nodes catch up lazily; the site wakes a node only when something it does becomes visible
 * (a batch done, a boiler or pump cycle), when an action reaches it, or when the power net
 * delivers. {@link #now()} is the first tick not yet run.
 */
public final class Site {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The save layout: 4 added drums, 5 helped draws, 6 overdrive windows. */
    static final int VERSION = 6;

    /** EVENTS wakes nodes only when needed; REFERENCE runs every node every tick. */
    public enum Mode { EVENTS, REFERENCE }

    private final long id;
    Catalog catalog;
    final PowerNet power;
    final Pipes pipes = new Pipes();
    final Ledger ledger = new Ledger();
    private final Mode mode;
    /**
     * The sorted map fixes the iteration order for syncing, writing and rescheduling, so the same
     * state always gives the same bytes and hash.
     */
    private final TreeMap<Long, Node> nodes = new TreeMap<>();
    private final EventQueue queue = new EventQueue();
    private long now;
    /**
     * Incremented for each queued event, giving every event its own sequence number.
     */
    private long seq;
    private boolean frozen;

    public Site(long id, Catalog catalog, PowerNet power, long now) {
        // Sites are event-driven unless REFERENCE is asked for.
        this(id, catalog, power, now, Mode.EVENTS);
    }

    public Site(long id, Catalog catalog, PowerNet power, long now, Mode mode) {
        this.id = id;
        this.catalog = catalog;
        this.power = power;
        this.now = now;
        this.mode = mode;
    }

    public long id() { return id; }

    public long now() { return now; }

    public Catalog catalog() { return catalog; }

    /** Installs a fresh catalog (datapacks reloaded). */
    public void catalog(Catalog fresh) { catalog = fresh; }

    public PowerNet power() { return power; }

    public Pipes pipes() { return pipes; }

    public Ledger ledger() { return ledger; }

    /** A frozen site is left to the world: its nodes are held, not run. */
    public boolean frozen() { return frozen; }

    public void freeze() { frozen = true; }

    /** The nodes, in key order. */
    public Collection<Node> nodes() {
        // The nodes come back as they stand, possibly behind now; view brings one up to date.
        return Collections.unmodifiableCollection(nodes.values());
    }

    public @Nullable Node node(long key) {
        return nodes.get(key);
    }

    /** The node at {@code key} brought up to {@link #now()}, if it is a {@code type}. */
    public <T extends Node> @Nullable T view(long key, Class<T> type) {
        Node node = nodes.get(key);
        // isInstance is false for null, so both a missing key and the wrong type return null.
        if (!type.isInstance(node)) {
            return null;
        }
        node.syncTo(now);
        return type.cast(node);
    }

    /** Places a node, as it stands, at {@link #now()}; its holdings are booked. */
    public void add(Node node) {
        // A node may belong to one site at a time; remove clears site so it can be added again.
        if (node.site != null) {
            throw new IllegalStateException("node " + node.key() + " is already in a site");
        }
        if (nodes.containsKey(node.key())) {
            throw new IllegalArgumentException("site " + id + " already has node " + node.key());
        }
        node.site = this;
        // The node's clock starts at the site's now, so it never catches up over ticks from before
        // it joined.
        node.synced = now;
        nodes.put(node.key(), node);
        node.joined(now);
        node.bookHoldings(ledger);
        // Scheduling first queues the node's first wake; the power net is then told the set of
        // members changed.
        schedule(node);
        power.changed(this, now);
    }

    /** Takes a node out, brought up to {@link #now()}; its holdings leave the books. */
    public @Nullable Node remove(long key) {
        Node node = nodes.get(key);
        if (node == null) {
            return null;
        }
        // The node is synced before its holdings are unbooked, so the ledger sees its state at
        // now.
        node.syncTo(now);
        node.unbookHoldings(ledger);
        nodes.remove(key);
        // Bumping gen makes every queued event for this node fail the gen check in advance, even
        // after it is re-added.
        node.gen++;
        node.site = null;
        power.changed(this, now);
        return node;
    }

    /** Applies an action at {@link #now()}, at once. */
    public void actNow(Action action) {
        apply(action, now);
    }

    /** Queues a power event of the net for {@code tick}, owned by node {@code owner}. */
    void schedulePower(long tick, long owner, int gen) {
        // The tick is clamped to now so a power event is never queued in the past; gen lets a
        // WireNet drop older schedules.
        queue.add(new EventQueue.Event(Math.max(tick, now), owner, seq++, EventQueue.POWER, gen, null, null));
    }

    /** A node changed outside its own events (an item moved in or out): wake it anew. */
    void touched(Node node) {
        // A node that has left this site (site changed or null) is ignored.
        if (node.site == this) {
            schedule(node);
        }
    }

    /** Runs every tick before {@code to}. */
    public void advance(long to) {
        if (to <= now) {
            return;
        }
        // A frozen site moves its clock but runs no events; its nodes stay where they were.
        if (frozen) {
            now = to;
            return;
        }
        try {
            // Only events strictly before to run. With now 10, to 12 and events at 11 and 12, only
            // the one at 11 runs and now ends at 12.
            while (queue.peekTick() < to) {
                EventQueue.Event e = queue.poll();
                // Taking the max keeps the clock from moving backward.
                now = Math.max(now, e.tick());
                switch (e.kind()) {
                    case EventQueue.ACTION -> apply(e.action(), e.tick());
                    case EventQueue.POWER -> {
                        // Power events for a WireNet are skipped unless their gen matches the
                        // net's current gen.
                        if (power instanceof WireNet wire && e.gen() != wire.gen) {
                            continue; // a newer schedule replaced it
                        }
                        power.onEvent(this, e.tick());
                    }
                    default -> {
                        Node node = e.node();
                        if (node == null || node.site != this || e.gen() != node.gen) {
                            continue; // stale: the node moved, left or was rescheduled
                        }
                        // The node catches up to the event tick, runs that tick, and is queued
                        // again with a new gen.
                        node.syncTo(e.tick());
                        node.referenceTick(e.tick());
                        schedule(node);
                    }
                }
            }
            now = to;
        } catch (RuntimeException e) {
            // A site that cannot go on is held as it is rather than taking the server down.
            LOGGER.error("Hard Hoof: factory site {} failed at tick {} and is frozen", id, now, e);
            // After a failure the clock still moves to to, so the caller's tick and the site agree
            // while nothing more runs.
            frozen = true;
            now = to;
        }
    }

    private void schedule(Node node) {
        // gen goes up even when no event is queued below, so a node with nothing to do loses its
        // old wakes too.
        node.gen++;
        long at = nextEvent(node);
        if (at != Long.MAX_VALUE) {
            // Boilers and pumps are queued as STEAM and all others as CYCLE; advance handles both
            // through its default branch.
            int kind = node instanceof Boiler || node instanceof Pump ? EventQueue.STEAM : EventQueue.CYCLE;
            // The wake tick is raised to at least now and the node's synced tick, so a node is
            // never asked to run in its past.
            queue.add(new EventQueue.Event(Math.max(at, Math.max(now, node.synced)), node.key(), seq++, kind, node.gen, node, null));
        }
    }

    /** The next tick the node must be woken, or MAX_VALUE. */
    private long nextEvent(Node node) {
        if (mode == Mode.REFERENCE) {
            // In REFERENCE mode every node is queued again at its own synced tick.
            return node.synced;
        }
        return switch (node) {
            case Machine m -> m.nextVisibleChange();
            case Boiler b -> nextPhase(b.synced, b.phase(), Boiler.CYCLE);
            case Pump p -> nextPhase(p.synced, p.phase(), Pump.CYCLE);
            // A controller with no routes is not woken on its own; an action or touch reschedules
            // it.
            case Controller c -> c.routes.isEmpty() ? Long.MAX_VALUE : nextPhase(c.synced, c.phase(), Controller.CYCLE);
            default -> Long.MAX_VALUE;
        };
    }

    private static long nextPhase(long from, int phase, int cycle) {
        // Returns the first tick at or after from that is congruent to phase modulo cycle. With
        // from 103, phase 5 and cycle 20, floorMod(-98, 20) is 2, so it returns 105.
        return from + Math.floorMod(phase - from, (long) cycle);
    }

    private void apply(Action action, long tick) {
        Node node = nodes.get(action.target());
        if (node != null) {
            // The target catches up to the action's tick first, so the change lands after the work
            // that came before it. A missing target is allowed because some actions, such as
            // SetSupply, go to the power net.
            node.syncTo(tick);
        }
        switch (action) {
            case Action.Put a -> {
                Inventory inv = node == null ? null : node.inventory();
                // A put needs an existing slot and a positive count; anything else is ignored.
                if (inv != null && a.slot() >= 0 && a.slot() < inv.size() && a.count() > 0) {
                    String there = inv.item(a.slot());
                    // Port contents are kept out of the ledger, both when added and when taken.
                    boolean booked = !(node instanceof Port);
                    // A different item already in the slot is booked as taken and cleared before
                    // the new item goes in. For example, 4 iron in the slot plus a put of 2 copper
                    // books 4 iron taken, leaves 2 copper, and books 2 copper placed.
                    if (there != null && !there.equals(a.item())) {
                        if (booked) ledger.item(there, Ledger.TAKEN, inv.count(a.slot()));
                        inv.set(a.slot(), null, 0);
                    }
                    inv.set(a.slot(), a.item(), inv.count(a.slot()) + a.count());
                    if (booked) ledger.item(a.item(), Ledger.PLACED, a.count());
                }
            }
            case Action.Take a -> {
                Inventory inv = node == null ? null : node.inventory();
                if (inv != null && a.slot() >= 0 && a.slot() < inv.size()) {
                    String there = inv.item(a.slot());
                    // The count is clamped between 0 and what the slot holds; taking 10 from a
                    // slot of 3 takes 3, and a negative count takes nothing.
                    int n = Math.min(Math.max(0, a.count()), inv.count(a.slot()));
                    if (there != null && n > 0) {
                        inv.set(a.slot(), there, inv.count(a.slot()) - n);
                        if (!(node instanceof Port)) ledger.item(there, Ledger.TAKEN, n);
                    }
                }
            }
            case Action.SetRecipe a -> {
                // An unknown recipe id gives null, and the action then does nothing.
                FormerRecipe recipe = catalog.formerRecipe(a.recipe());
                if (node instanceof Former f && recipe != null) f.selectRecipe(recipe);
            }
            case Action.SetAvailable a -> {
                if (node instanceof Port p) p.available = a.available();
            }
            case Action.SetSupply a -> power.setSupply(a.target(), a.milliwatts());
            case Action.AddRoute a -> {
                if (node instanceof Controller c) c.addRoute(a.from(), a.to(), a.filter(), a.perSecond());
            }
            case Action.RemoveRoute a -> {
                if (node instanceof Controller c) c.removeRoute(a.routeId());
            }
            case Action.SetEnabled a -> {
                if (node instanceof Furnace f) f.enabled = a.enabled();
            }
            case Action.SelectBlueprint a -> {
                if (node instanceof Lab l) l.select(a.blueprint());
            }
            case Action.StartRebuild a -> {
                if (node instanceof Furnace f) f.startRebuild(a.ticks());
            }
            case Action.SetStored a -> {
                if (node != null) setStored(node, a.milliwattTicks());
            }
            case Action.Fluid a -> {
                if (node != null) fluid(node, a.tank(), a.delta());
            }
            case Action.SetSources a -> {
                // The source count is held to 0..9.
                if (node instanceof Pump p) p.sources = Math.clamp(a.sources(), 0, 9);
            }
            case Action.AddHeat a -> {
                if (node instanceof Boiler b) b.acceptHeat(a.millijoules());
            }
            case Action.Overdrive a -> {
                if (node instanceof Former f) f.overdrive(a.factor(), a.until());
                else if (node instanceof Furnace f) f.overdrive(a.factor(), a.until());
            }
        }
        if (node != null) {
            // The target is rescheduled because the action may have changed when it next needs
            // waking.
            schedule(node);
        }
        // The power net is told after every action, with the target key, whether or not a node was
        // found.
        power.changedAt(this, tick, action.target());
    }

    private void setStored(Node node, long wt) {
        long before = node.energyWt();
        // The value is clamped to 0..capacity, and the ledger books the real change from before to
        // after, not the requested value. Other node kinds return without booking anything.
        long value = Math.clamp(wt, 0L, node.energyCapacityWt());
        switch (node) {
            case Furnace f -> f.store.setStoredWt(value);
            case Lab l -> l.stored = value;
            case Generator g -> g.stored = value;
            case Bank b -> b.stored = value;
            case Turbine t -> t.stored = value;
            default -> {
                return;
            }
        }
        ledger.energyPlaced(node.energyWt() - before);
    }

    private void fluid(Node node, int tank, int delta) {
        switch (node) {
            // A boiler's tank 0 books as fluid 0 and any other tank as fluid 1; the ledger gets
            // what changeTank returns rather than the requested delta.
            case Boiler b -> ledger.fluidPlaced(tank == 0 ? 0 : 1, b.changeTank(tank, delta));
            case Pump p -> ledger.fluidPlaced(0, p.changeTank(delta));
            case Turbine t -> ledger.fluidPlaced(1, t.changeTank(delta));
            default -> {
            }
        }
    }

    // --- saving ---

    /** Brings every node up to {@link #now()}. */
    private void syncAll() {
        for (Node node : nodes.values()) {
            node.syncTo(now);
        }
    }

    public void write(DataOutput out) throws IOException {
        // Every node is synced first, so each is saved at now and the synced values written below
        // are equal.
        syncAll();
        out.writeInt(VERSION);
        out.writeLong(id);
        out.writeLong(now);
        out.writeBoolean(frozen);
        out.writeByte(power.type());
        power.write(out);
        pipes.write(out);
        ledger.write(out);
        // The node count comes first, then type, key, synced and state for each node; read
        // consumes them in the same order.
        out.writeInt(nodes.size());
        for (Node node : nodes.values()) {
            out.writeByte(node.type());
            out.writeLong(node.key());
            out.writeLong(node.synced);
            node.writeState(out);
        }
        // Only pending actions are saved; node wakes and power events are rebuilt on load by
        // schedule and power.changed.
        List<EventQueue.Event> actions = queue.actions();
        out.writeInt(actions.size());
        for (EventQueue.Event e : actions) {
            out.writeLong(e.tick());
            Action.write(e.action(), out);
        }
    }

    public static Site read(DataInput in, Catalog catalog, Mode mode) throws IOException {
        int version = in.readInt();
        // Saves older than version 2 or newer than this code are rejected rather than misread.
        if (version < 2 || version > VERSION) {
            throw new IOException("factory site version " + version + ", this reads up to " + VERSION);
        }
        long id = in.readLong();
        long now = in.readLong();
        boolean frozen = in.readBoolean();
        byte powerType = in.readByte();
        PowerNet power = switch (powerType) {
            // Each power net is built empty and then filled from the stream by read.
            case ConstantPowerNet.TYPE -> new ConstantPowerNet(0L);
            case WireNet.TYPE -> new WireNet();
            default -> throw new IOException("unknown power net type " + powerType);
        };
        power.read(in);
        Site site = new Site(id, catalog, power, now, mode);
        site.frozen = frozen;
        site.pipes.read(in);
        site.ledger.read(in, version);
        for (int n = in.readInt(); n > 0; n--) {
            byte type = in.readByte();
            long key = in.readLong();
            long synced = in.readLong();
            Node node = switch (type) {
                // Port, Buffer and Furnace take constructor values from the stream before
                // readState, so their saved state must begin with those values.
                case Port.TYPE -> new Port(key, in.readInt());
                case Buffer.TYPE -> new Buffer(key, in.readInt());
                case Former.TYPE -> new Former(key, null);
                case Furnace.TYPE -> new Furnace(key, in.readInt(), in.readInt(), in.readLong());
                case Controller.TYPE -> new Controller(key);
                case Generator.TYPE -> new Generator(key);
                case Bank.TYPE -> new Bank(key);
                case Lab.TYPE -> new Lab(key);
                case Boiler.TYPE -> new Boiler(key);
                case Pump.TYPE -> new Pump(key);
                case Turbine.TYPE -> new Turbine(key);
                default -> throw new IOException("unknown factory node type " + type);
            };
            // The node is put straight into the map instead of going through add, so its holdings
            // are not booked on top of the ledger just read, and it is not scheduled yet.
            node.site = site;
            node.synced = synced;
            node.readState(in, version);
            node.joined(synced);
            site.nodes.put(key, node);
        }
        for (int n = in.readInt(); n > 0; n--) {
            long tick = in.readLong();
            Action action = Action.read(in);
            // Restored actions get fresh sequence numbers in file order and gen 0, and carry no
            // node.
            site.queue.add(new EventQueue.Event(tick, action.target(), site.seq++, EventQueue.ACTION, 0, null, action));
        }
        for (Node node : site.nodes.values()) {
            // Scheduling waits until all nodes are in, then gives each its first wake from its
            // saved synced tick.
            site.schedule(node);
        }
        power.changed(site, now);
        return site;
    }

    /** The whole site as bytes, for comparing twins. */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to throw, so IOException is wrapped
            // unchecked.
            throw new UncheckedIOException(e);
        }
    }

    /** A fingerprint of the saved form: two sites with the same hash hold the same state. */
    public String hash() {
        try {
            // toBytes goes through write, so hashing also syncs every node up to now.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(toBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing", e);
        }
    }

    /** A one-line account of a node brought up to its site's tick (as a view is), without its place, so twin machines read alike; for logs and test messages. */
    public static String state(@Nullable Node node) {
        if (node == null) {
            return "none";
        }
        // A node still in a site is synced before printing, so the call changes its synced tick.
        if (node.site != null) node.syncTo(node.site.now);
        StringBuilder out = new StringBuilder(node.getClass().getSimpleName()).append(" t=").append(node.synced);
        if (node.energyCapacityWt() > 0) {
            out.append(" e=").append(node.energyWt()).append('/').append(node.energyCapacityWt());
        }
        if (node.heat() > 0) {
            out.append(" burn=").append(node.heat());
        }
        if (node.waterMb() > 0 || node.steamMb() > 0) {
            out.append(" water=").append(node.waterMb()).append(" steam=").append(node.steamMb());
        }
        SlotArray slots = node.slots();
        if (slots != null) {
            out.append(" [");
            for (int i = 0; i < slots.size(); i++) {
                if (i > 0) out.append(", ");
                // An empty slot prints as "-"; a filled one prints as its count and item, such as
                // "3 iron".
                out.append(slots.item(i) == null ? "-" : slots.count(i) + " " + slots.item(i));
            }
            out.append(']');
        }
        return out.toString();
    }
}
