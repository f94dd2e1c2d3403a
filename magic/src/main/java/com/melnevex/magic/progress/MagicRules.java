package com.melnevex.magic.progress;

import com.melnevex.magic.net.MagicNetwork;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * The game rules the soft limit hangs off, and the cache that carries their
 * values to the client over {@link MagicNetwork.Rules}.
 *
 * <p>The rules are read from the <em>overworld's</em>, whichever world asks.
 *
 * <p>{@link MagicRules#of(Level) On the client} the rules come off a cache
 * refreshed by the network rather than the level's own; the defaults hold
 * until the first packet lands.
 */
public final class MagicRules {

    /** Base of the breadth curve. */
    public static final GameRule<Integer> BREADTH_BASE = new GameRule<>(
            GameRuleCategory.PLAYER,
            GameRuleType.INT, IntegerArgumentType.integer(1, 1000), GameRuleTypeVisitor::visitInteger,
            Codec.intRange(1, 1000), i -> i,
            10, FeatureFlagSet.of()
    );

    /** Whether rank weight is applied. */
    public static final GameRule<Boolean> RANK_WEIGHT = new GameRule<>(
            GameRuleCategory.PLAYER,
            GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
            Codec.BOOL, b -> b ? 1 : 0,
            true, FeatureFlagSet.of()
    );

    /** Whether backlash is enabled. */
    public static final GameRule<Boolean> BACKLASH = new GameRule<>(
            GameRuleCategory.PLAYER,
            GameRuleType.BOOL, BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
            Codec.BOOL, b -> b ? 1 : 0,
            true, FeatureFlagSet.of()
    );

    /** Server ticks between checks for a changed rule. */
    private static final int CHECK_EVERY = 40;

    /** Register the rules and arrange for them to be heard. */
    public static void register(IEventBus modBus) {
        modBus.addListener(MagicRules::registerRules);
        NeoForge.EVENT_BUS.addListener(MagicRules::login);
        NeoForge.EVENT_BUS.addListener(MagicRules::tick);
    }

    private static void registerRules(RegisterEvent event) {
        event.register(Registries.GAME_RULE, id("magic_breadth_base"), () -> BREADTH_BASE);
        event.register(Registries.GAME_RULE, id("magic_rank_weight"), () -> RANK_WEIGHT);
        event.register(Registries.GAME_RULE, id("magic_backlash"), () -> BACKLASH);
    }

    /**
     * @return whether BACKLASH is on - {@code true} off the server
     */
    public static boolean backlash(Player player) {
        // Off the server this is always true, so client-side checks assume backlash is on.
        return !(player.level() instanceof ServerLevel server)
                || server.getServer().overworld().getGameRules().get(BACKLASH);
    }

    // ======================================================================
    //  Reading
    // ======================================================================

    /**
     * The rules for a level: the server's on the server side, the synced copy
     * elsewhere.
     */
    public static SoftLimit.Rules of(Level level) {
        if (level instanceof ServerLevel server) {
            return of(server.getServer());
        }
        // On the client the rules are whatever the last packet carried, or DEFAULT before one has
        // arrived.
        return synced;
    }

    /** The rules for the calling side's world - see {@link #of(Level)}. */
    public static SoftLimit.Rules of(Player player) {
        return of(player.level());
    }

    /** The rules read from the server's overworld, whichever world asks. */
    public static SoftLimit.Rules of(MinecraftServer server) {
        // Every dimension reads the overworld's rules, so a rule changed in one world holds for
        // all.
        ServerLevel level = server.overworld();
        return new SoftLimit.Rules(
                level.getGameRules().get(BREADTH_BASE),
                level.getGameRules().get(RANK_WEIGHT)
        );
    }

    // ======================================================================
    //  Syncing
    // ======================================================================

    /** What the client last heard from the server. */
    private static volatile SoftLimit.Rules synced = SoftLimit.Rules.DEFAULT;

    /** The values last broadcast, so a change can be seen. */
    private static volatile SoftLimit.@Nullable Rules sent;

    /** Store the rules the server sent. */
    public static void heard(SoftLimit.Rules rules) {
        synced = rules;
    }

    /** A player joining gets the current values at once. */
    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login sends at once rather than waiting up to 40 ticks, and the send does not touch
            // sent, so the next poll still compares against the last broadcast.
            send(player, of(player.level().getServer()));
        }
    }

    /** Watch the rules, and broadcast them when they moved. */
    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Rules are polled rather than listened to; a change reaches clients within CHECK_EVERY
        // (40) ticks, two seconds at 20 ticks per second.
        if (server.getTickCount() % CHECK_EVERY != 0) {
            return;
        }
        SoftLimit.Rules now = of(server);
        // sent starts null, so the first polled tick always broadcasts; after that only a change
        // in value broadcasts.
        if (now.equals(sent)) {
            return;
        }
        // sent is recorded before sending, so a player who cannot hear the channel is not retried
        // on later ticks.
        sent = now;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player, now);
        }
    }

    private static void send(ServerPlayer player, SoftLimit.Rules rules) {
        MagicNetwork.Rules payload = new MagicNetwork.Rules(rules.breadthBase(), rules.rankWeight());
        // Only where the client can hear it.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private MagicRules() {
    }
}
