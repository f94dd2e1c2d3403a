/*
 * Turns a player's first use of a tiered machine into a recorded first. Placement events capture
 * stamps from the held item, put them back on the new block, and add a Watch keyed by level and
 * packed position. Every CHECK_EVERY ticks, levelTick checks the watched blocks and calls
 * firstLight for those that run. reach is the single path for both beats: it records in the ledger
 * held by TierFirstsData, stamps the place, announces, sends or stores the toast, marks the data
 * dirty and notifies listeners. Breaking a stamped machine moves its stamps onto the dropped item.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.parts.Companies;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Reaching an age first. When a player places (or rebuilds) a tiered machine
 * of an age they have not reached, the machine is watched; the first time it
 * runs (its LIT state comes on, outside a rebuild) the player reaches that
 * age's first light. The moment goes in the ledger, stamps the machine (the
 * stamp follows the machine's item when it is broken and placed again), is
 * announced to the server when the {@link #ANNOUNCE} rule is on, and toasts
 * on the player's screen (or waits until they are back).
 */
public final class TierFirsts {

    /** Whether reaching an age first is announced in chat. */
    public static final GameRule<Boolean> ANNOUNCE = new GameRule<>(
            GameRuleCategory.CHAT, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of());

    /** What happened when someone reached a first. */
    public record Reached(FirstsLedger.Moment moment, boolean stamped, @Nullable Component announcement) {}

    /**
     * One watched machine: who placed it, the company name to credit, and the tier it had when
     * watched, which is used to tell whether the block has changed.
     */
    private record Watch(UUID player, String maker, Tier tier) {}

    /** How often watched machines are looked at, in ticks. */
    private static final int CHECK_EVERY = 5;

    /**
     * Weakly keyed by level, so a level that is no longer referenced drops its watches; the inner
     * keys are BlockPos.asLong values.
     */
    private static final Map<Level, Map<Long, Watch>> WATCHED = new java.util.WeakHashMap<>();
    /**
     * Copy-on-write, so a listener may unregister itself, or register another, while reach is
     * looping over the list.
     */
    private static final List<Consumer<Reached>> LISTENERS = new CopyOnWriteArrayList<>();
    /** Stamps a player is about to place, captured from the held item before the placement. */
    private static final Map<UUID, FirstStamps> PENDING = new HashMap<>();

    private TierFirsts() {
    }

    /**
     * Payload registration goes on the mod bus and game events on the NeoForge bus. The static
     * maps are cleared when the server stops, so watches and pending stamps from one world never
     * carry into the next.
     */
    public static void install(IEventBus modBus) {
        modBus.addListener(TierFirsts::payloads);
        NeoForge.EVENT_BUS.addListener(TierFirsts::levelTick);
        NeoForge.EVENT_BUS.addListener(TierFirsts::placed);
        NeoForge.EVENT_BUS.addListener(TierFirsts::aboutToPlace);
        NeoForge.EVENT_BUS.addListener(TierFirsts::drops);
        NeoForge.EVENT_BUS.addListener(TierFirsts::loggedIn);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            WATCHED.clear();
            PENDING.clear();
        });
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TierFirstsPayload.TYPE, TierFirstsPayload.STREAM_CODEC);
    }

    /** Hears every first reached; run the returned action to stop listening. */
    public static Runnable listen(Consumer<Reached> listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    // ---- watching ----

    private static @Nullable Tier tierOf(BlockState state) {
        // Null for any block that is not a TieredBlock, which callers treat as not a machine.
        return state.getBlock() instanceof TieredBlock tiered ? tiered.tier() : null;
    }

    /** Watches the machine at pos for the player, unless they already have its age. */
    public static void watch(Level level, BlockPos pos, ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return;
        Tier tier = tierOf(level.getBlockState(pos));
        if (tier == null) return;
        // A player who already has first light of this tier is never watched, so their machines
        // cost no checks.
        if (TierFirstsData.of(server.getServer()).ledger().has(player.getUUID(), tier, FirstsLedger.Beat.FIRST_LIGHT)) {
            return;
        }
        // put replaces any watch at the same position, so the latest placer is the one credited.
        WATCHED.computeIfAbsent(level, l -> new HashMap<>())
                .put(pos.asLong(), new Watch(player.getUUID(), Companies.nameOf(player), tier));
    }

    public static boolean watching(Level level, BlockPos pos) {
        Map<Long, Watch> map = WATCHED.get(level);
        return map != null && map.containsKey(pos.asLong());
    }

    private static void levelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Map<Long, Watch> map = WATCHED.get(level);
        // Runs only on game times divisible by 5, such as 100 and 105; levels with nothing watched
        // return at once.
        if (map == null || map.isEmpty() || level.getGameTime() % CHECK_EVERY != 0) return;
        List<Map.Entry<Long, Watch>> due = new ArrayList<>();
        for (Iterator<Map.Entry<Long, Watch>> it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Watch> e = it.next();
            BlockPos pos = BlockPos.of(e.getKey());
            // Unloaded positions stay watched and are checked again once loaded.
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            Tier now = tierOf(state);
            // The machine is gone or is another age now: stop watching it.
            if (now != e.getValue().tier()) {
                it.remove();
                continue;
            }
            if (running(level, pos, state)) due.add(e);
        }
        // Firing happens after the iteration because firstLight also removes from this map, which
        // would break the iterator if done inside the loop.
        for (Map.Entry<Long, Watch> e : due) {
            // Removed before firstLight, so the watch ends even when the player already had this
            // first and reach returns null.
            map.remove(e.getKey());
            Watch w = e.getValue();
            firstLight(level, BlockPos.of(e.getKey()), w.player(), w.maker());
        }
    }

    /** Lit, and not rebuilding. */
    private static boolean running(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.hasProperty(BlockStateProperties.LIT) || !state.getValue(BlockStateProperties.LIT)) return false;
        // A lit block whose entity is not a TieredMachine counts as running; a TieredMachine
        // counts only while its rebuild is not active.
        return !(level.getBlockEntity(pos) instanceof TieredMachine machine) || !machine.rebuild().active();
    }

    // ---- the moments ----

    /**
     * The player reaches first light of the age of the machine at pos.
     * Empty when there is no tiered machine there or the player already had it.
     */
    public static Optional<Reached> firstLight(ServerLevel level, BlockPos pos, UUID player, String maker) {
        BlockState state = level.getBlockState(pos);
        Tier tier = tierOf(state);
        if (tier == null) return Optional.empty();
        // The icon is the block item's registry id as text, carried in the notice for the toast.
        String icon = String.valueOf(BuiltInRegistries.ITEM.getKey(state.getBlock().asItem()));
        Reached r = reach(level, player, maker, tier, FirstsLedger.Beat.FIRST_LIGHT, icon, pos);
        // The watch is cleared only when a first was actually recorded, which covers callers that
        // reach this method without going through levelTick.
        if (r != null) {
            Map<Long, Watch> map = WATCHED.get(level);
            if (map != null) map.remove(pos.asLong());
        }
        return Optional.ofNullable(r);
    }

    /** The player's showpiece of an age (a pile going critical...); nothing is stamped. */
    public static Optional<Reached> showpiece(ServerLevel level, UUID player, String maker, Tier tier) {
        return Optional.ofNullable(reach(level, player, maker, tier, FirstsLedger.Beat.SHOWPIECE, "", null));
    }

    private static @Nullable Reached reach(ServerLevel level, UUID player, String maker, Tier tier,
                                           FirstsLedger.Beat beat, String icon, @Nullable BlockPos stampAt) {
        MinecraftServer server = level.getServer();
        TierFirstsData data = TierFirstsData.of(server);
        FirstsLedger.Moment moment = new FirstsLedger.Moment(player, maker, tier, beat, level.getGameTime());
        // Recording comes first. A null notice means the player already had this first, and then
        // nothing is stamped, announced, sent or passed to listeners.
        FirstsLedger.Notice notice = data.ledger().record(moment, icon);
        if (notice == null) return null;

        boolean stamped = false;
        if (stampAt != null) {
            String place = place(level, stampAt);
            // Adds to any stamps already at the place, so a machine that carries stamps keeps them
            // and gains one more.
            data.setStamps(place, data.stamps(place).with(new FirstStamps.Stamp(tier, maker, beat)));
            stamped = true;
        }

        Component announcement = null;
        if (level.getGameRules().get(ANNOUNCE)) {
            // Three message keys: first light as a server first, first light someone else reached
            // before, and any showpiece. Each gets the maker and the tier's age as arguments.
            String key = beat == FirstsLedger.Beat.FIRST_LIGHT
                    ? (notice.serverFirst() ? "message.melnevex_tech.first.server" : "message.melnevex_tech.first")
                    : "message.melnevex_tech.showpiece";
            announcement = Component.translatable(key, maker, tier.age());
            server.getPlayerList().broadcastSystemMessage(announcement, false);
        }

        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) {
            // The mask is read after record, so it already includes the tier just reached.
            PacketDistributor.sendToPlayer(online, new TierFirstsPayload(
                    data.ledger().reachedMask(player), List.of(notice)));
        } else {
            // Offline players get the notice on their next login, through loggedIn.
            data.ledger().keepUnseen(player, notice);
        }
        // Marked dirty on every recorded first, because the ledger changed even when no stamp was
        // made.
        data.setDirty();

        Reached reached = new Reached(moment, stamped, announcement);
        for (Consumer<Reached> l : LISTENERS) l.accept(reached);
        return reached;
    }

    // ---- stamps ----

    private static String place(Level level, BlockPos pos) {
        // The dimension id, "@", then x,y,z, so the same coordinates in two dimensions give
        // different keys.
        return level.dimension().identifier() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** The stamps on the machine at pos. */
    public static FirstStamps stampsAt(Level level, BlockPos pos) {
        // Client levels have no access to the saved data here, so they always see EMPTY.
        if (!(level instanceof ServerLevel server)) return FirstStamps.EMPTY;
        return TierFirstsData.of(server.getServer()).stamps(place(level, pos));
    }

    /** The stamps go with the machine's own item when it drops. */
    private static void drops(BlockDropsEvent event) {
        ServerLevel level = event.getLevel();
        TierFirstsData data = TierFirstsData.of(level.getServer());
        String place = place(level, event.getPos());
        FirstStamps stamps = data.stamps(place);
        // Most broken blocks carry no stamps and return here without touching the drops.
        if (stamps.isEmpty()) return;
        // The place is cleared before the drops are searched, so the stamps leave the world
        // whichever drop receives them.
        data.setStamps(place, FirstStamps.EMPTY);
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            // Only the first drop that is this block's own item gets the stamps; other drops stay
            // unchanged.
            if (stack.is(event.getState().getBlock().asItem())) {
                stack.set(TierContent.FIRST_STAMPS.get(), stamps);
                drop.setItem(stack);
                return;
            }
        }
    }

    /** Before a placement: remember the stamps on what the player holds. */
    private static void aboutToPlace(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        ItemStack held = player.getItemInHand(event.getHand());
        FirstStamps stamps = held.getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY);
        // An unstamped held item clears any older pending entry, so stale stamps from an earlier
        // click never reach this placement.
        if (stamps.isEmpty()) PENDING.remove(player.getUUID());
        else PENDING.put(player.getUUID(), stamps);
    }

    /** After a placement: put carried stamps back on the machine, and watch it. */
    private static void placed(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = event.getPos();
        // Consumes the entry captured by aboutToPlace; removing it means one right-click's stamps
        // apply to at most one placement.
        FirstStamps carried = PENDING.remove(player.getUUID());
        if (carried == null) {
            // Without a captured entry, a hand holding the placed block's item is used instead,
            // checking the main hand first.
            for (var hand : net.minecraft.world.InteractionHand.values()) {
                ItemStack held = player.getItemInHand(hand);
                if (held.is(event.getPlacedBlock().getBlock().asItem())) {
                    carried = held.getOrDefault(TierContent.FIRST_STAMPS.get(), FirstStamps.EMPTY);
                    break;
                }
            }
        }
        // Stamps are stored only for tiered blocks. The watch below is tried for every placement,
        // and watch itself skips blocks that are not tiered.
        if (carried != null && !carried.isEmpty() && tierOf(event.getPlacedBlock()) != null) {
            TierFirstsData.of(level.getServer()).setStamps(place(level, pos), carried);
        }
        watch(level, pos, player);
    }

    /** Firsts reached while away toast when the player is back. */
    private static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        TierFirstsData data = TierFirstsData.of(player.level().getServer());
        List<FirstsLedger.Notice> notices = data.ledger().takeUnseen(player.getUUID());
        // takeUnseen changed the ledger, so it must be saved again.
        if (!notices.isEmpty()) data.setDirty();
        // Sent even when there are no notices, so the client gets the current reached mask on
        // every login.
        PacketDistributor.sendToPlayer(player, new TierFirstsPayload(
                data.ledger().reachedMask(player.getUUID()), notices));
    }
}
