package com.melnevex.tech.sim.world;

import com.melnevex.tech.sim.ConstantPowerNet;
import com.melnevex.tech.sim.FactoryModel;
import com.melnevex.tech.sim.GameCatalog;
import com.melnevex.tech.sim.Inventory;
import com.melnevex.tech.sim.ItemKeys;
import com.melnevex.tech.sim.Node;
import com.melnevex.tech.sim.Site;
import com.melnevex.tech.sim.WireNet;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * The block-entity layer of the factory model: the position index of sites and the views bound
 * to their nodes. One instance per server, used on the server thread.
 */
public final class FactoryWorld {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Off when the system property {@code melnevex.factory} is {@code off}. */
    public static final boolean ENABLED = !"off".equalsIgnoreCase(System.getProperty("melnevex.factory", "on"));

    /**
     * One static slot per JVM; the server field tells a stale instance from the live one.
     */
    private static @Nullable FactoryWorld current;

    private final MinecraftServer server;
    private final FactoryData data;

    private GameCatalog catalog;
    private long now;

    /** Dimension id → block position → site. */
    private final Map<String, Long2ObjectOpenHashMap<Site>> index = new HashMap<>();

    /** Dimension id → node key → bound view. */
    private final Map<String, Long2ObjectOpenHashMap<FactoryView>> views = new HashMap<>();

    private final PowerTopology topology;

    /** Bumped on every model mutation. */
    private long version;

    private FactoryWorld(MinecraftServer server, FactoryData data) {
        this.server = server;
        this.data = data;
        catalog = (GameCatalog) data.model().catalog();
        // Resume the clock from the latest site time, else from the overworld's game time.
        long saved = Long.MIN_VALUE;
        for (var site : data.model().sites())
            saved = Math.max(saved, site.now());
        now = saved != Long.MIN_VALUE ? saved : server.overworld().getGameTime();
        topology = new PowerTopology(this);
        for (String dim : data.model().dimensions())
            for (var site : data.model().sites(dim)) {
                // Every node is indexed before the wire nets look for their ports.
                indexSite(dim, site);
                if (site.power() instanceof WireNet wire)
                    wire.reach(ports(dim, wire));
            }
        // Levels already loaded get no LevelEvent.Load, so listen to all of them now.
        for (var level : server.getAllLevels())
            topology.listen(level);
    }

    /** The server's instance, built on first use; null when disabled or without an overworld. */
    public static @Nullable FactoryWorld of(MinecraftServer server) {
        if (!ENABLED)
            return null;
        FactoryWorld world = current;
        if (world != null && world.server == server)
            return world;
        var overworld = server.overworld();
        if (overworld == null)
            return null;
        world = new FactoryWorld(server, overworld.getDataStorage().computeIfAbsent(FactoryData.TYPE));
        current = world;
        return world;
    }

    /** The server's already-built instance, never constructing one. */
    public static @Nullable FactoryWorld current(MinecraftServer server) {
        FactoryWorld world = current;
        return world != null && world.server == server ? world : null;
    }

    /** Forgets the instance of a server that stopped. */
    static void stopped(MinecraftServer server) {
        if (current != null && current.server == server)
            current = null;
    }

    public FactoryModel model() {
        return data.model();
    }

    public MinecraftServer server() {
        return server;
    }

    /** Model clock in game ticks. */
    public long now() {
        return now;
    }

    long version() {
        return version;
    }

    /** Model mutation version: see {@link #version}. */
    void touch() {
        version++;
    }

    /** The item keys of the current catalog. */
    public ItemKeys keys() {
        return Objects.requireNonNull(catalog.keys());
    }

    public static String dimension(Level level) {
        return level.dimension().identifier().toString();
    }

    /** Advances the model one tick, then shows every bound view. */
    public void tick() {
        advanceModel();
        showViews();
    }

    /** Applies topology changes, then advances the model to the next game tick. */
    public void advanceModel() {
        topology.apply();
        // The model runs one tick ahead: at game time 100 it advances to 101, and never moves back
        // if game time falls behind the clock.
        long target = server.overworld().getGameTime() + 1;
        if (target > now) {
            data.model().advance(target);
            now = target;
        }
    }

    /**
     * Reused between passes to avoid allocating; it grows to at least double, so 16 becomes 32
     * when 20 views are bound.
     */
    private FactoryView[] shown = new FactoryView[16];

    /** Syncs and shows every bound view; views are copied out first since syncing may unbind some. */
    public void showViews() {
        for (var dim : views.values()) {
            int n = dim.size();
            if (shown.length < n)
                shown = new FactoryView[Math.max(n, shown.length * 2)];
            int i = 0;
            for (FactoryView view : dim.values())
                shown[i++] = view;
            for (int j = 0; j < n; j++) {
                FactoryView view = shown[j];
                // Cleared so the buffer keeps no view alive after the pass.
                shown[j] = null;
                if (view.factoryLink().bound()) { // An earlier view in this pass may have unbound it.
                    view.sync();
                    view.show();
                }
            }
        }
    }

    /** While false, views being bound are marked world-run and get no model node. */
    private static volatile boolean binding = true;

    public static void binding(boolean on) {
        binding = on;
    }

    /** Datapack reload: rebuild the catalog and hand it to the model. */
    void reloaded() {
        catalog = FactoryData.catalog(server);
        data.model().catalog(catalog);
    }

    /**
     * Binds a view to the node at its position, making a new node and site when there is none it
     * can take. Does nothing for a view already bound or world-run.
     */
    void bind(ServerLevel level, FactoryView view) {
        String dim = dimension(level);
        long key = view.blockEntity().getBlockPos().asLong();
        FactoryLink link = view.factoryLink();
        // A view that arrives while binding is off stays world-run, and later binds return early.
        if (!binding)
            link.worldRun = true;
        if (link.bound() || link.worldRun)
            return;
        Site site = site(dim, key);
        Node node = site == null ? null : site.node(key);
        // A node this view does not show, or one in a frozen site, is dropped.
        if (node != null && (!view.shows(node) || site.frozen())) {
            // A frozen node this view shows first hands its state to the view.
            if (site.frozen() && view.shows(node)) {
                attach(dim, view, node);
                view.sync();
                unbind(view);
            }
            take(dim, site, key);
            view.unbound();
            node = null;
            site = null;
        }

        if (node == null) {
            boolean joins = view.wired() || view.piped();
            // The topology may decide a joining machine stays world-run; it then gets no node.
            if (joins && topology.worldRun(level, view))
                return;
            node = view.makeNode(key, keys(), catalog);
            site = newSite(dim, joins);
            site.add(node);
            // The new node's position maps to its own new site.
            index(dim).put(key, site);
            touch();
            if (joins)
                topology.dirty(level, view.blockEntity().getBlockPos());
        }
        attach(dim, view, node);
        view.sync();
        view.show();
    }

    private void attach(String dim, FactoryView view, Node node) {
        int slots = node instanceof Inventory inv ? inv.size() : 0;
        // Slot count is zero for nodes that hold no inventory.
        view.factoryLink().attach(this, dim, node, slots);
        views.computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>()).put(node.key(), view);
    }

    /** Forgets a view's handle without moving its node. */
    void unbind(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        // Only the view that owns the cache slot clears it.
        if (dim != null) {
            var shown = views.get(dim);
            // Compared by identity, so a view replaced at the same position does not remove its
            // successor.
            if (shown != null && shown.get(view.blockEntity().getBlockPos().asLong()) == view)
                shown.remove(view.blockEntity().getBlockPos().asLong());
        }
        link.detach();
    }

    /**
     * The machine is gone: sync its state, unbind it, take its node out of the model and, when it
     * was wired or piped, mark the power topology.
     */
    void remove(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        if (dim != null && link.bound()) {
            // The view syncs before unbinding, while its node is still attached.
            view.sync();
            long key = view.blockEntity().getBlockPos().asLong();
            Site site = link.site();
            unbind(view);
            view.unbound();
            if (site != null)
                take(dim, site, key);
            // Only wired or piped machines change the topology, and only while their block entity
            // is still in a server level.
            if ((view.wired() || view.piped()) && view.blockEntity().getLevel() instanceof ServerLevel level)
                topology.dirty(level, view.blockEntity().getBlockPos());
            return;
        }
        // A view that is unbound or has no dimension only has its link cleared.
        unbind(view);
    }

    /** Like {@link #remove} for a bound view, without marking the topology. */
    void handBack(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        if (dim != null && link.bound()) {
            view.sync();
            long key = view.blockEntity().getBlockPos().asLong();
            Site site = link.site();
            unbind(view);
            view.unbound();
            if (site != null)
                take(dim, site, key);
        }
    }

    /** Replaces the view's node in its site with a freshly made one. */
    void reseed(FactoryView view) {
        FactoryLink link = view.factoryLink();
        String dim = link.dimension;
        Site site = link.site();
        if (dim == null || site == null)
            return;
        long key = view.blockEntity().getBlockPos().asLong();
        // The version is bumped before the site changes, so readers comparing versions see the
        // swap.
        touch();
        site.remove(key);
        Node node = view.makeNode(key, keys(), catalog);
        site.add(node);
        attach(dim, view, node);
        view.sync();
    }

    /** Takes one node out of a site; a site left empty leaves the model. */
    void take(String dim, Site site, long key) {
        touch();
        site.remove(key);
        // The index entry is cleared only if it still points at this site.
        var sites = index.get(dim);
        if (sites != null && sites.get(key) == site)
            sites.remove(key);
        if (site.nodes().isEmpty())
            data.model().remove(dim, site.id());
    }

    Long2ObjectOpenHashMap<Site> index(String dim) {
        return index.computeIfAbsent(dim, d -> new Long2ObjectOpenHashMap<>());
    }

    /** The site indexed at a position, or null. */
    @Nullable Site site(String dim, long key) {
        var sites = index.get(dim);
        return sites == null ? null : sites.get(key);
    }

    /** The view bound at a position, or null. */
    @Nullable FactoryView view(String dim, long key) {
        var shown = views.get(dim);
        return shown == null ? null : shown.get(key);
    }

    GameCatalog catalog() {
        return catalog;
    }

    /** A new site with wire power or constant zero power, added to the model. */
    Site newSite(String dim, boolean wired) {
        // Sites without wires get a constant net supplying zero power.
        Site site = new Site(data.model().newId(), catalog,
                wired ? new WireNet() : new ConstantPowerNet(0L), now);
        if (site.power() instanceof WireNet wire)
            wire.reach(ports(dim, wire));
        data.model().add(dim, site);
        return site;
    }

    /** Indexes every node of a site by its position. */
    void indexSite(String dim, Site site) {
        var sites = index(dim);
        for (Node node : site.nodes())
            sites.put(node.key(), site);
    }

    /** The ports through which a wire net reaches the loads in a dimension. */
    WireNet.Ports ports(String dim, WireNet wire) {
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse(dim));
        return new WorldPorts(server, key).on(wire);
    }

    void levelLoaded(ServerLevel level) {
        topology.listen(level);
    }

    /** Unbinds every view whose block entity is in the unloaded level. */
    void levelUnloaded(ServerLevel level) {
        Long2ObjectOpenHashMap<FactoryView> shown = views.get(dimension(level));
        if (shown == null)
            return;

        // Copied first, since unbind removes from the map.
        for (FactoryView view : shown.values().toArray(FactoryView[]::new))
            if (view.blockEntity().getLevel() == level)
                unbind(view);
    }

    /** Drops a dimension's views, index and sites; returns how many sites left the model. */
    public int forgetDimension(String dim) {
        Long2ObjectOpenHashMap<FactoryView> shown = views.get(dim);
        if (shown != null)
            for (FactoryView view : shown.values().toArray(FactoryView[]::new))
                unbind(view);
        // The maps are dropped even when no view was bound, so stale positions do not stay.
        views.remove(dim);
        index.remove(dim);
        int gone = data.model().removeDimension(dim).size();
        if (gone > 0) {
            touch();
            LOGGER.info("Hard Hoof: {} was deleted; its {} factory site(s) left the model", dim, gone);
        }
        return gone;
    }

    /** Forgets every dimension the predicate calls deleted; returns how many sites left the model. */
    public int forgetDeleted(Predicate<ResourceKey<Level>> deleted) {
        int gone = 0;
        // Names that do not parse as identifiers are never treated as deleted.
        for (String dim : data.model().dimensions()) {
            Identifier id = Identifier.tryParse(dim);
            if (id != null && deleted.test(ResourceKey.create(Registries.DIMENSION, id)))
                gone += forgetDimension(dim);
        }
        return gone;
    }

    /** Writes unreadable model bytes into the save's {@code data} folder so they are not lost. */
    static void keepUnreadable(MinecraftServer server, byte[] bytes) {
        try {
            Path dir = server.getWorldPath(LevelResource.ROOT).resolve("data");
            Files.createDirectories(dir);
            Path file = dir.resolve(
                    "melnevex_tech_factory_model.unreadable-" + System.currentTimeMillis() + ".bin");
            Files.write(file, bytes);
            LOGGER.error("Hard Hoof: kept the unreadable factory model as {}", file);
        } catch (IOException e) {
            LOGGER.error("Hard Hoof: could not keep the unreadable factory model", e);
        }
    }

    /** Every bound view, across dimensions. */
    public List<FactoryView> views() {
        List<FactoryView> out = new ArrayList<>();
        for (var dim : views.values())
            out.addAll(dim.values());
        return out;
    }

    /** The site at a block position, or null. */
    public @Nullable Site siteAt(Level level, BlockPos pos) {
        return site(dimension(level), pos.asLong());
    }
}
