/*
 * Keeps in-memory electricity state for each server level, keyed by packed block position: which
 * wires are live and at what voltage and current, each wire's backup energy buffer, per-entity
 * shock cooldowns, and which loads and wires each source last fed. markLive records a network's
 * power on its wires and tops up their backups. sustainWireBackup then keeps those wires live from
 * the buffers between scans, draining them each call, and shockIfLive reads the live entries to
 * hurt entities. All methods except forget and forgetAll first check the caller's thread through
 * ServerThread.check. The outer maps are weak-keyed by level and are also cleared explicitly.
 */
package com.melnevex.tech.electricity;

import com.melnevex.tech.grid.ServerThread;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** Per-level transient electricity state kept in memory on the server thread. */
public final class ElectricityRuntime {
    /**
     * Capacity given to each wire's EnergyBuffer when it is first created.
     */
    public static final long WIRE_BACKUP_MJ = 3_000L;
    /**
     * Amount drained from each buffer on every sustainWireBackup call.
     */
    private static final int BACKUP_LEAK_MW = 200;

    /**
     * tick is the game time of the last refresh. shockIfLive ignores entries older than 10 ticks,
     * and pruning drops entries older than 2 ticks.
     */
    private record Live(long tick, int millivolts, int milliamps) {}
    private static final Map<ServerLevel, Map<Long, Live>> LIVE = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, EnergyBuffer>> WIRE_BACKUP = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<UUID, Long>> LAST_SHOCK = new WeakHashMap<>();
    /**
     * Loads each source last supplied, kept so clearSourceLoads can switch them to OFF.
     */
    private static final Map<ServerLevel, Map<Long, Set<ElectricLoad>>> SOURCE_LOADS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<Long, Set<Long>>> SOURCE_WIRES = new WeakHashMap<>();
    // Wires of the most recent network scan, reused by sustainWireBackup(level).
    private static final Map<ServerLevel, List<BlockPos>> LAST_SCANNED = new WeakHashMap<>();
    private ElectricityRuntime() {}

    public static void markLive(ServerLevel level, BlockPos source, Collection<BlockPos> wires,
                                int millivolts, int milliamps) {
        check(level);
        var map = LIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        var backup = WIRE_BACKUP.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        // The long cast avoids int overflow, and a negative product becomes 0. For example, 24_000
        // mV × 2_000 mA / 1_000 gives 48_000, which over 12 wires is a share of 4_000 each.
        long networkMilliwatts = Math.max(0L, (long) millivolts * milliamps / 1_000L);
        // Treating an empty wire list as 1 avoids dividing by zero.
        int n = Math.max(1, wires.size());
        // Each wire's backup is topped up with an even share of the network
        // power, at least 50 mW.
        long shareMw = Math.max(50L, networkMilliwatts / n);
        for (BlockPos p : wires) {
            long key = p.asLong();
            map.put(key, new Live(now, millivolts, milliamps));
            var buffer = backup.computeIfAbsent(key, ignored -> new EnergyBuffer(WIRE_BACKUP_MJ));
            buffer.receivePower(shareMw, 5);
        }
        var keys = new HashSet<Long>();
        for (BlockPos p : wires) keys.add(p.asLong());
        // Replaces the source's earlier wire set rather than merging with it.
        SOURCE_WIRES.computeIfAbsent(level, ignored -> new HashMap<>()).put(source.asLong(), keys);
        // Pruning runs only once the map exceeds 4096 entries, and it drops wires not refreshed in
        // the last 2 ticks.
        if (map.size() > 4096) map.entrySet().removeIf(e -> now - e.getValue().tick > 2);
    }

    static void scanned(ServerLevel level, SourceNetwork.Network network) {
        check(level);
        // Keeps the network's wire list for the no-argument sustainWireBackup.
        LAST_SCANNED.put(level, network.wires());
    }

    /**
     * Keeps wires live from their backup buffers without rescanning the
     * network. Each call drains a fixed amount from every buffer; a wire whose
     * buffer runs empty stops being live.
     */
    public static void sustainWireBackup(ServerLevel level, Collection<BlockPos> wires) {
        check(level);
        var backup = WIRE_BACKUP.get(level);
        if (backup == null || backup.isEmpty() || wires.isEmpty()) return;
        var map = LIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        long now = level.getGameTime();
        for (BlockPos wire : wires) {
            long key = wire.asLong();
            var buffer = backup.get(key);
            if (buffer == null) continue;
            // A buffer that is already empty is discarded, and the wire's live entry is left as it
            // was.
            if (buffer.isEmpty()) {
                backup.remove(key);
                continue;
            }
            buffer.consumePower(BACKUP_LEAK_MW, 5);
            if (buffer.isEmpty()) {
                map.remove(key);
                backup.remove(key);
                continue;
            }
            var prior = map.get(key);
            // Without a prior entry, the wire gets 24_000 mV and 50 mA. Otherwise it keeps the
            // voltage and a quarter of the prior current, at least 1, so 2_000 mA becomes 500,
            // then 125, then 31 on later calls.
            int mv = prior != null ? prior.millivolts() : 24_000;
            int ma = prior != null ? Math.max(1, prior.milliamps() / 4) : 50;
            map.put(key, new Live(now, mv, ma));
        }
    }

    /**
     * Does nothing until scanned has recorded a network for this level.
     */
    public static void sustainWireBackup(ServerLevel level) {
        check(level);
        var wires = LAST_SCANNED.get(level);
        if (wires != null) sustainWireBackup(level, wires);
    }

    public static void shockIfLive(ServerLevel level, BlockPos pos, LivingEntity entity) {
        check(level);
        var live = LIVE.getOrDefault(level, Map.of()).get(pos.asLong());
        long now = level.getGameTime();
        // A shock needs an entry refreshed within the last 10 ticks with positive current.
        if (live == null || now - live.tick > 10 || live.milliamps <= 0) return;
        var cooldowns = LAST_SHOCK.computeIfAbsent(level, ignored -> new HashMap<>());
        // Each entity can be shocked at most once per 20 ticks. The MIN_VALUE / 2 default avoids
        // overflow on its first shock.
        if (now - cooldowns.getOrDefault(entity.getUUID(), Long.MIN_VALUE / 2) < 20) return;
        cooldowns.put(entity.getUUID(), now);
        // For example, 1_500 mA falls in the middle tier and deals 2 damage.
        float damage = live.milliamps >= 4_000 ? 4.0F : live.milliamps >= 1_000 ? 2.0F : 1.0F;
        entity.hurtServer(level, level.damageSources().magic(), damage);
    }

    public static void clearSourceLoads(ServerLevel level, BlockPos source) {
        check(level);
        var bySource = SOURCE_LOADS.get(level);
        if (bySource == null) return;
        var old = bySource.remove(source.asLong());
        if (old != null) old.forEach(load -> load.acceptElectricity(ElectricSupply.OFF));
    }

    public static void rememberSourceLoads(ServerLevel level, BlockPos source, Collection<ElectricLoad> loads) {
        check(level);
        SOURCE_LOADS.computeIfAbsent(level, ignored -> new HashMap<>())
            .put(source.asLong(), new HashSet<>(loads));
    }

    public static void clearSourceWires(ServerLevel level, BlockPos source) {
        check(level);
        var bySource = SOURCE_WIRES.get(level);
        if (bySource == null) return;
        var old = bySource.remove(source.asLong());
        if (old == null) return;
        var live = LIVE.get(level);
        // Only the live entries are removed. The wires' backup buffers stay, so sustainWireBackup
        // can mark them live again.
        if (live != null) old.forEach(live::remove);
    }

    public static void clearWire(ServerLevel level, BlockPos wire) {
        check(level);
        var live = LIVE.get(level);
        if (live != null) live.remove(wire.asLong());
        var backup = WIRE_BACKUP.get(level);
        if (backup != null) backup.remove(wire.asLong());
        var bySource = SOURCE_WIRES.get(level);
        // Removes the wire from every source's wire set.
        if (bySource != null) bySource.values().forEach(set -> set.remove(wire.asLong()));
    }

    /**
     * Skips the thread check, unlike the other methods.
     */
    public static void forget(ServerLevel level) {
        LIVE.remove(level); WIRE_BACKUP.remove(level); LAST_SHOCK.remove(level);
        SOURCE_LOADS.remove(level); SOURCE_WIRES.remove(level); LAST_SCANNED.remove(level);
    }

    public static void forgetAll() {
        LIVE.clear(); WIRE_BACKUP.clear(); LAST_SHOCK.clear();
        SOURCE_LOADS.clear(); SOURCE_WIRES.clear(); LAST_SCANNED.clear();
    }

    private static void check(ServerLevel level) { ServerThread.check(level, "ElectricityRuntime"); }
}
