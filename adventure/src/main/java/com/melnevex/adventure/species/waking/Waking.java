package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesLook;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Offer and waking machinery. */
public final class Waking {
    /** Kinship level at which the player is warned. */
    public static final int WARN_LEVEL = 4;

    /**
     * Kinship level at which the world wakes a player who never chose, or forces a fresh choice on
     * one who did.
     */
    public static final int WORLD_WAKES_AT = 5;

    /** Ticks after login before the offer is sent. */
    static final int OFFER_DELAY = 80;

    /** Minimum ticks between re-offers. */
    static final int REOFFER_TICKS = 200;

    public static final String WOKE_ONCE = "waking_once";

    public static final String WARNED = "waking_warned";

    /** One deferred offer: due tick, and whether it is the first offer. */
    private record Pending(long due, boolean first) {}

    /**
     * Plain maps are used on the assumption that all reads and writes happen on the server thread,
     * inside events and ticks.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Players with the waking screen open. */
    private static final Set<UUID> SCREENS = new HashSet<>();

    /** Last game time an offer was sent, to hold the re-offer clock. */
    private static final Map<UUID, Long> LAST_OFFER = new HashMap<>();

    /** Mod-bus wiring. */
    public static void registerMod(IEventBus modBus) {
        WakingCeremony.registerMod(modBus);
        modBus.addListener(WakingGameTests::registerFunctions);
        modBus.addListener(WakingGameTests::registerTests);
    }

    /** Game-bus wiring. */
    public static void registerGame() {
        OmenRules.register();
        KinshipTracker.register();
        WakingCeremony.registerGame();
        NeoForge.EVENT_BUS.addListener(
                PlayerEvent.PlayerLoggedInEvent.class, Waking::login);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            UUID id = e.getEntity().getUUID();
            PENDING.remove(id);
            SCREENS.remove(id);
            LAST_OFFER.remove(id);
        });
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, Waking::tick);
    }

    /** True once this player is woken or has woken before. */
    public static boolean wokeOnce(SpeciesState state) {
        return state.woken() || state.data().getBooleanOr(WOKE_ONCE, false);
    }

    /** Opens the waking screen on the client, remembering when. */
    public static void offer(ServerPlayer player, boolean first) {
        // Stamped before sending so the re-offer clock runs even if the client lacks the channel
        // and gets nothing.
        LAST_OFFER.put(player.getUUID(), player.level().getGameTime());
        send(player, new AdventureNetwork.OpenWaking(first));
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Sends only to clients that registered the channel; others are skipped without error.
        if (player.connection != null
                && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SpeciesState state = SpeciesData.state(player);
        if (state.woken()) {
            // Restore the look of the woken species.
            SpeciesData.setLook(player, new SpeciesLook(state.species(), state.coat()));
            return;
        }
        // A player who woke before but is now unwoken at WORLD_WAKES_AT must pick again, even
        // though already offered.
        boolean mustChoose = wokeOnce(state)
                && KinshipTracker.level(player) >= WORLD_WAKES_AT;
        if (!state.offered() || mustChoose) {
            PENDING.put(player.getUUID(),
                    new Pending(player.level().getGameTime() + OFFER_DELAY, !state.offered()));
        }
    }

    /** Tracks whether the player has the waking screen open. */
    public static void screen(ServerPlayer player, boolean open) {
        if (!open) {
            SCREENS.remove(player.getUUID());
            return;
        }
        SpeciesState state = SpeciesData.state(player);
        if (state.woken()) return;
        SCREENS.add(player.getUUID());
        // An open screen supersedes any deferred offer, so the screen is not opened a second time.
        PENDING.remove(player.getUUID());
        if (!state.offered()) {
            SpeciesData.set(player, state.withOffered());
        }
        preview(player);
    }

    /** Sends the open screen the omen the player would get right now. */
    private static void preview(ServerPlayer player) {
        send(player, new AdventureNetwork.OmenPreview(OmenRules.evaluate(player).id()));
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!PENDING.isEmpty()) {
            // Send the deferred offers that are due.
            for (Map.Entry<UUID, Pending> entry : new ArrayList<>(PENDING.entrySet())) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) {
                    // Players no longer online lose their deferred offer.
                    PENDING.remove(entry.getKey());
                    continue;
                }
                if (player.level().getGameTime() < entry.getValue().due()) continue;
                PENDING.remove(entry.getKey());
                // The due entry is always removed; it is sent only if the player is still unwoken
                // and not in a ceremony.
                if (!SpeciesData.state(player).woken()
                        && !WakingCeremony.active(player)) {
                    offer(player, entry.getValue().first());
                }
            }
        }
        // Refreshed once every 20 server ticks so the preview follows the player's surroundings.
        if (server.getTickCount() % 20 == 0 && !SCREENS.isEmpty()) {
            // Drop players who left or have woken; refresh the rest.
            for (UUID id : new ArrayList<>(SCREENS)) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null || SpeciesData.state(player).woken()) {
                    SCREENS.remove(id);
                } else {
                    preview(player);
                }
            }
        }
    }

    /** Once-a-second check for the warning, the world waking and re-offers. */
    static void second(ServerPlayer player) {
        SpeciesState state = SpeciesData.state(player);
        if (state.woken() || WakingCeremony.active(player)) return;
        int level = KinshipTracker.level(player);
        if (!wokeOnce(state)) {
            // Checked before the warning, so reaching WORLD_WAKES_AT straight from below
            // WARN_LEVEL wakes without a warning.
            if (level >= WORLD_WAKES_AT) {
                worldWakes(player);
            } else if (level >= WARN_LEVEL
                    && !state.data().getBooleanOr(WARNED, false)) {
                // The WARNED flag keeps the warning to once per player.
                SpeciesData.set(player, state.withData(t -> t.putBoolean(WARNED, true)));
                player.sendSystemMessage(Component.translatable(
                        "message.melnevex_adventure.waking.warn")
                        .withStyle(ChatFormatting.GOLD));
                player.sendOverlayMessage(Component.translatable(
                        "message.melnevex_adventure.waking.warn_short"));
            }
        } else if (level >= WORLD_WAKES_AT) {
            // Woke before: re-offer, but never over an open screen or a deferred
            // offer, and at most once per REOFFER_TICKS.
            if (!SCREENS.contains(player.getUUID())
                    && !PENDING.containsKey(player.getUUID())) {
                long now = player.level().getGameTime();
                Long last = LAST_OFFER.get(player.getUUID());
                // With REOFFER_TICKS at 200, an offer at tick 1000 allows the next at tick 1200.
                if (last == null || now - last >= REOFFER_TICKS) {
                    offer(player, false);
                }
            }
        }
    }

    /** Whether the waking can still be changed at this kinship level. */
    public static boolean changeable(int level) {
        return level < WORLD_WAKES_AT;
    }

    public static boolean changeable(ServerPlayer player) {
        return changeable(KinshipTracker.level(player));
    }

    /**
     * Applies a chosen waking.
     *
     * <p>The first waking runs the ceremony. While still changeable, a woken
     * player is rewoken instead. A named omen must be a known one and is
     * honoured only while changeable.
     */
    public static void wake(ServerPlayer player, String species, int coat) {
        wake(player, species, coat, "");
    }

    public static void wake(ServerPlayer player, String species, int coat,
            String omen) {
        Species s = Species.byId(species);
        // Coat must lie in 0 to coatCount - 1; anything else drops the request.
        if (s == null || coat < 0 || coat >= s.coatCount()) return;
        if (!player.isAlive() || player.isSpectator()) return;
        if (WakingCeremony.active(player)) return;
        Omen picked = null;
        if (!omen.isEmpty()) {
            picked = Omen.byId(omen);
            // An unknown omen id rejects the whole request rather than falling back to evaluation.
            if (picked == null) return;
        }
        boolean open = changeable(player);
        // Past WORLD_WAKES_AT a requested omen is ignored and the evaluated one is used.
        if (!open) picked = null;
        SpeciesState state = SpeciesData.state(player);
        Kinship kinship = SpeciesData.kinship(player);
        boolean called = kinship.strongest() == s;
        if (state.woken()) {
            // Once no longer changeable, a woken player's choice is refused.
            if (!open) return;
            Omen had = state.omenOrNull();
            // Omen preference when rewaking: requested, then the one already held, then a fresh
            // evaluation.
            rewake(player, s, coat, picked != null ? picked
                    : (had != null ? had : Omen.evaluate(player)), called);
            return;
        }
        begin(player, s, coat, picked != null ? picked
                : Omen.evaluate(player), called, false);
    }

    /**
     * Rewakes an already-woken player with another species or omen.
     * Mutation conditions end as cured; the new species starts fresh.
     */
    static void rewake(ServerPlayer player, Species species, int coat, Omen omen,
            boolean called) {
        SpeciesState before = SpeciesData.state(player);
        if (before.speciesOrNull() == species && before.omenOrNull() == omen) {
            // Same species, same omen: only the coat changes.
            changeCoat(player, coat);
            return;
        }
        // Forget runs without an offer, to undo the old species kit and stats before the new one
        // is set.
        forget(player, false);
        Conditions.endFamily(player, Family.MUTATION, EndReason.CURED);
        // State is read again because forget and endFamily replaced it.
        SpeciesState shed = SpeciesData.state(player);
        SpeciesData.set(player, shed
                .withSpecies(species, coat, omen, called, player.level().getGameTime())
                .withData(t -> t.putBoolean(WOKE_ONCE, true)));
        SpeciesData.setLook(player, new SpeciesLook(species.id(), coat));
        SpeciesStats.apply(player);
        species.kit().onWake(player);
        SCREENS.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        player.sendSystemMessage(Component.translatable(
                "message.melnevex_adventure.waking.rewoke",
                Component.translatable(species.langKey() + ".a")
                        .withColor(species.color() & 0xffffff),
                Component.translatable(omen.langKey()).withColor(omen.color() & 0xffffff),
                WORLD_WAKES_AT));
    }

    /** Changes the coat of the current species. */
    public static void changeCoat(ServerPlayer player, int coat) {
        SpeciesState state = SpeciesData.state(player);
        Species species = state.speciesOrNull();
        if (species == null || coat < 0 || coat >= species.coatCount()) return;
        if (!player.isAlive() || player.isSpectator() || WakingCeremony.active(player)) return;
        SpeciesData.set(player, state.withCoat(coat));
    }

    /**
     * The world wakes the player with no choice taken: the strongest kinship
     * species, or a random one if there is none, at coat 0 and with the
     * evaluated omen.
     */
    public static void worldWakes(ServerPlayer player) {
        if (SpeciesData.state(player).woken() || WakingCeremony.active(player)) return;
        Species strongest = SpeciesData.kinship(player).strongest();
        Species s = strongest != null ? strongest
                : Species.VALUES[player.getRandom().nextInt(Species.COUNT)];
        // Only a species taken from kinship counts as called; a random pick does not.
        begin(player, s, 0, Omen.evaluate(player), strongest != null, true);
    }

    private static void begin(ServerPlayer player, Species species, int coat,
            Omen omen, boolean called, boolean byWorld) {
        SpeciesState before = SpeciesData.state(player);
        // State is committed before the ceremony begins, so the player counts as woken at once.
        SpeciesData.set(player, before
                .withSpecies(species, coat, omen, called, player.level().getGameTime())
                .withData(t -> t.putBoolean(WOKE_ONCE, true)));
        // The ceremony owns the look until it ends.
        SpeciesData.setLook(player, SpeciesLook.NONE);
        SCREENS.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        WakingCeremony.begin(player, species, coat, omen, called, byWorld);
    }

    /**
     * Grants a waking directly, with no ceremony. An already-woken player is
     * resettled in place.
     */
    public static void set(ServerPlayer player, Species species, int coat, Omen omen) {
        // Ends any running ceremony before replacing the species.
        WakingCeremony.finish(player);
        Species old = SpeciesData.state(player).speciesOrNull();
        // The old kit is cleaned up before the new state is written.
        if (old != null) old.kit().onForget(player);
        SpeciesState before = SpeciesData.state(player);
        SpeciesData.set(player, before
                .withSpecies(species, coat, omen, false, player.level().getGameTime())
                .withData(t -> t.putBoolean(WOKE_ONCE, true)));
        SpeciesData.setLook(player, new SpeciesLook(species.id(), coat));
        SpeciesStats.apply(player);
        species.kit().onWake(player);
    }

    /** Forgets the waking and, if asked, offers it again. */
    public static void forget(ServerPlayer player, boolean offer) {
        WakingCeremony.finish(player);
        Species old = SpeciesData.state(player).speciesOrNull();
        if (old != null) old.kit().onForget(player);
        // Unwoken state keeps other stored data, so WOKE_ONCE is expected to survive and later
        // logins force a new choice at WORLD_WAKES_AT.
        SpeciesData.set(player, SpeciesData.state(player).unwoken());
        SpeciesStats.apply(player);
        if (offer) {
            offer(player, false);
        }
    }

    public static boolean screenOpen(ServerPlayer player) {
        return SCREENS.contains(player.getUUID());
    }

    private Waking() {}
}
