package com.melnevex.core.sight;

import com.melnevex.core.magic.Tuft;
import com.melnevex.core.material.DowsingGoggles;
import com.melnevex.core.material.DowsingGogglesItem;
import com.melnevex.core.material.DowsingGogglesScan;
import com.melnevex.core.material.DowsingTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;

/**
 * Sight, the ore dowsing a player can switch on (see {@link SightSettings}).
 *
 * <p>While a player has Sight on, the server periodically scans the sections around them for the ores
 * they watch, charges the look in tufts, and sends the client the outlines and haze to draw in each
 * ore's colour.
 */
@Mod("melnevex_core")
public final class Sight {
    /** Payload protocol version. */
    private static final String PAYLOADS = "1";

    /** Fallback outline colour for a tag no known ore claims. */
    static final int LENS_COLOR = -15542;

    /** Retry interval while Sight cannot cast for lack of fuel. */
    static final int DIM_RETRY_TICKS = 10;

    /** What each player has switched on, how long until the next look, and what is on their screen. */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** Per level, the index of discovered ore sections, all players sharing. */
    private static final Map<ServerLevel, Cache> CACHES = new WeakHashMap<>();

    record Watch(TagKey<Block> tag, int color) {}

    /**
     * Blocks are packed block positions and cells are packed 4-block cell positions, kept so
     * marked can answer without scanning again.
     */
    private record Shown(TagKey<Block> tag, Set<Long> blocks, Set<Long> cells) {}

    /** The section index of one level and when it was last pruned. */
    private static final class Cache {
        final SightIndex<TagKey<Block>> index = new SightIndex<>();
        long pruned;
    }

    /** A player's settings, look schedule, last status sent and what is currently shown to them. */
    private static final class State {
        SightSettings settings = SightSettings.OFF;
        /**
         * Compared against the player's tickCount, so 0 means the look is due on the next tick.
         */
        int nextLook;
        /**
         * The last status actually sent; a status equal to it is not resent.
         */
        SightPayloads.@Nullable Status told;
        boolean glowing;
        List<Shown> shown = List.of();
        @Nullable ResourceKey<Level> shownIn;
    }

    public Sight(IEventBus bus) {
        bus.addListener(Sight::registerPayloads);
        NeoForge.EVENT_BUS.addListener(Sight::tick);
        NeoForge.EVENT_BUS.addListener(Sight::onBreak);
        // Only the player's own state is dropped on logout; the shared per-level caches stay.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> STATES.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> reset());
        SightGameTests.install(bus);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(PAYLOADS);
        registrar.playToServer(SightPayloads.Settings.TYPE, SightPayloads.Settings.STREAM_CODEC, Sight::onSettings);
        registrar.playToClient(SightPayloads.Glow.TYPE, SightPayloads.Glow.STREAM_CODEC);
        registrar.playToClient(SightPayloads.Status.TYPE, SightPayloads.Status.STREAM_CODEC);
    }

    private static void onSettings(SightPayloads.Settings payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Applied on the main thread, since the payload arrives on the network thread and the
            // state maps are plain hash maps.
            context.enqueueWork(() -> set(player, payload.settings()));
        }
    }

    /** Applies a player's choices and schedules a look on the next tick. */
    public static void set(ServerPlayer player, SightSettings settings) {
        State st = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        st.settings = settings;
        // Also restarts the schedule after a dim retry, so a change of settings takes effect
        // without waiting.
        st.nextLook = 0;
    }

    /** What {@code player} last switched on, or {@link SightSettings#OFF}. */
    public static SightSettings settings(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? SightSettings.OFF : st.settings;
    }

    /** Clears everything, so a world never shows another's discoveries. */
    private static void reset() {
        STATES.clear();
        CACHES.clear();
    }

    /** Forgets cached sections only, so the next look re-checks the world. */
    static void forgetSections() { CACHES.clear(); }

    /** Looks right now, if the player has Sight state. */
    public static void lookNow(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        if (st != null) look(player, st);
    }

    static SightPayloads.@Nullable Status told(ServerPlayer player) {
        State st = STATES.get(player.getUUID());
        return st == null ? null : st.told;
    }

    /** A broken block drops its section from the level's index, so the next look reads it again. */
    private static void onBreak(BreakBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Cache cache = CACHES.get(level);
        // Drops the whole section containing the block, not just the block itself.
        if (cache != null) cache.index.forget(SectionPos.asLong(event.getPos()));
    }

    /** Looks whenever the player's next look is due. */
    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        State st = STATES.get(player.getUUID());
        // A schedule further ahead than one look interval belongs to an earlier entity whose tick count was higher.
        if (st != null && (player.tickCount >= st.nextLook || st.nextLook - player.tickCount > 40)) look(player, st);
    }

    /**
     * What this player is watching for: the ores their settings allow at this level, plus the goggles'
     * tuning when worn and not already among them.
     */
    static List<Watch> watching(SightSettings settings, int level, boolean goggles, ItemStack head) {
        List<Watch> watch = new ArrayList<>();
        for (SightOre ore : settings.allowed(level, SightRules.maxOres(level))) watch.add(new Watch(ore.tag(), ore.color()));
        if (goggles) {
            DowsingGogglesItem.tuning(head).map(DowsingTarget::ores).ifPresent(tag -> {
                if (watch.stream().noneMatch(w -> w.tag().equals(tag))) watch.add(new Watch(tag, colorOf(tag)));
            });
        }
        return watch;
    }

    private static int colorOf(TagKey<Block> tag) {
        for (SightOre ore : SightOre.ALL) if (ore.tag().equals(tag)) return ore.color();
        return LENS_COLOR;
    }

    private static void look(ServerPlayer player, State st) {
        SightProgress progress = SightProgress.get();
        // Settings may ask for more than the current level allows; watching trims the ores to the
        // level's allowance.
        int level = SightRules.clamp(progress.level(player));
        ItemStack head = player.getItemBySlot(EquipmentSlot.HEAD);
        boolean goggles = head.getItem() instanceof DowsingGogglesItem;
        int reach = SightRules.reach(level, goggles);
        int most = SightRules.maxOres(level);
        // Spectators, and players with Sight switched off, always see nothing and pay nothing.
        List<Watch> watch = st.settings.enabled() && !player.isSpectator()
                ? watching(st.settings, level, goggles, head) : List.of();

        // Looks recur every 40 ticks unless a failed payment sets the shorter retry below.
        st.nextLook = player.tickCount + 40;

        if (watch.isEmpty()) {
            clear(player, st);
            status(player, st, new SightPayloads.Status(level, reach, most, 0F, false, goggles));
            return;
        }

        double drain = SightRules.drain(reach, watch.size(), level, goggles, progress.discount(player));
        // Payment is taken before scanning, so a look the player cannot afford draws nothing and
        // clears what was shown.
        if (!Tuft.spend(player, SightRules.lookCost(drain))) {
            clear(player, st);
            st.nextLook = player.tickCount + DIM_RETRY_TICKS;
            status(player, st, new SightPayloads.Status(level, reach, most, (float) drain, true, goggles));
            return;
        }

        show(player, st, watch, reach, SightRules.outline(level, goggles));
        status(player, st, new SightPayloads.Status(level, reach, most, (float) drain, false, goggles));
    }

    /** Scans the sections around the player for each watched ore and sends the outlines and haze found. */
    private static void show(ServerPlayer player, State st, List<Watch> watch, int reach, int outline) {
        ServerLevel world = player.level();
        // The cache is keyed weakly by level, so an unloaded level's index can be collected
        // without an explicit removal.
        Cache cache = CACHES.computeIfAbsent(world, key -> new Cache());
        long now = world.getGameTime();
        // Prune stale index entries at most every 400 ticks.
        if (now - cache.pruned >= 400L) {
            cache.index.prune(now);
            cache.pruned = now;
        }

        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        // The section order is computed once and shared by every watched ore; the build budget is shared too.
        long[][] order = SightScan.sections(eyes.getX(), eyes.getY(), eyes.getZ(), reach,
                world.getMinSectionY(), world.getMaxSectionY());
        // A one-element array so each scan can lower the shared budget and the next ore sees what
        // is left.
        int[] build = {64};
        List<SightPayloads.Group> groups = new ArrayList<>(watch.size());
        List<Shown> shown = new ArrayList<>(watch.size());
        for (Watch w : watch) {
            DowsingGogglesScan.Result found = SightScan.scan(cache.index, w.tag(),
                    (sx, sy, sz) -> DowsingGoggles.section(world, w.tag(), sx, sy, sz), now, build, order,
                    eyes.getX(), eyes.getY(), eyes.getZ(), reach, outline, 64, 96);
            groups.add(new SightPayloads.Group(w.color(), found.outlines(), found.haze()));
            Set<Long> blocks = new HashSet<>();
            Set<Long> cells = new HashSet<>();
            for (BlockPos p : found.outlines()) blocks.add(p.asLong());
            for (BlockPos p : found.haze()) cells.add(cellOf(p));
            shown.add(new Shown(w.tag(), blocks, cells));
        }
        // What is shown is replaced on every look, and the dimension is noted so marked can reject
        // positions in another world.
        st.shown = shown;
        st.shownIn = world.dimension();
        st.glowing = true;
        send(player, new SightPayloads.Glow(groups));
    }

    /** Takes the outlines back (only if there are any to take). */
    private static void clear(ServerPlayer player, State st) {
        st.shown = List.of();
        st.shownIn = null;
        // Sends the empty glow only when something was on screen, so repeated clears do not send
        // traffic each look.
        if (st.glowing) {
            st.glowing = false;
            send(player, new SightPayloads.Glow(List.of()));
        }
    }

    private static void status(ServerPlayer player, State st, SightPayloads.Status status) {
        if (status.equals(st.told)) return;
        st.told = status;
        send(player, status);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Skips clients without this channel, so a client without the payloads is never sent one.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Whether {@code state} at {@code pos} is one the player is being shown, either as an outlined block
     * or inside a shown haze cell.
     */
    public static boolean marked(ServerPlayer player, BlockPos pos, BlockState state) {
        State st = STATES.get(player.getUUID());
        if (st == null || st.shown.isEmpty()) return false;
        // An outline shown in another world keeps nothing in this one safe.
        if (!player.level().dimension().equals(st.shownIn)) return false;

        long block = pos.asLong();
        long cell = cellOf(pos);
        for (Shown s : st.shown) {
            // The block state must still match the ore tag; being inside a shown cell alone is not
            // enough.
            if (state.is(s.tag()) && (s.blocks().contains(block) || s.cells().contains(cell))) return true;
        }
        return false;
    }

    /** Breaks the world into 4-block cells, so a break near a field can be matched to it. */
    static long cellOf(BlockPos pos) {
        final int c = 4;
        // floorDiv keeps negative coordinates in the right cell: x -1 gives cell -1, not 0, so
        // -4..-1 share a cell.
        return BlockPos.asLong(Math.floorDiv(pos.getX(), c), Math.floorDiv(pos.getY(), c), Math.floorDiv(pos.getZ(), c));
    }
}
