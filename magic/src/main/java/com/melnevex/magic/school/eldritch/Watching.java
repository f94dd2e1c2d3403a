/*
 * Makes a player star-touched for a day, at a cost in Nerve, once they have kept looking up at an
 * open, clear night sky for SECONDS checks in a row. A per-player counter in WATCHED goes up once
 * every EVERY ticks while every condition holds, and it is removed as soon as any condition fails.
 * The counter is also removed on logout and the whole map is cleared when the server stops.
 * register must be called once to attach these listeners to the game event bus.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Watching the stars. A player who stands under an open night sky and looks
 * up long enough is looked back at: they are star-touched for a day, and it
 * costs them some Nerve.
 */
public final class Watching {

    /** Ticks between checks. */
    public static final int EVERY = 20;
    /** Seconds of watching before the stars look back. */
    public static final int SECONDS = 30;
    /** How steeply up the player must look, degrees. */
    public static final float UP = -60.0f;
    /** Ticks star-touched lasts: a day. */
    public static final int TOUCHED_TICKS = 24000;
    /** The Nerve the stars' look costs. */
    public static final float NERVE = 10.0f;

    private static final Identifier STARS = Identifier.fromNamespaceAndPath("melnevex_magic", "stars");
    /**
     * Counts consecutive passing checks for each player's UUID; no entry means zero.
     */
    private static final Map<UUID, Integer> WATCHED = new ConcurrentHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Watching::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> WATCHED.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> WATCHED.clear());
    }

    private static void tick(PlayerTickEvent.Post event) {
        // Each player is checked on their own tickCount, so with EVERY at 20 a check happens about
        // once a second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % EVERY != 0) return;
        ServerLevel level = player.level();
        // Spectators, daytime, rain, looking less steeply up than -60 degrees of pitch, and a roof
        // over the block above the player each stop the watch.
        boolean watching = !player.isSpectator() && level.isDarkOutside() && !level.isRaining()
                && player.getXRot() <= UP && level.canSeeSky(player.blockPosition().above());
        if (!watching) {
            // Any failed check starts the count again from zero.
            WATCHED.remove(player.getUUID());
            return;
        }
        // merge inserts 1 or adds 1 and returns the new count; with 20-tick checks, 30 checks is
        // about 30 seconds.
        int seconds = WATCHED.merge(player.getUUID(), 1, Integer::sum);
        // A player who is already star-touched is not reset, so their count keeps rising, and the
        // next passing check after the condition ends triggers again straight away.
        if (seconds < SECONDS || EldritchConditions.has(player, EldritchConditions.STAR_TOUCHED)) return;
        // The counter is cleared before the effects are applied, so the next look-back needs a
        // full 30 checks.
        WATCHED.remove(player.getUUID());
        Component what = Component.translatable("condition.melnevex_magic.star_touched.origin");
        Origin origin = Origin.environment(STARS, what, player);
        Conditions.apply(player, EldritchConditions.STAR_TOUCHED.get(), 1, TOUCHED_TICKS, origin);
        // Uses the same STARS id and origin as the condition, tying the Nerve cost to the stars as
        // its source.
        Nerve.sight(player, STARS, NERVE, what, origin);
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.stars.looked_back"));
    }

    private Watching() {
    }
}
