/*
 * Runs the client side of the portal system as a single instance created by init, which also
 * registers render, packet, reload and input listeners. Server payloads update the dimension
 * catalog, portal links, mirrored remote levels, readiness and crossing results. The per-tick
 * handler drives light sync, remeshing, the runtime and the crossing predictor, and every fifth
 * tick works out which linked openings to subscribe to. The runtime holds remote level contexts
 * and the worlds object holds endpoints and render resources, and both are read by the renderer,
 * the callbacks and the handlers. Disconnect closes or clears the subsystems and returns the
 * counters to -1 or 0.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.client.far.FarTerrainClient;
import com.melnevex.portals.lighting.PortalLightBridge;
import com.melnevex.portals.net.CrossingRequestPayload;
import com.melnevex.portals.net.CrossingResultPayload;
import com.melnevex.portals.net.DimensionCatalogSyncPayload;
import com.melnevex.portals.net.DimensionReadyPayload;
import com.melnevex.portals.net.PortalLinkSyncPayload;
import com.melnevex.portals.net.PortalTravelBeginPayload;
import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteDimensionDescriptorPayload;
import com.melnevex.portals.net.RemotePacketAssembler;
import com.melnevex.portals.net.RemoteWorldAckPayload;
import com.melnevex.portals.net.RemoteWorldEnvironmentPayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;
import com.melnevex.portals.net.RemoteWorldReadyPayload;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side portal systems. */
public final class PortalClient {

    /**
     * Assigned once by init. runtime(), worlds() and activePrediction() dereference it without a
     * null check, so they need init to have run, while currentSubscription() and instanceOrNull()
     * tolerate null.
     */
    private static PortalClient instance;

    private final PortalWorldRuntime runtime = new PortalWorldRuntime();
    /**
     * Each world id gets its own resources, backed by a render target pool whose allocator makes
     * "Portal" texture targets with an RGBA8 colour and 32-bit float depth format, and frees them
     * by destroying their buffers.
     */
    private final PortalClientWorlds<RenderTarget> worlds = new PortalClientWorlds<>(
            id -> new PortalWorldResources<>(
                    id,
                    new PortalRenderTargetPool<>(new PortalRenderTargetPool.Allocator<>() {
                        @Override
                        public RenderTarget allocate(int w, int h) {
                            return new TextureTarget("Portal", w, h,
                                    com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM,
                                    com.mojang.renderpearl.api.GpuFormat.D32_FLOAT);
                        }

                        @Override
                        public void free(RenderTarget t) {
                            t.destroyBuffers();
                        }
                    }, 3)));
    private final PortalViewEngine renderer = new PortalViewEngine(runtime, worlds);
    private final ClientCrossingPredictor predictor = new ClientCrossingPredictor();
    private final RemotePacketAssembler packets = new RemotePacketAssembler();
    /**
     * Client ticks since connect. It times the predictor, the five-tick subscription cadence, the
     * forty-tick resend and the linger expiry in visibleUntil.
     */
    private long tick;
    /**
     * Subscription revision, -1 until the first subscribe is sent. It rises only when the visible
     * set changes. Ready payloads with a lower revision are ignored, and crossings compare
     * destination readiness against it.
     */
    private int subscription = -1;
    /**
     * Rises on every subscribe message, including periodic resends that keep the same subscription
     * revision.
     */
    private int sequence = -1;
    /**
     * The sorted id list sent with the last subscribe message, compared each cadence to detect
     * changes.
     */
    private List<Identifier> subscribed = List.of();
    // Tick until which each endpoint stays subscribed after it was last visible.
    private final Map<Identifier, Long> visibleUntil = new HashMap<>();
    /**
     * At five ticks per cadence step, an endpoint stays subscribed for 80 cadence steps after it
     * was last requested.
     */
    private static final long SUBSCRIPTION_LINGER_TICKS = 400L;
    // Openings whose surrounding sections still need remeshing.
    private final List<com.melnevex.portals.portal.PortalEndpoint> openingsToRemesh = new ArrayList<>();
    /**
     * Set by the predictor's preview callback and cleared on cancel, confirm and disconnect.
     */
    private ClientCrossingPredictor.State preview;
    /**
     * Hooks the predictor calls to check readiness, send requests and apply or drop its predicted
     * crossing.
     */
    private final ClientCrossingPredictor.Callbacks crossing = new ClientCrossingPredictor.Callbacks() {
        @Override
        public boolean destinationReady(ResourceKey<Level> dim) {
            PortalWorldRuntime.Context c = runtime.get(dim);
            // A dimension with no resident context counts as readiness -1, which is then judged
            // against the current subscription revision.
            int ready = c == null ? -1 : c.readyRevision;
            return PortalReadiness.transferAllowed(ready, subscription);
        }

        @Override
        public void send(CrossingRequestPayload payload) {
            ClientPacketDistributor.sendToServer(payload);
        }

        @Override
        public void preview(ClientCrossingPredictor.State state) {
            preview = state;
        }

        @Override
        public void cancel(ClientCrossingPredictor.State state) {
            preview = null;
        }

        @Override
        public void confirm(ClientCrossingPredictor.State state) {
            preview = null;
            LocalPlayer p = Minecraft.getInstance().player;
            // A confirmation for a dimension the player is no longer in is ignored, leaving the
            // player where the server put them.
            if (p == null || !p.level().dimension().equals(state.dimension())) return;
            p.setPos(state.position().toMinecraft());
            p.setDeltaMovement(state.velocity().toMinecraft());
            p.setYRot(state.yaw());
            p.setXRot(state.pitch());
            // Sets the previous-tick position and rotation to the new values so rendering does not
            // interpolate from the old spot to the portal exit.
            p.setOldPosAndRot();
        }
    };

    private PortalClient() {}

    public static void init(IEventBus bus) {
        // A second call does nothing, so listeners are never registered twice.
        if (instance != null) return;
        instance = new PortalClient();
        // These listeners go on the supplied bus, while the two at the end go on the NeoForge game
        // event bus.
        bus.addListener(PortalPipelines::register);
        bus.addListener(PortalClient::registerPackets);
        bus.addListener(PortalClient::reloadListener);
        bus.addListener(PlanetPresetScreen::register);
        bus.addListener(TallView::addPacks);
        WorldMapClient.init(bus);
        ClientWrapShift.init(bus);
        FarTerrainClient.init(bus);
        PortalCaptureShots.register();
        PortalSeamProbe.register();
        PortalTallProbe.register();
        NeoForge.EVENT_BUS.addListener(PlanetPresetScreen::preferPlanet);
        NeoForge.EVENT_BUS.addListener(PortalInteraction::click);
    }

    public static PortalClient get() {
        return instance;
    }

    public static PortalWorldRuntime runtime() {
        return instance.runtime;
    }

    public static PortalClientWorlds<RenderTarget> worlds() {
        return instance.worlds;
    }

    public static PortalClient instanceOrNull() {
        return instance;
    }

    public static Optional<ClientCrossingPredictor.Prediction> activePrediction() {
        return instance.predictor.activePrediction();
    }

    public static int currentSubscription() {
        return instance == null ? -1 : instance.subscription;
    }

    public static com.melnevex.portals.client.PortalRenderScope.ViewState currentView() {
        return com.melnevex.portals.client.PortalRenderScope.active();
    }

    public static String renderDiagnostics() {
        return PortalRenderDiagnostics.summary();
    }

    /** The full diagnostic readout. */
    public static String diagnosticsReport() {
        // Returns a plain message instead of failing when called before init.
        if (instance == null) return "Portal client is not initialised.";
        PortalRenderScope.ViewState view = currentView();
        StringBuilder sb = new StringBuilder();
        sb.append("Sky fix mixin: ").append(PortalRenderDiagnostics.skyMixinApplied()
                ? "woven" : "NOT WOVEN").append('\n');
        sb.append("Pipelines: ").append(PortalPipelines.isRegistered()
                ? "registered" : "NOT REGISTERED").append('\n');
        sb.append(instance.renderer.status()).append('\n');
        sb.append("Active view: ").append(view == null ? "none"
                : "id=" + view.viewId() + " " + view.dimension()).append('\n');
        sb.append(PortalSeamless.describe());
        sb.append(destinationReport());
        sb.append('\n').append(PortalRenderDiagnostics.summary());
        return sb.toString();
    }

    /**
     * What each opening sees once remote: the destination block at the mapped camera and at
     * its own anchor, plus whether the destination column is even loaded client-side.
     */
    private static String destinationReport() {
        StringBuilder sb = new StringBuilder();
        // Reports only open, linked endpoints that have a partner. A partner whose dimension has
        // no runtime context is reported as not resident.
        for (com.melnevex.portals.portal.PortalEndpoint src : instance.worlds.endpoints()) {
            if (!src.open() || !src.isLinked()) continue;
            var dst = instance.worlds.partnerOf(src.id()).orElse(null);
            if (dst == null) continue;
            PortalWorldRuntime.Context ctx = instance.runtime.get(dst.dimension());
            if (ctx == null) {
                sb.append("\nDestination ").append(dst.id()).append(": not resident");
                continue;
            }
            // The anchor is the block containing the partner frame's origin in the destination
            // level.
            net.minecraft.core.BlockPos anchor = net.minecraft.core.BlockPos
                    .containing(dst.frame().origin().toMinecraft());
            sb.append("\nDestination ").append(dst.id()).append(" @")
                    .append(anchor.toShortString()).append(terrainProbe(ctx,
                            anchor.getX(), anchor.getY(), anchor.getZ()));
            net.minecraft.client.Camera cam = Minecraft.getInstance().gameRenderer.mainCamera();
            if (cam != null && cam.isInitialized()) {
                // Maps the real camera through the source-to-destination frame transform to find
                // where the view would sit on the far side.
                var mapped = com.melnevex.portals.portal.PortalTransform
                        .between(src.frame(), dst.frame())
                        .mapPosition(com.melnevex.portals.portal.Vec3d.of(cam.position()));
                // Floor rather than a cast, so negative coordinates round down: -0.5 becomes -1,
                // not 0.
                int mx = (int) Math.floor(mapped.x()), my = (int) Math.floor(mapped.y()),
                        mz = (int) Math.floor(mapped.z());
                sb.append("\n  camera @").append(mx).append(',').append(my).append(',')
                        .append(mz).append(terrainProbe(ctx, mx, my, mz));
            }
        }
        return sb.toString();
    }

    /** What the destination level actually holds at a point, with its loaded chunk count. */
    private static String terrainProbe(PortalWorldRuntime.Context ctx, int x, int y, int z) {
        net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos(x, y, z);
        // x >> 4 is the chunk coordinate, so x = -1 gives chunk -1. With false the chunk is only
        // looked up, never loaded, and a non-null result means a FULL chunk is present.
        boolean column = ctx.level.getChunkSource().getChunk(x >> 4, z >> 4,
                net.minecraft.world.level.chunk.status.ChunkStatus.FULL, false) != null;
        return " chunks=" + ctx.level.getChunkSource().getLoadedChunksCount()
                + " column=" + (column ? "loaded" : "absent")
                + " block=" + ctx.level.getBlockState(p).getBlock().getName().getString()
                + " below=" + ctx.level.getBlockState(p.below()).getBlock().getName().getString();
    }

    /**
     * Dirty the sections around every queued opening, in the level that holds it, then
     * empty the queue.
     */
    private static void remeshOpenings() {
        // Nothing to do before init or when the queue is empty.
        if (instance == null || instance.openingsToRemesh.isEmpty()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) return; // keep them queued for a connection that has one
        for (com.melnevex.portals.portal.PortalEndpoint ep : instance.openingsToRemesh) {
            net.minecraft.client.multiplayer.ClientLevel lvl = residentLevel(mc, ep.dimension());
            // Endpoints whose dimension is neither current nor resident are skipped, and the clear
            // below still removes them from the queue.
            if (lvl == null) continue;
            // Builds the block-space bounding box of the frame's corners.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (com.melnevex.portals.portal.Vec3d c : ep.frame().corners()) {
                int x = (int) Math.floor(c.x()), y = (int) Math.floor(c.y()), z = (int) Math.floor(c.z());
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
            // Widening by one block on each side takes in sections that merely touch the opening.
            // For example, minX = 16 becomes 15, which is section 0, so section 0 is dirtied even
            // though the opening starts in section 1.
            int sx0 = net.minecraft.core.SectionPos.blockToSectionCoord(minX - 1);
            int sy0 = net.minecraft.core.SectionPos.blockToSectionCoord(minY - 1);
            int sz0 = net.minecraft.core.SectionPos.blockToSectionCoord(minZ - 1);
            int sx1 = net.minecraft.core.SectionPos.blockToSectionCoord(maxX + 1);
            int sy1 = net.minecraft.core.SectionPos.blockToSectionCoord(maxY + 1);
            int sz1 = net.minecraft.core.SectionPos.blockToSectionCoord(maxZ + 1);
            for (int x = sx0; x <= sx1; x++)
                for (int y = sy0; y <= sy1; y++)
                    for (int z = sz0; z <= sz1; z++)
                        lvl.setSectionDirtyWithNeighbors(x, y, z);
        }
        instance.openingsToRemesh.clear();
    }

    /**
     * Move a hand-off set between the two local levels: kept columns are handed off and
     * dropped columns released by {@code from}, adopted columns are taken by {@code to}.
     */
    private static void applyHandoff(com.melnevex.portals.net.SeamlessHandoffPayload h) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        var from = residentLevel(mc, h.from());
        // Only levels whose chunk source is a PortalChunkCache take part in hand-offs. Any other
        // level, or one that is not resident, is left untouched.
        if (from != null && from.getChunkSource() instanceof PortalChunkCache cache) {
            cache.handOff(h.kept(), true);
            // Dropped columns arrive as packed chunk positions and are unpacked before release.
            for (long p : h.dropped())
                cache.releaseVanilla(net.minecraft.world.level.ChunkPos.unpack(p));
        }
        var to = residentLevel(mc, h.to());
        if (to != null && to.getChunkSource() instanceof PortalChunkCache cache)
            cache.handOff(h.adopted(), false);
    }

    /** The current level if it is the given dimension, otherwise the resident remote level, if any. */
    private static ClientLevel residentLevel(Minecraft mc, ResourceKey<Level> dimension) {
        // The current level wins over a runtime context for the same dimension.
        if (mc.level != null && mc.level.dimension().equals(dimension)) return mc.level;
        PortalWorldRuntime.Context ctx = instance.runtime.get(dimension);
        return ctx == null ? null : ctx.level;
    }

    public static void prepareViews(net.minecraft.client.DeltaTracker delta) {
        if (instance != null) instance.renderer.prepare(delta);
    }

    public static void compositeViews() {
        if (instance != null) instance.renderer.compositeMain();
    }

    public static void onOpaqueFeatures(net.neoforged.neoforge.client.event.RenderLevelStageEvent.AfterOpaqueFeatures ev) {
        if (instance != null) instance.renderer.onOpaqueFeatures(ev);
    }

    private static void reloadListener(AddClientReloadListenersEvent event) {
        Identifier id = Identifier.fromNamespaceAndPath("melnevex_portals", "world_resources");
        event.addListener(id, (ResourceManagerReloadListener) manager -> {
            if (instance != null) {
                // A resource reload rebuilds the runtime's world resources and closes the
                // renderer.
                instance.runtime.reload();
                instance.renderer.close();
            }
        });
        // Runs after the cloud renderer and level extractor reloads.
        event.addDependency(net.neoforged.neoforge.client.resources.VanillaClientListeners.CLOUD_RENDERER, id);
        event.addDependency(net.neoforged.neoforge.client.resources.VanillaClientListeners.LEVEL_EXTRACTOR, id);
    }

    private static void registerPackets(RegisterClientPayloadHandlersEvent event) {
        event.register(DimensionCatalogSyncPayload.TYPE, (p, ctx) -> {
            DimensionCatalogSyncPayload payload = (DimensionCatalogSyncPayload) p;
            // The catalog is applied together with its generation, which the worlds object
            // receives alongside the dimension list.
            instance.worlds.applyCatalog(payload.generation(), payload.dimensions());
        });
        event.register(PortalLinkSyncPayload.TYPE, (p, ctx) -> {
            PortalLinkSyncPayload payload = (PortalLinkSyncPayload) p;
            // Remesh around both the old and the new endpoints.
            instance.openingsToRemesh.addAll(instance.worlds.endpoints());
            instance.worlds.applyLinks(payload.generation(), payload.endpoints());
            instance.openingsToRemesh.addAll(instance.worlds.endpoints());
            remeshOpenings();
        });
        event.register(RemoteDimensionDescriptorPayload.TYPE, (p, ctx) -> {
            RemoteDimensionDescriptorPayload payload = (RemoteDimensionDescriptorPayload) p;
            // When the runtime does not accept the descriptor, no ready reply is sent.
            if (!instance.runtime.describe(payload)) return;
            List<Identifier> dims = payload.dimensions().stream().map(d -> d.dimension().identifier()).toList();
            // Replies in batches of at most 256 ids. For example, 600 dimensions go out as 0–255,
            // 256–511 and 512–599, each flagged true.
            for (int i = 0; i < dims.size(); i += 256)
                ClientPacketDistributor.sendToServer(new DimensionReadyPayload(payload.generation(), dims.subList(i, Math.min(dims.size(), i + 256)), true));
        });
        event.register(RemoteWorldPacketPayload.TYPE, (p, ctx) -> {
            RemoteWorldPacketPayload payload = (RemoteWorldPacketPayload) p;
            // The assembler yields bytes only once a packet is complete, and only then are they
            // passed to the runtime for that dimension.
            instance.packets.accept(payload).ifPresent(bytes -> instance.runtime.accept(payload.dimension(), bytes));
        });
        event.register(RemoteWorldEnvironmentPayload.TYPE, (p, ctx) -> {
            RemoteWorldEnvironmentPayload payload = (RemoteWorldEnvironmentPayload) p;
            // obtain may return null, in which case the environment update is dropped.
            PortalWorldRuntime.Context world = instance.runtime.obtain(payload.dimension());
            if (world == null) return;
            world.level.setTimeFromServer(payload.gameTime());
            world.level.setRainLevel(payload.rainLevel());
            world.level.setThunderLevel(payload.thunderLevel());
            // The tick cache is invalidated before the sky brightness is recomputed, so the new
            // time and weather are seen.
            world.level.environmentAttributes().invalidateTickCache();
            world.level.updateSkyBrightness();
            instance.runtime.touch(world);
        });
        event.register(RemoteWorldReadyPayload.TYPE, (p, ctx) -> {
            RemoteWorldReadyPayload payload = (RemoteWorldReadyPayload) p;
            // Stale readiness is dropped. With subscription 5, a revision 4 message is ignored,
            // while 5 or higher is accepted, recorded and acknowledged.
            if (payload.revision() < instance.subscription) return;
            PortalWorldRuntime.Context world = instance.runtime.obtain(payload.dimension());
            if (world == null) return;
            world.readyRevision = payload.revision();
            instance.worlds.markReady(payload.dimension().identifier());
            // The acknowledgement echoes the same dimension and revision.
            ClientPacketDistributor.sendToServer(new RemoteWorldAckPayload(payload.dimension(), payload.revision()));
        });
        event.register(CrossingResultPayload.TYPE, (p, ctx) -> {
            CrossingResultPayload payload = (CrossingResultPayload) p;
            // Seamless transfers consume the result themselves; otherwise the predictor does.
            if (!PortalSeamless.onResult(payload.result()))
                instance.predictor.accept(payload.result(), instance.tick, instance.crossing);
        });
        event.register(PortalTravelBeginPayload.TYPE, (p, ctx) ->
                PortalTravel.begin((PortalTravelBeginPayload) p));
        event.register(com.melnevex.portals.net.SeamlessHandoffPayload.TYPE, (p, ctx) ->
                applyHandoff((com.melnevex.portals.net.SeamlessHandoffPayload) p));
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        PortalClient client = instance;
        Minecraft mc = Minecraft.getInstance();
        // Skips the tick until init has run and a level, a player and a connection all exist.
        if (client == null || mc.level == null || mc.player == null || mc.getConnection() == null) return;
        // The resolver lets the light bridge reach endpoints in both the current level and any
        // resident remote level.
        PortalLightBridge.onClientTick(client.worlds.endpoints(),
                // Resolves a dimension to the current level or a resident remote level.
                dim -> {
                    if (mc.level != null && mc.level.dimension().equals(dim)) return mc.level;
                    PortalWorldRuntime.Context ctx = client.runtime.get(dim);
                    return ctx == null ? null : ctx.level;
                });
        // Queued openings that could not be remeshed earlier, for lack of a level, are retried
        // here.
        if (!client.openingsToRemesh.isEmpty()) remeshOpenings();
        client.tick++;
        client.runtime.tick();
        PortalInteraction.tick(mc);
        client.worlds.setCurrentDimension(mc.level.dimension());
        // Runs after the tick counter is incremented, so the predictor sees this tick's number.
        client.predictor.tick(client.tick, client.crossing);
        // Subscription work runs on every fifth tick only.
        if (client.tick % 5 != 0) return;
        Vec3d eye = Vec3d.of(mc.player.getEyePosition());
        // Endpoints within 32 blocks count as visible even outside the camera view;
        // at most eight are requested, nearest first.
        List<Identifier> requested = client.worlds.endpoints().stream()
                .filter(p -> p.dimension().equals(mc.level.dimension()) && p.open() && p.isLinked())
                .filter(p -> p.center().subtract(eye).lengthSquared() < 1024
                        || PortalViewEngine.visible(p.frame(), mc.gameRenderer.mainCamera()))
                .sorted(Comparator.comparingDouble(p -> p.center().subtract(eye).lengthSquared()))
                .limit(8)
                .map(PortalEndpoint::id).sorted(Comparator.comparing(Identifier::toString))
                .toList();
        // Every open, linked endpoint in the current dimension, used to drop lingering entries
        // whose endpoint has closed, unlinked or left this dimension.
        Set<Identifier> current = new HashSet<>();
        for (PortalEndpoint p : client.worlds.endpoints())
            if (p.dimension().equals(mc.level.dimension()) && p.open() && p.isLinked())
                current.add(p.id());
        // Drops entries that have expired or whose endpoint is no longer current.
        client.visibleUntil.entrySet().removeIf(e -> e.getValue() < client.tick || !current.contains(e.getKey()));
        // Each requested endpoint's linger deadline is pushed 400 ticks past now.
        for (Identifier id : requested) client.visibleUntil.put(id, client.tick + SUBSCRIPTION_LINGER_TICKS);
        // Insertion order keeps the requested endpoints first, so lingering ones only fill the
        // space that remains.
        LinkedHashSet<Identifier> retained = new LinkedHashSet<>(requested);
        // Top up with recently visible endpoints, up to eight in total.
        client.visibleUntil.entrySet().stream()
                .sorted(Map.Entry.<Identifier, Long>comparingByValue().reversed())
                .map(Map.Entry::getKey)
                .limit(8)
                .forEach(id -> {
                    // Candidates come newest deadline first, and the size check stops the set at
                    // eight even though requested ids reappear in the stream.
                    if (retained.size() < 8)
                        retained.add(id);
                });
        // Sorting by id string makes the comparison with the previous list independent of order.
        List<Identifier> visible = retained.stream().sorted(Comparator.comparing(Identifier::toString)).toList();
        // Sends when the set changed, when the tick is a multiple of 40, or when nothing has been
        // sent yet. Because this code only runs on multiples of five, the forty-tick case is
        // reached. At tick 40 with an unchanged set, the same subscription is resent with the next
        // sequence number.
        if (!visible.equals(client.subscribed) || client.tick % 40 == 0 || client.subscription < 0) {
            // The subscription revision rises only for a changed set or the first send, never for
            // a periodic resend.
            if (!visible.equals(client.subscribed) || client.subscription < 0) client.subscription++;
            client.subscribed = visible;
            client.sequence++;
            ClientPacketDistributor.sendToServer(new PortalViewSubscribePayload(client.sequence, client.subscription, visible, 4));
        }
    }

    public static void onClientDisconnect() {
        if (instance == null) return;
        PortalClient client = instance;
        // Lights are cleared first, while runtime contexts still exist for the resolver to find.
        PortalLightBridge.clear(true, dim -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.level.dimension().equals(dim)) return mc.level;
            PortalWorldRuntime.Context ctx = client.runtime.get(dim);
            return ctx == null ? null : ctx.level;
        });
        instance.renderer.close();
        instance.runtime.close();
        instance.worlds.clear();
        instance.packets.clear();
        instance.predictor.reset();
        PortalSeamless.reset();
        instance.openingsToRemesh.clear();
        instance.preview = null;
        instance.tick = 0;
        // Set back to -1 so the next connection's first subscribe increments it to 0.
        instance.subscription = -1;
        instance.sequence = -1;
        instance.subscribed = List.of();
        instance.visibleUntil.clear();
        // Interaction state is reset last, after every portal subsystem and counter above has been
        // cleared.
        PortalInteraction.reset();
    }
}
