/*
 * Runs a server-wide solar flare cycle that slows Construct players standing under open Overworld
 * sky. Each server tick, advance asks SolarFlareMath for a forecast built from game time, world
 * seed, day length and the per-server State (forced window and suppression). When the phase or its
 * start changes, it messages Construct players in the Overworld, then applies or clears the glitch
 * on every online player. A glitched player's window end is written to player data under
 * GLITCH_UNTIL, which techGlitch reads for players that are not server players. start and stop
 * override the natural cycle, while logout, respawn, dimension change and server stop strip the
 * penalties.
 */
package com.melnevex.adventure.species.flare;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.flare.SolarFlareMath.Forecast;
import com.melnevex.adventure.species.flare.SolarFlareMath.Phase;
import com.melnevex.adventure.species.kit.KinB;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.timeline.Timeline;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SolarFlares {
    public static final String GLITCH_UNTIL = "solar_flare_glitch_until";
    private static final Identifier SERVO = KinB.id("solar_flare_servo");
    private static final Identifier DRILL = KinB.id("solar_flare_drill");
    /**
     * Per-server flare state, created lazily by computeIfAbsent; weak keys let an unreferenced
     * server's entry drop, and stopping also removes it explicitly.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    public static void registerGame() {
        NeoForge.EVENT_BUS.addListener(SolarFlares::tick);
        NeoForge.EVENT_BUS.addListener(SolarFlareCommands::register);
        NeoForge.EVENT_BUS.addListener(SolarFlares::stopping);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> clear(e.getEntity()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> clear(e.getEntity()));
        // A Construct entering the Overworld mid-warning or mid-flare is told at once, because
        // advance only announces when the phase or start changes.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            clear(e.getEntity());
            if (e.getEntity() instanceof ServerPlayer player
                    && KinB.is(player, Species.CONSTRUCT)
                    && player.level().dimension().equals(Level.OVERWORLD)) {
                Forecast forecast = status(player.level().getServer());
                if (forecast.phase() != Phase.QUIET) {
                    announce(player, forecast, player.level().getGameTime());
                }
            }
        });
    }

    /**
     * The sun counts only in the Overworld key with sky light, a moving clock, no ceiling and the
     * Overworld skybox; every other dimension stays quiet.
     */
    public static boolean hasSun(Level level) {
        DimensionType type = level.dimensionType();
        return level.dimension().equals(Level.OVERWORLD)
                && type.hasSkyLight()
                && !type.hasFixedTime()
                && !type.hasCeiling()
                && type.skybox() == DimensionType.Skybox.OVERWORLD;
    }

    public static boolean exposed(Player player) {
        return hasSun(player.level())
                && player.level().canSeeSky(BlockPos.containing(player.getEyePosition()));
    }

    /**
     * On the server the glitch is recomputed from the forecast and the player's salt; otherwise it
     * falls back to the GLITCH_UNTIL tick written by apply.
     */
    public static boolean techGlitch(Player player) {
        if (!KinB.is(player, Species.CONSTRUCT) || !exposed(player) || player.isSpectator()) {
            return false;
        }
        if (player instanceof ServerPlayer sensor) {
            return status(sensor.level().getServer()).active()
                    && SolarFlareMath.glitchTicksRemaining(player.level().getGameTime(), actorSalt(player)) > 0;
        }
        // Long.MIN_VALUE as default means a player with no stored window is never glitched.
        return KinB.getLong(player, GLITCH_UNTIL, Long.MIN_VALUE) > player.level().getGameTime();
    }

    public static Forecast status(MinecraftServer server) {
        ServerLevel world = server.overworld();
        if (world == null || !hasSun(world)) {
            // A quiet forecast with zero bounds stands in whenever there is no sunlit Overworld,
            // so callers need no null check.
            return new Forecast(Phase.QUIET, 0, 0, false);
        }
        State state = STATES.computeIfAbsent(server, key -> new State());
        return forecast(world, state);
    }

    public static boolean start(MinecraftServer server, int seconds) {
        ServerLevel world = server.overworld();
        if (world == null || !hasSun(world)) {
            return false;
        }
        State state = STATES.computeIfAbsent(server, key -> new State());
        long now = world.getGameTime();
        Forecast before = forecast(world, state);
        state.forcedStart = now;
        // Seconds are clamped to 1..600 and turned into ticks at 20 per second: 30 gives 600
        // ticks, 0 gives 20, and 1000 gives 12000.
        state.forcedEnd = now + Math.clamp(seconds, 1, 600) * 20L;
        // A natural flare that was already warning or active is suppressed up to its end, so it
        // does not resume once the forced one expires.
        if (before.phase() != Phase.QUIET && !before.forced()) {
            state.suppressedUntil = Math.max(state.suppressedUntil, before.end());
        }
        // Dropping the last forecast makes advance treat the next one as changed, so players are
        // announced even if phase and start look the same.
        state.last = null;
        advance(server, world, state);
        return true;
    }

    public static void stop(MinecraftServer server) {
        ServerLevel world = server.overworld();
        if (world == null) {
            return;
        }
        State state = STATES.computeIfAbsent(server, key -> new State());
        long now = world.getGameTime();
        // Suppress the natural flare that would otherwise take over once the forced one is gone.
        Forecast natural = SolarFlareMath.forecast(
                now, world.getSeed(), dayTicks(world), Long.MIN_VALUE, Long.MIN_VALUE, state.suppressedUntil);
        if (natural.phase() != Phase.QUIET) {
            state.suppressedUntil = Math.max(state.suppressedUntil, natural.end());
        }
        // Long.MIN_VALUE marks "no forced window" for both bounds.
        state.forcedStart = state.forcedEnd = Long.MIN_VALUE;
        advance(server, world, state);
        // Penalties are stripped from everyone immediately rather than waiting for the next tick's
        // apply.
        server.getPlayerList().getPlayers().forEach(SolarFlares::clear);
    }

    private static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // While the tick rate manager reports the game is not running normally, no flare state
        // advances and no penalties change.
        if (!server.tickRateManager().runsNormally()) {
            return;
        }
        ServerLevel world = server.overworld();
        if (world == null) {
            return;
        }
        State state = STATES.computeIfAbsent(server, key -> new State());
        advance(server, world, state);
    }

    private static void advance(MinecraftServer server, ServerLevel world, State state) {
        long now = world.getGameTime();
        Forecast next = hasSun(world) ? forecast(world, state) : new Forecast(Phase.QUIET, 0, 0, false);
        // Messages go out only on the first forecast or when the phase or the flare's start tick
        // moves.
        boolean changed = state.last == null
                || next.phase() != state.last.phase()
                || next.start() != state.last.start();
        // The end message is sent only on the step from a non-quiet phase to quiet, never on the
        // first forecast.
        boolean ended = state.last != null && state.last.phase() != Phase.QUIET && next.phase() == Phase.QUIET;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (changed
                    && KinB.is(player, Species.CONSTRUCT)
                    && player.level().dimension().equals(Level.OVERWORLD)) {
                if (ended) {
                    player.sendSystemMessage(KinB.say("solarflare.end"));
                }
                if (next.phase() != Phase.QUIET) {
                    announce(player, next, now);
                }
            }
            // apply runs for every player, not only Constructs, so penalties left on anyone who no
            // longer qualifies are cleared here.
            apply(player, next.active(), now);
        }
        state.last = next;
        // Once the forced window has passed, both bounds reset; when they are already
        // Long.MIN_VALUE this check always passes and just rewrites the sentinel.
        if (now >= state.forcedEnd) {
            state.forcedEnd = state.forcedStart = Long.MIN_VALUE;
        }
    }

    private static Forecast forecast(ServerLevel world, State state) {
        return SolarFlareMath.forecast(
                world.getGameTime(),
                world.getSeed(),
                dayTicks(world),
                state.forcedStart,
                state.forcedEnd,
                state.suppressedUntil);
    }

    /**
     * Without a default clock the standard 24000-tick day at rate 1 is used; otherwise the
     * shortest period among timelines on that clock wins, with 24000 kept if none declares one.
     */
    private static int dayTicks(ServerLevel world) {
        var clock = world.dimensionType().defaultClock();
        if (clock.isEmpty()) {
            return SolarFlareMath.dayTicks(24000, 1);
        }
        int period = 24000;
        int shortest = Integer.MAX_VALUE;
        for (Holder<Timeline> holder : world.dimensionType().timelines()) {
            Timeline timeline = holder.value();
            if (timeline.clock().equals(clock.get()) && timeline.periodTicks().isPresent()) {
                shortest = Math.min(shortest, timeline.periodTicks().get());
            }
        }
        if (shortest != Integer.MAX_VALUE) {
            period = shortest;
        }
        return SolarFlareMath.dayTicks(period, world.clockManager().getInstance(clock.get()).rate());
    }

    private static void announce(ServerPlayer player, Forecast forecast, long now) {
        // A flare already active announces its start; otherwise the forecast is only a warning,
        // and both carry the seconds remaining from now.
        String key = forecast.active() ? "solarflare.start" : "solarflare.warning";
        player.sendSystemMessage(KinB.say(key, SolarFlareMath.seconds(forecast.remaining(now))));
    }

    private static void apply(ServerPlayer player, boolean active, long now) {
        // Only a living, non-spectating Construct under open sky during an active flare gets a
        // non-zero count, taken from its salted glitch timing.
        int left = active
                        && KinB.is(player, Species.CONSTRUCT)
                        && exposed(player)
                        && player.isAlive()
                        && !player.isSpectator()
                ? SolarFlareMath.glitchTicksRemaining(now, actorSalt(player))
                : 0;
        if (left <= 0) {
            clear(player);
            return;
        }
        // A window is beginning when the stored end tick has passed or was never set; for example,
        // storing 1040 at tick 1000 keeps ticks 1001 to 1039 quiet and lets tick 1040 replay the
        // effects if the glitch goes on.
        boolean beginning = KinB.getLong(player, GLITCH_UNTIL, Long.MIN_VALUE) <= now;
        // Movement speed drops by 30% and block-break speed by 50% of the total, reapplied each
        // tick the glitch lasts.
        KinB.toggle(player, Attributes.MOVEMENT_SPEED, SERVO, -0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                true);
        KinB.toggle(player, Attributes.BLOCK_BREAK_SPEED, DRILL, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                true);
        if (!beginning) {
            return;
        }
        // The stored end tick gates the spark, sound and overlay below, so they play once per
        // window instead of every tick.
        KinB.edit(player, tag -> tag.putLong(GLITCH_UNTIL, now + left));
        player.level()
                .sendParticles(
                        ParticleTypes.ELECTRIC_SPARK,
                        player.getX(),
                        player.getY(0.7),
                        player.getZ(),
                        6,
                        0.25,
                        0.30,
                        0.25,
                        0.015);
        // The bell pitch flips every 160 ticks: tick 100 gives 100/160 = 0, even, so 0.7; tick 200
        // gives 1, odd, so 1.5.
        player.level()
                .playSound(
                        null,
                        player.blockPosition(),
                        SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.PLAYERS,
                        0.15F,
                        (now / 160 & 1) == 0 ? 0.7F : 1.5F);
        player.sendOverlayMessage(KinB.say("solarflare.static"));
    }

    /**
     * Removing both modifiers is done for any player, but the stored window is cleared only for
     * server players.
     */
    private static void clear(Player player) {
        KinB.toggle(player, Attributes.MOVEMENT_SPEED, SERVO, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                false);
        KinB.toggle(player, Attributes.BLOCK_BREAK_SPEED, DRILL, 0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                false);
        if (player instanceof ServerPlayer sensor) {
            KinB.clear(sensor, GLITCH_UNTIL);
        }
    }

    /**
     * XORing the UUID halves gives each player a fixed salt, so glitch timing differs between
     * players during the same flare.
     */
    private static long actorSalt(Player player) {
        return player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
    }

    /**
     * Penalties are stripped before the state is dropped so no player keeps the modifiers across a
     * restart.
     */
    private static void stopping(ServerStoppingEvent event) {
        event.getServer().getPlayerList().getPlayers().forEach(SolarFlares::clear);
        STATES.remove(event.getServer());
    }

    private SolarFlares() {}

    /**
     * Long.MIN_VALUE means unset for each tick field, and a null last forecast means nothing has
     * been announced yet.
     */
    private static final class State {
        long forcedStart = Long.MIN_VALUE;
        long forcedEnd = Long.MIN_VALUE;
        long suppressedUntil = Long.MIN_VALUE;
        Forecast last;
    }
}
