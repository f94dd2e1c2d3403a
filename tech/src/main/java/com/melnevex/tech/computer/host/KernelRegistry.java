package com.melnevex.tech.computer.host;

import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.net.NetLinks;
import com.melnevex.tech.computer.net.Nic;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The computers of one server, kept apart from their block entities: a host stays here
 * whether its block is loaded or not, and the block entity attaches to it and detaches
 * from it.  A server writes a chunk's block entities on its own schedule and a crash can
 * fall between two of those saves, so on attach the registry's entry and the block's own
 * save are compared and only the fresher copy runs.
 *
 * <p>Persisted as one saved-data object in the overworld's data storage.
 */
public final class KernelRegistry extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The format version written with the registry. */
    static final int VERSION = 1;

    /** Ticks after a chunk loads before its detached hosts are checked for their block entities. */
    private static final int ORPHAN_CHECK_DELAY = 3;

    /** Ticks between passes over the entries looking for worlds their server deleted. */
    private static final int DELETED_CHECK_INTERVAL = 200;

    public static final SavedDataType<KernelRegistry> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_tech", "kernels"),
            level -> new KernelRegistry(level == null ? null : level.getServer()),
            level -> codec(level == null ? null : level.getServer()));

    private final @Nullable MinecraftServer server;

    /**
     * Sorted by key, so order and saves follow a stable sequence.
     */
    private final TreeMap<String, Hosted> hosts = new TreeMap<>();
    private final NetLinks links = new NetLinks();
    /** The hosts in key order for a tick; rebuilt after membership changes. */
    private @Nullable Hosted[] order;
    /**
     * Hosts by dimension and block position.  Built on first ask and dropped with every
     * membership change.
     */
    private @Nullable Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Hosted>> byBlock;
    private long ticks;
    private long nextIncarnation = 1;

    /**
     * Stored here and never read in the code shown in this class.
     */
    boolean sleep = true;
    /** Run turns on the kernel pool. */
    boolean pool = com.melnevex.tech.computer.host.KernelPool.ENABLED;
    /** Whether whole-tick pool passes are allowed. */
    boolean poolWhole = true;
    /** Ahead turns handed to the pool so far. */
    long aheadTurns;
    /** Chunks loaded into levels, awaiting the check of their detached hosts: {due tick, level, chunk}. */
    private final List<Object[]> loadedChunks = new ArrayList<>();

    /** @param server the server it lives on, or null outside one. */
    public KernelRegistry(@Nullable MinecraftServer server) {
        this.server = server;
    }

    /** The registry of a server, created on first use in the overworld's data storage. */
    public static KernelRegistry of(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The registry of a server if one was ever created, without creating one. */
    public static @Nullable KernelRegistry existing(MinecraftServer server) {
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        // May be null while the server is still starting up, before the overworld exists.
        return overworld == null ? null : overworld.getDataStorage().get(TYPE);
    }

    /** Points a host at its block entity without joining it to a registry. */
    public static <H extends Hosted> H alone(H host, net.minecraft.world.level.block.entity.BlockEntity be) {
        host.view = be;
        return host;
    }

    /** Whether a host has joined a registry. */
    public static boolean joined(Hosted host) {
        return host.registry != null;
    }

    /** The electric load of the host at a block, seen from a side; null when no host stands there. */
    public com.melnevex.tech.electricity.@Nullable ElectricLoad wireLoad(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.core.BlockPos pos,
            net.minecraft.core.@Nullable Direction face) {
        Hosted h = host(dimension, pos);
        return h == null ? null : h.wireLoad(face);
    }

    /** Ticks the registry has run: the value new entries start from. */
    public long ticks() {
        return ticks;
    }

    /** The links between the hosts' network cards. */
    public NetLinks links() {
        return links;
    }

    public @Nullable MinecraftServer server() {
        return server;
    }

    /** The overworld, where the registry is stored and the clock is read. */
    net.minecraft.server.level.@Nullable ServerLevel overworld() {
        return server == null ? null : server.overworld();
    }

    /** The overworld's clock time, or 0 without a server. */
    long dayTime() {
        net.minecraft.server.level.ServerLevel o = overworld();
        return o == null ? 0L : o.getOverworldClockTime();
    }

    public List<Hosted> hosts() {
        return List.copyOf(hosts.values());
    }

    /**
     * The kernel of a machine by its key; the part before {@code '#'} names the host.
     * With {@code wake} the host and the kernel are woken, otherwise the host is only
     * settled.  Null when no host or no kernel matches.
     */
    public com.melnevex.tech.computer.kernel.@Nullable Kernel kernel(String machineKey, boolean wake) {
        int at = machineKey.indexOf('#');
        // A key with no '#' names the host directly: "k#2" looks up host "k", and "k" looks up "k"
        // as well.
        Hosted h = hosts.get(at < 0 ? machineKey : machineKey.substring(0, at));
        if (h == null) {
            return null;
        }
        if (wake) {
            h.wake();
        } else {
            h.settle();
        }
        for (com.melnevex.tech.computer.kernel.Kernel k : h.kernels()) {
            if (machineKey.equals(k.machine().machineKey())) {
                if (wake) {
                    k.wake();
                }
                return k;
            }
        }
        return null;
    }

    /** The host registered under a key (no bay suffix), if any. */
    public @Nullable Hosted host(String key) {
        return hosts.get(key);
    }

    /** The host whose block stands at a position, if any. */
    public @Nullable Hosted host(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
            net.minecraft.core.BlockPos pos) {
        Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
                it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<Hosted>> index = byBlock;
        // Built lazily and cached; any change to membership sets this back to null, so the index
        // is never stale.
        if (index == null) {
            index = new HashMap<>();
            for (Hosted h : hosts.values()) {
                // Hosts with no dimension have no position, so they are left out of the index.
                if (h.dimension != null) {
                    index.computeIfAbsent(h.dimension,
                                    d -> new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>())
                            .put(h.pos.asLong(), h);
                }
            }
            byBlock = index;
        }
        var here = index.get(dimension);
        return here == null ? null : here.get(pos.asLong());
    }

    /**
     * A block entity attaching its host.  The registry's entry is kept when it is the
     * same machine (same class and incarnation) and the block's own save is not newer;
     * otherwise the block's host replaces it.
     */
    public <H extends Hosted> H attach(net.minecraft.world.level.block.entity.BlockEntity be, H local) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) be.getLevel();
        String key = Hosted.keyOf(level.dimension(), be.getBlockPos());
        Hosted there = hosts.get(key);
        // The same object is already filed under this key, so only the view needs attaching again.
        if (there == local) {
            // A chunk cycle or a reload: the host is attached to its block again.
            if (local.view != be) {
                local.settle();
                local.facing = facing(be);
                local.attachView(be);
            }
            return local;
        }
        // Incarnation 0 means no machine identity yet, so such an entry never matches a block's
        // copy.  An entry that did not come from disk wins whatever the block's timestamp says.
        if (there != null && there.getClass() == local.getClass()
                && there.incarnation != 0 && there.incarnation == local.incarnation
                && (!there.fromDisk || local.savedAt <= there.savedAt)) {
            // Same block, same machine: keep the registry's copy over the block's,
            // which is no newer.
            there.settle();
            // From here on this copy is live, so later attaches no longer compare save times
            // against it.
            there.fromDisk = false;
            there.facing = facing(be);
            there.attachView(be);
            setDirty();
            // The registry's copy is returned, and the caller must use it in place of its own.
            return (H) there;
        }
        if (there != null) {
            LOGGER.info("Computer {}: {}; it starts from its block's own save", key,
                    there.incarnation != local.incarnation
                            ? "the block there is a new one"
                            : "its block was saved after the server's copy (a crash between saves?)");
            // The old entry is destroyed and its links are forgotten before the block's host takes
            // the key.
            drop(there);
        }
        local.registry = this;
        local.place(level.dimension(), be.getBlockPos(), facing(be));
        if (local.incarnation == 0) {
            // Incarnations come from a counter that only grows, so no two placements share one.
            local.incarnation = nextIncarnation++;
        }
        local.fromDisk = false;
        // The new host starts on the current tick, so it never catches up on ticks that passed
        // before it existed.
        local.applied = ticks;
        local.slot = ticks;
        // Its first pass comes on the next tick.
        local.wakeAt = ticks + 1;
        local.joined();
        local.attachView(be);
        hosts.put(key, local);
        // Both caches are invalidated whenever membership changes; every path that adds or drops a
        // host does this.
        order = null;
        byBlock = null;
        setDirty();
        return local;
    }

    /**
     * Files a host without a block entity under a position, joining it like
     * {@link #attach} does.
     */
    void adopt(Hosted host, net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
               net.minecraft.core.BlockPos pos) {
        host.registry = this;
        host.view = null;
        host.place(dimension, pos, Direction.NORTH);
        if (host.incarnation == 0) {
            host.incarnation = nextIncarnation++;
        }
        host.applied = ticks;
        host.slot = ticks;
        host.wakeAt = ticks + 1;
        host.joined();
        hosts.put(host.key, host);
        order = null;
        byBlock = null;
    }

    /** A block entity unloading: its host stays registered without the view. */
    public void detach(net.minecraft.world.level.block.entity.BlockEntity be, Hosted host) {
        // A stale detach, from an older view or from another registry, is ignored.
        if (host.registry != this || host.view != be) {
            return;
        }
        host.settle();
        host.facing = facing(be);
        host.detachView();
        setDirty();
    }

    /** A block entity removed for good: its host is dropped. */
    public void remove(net.minecraft.world.level.block.entity.BlockEntity be, Hosted host) {
        // Also requires that the entry under the key is this very host, so removing a host that
        // was already replaced cannot drop its successor.
        if (host.registry != this || host.view != be || hosts.get(host.key) != host) {
            return;
        }
        drop(host);
    }

    private void drop(Hosted host) {
        // Destroyed first, then its cards are unlinked, then it is unfiled.  Its registry and view
        // are cleared last so later detach and remove calls see a foreign host and return.
        host.destroy();
        for (com.melnevex.tech.computer.net.Nic card : host.cards()) {
            links.forget(card);
        }
        hosts.remove(host.key);
        host.registry = null;
        host.view = null;
        order = null;
        byBlock = null;
        setDirty();
    }

    private static Direction facing(net.minecraft.world.level.block.entity.BlockEntity be) {
        net.minecraft.world.level.block.state.BlockState state = be.getBlockState();
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                : Direction.NORTH;
    }

    /** A level going away: the hosts whose block entities are in it are settled and detached. */
    public void levelGone(net.minecraft.server.level.ServerLevel level) {
        for (Hosted h : hosts.values()) {
            // Compared by identity against the level that is going away; hosts in other levels
            // keep their views.
            if (h.view != null && h.view.getLevel() == level) {
                h.settle();
                h.detachView();
            }
        }
        // Marked dirty even when no host matched.
        setDirty();
    }

    /**
     * A chunk has loaded: a few ticks later its detached hosts are checked for their
     * block entities, and those without one are dropped.
     */
    public void chunkLoaded(net.minecraft.server.level.ServerLevel level, ChunkPos chunk) {
        // Delayed by ORPHAN_CHECK_DELAY: a chunk loaded on tick 100 is checked on tick 103, which
        // gives its block entities time to attach first.
        loadedChunks.add(new Object[]{ticks + ORPHAN_CHECK_DELAY, level, chunk});
    }

    /**
     * Settle the chunk loads that are due: a detached host in such a chunk whose
     * position is loaded but has no live block entity is dropped.
     */
    private void checkOrphans() {
        if (loadedChunks.isEmpty()) {
            return;
        }
        List<Object[]> due = new ArrayList<>();
        loadedChunks.removeIf(e -> {
            if ((long) e[0] > ticks) {
                return false;
            }
            due.add(e);
            return true;
        });
        if (due.isEmpty()) {
            return;
        }
        Set<String> chunks = new HashSet<>();
        Map<String, net.minecraft.server.level.ServerLevel> levels = new HashMap<>();
        for (Object[] e : due) {
            net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) e[1];
            ChunkPos c = (ChunkPos) e[2];
            // A chunk is identified by its dimension plus packed position, and this string has to
            // match the one built for hosts below.
            String k = level.dimension().identifier() + "#" + c.pack();
            chunks.add(k);
            levels.put(k, level);
        }
        // Iterates over a copy, because drop() removes entries from the map.
        for (Hosted h : List.copyOf(hosts.values())) {
            if (h.view != null || h.dimension == null) {
                continue;
            }
            String k = h.dimension.identifier() + "#" + ChunkPos.containing(h.pos).pack();
            net.minecraft.server.level.ServerLevel level = levels.get(k);
            // An unloaded position proves nothing, so the host is kept.
            if (level == null || !level.isLoaded(h.pos)) {
                continue;
            }
            net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(h.pos);
            // A removed block entity counts the same as none at all.
            if (be != null && !be.isRemoved()) {
                continue;
            }
            LOGGER.info("Computer {}: its block is gone; it stops", h.key);
            drop(h);
        }
    }

    /**
     * One server tick: every host's turn runs, through the pool where it applies; links
     * are refreshed every 20 ticks, and orphaned hosts and hosts of deleted worlds are
     * dropped.
     */
    public void tick() {
        ticks++;
        if (order == null) {
            // Key order, so turns run in a stable sequence.
            order = hosts.values().toArray(new Hosted[0]);
        }
        // First the whole-tick pass: with enough ready hosts, their turns go to the
        // pool at once and the tick waits for them.
        Set<Hosted> pooled = Set.of();
        if (pool && poolWhole) {
            List<Hosted> batch = new ArrayList<>();
            for (Hosted h : order) {
                // A host dropped earlier in this tick is still listed in order; the registry check
                // skips it.
                if (h.registry == this && h.poolable(ticks)) {
                    batch.add(h);
                }
            }
            // Below MIN_BATCH ready hosts, handing them to the pool is not done, and they take
            // their turns in the loop further down.
            if (batch.size() >= KernelPool.MIN_BATCH) {
                KernelPool.run(batch, ticks);
                // An identity set, matching how ahead tasks are keyed.
                pooled = Collections.newSetFromMap(new IdentityHashMap<>());
                pooled.addAll(batch);
            }
        }
        // Then the ahead turns for the remaining hosts that allow them, when there are
        // enough; everything else runs its turn here, in order.
        Map<Hosted, java.util.concurrent.Future<?>> ahead = Map.of();
        if (pool) {
            List<Hosted> aheadBatch = new ArrayList<>();
            for (Hosted h : order) {
                if (h.registry == this && !pooled.contains(h) && h.aheadable(ticks)) {
                    aheadBatch.add(h);
                }
            }
            // A single ahead host gains nothing from the pool, so it needs at least MIN_AHEAD.
            if (aheadBatch.size() >= KernelPool.MIN_AHEAD) {
                ahead = com.melnevex.tech.computer.host.KernelPool.ahead(aheadBatch, ticks);
                aheadTurns += aheadBatch.size();
            }
        }
        for (Hosted h : order) {
            // Ahead hosts are finished in key order on this thread, so their finishing steps never
            // overlap.
            java.util.concurrent.Future<?> started = ahead.get(h);
            if (started != null) {
                finish(h, com.melnevex.tech.computer.host.KernelPool.await(started), ticks);
            } else if (h.registry == this && !pooled.contains(h)) {
                turn(h, ticks);
            }
        }
        // Every 20 ticks: on ticks 20, 40 and so on.
        if (ticks % 20 == 0) {
            for (Hosted h : hosts.values()) {
                // Links of unloaded hosts are left as they are.
                if (!h.loaded()) {
                    continue;
                }
                for (com.melnevex.tech.computer.net.Nic card : h.cards()) {
                    links.refresh(card);
                }
            }
        }
        checkOrphans();
        if (ticks % DELETED_CHECK_INTERVAL == 0 && server != null) {
            // Results are cached per dimension inside dropDeleted, so each world is queried once
            // per pass.
            dropDeleted(d -> DeletedWorlds.deleted(server, d));
        }
        // Hosts run every tick, so their saved state is always due.
        if (!hosts.isEmpty()) {
            setDirty();
        }
    }

    /**
     * Drop the detached hosts whose world {@code deleted} reports gone.  Returns how many
     * were dropped.
     */
    int dropDeleted(java.util.function.Predicate<ResourceKey<Level>> deleted) {
        int dropped = 0;
        Map<ResourceKey<Level>, Boolean> gone = new HashMap<>();
        for (Hosted h : List.copyOf(hosts.values())) {
            if (h.view == null && h.dimension != null
                    && gone.computeIfAbsent(h.dimension, deleted::test)) {
                LOGGER.info("Computer {}: its world {} was deleted; it stops",
                        h.key, h.dimension.identifier());
                drop(h);
                dropped++;
            }
        }
        return dropped;
    }

    /**
     * Saves a detached host and loads a fresh one from that save in its place, keeping
     * its links and its turn slot.
     */
    public Hosted roundTrip(String key) {
        Hosted old = hosts.get(key);
        if (old == null) {
            throw new IllegalArgumentException("no computer " + key);
        }
        // A host with a view is held by its block entity; replacing the object here would leave
        // that block pointing at a dropped host.
        if (old.view != null) {
            throw new IllegalStateException(key + " is loaded: its block entity holds it");
        }
        old.settle();
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING, registries());
        old.save(out, true);
        net.minecraft.nbt.CompoundTag tag = out.buildResult();
        // Links are remembered by card id and restored on the fresh host's cards.
        Map<String, List<Nic>> linked = new HashMap<>();
        for (Nic c : old.cards()) {
            if (c.id() != null) {
                linked.put(c.id(), links.of(c));
            }
        }
        drop(old);
        // Returns null for an unknown kind, in which case the next line throws.
        Hosted fresh = create(old.kind());
        fresh.registry = this;
        fresh.load(net.minecraft.world.level.storage.TagValueInput.create(
                net.minecraft.util.ProblemReporter.DISCARDING, registries(), tag), true);
        fresh.savedAt = ticks;
        fresh.fromDisk = true;
        // The fresh host continues from the old one's slot.
        fresh.applied = old.slot;
        fresh.slot = old.slot;
        fresh.wakeAt = old.slot + 1;
        hosts.put(key, fresh);
        order = null;
        byBlock = null;
        for (Nic c : fresh.cards()) {
            // Cards without an id look up a null key and get no links back.
            List<Nic> was = linked.get(c.id());
            if (was != null) {
                for (Nic other : was) {
                    links.link(c, other);
                }
            }
        }
        setDirty();
        return fresh;
    }

    /**
     * The host's whole turn; a failure is logged and that machine switched off instead
     * of taking the server with it.
     */
    static void turn(Hosted h, long now) {
        try {
            h.pass(now);
        } catch (RuntimeException e) {
            LOGGER.error("Computer {} failed a tick; it is switched off", h.key, e);
            for (Kernel k : h.kernels()) {
                k.setPowered(false);
            }
        }
    }

    /**
     * Completes an ahead turn on the tick thread.  A failed ahead turn is abandoned; an
     * {@link Error} is rethrown, any other failure switches the machine off like a
     * failed turn.
     */
    private static void finish(Hosted h, @org.jspecify.annotations.Nullable Throwable failed, long now) {
        if (failed == null) {
            try {
                h.passFinish(now);
                return;
            } catch (RuntimeException e) {
                failed = e;
            }
        } else {
            // The ahead turn did not finish: undo it before reporting.
            h.abandonAhead(now);
            if (failed instanceof Error error) {
                throw error;
            }
        }
        LOGGER.error("Computer {} failed a tick; it is switched off", h.key, failed);
        for (Kernel k : h.kernels()) {
            k.setPowered(false);
        }
    }

    /** Settles every host without detaching it. */
    public void settleAll() {
        for (Hosted h : hosts.values()) {
            h.settle();
        }
    }

    private net.minecraft.core.HolderLookup.Provider registries() {
        if (server == null) {
            throw new IllegalStateException("a registry outside a server has nothing to save with");
        }
        return server.registryAccess();
    }

    private static Codec<KernelRegistry> codec(@Nullable MinecraftServer server) {
        return net.minecraft.nbt.CompoundTag.CODEC
                .xmap(tag -> read(server, tag), KernelRegistry::write);
    }

    net.minecraft.nbt.CompoundTag write() {
        // Settle every host first so the saved state is current.
        settleAll();
        net.minecraft.world.level.storage.TagValueOutput out =
                net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                        net.minecraft.util.ProblemReporter.DISCARDING, registries());
        writeTo(out);
        return out.buildResult();
    }

    void writeTo(net.minecraft.world.level.storage.ValueOutput out) {
        out.putInt("Version", VERSION);
        out.putLong("Ticks", ticks);
        out.putLong("NextIncarnation", nextIncarnation);
        net.minecraft.world.level.storage.ValueOutput.ValueOutputList list = out.childrenList("Hosts");
        for (Hosted h : hosts.values()) {
            net.minecraft.world.level.storage.ValueOutput o = list.addChild();
            try {
                h.save(o, true);
                // Each entry is stamped with the registry's tick.  attach() compares this against
                // the block's own savedAt to decide which copy is fresher.
                o.putLong("SavedAt", ticks);
            } catch (RuntimeException e) {
                // One host failing to save does not stop the others: it is left out
                // and boots from its block after a restart.
                LOGGER.error("Computer {} could not be saved; it boots from its block after a restart",
                        h.key, e);
                // The half-written child is dropped so the list holds no broken entry.
                list.discardLast();
            }
        }
        net.minecraft.world.level.storage.ValueOutput.ValueOutputList pairs = out.childrenList("Links");
        for (Nic a : links.cards()) {
            for (Nic b : links.of(a)) {
                // Once per pair: forward only.
                if (a.id() != null && b.id() != null && a.id().compareTo(b.id()) < 0) {
                    net.minecraft.world.level.storage.ValueOutput p = pairs.addChild();
                    p.putString("A", a.id());
                    p.putString("B", b.id());
                }
            }
        }
    }

    /**
     * Read a registry back.  When the file cannot be read, an empty registry is returned
     * and each computer boots from its block.
     */
    static KernelRegistry read(@Nullable MinecraftServer server, net.minecraft.nbt.CompoundTag tag) {
        KernelRegistry r = new KernelRegistry(server);
        try {
            r.readFrom(net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, r.registries(), tag));
            return r;
        } catch (RuntimeException e) {
            LOGGER.error("The saved computers could not be read; each boots from its block", e);
            // A new, empty registry, so nothing read partly from the failed file is kept.
            return new KernelRegistry(server);
        }
    }

    void readFrom(net.minecraft.world.level.storage.ValueInput in) {
        ticks = in.getLongOr("Ticks", 0);
        // Never below 1: 0 means a host without an incarnation.
        nextIncarnation = Math.max(1, in.getLongOr("NextIncarnation", 1));
        for (net.minecraft.world.level.storage.ValueInput h : in.childrenListOrEmpty("Hosts")) {
            // A missing or unknown kind yields null, and that entry is skipped.
            Hosted host = create(h.getStringOr("Kind", ""));
            if (host == null) {
                continue;
            }
            host.registry = this;
            try {
                host.load(h, true);
            } catch (RuntimeException e) {
                // A host that fails to load is skipped; it boots from its block.
                LOGGER.error("Computer {} could not be restored; it boots from its block",
                        h.getStringOr("Key", "?"), e);
                continue;
            }
            // An entry that loads with an empty key cannot be filed and is skipped.
            if (host.key.isEmpty()) {
                continue;
            }
            // Without SavedAt the entry counts as saved at the registry's tick.
            host.savedAt = h.getLongOr("SavedAt", ticks);
            host.fromDisk = true;
            // Loaded hosts start from the saved tick; the first pass comes on the next tick.
            host.applied = ticks;
            host.slot = ticks;
            host.wakeAt = ticks + 1;
            hosts.put(host.key, host);
        }
        // Links are re-paired by card id.
        Map<String, Nic> cards = new HashMap<>();
        for (Hosted h : hosts.values()) {
            for (Nic card : h.cards()) {
                if (card.id() != null) {
                    // If two cards share an id, the later one wins and only that one gets
                    // relinked.
                    cards.put(card.id(), card);
                }
            }
        }
        for (net.minecraft.world.level.storage.ValueInput p : in.childrenListOrEmpty("Links")) {
            Nic a = cards.get(p.getStringOr("A", ""));
            Nic b = cards.get(p.getStringOr("B", ""));
            if (a != null && b != null) {
                links.link(a, b);
            }
        }
        order = null;
        byBlock = null;
    }

    private static @Nullable Hosted create(String kind) {
        return switch (kind) {
            case "terminal" -> new HostedTerminal(true);
            case "router" -> new HostedRouter();
            case "rack" -> new HostedRack();
            case "exchange" -> new HostedExchange();
            default -> null;
        };
    }

}
