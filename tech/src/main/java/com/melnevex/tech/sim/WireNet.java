package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.ElectricSupply;
import com.melnevex.tech.electricity.SourceNetwork;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * A wire network: scheduled deliveries from the generators, turbines and banks
 * on its site to the loads on it and to the ports it reaches, solved by
 * {@link com.melnevex.tech.electricity.PowerNet}.
 */
public final class WireNet implements PowerNet {
    /** This implementation's tag in a saved site. */
    static final byte TYPE = 2;

    /** Where port loads outside the site are read and their shares delivered. */
    public interface Ports {
        /** The load at a port, or null where there is none. */
        com.melnevex.tech.electricity.PowerNet.@Nullable Load read(long key);

        /** What the solve settled at this port this tick. */
        void accept(long key, ElectricSupply supply);
    }

    /** A wire block: position, color and gauge. */
    public record Wire(long pos, int color, int gauge) {}

    /**
     * Sorted maps keep write order deterministic for the same contents.
     */
    private final TreeMap<Long, com.melnevex.tech.electricity.PowerNet.Wiring> wiring = new TreeMap<>();
    private com.melnevex.tech.electricity.PowerNet.Wiring fallback =
            new com.melnevex.tech.electricity.PowerNet.Wiring(0, 0);
    private List<Wire> wires = List.of();

    /** Port loads on the net, by position. */
    private final TreeMap<Long, Integer> ports = new TreeMap<>();

    /** Machine terminals on the net. */
    private final TreeMap<Long, Integer> terminals = new TreeMap<>();

    private long lastTick = Long.MIN_VALUE;
    private long lastOwner = Long.MIN_VALUE;
    private int shownMilliamps;
    private int shownMillivolts;
    private long shownMilliwatts;
    private int shownCableLimitMa;
    private boolean lastBurning;
    private Map<Long, com.melnevex.tech.electricity.PowerNet.Help> lastHelped = Map.of();

    /** Reads and feeds the ports that have no node on this site. */
    private @Nullable Ports reach;

    /** Scheduled deliveries from an older build carry this and are dropped at fire. */
    int gen;

    /**
     * The net last built, reused while its sources and storages are unchanged
     * and its next delivery is still ahead.
     */
    private com.melnevex.tech.electricity.@Nullable PowerNet cached;

    public void shape(
            Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> perDriver,
            com.melnevex.tech.electricity.PowerNet.Wiring otherwise,
            List<Wire> wireBlocks,
            Map<Long, Integer> portLoads,
            Map<Long, Integer> machineTerminals) {
        wiring.clear();
        wiring.putAll(perDriver);
        fallback = otherwise;
        wires = List.copyOf(wireBlocks);
        ports.clear();
        ports.putAll(portLoads);
        terminals.clear();
        terminals.putAll(machineTerminals);
    }

    /** Does this match the shape already installed? */
    public boolean sameShape(
            Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> perDriver,
            com.melnevex.tech.electricity.PowerNet.Wiring otherwise,
            List<Wire> wireBlocks,
            Map<Long, Integer> portLoads,
            Map<Long, Integer> machineTerminals) {
        return wiring.equals(perDriver)
                && fallback.equals(otherwise)
                && wires.equals(wireBlocks)
                && ports.equals(portLoads)
                && terminals.equals(machineTerminals);
    }

    /** Machine terminals on the net. */
    public Map<Long, Integer> terminals() {
        return Collections.unmodifiableMap(terminals);
    }

    /** Tells the solve where a port's lead reaches, and receives the share it settled there. */
    public void reach(@Nullable Ports ports) {
        reach = ports;
    }

    /** The wire blocks on the net. */
    public List<Wire> wires() {
        return wires;
    }

    public Map<Long, Integer> portLoads() {
        return Collections.unmodifiableMap(ports);
    }

    /** Wiring per driving source. */
    public Map<Long, com.melnevex.tech.electricity.PowerNet.Wiring> wiring() {
        return Collections.unmodifiableMap(wiring);
    }

    /** The wiring used where no driver has its own. */
    public com.melnevex.tech.electricity.PowerNet.Wiring fallbackWiring() {
        return fallback;
    }

    public long lastTick() {
        return lastTick;
    }

    public long lastOwner() {
        return lastOwner;
    }

    public int shownMilliamps() {
        return shownMilliamps;
    }

    public int shownMillivolts() {
        return shownMillivolts;
    }

    public long shownMilliwatts() {
        return shownMilliwatts;
    }

    public int shownCableLimitMa() {
        return shownCableLimitMa;
    }

    public boolean lastBurning() {
        return lastBurning;
    }

    public com.melnevex.tech.electricity.PowerNet.@Nullable Help lastHelped(long key) {
        return lastHelped.get(key);
    }

    /** Nothing to inject: the solve settles what it delivers itself. */
    @Override
    public long supplyMilliwatts(long key, long tick) {
        return 0;
    }

    /** Changes come as scheduled deliveries, not from here. */
    @Override
    public long nextChange(long tick) {
        return Long.MAX_VALUE;
    }

    @Override
    public void setSupply(long key, long milliwatts) {}

    @Override
    public boolean windowed() {
        return true;
    }

    @Override
    public byte type() {
        return TYPE;
    }

    /** Keys of the loads put on the cached net, removed again before it is reused. */
    private long[] cachedLoads = new long[4];

    private int cachedLoadCount;

    /** The net for this site's sources and storages, as they are now. */
    private com.melnevex.tech.electricity.PowerNet build(Site site, long tick) {
        java.util.List<com.melnevex.tech.electricity.PowerNet.Source> sources = new ArrayList<>(2);
        java.util.List<com.melnevex.tech.electricity.PowerNet.Storage> storages = new ArrayList<>(2);
        for (Node node : site.nodes()) {
            if (node instanceof Generator g) {
                sources.add(g.source());
            } else if (node instanceof Turbine t) {
                sources.add(t.source());
            } else if (node instanceof Bank b) {
                storages.add(b.storage());
            }
        }
        // The cached net holds while its next delivery is still ahead and its
        // sources and storages are unchanged; its loads are put again on every
        // delivery, so the old ones are cleared here.
        com.melnevex.tech.electricity.PowerNet net = cached;
        if (net != null
                && net.tick() <= tick
                && net.nextDeliveryTick() > tick
                && net.sources().equals(sources)
                && net.storages().equals(storages)) {
            for (int i = 0; i < cachedLoadCount; i++) net.removeLoad(cachedLoads[i]);
            cachedLoadCount = 0;
            return net;
        }
        // A fresh net starts with no loads; the count is reset so no stale key is removed from it.
        net = new com.melnevex.tech.electricity.PowerNet(fallback, sources, storages, List.of(), tick);
        cached = net;
        cachedLoadCount = 0;
        return net;
    }

    private void putLoad(com.melnevex.tech.electricity.PowerNet net, long key, int res, int requested, int base) {
        net.putLoad(new com.melnevex.tech.electricity.PowerNet.Load(key, res, requested, base));
        if (cachedLoadCount == cachedLoads.length) cachedLoads = Arrays.copyOf(cachedLoads, cachedLoadCount * 2);
        cachedLoads[cachedLoadCount++] = key;
    }

    /** The net changed: schedule its next delivery. */
    @Override
    public void changed(Site site, long tick) {
        // Built as of the tick before, since this tick's delivery has not run yet.
        schedule(site, build(site, tick - 1));
    }

    /**
     * The net changed at one node: schedule its next delivery, a cycle later
     * if it falls on this tick and its owner comes before that node.
     */
    @Override
    public void changedAt(Site site, long tick, long key) {
        com.melnevex.tech.electricity.PowerNet net = build(site, tick - 1);
        gen++;
        long next = net.nextDeliveryTick();
        if (next == Long.MAX_VALUE) return;
        // If the owner's key sorts before the changing node it has already had its turn this tick,
        // so it waits one full cycle of 5.
        if (next == tick && net.owner() < key) next += 5L;
        site.schedulePower(next, net.owner(), gen);
    }

    /** Is any generator or turbine on the site enabled? */
    public static boolean sourceRunning(Site site) {
        for (Node node : site.nodes()) {
            if (node instanceof Generator g && g.enabled()) return true;
            if (node instanceof Turbine t && t.enabled()) return true;
        }
        return false;
    }

    /** A node that draws on a delivery: a wire load or a bank. */
    public static boolean isLoad(Node node) {
        return node instanceof WireLoad || node instanceof Bank;
    }

    /** Schedules the net's next delivery under a new generation. */
    private void schedule(Site site, com.melnevex.tech.electricity.PowerNet net) {
        gen++;
        long next = net.nextDeliveryTick();
        if (next != Long.MAX_VALUE) site.schedulePower(next, net.owner(), gen);
    }

    /**
     * A scheduled delivery. If it is due now, the loads and reachable ports are
     * put at their current ask, the net advances, and the sources, storages,
     * turbines, loads and ports are settled with what it delivered; the next
     * delivery is scheduled in any case.
     */
    @Override
    public void onEvent(Site site, long tick) {
        com.melnevex.tech.electricity.PowerNet net = build(site, tick - 1);
        long owner = net.owner();
        // No owner, or a delivery not due now, means a stale or early event; it only reschedules.
        if (owner == Long.MIN_VALUE || net.nextDeliveryTick() != tick) {
            schedule(site, net);
            return;
        }
        List<Node> loads = new ArrayList<>();
        for (Node n : site.nodes()) {
            if (n instanceof WireLoad load) {
                // Each load is brought up to just before the owner's turn so its ask reflects this
                // tick.
                n.syncBefore(tick, owner);
                loads.add(n);
                putLoad(net, n.key, load.resistanceMilliohms(), load.requestedMilliamps(), load.baseMilliamps());
            }
        }
        List<Long> present = new ArrayList<>();
        if (reach != null) {
            // Ports with a node on this site are already counted as loads above.
            for (long key : ports.keySet()) {
                // Skipped to avoid counting a port twice when its node is on this site.
                if (site.node(key) != null) continue;
                com.melnevex.tech.electricity.PowerNet.Load load = reach.read(key);
                if (load == null) continue;
                present.add(key);
                putLoad(net, key, load.resistanceMilliohms(), load.requestedMilliamps(), load.baseMilliamps());
            }
        }
        // The owner's own wiring, or the fallback when it has none.
        net.setWiring(wiring.getOrDefault(owner, fallback));
        // Note the steam of the turbines on this tick's phase before the
        // advance, to tell what each of them drew.
        int phase = (int) Math.floorMod(tick, 5L);
        java.util.List<Turbine> turning = null;
        int[] steamBefore = null;
        for (Node n : site.nodes()) {
            if (n instanceof Turbine t && t.phase() == phase) {
                if (turning == null) {
                    turning = new ArrayList<>(2);
                    steamBefore = new int[4];
                }
                if (turning.size() == steamBefore.length) steamBefore = Arrays.copyOf(steamBefore, steamBefore.length * 2);
                // Steam before the advance; absorb lowers t.steam, so the difference is what it
                // drew.
                steamBefore[turning.size()] = t.steam;
                turning.add(t);
            }
        }
        java.util.List<com.melnevex.tech.electricity.PowerNet.Segment> made = net.advance(tick);
        // Sources settle before turbine status, since drove reads the steam left after absorb.
        for (com.melnevex.tech.electricity.PowerNet.Source source : net.sources()) {
            Node n = site.node(source.key());
            if (n instanceof Generator g) g.absorb(source);
            else if (n instanceof Turbine t) t.absorb(source);
        }
        if (turning != null) {
            long nowOwner = net.owner();
            // Each turbine's status and spin follow what it drew itself.
            for (int i = 0; i < turning.size(); i++) {
                Turbine t = turning.get(i);
                SourceNetwork.Delivered shown = null;
                for (com.melnevex.tech.electricity.PowerNet.Segment segment : made) {
                    // Only a segment starting on this tick counts as its own turn; with several,
                    // the last one wins.
                    if (segment.delivery().owner() == t.key && segment.firstTick() == tick) {
                        shown = segment.delivery().shown();
                    }
                }
                // If it owns the net but no segment named it, it still drove with nothing shown,
                // so its cycle and spin advance.
                if (shown == null && nowOwner == t.key) shown = SourceNetwork.Delivered.NONE;
                if (shown != null) t.drove(tick, steamBefore[i] - t.steam, shown);
            }
        }
        for (com.melnevex.tech.electricity.PowerNet.Segment segment : made) {
            segment.delivery().helped().forEach((key, help) -> {
                Node n = site.node(key);
                // Helped draws are recorded after drove, so catchUp in helped sees the spin
                // already stepped for this tick.
                if (n instanceof Turbine t) t.helped(segment.firstTick(), help.took(), help.shown());
            });
        }
        // Banks on the wire take what the solve left in their storage.
        for (com.melnevex.tech.electricity.PowerNet.Storage storage : net.storages()) {
            if (site.node(storage.key()) instanceof Bank b) b.absorb(storage);
        }
        java.util.Map<Long, ElectricSupply> fed = java.util.Map.of();
        lastTick = tick;
        lastOwner = owner;
        // Shown values reset first, so a delivery with no segments reads as zero and not as the
        // previous one.
        shownCableLimitMa = 0;
        shownMillivolts = 0;
        shownMilliamps = 0;
        shownMilliwatts = 0;
        lastBurning = false;
        lastHelped = java.util.Map.of();
        // With several segments, the shown values and fed map are the last segment's; the ledger
        // adds up every one.
        for (com.melnevex.tech.electricity.PowerNet.Segment segment : made) {
            com.melnevex.tech.electricity.PowerNet.Delivery delivered = segment.delivery();
            fed = delivered.loads();
            lastOwner = delivered.owner();
            SourceNetwork.Delivered shown = delivered.shown();
            shownMilliamps = shown.milliamps();
            shownMillivolts = shown.millivolts();
            shownMilliwatts = shown.milliwatts();
            shownCableLimitMa = shown.cableLimitMa();
            lastBurning = delivered.burning();
            lastHelped = delivered.helped();
            com.melnevex.tech.electricity.PowerNet.Ledger books = delivered.ledger();
            site.ledger.wire(books.generated(), books.delivered(), books.stored(),
                    books.wireLoss(), books.overflow(), books.unpaid());
            // Charges and discharges reach the banks as their ordinary flows.
            delivered.charges().forEach((key, supply) -> {
                Node n = site.node(key);
                if (n instanceof Bank bank) bank.flow(supply, true, tick);
            });
            delivered.discharges().forEach((key, supply) -> {
                Node n = site.node(key);
                if (n instanceof Bank bank) bank.flow(supply, false, tick);
            });
        }
        for (Node n : loads) {
            WireLoad load = (WireLoad) n;
            // Loads not in the map get OFF; the second argument is 7 for furnaces and 5 for the
            // rest.
            load.powerIn().deliver(fed.getOrDefault(n.key, OFF), n instanceof Furnace ? 7 : 5);
        }
        if (reach != null) {
            for (long key : present) reach.accept(key, fed.getOrDefault(key, OFF));
        }
        // Reschedules even after delivering, under a new generation.
        schedule(site, net);
    }

    private static final ElectricSupply OFF = ElectricSupply.OFF;

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(fallback.capacityMilliamps());
        out.writeInt(fallback.resistanceMilliohms());
        out.writeInt(wiring.size());
        for (Map.Entry<Long, com.melnevex.tech.electricity.PowerNet.Wiring> e : wiring.entrySet()) {
            out.writeLong(e.getKey());
            out.writeInt(e.getValue().capacityMilliamps());
            out.writeInt(e.getValue().resistanceMilliohms());
        }
        out.writeInt(wires.size());
        for (Wire w : wires) {
            out.writeLong(w.pos());
            out.writeByte(w.color());
            out.writeByte(w.gauge());
        }
        out.writeInt(ports.size());
        for (Map.Entry<Long, Integer> e : ports.entrySet()) {
            out.writeLong(e.getKey());
            // Port and terminal values are written as one byte each, so only values that fit a
            // byte survive a save.
            out.writeByte(e.getValue());
        }
        out.writeInt(terminals.size());
        for (Map.Entry<Long, Integer> e : terminals.entrySet()) {
            out.writeLong(e.getKey());
            out.writeByte(e.getValue());
        }
        // The cable limit and helped map are not saved; after a read they keep whatever they held.
        out.writeLong(lastTick);
        out.writeLong(lastOwner);
        out.writeInt(shownMilliamps);
        out.writeInt(shownMillivolts);
        out.writeLong(shownMilliwatts);
        out.writeBoolean(lastBurning);
    }

    @Override
    public void read(DataInput in) throws IOException {
        fallback =
                new com.melnevex.tech.electricity.PowerNet.Wiring(in.readInt(), in.readInt());
        wiring.clear();
        for (int i = in.readInt(); i > 0; i--) {
            wiring.put(
                    in.readLong(),
                    new com.melnevex.tech.electricity.PowerNet.Wiring(in.readInt(), in.readInt()));
        }
        List<Wire> read = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) read.add(new Wire(in.readLong(), in.readByte(), in.readByte()));
        wires = List.copyOf(read);
        ports.clear();
        for (int i = in.readInt(); i > 0; i--) ports.put(in.readLong(), (int) in.readByte());
        terminals.clear();
        for (int i = in.readInt(); i > 0; i--) terminals.put(in.readLong(), (int) in.readByte());
        lastTick = in.readLong();
        lastOwner = in.readLong();
        shownMilliamps = in.readInt();
        shownMillivolts = in.readInt();
        shownMilliwatts = in.readLong();
        lastBurning = in.readBoolean();
    }
}
