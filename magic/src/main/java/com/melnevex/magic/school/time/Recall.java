/*
 * Keeps a short per-player history of positions for the recall spell. A tick listener records one
 * Moment per second into each player's deque; back picks the oldest recent one in the player's
 * current dimension, fits checks for space, and go teleports the player and wipes the history.
 * Logging out, changing dimension and server stop all drop the memory. register must be called
 * once so that the listeners are attached.
 */
package com.melnevex.magic.school.time;

import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Recall's memory: where each player stood a few seconds back. Every second a
 * moment is kept; a recall returns to the oldest one still remembered, in the
 * same world.
 */
public final class Recall {

    /** How far back a recall reaches, in seconds. */
    public static final int SECONDS = 5;

    /** Where a player stood, and when. */
    public record Moment(ResourceKey<Level> dimension, Vec3 pos, float yRot, float xRot, long time) {
    }

    /**
     * Keyed by player UUID. Each deque is ordered oldest first, because moments are appended at
     * the end and trimmed from the front.
     */
    private static final Map<UUID, Deque<Moment>> MEMORY = new ConcurrentHashMap<>();

    static void register() {
        // The tick listener is the only writer; the three listeners below only remove entries.
        NeoForge.EVENT_BUS.addListener(Recall::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> MEMORY.remove(e.getEntity().getUUID()));
        // A dimension change wipes the history, so a recall never reaches back across worlds.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> MEMORY.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> MEMORY.clear());
    }

    /** Once a second, remember where the player stands; forget what is older than the reach. */
    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = player.level().getGameTime();
        // The check is on game time, so recording happens on ticks that are multiples of 20, once
        // a second. Spectators are never recorded.
        if (now % 20L != 0L || player.isSpectator()) return;
        Deque<Moment> kept = MEMORY.computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
        kept.addLast(new Moment(player.level().dimension(), player.position(), player.getYRot(), player.getXRot(), now));
        while (kept.size() > SECONDS + 1) kept.removeFirst();
    }

    /** The moment a recall would return {@code player} to, or null when none is remembered here. */
    public static @Nullable Moment back(ServerPlayer player) {
        Deque<Moment> kept = MEMORY.get(player.getUUID());
        if (kept == null) return null;
        long now = player.level().getGameTime();
        // Iterating from the front visits the oldest moments first, so the first match is the
        // earliest one still in reach.
        for (Moment m : kept) {
            // The oldest moment within reach, in the world the player stands in now.
            if (m.dimension() == player.level().dimension() && now - m.time() <= SECONDS * 20L + 20L) return m;
        }
        return null;
    }

    /** Whether the player fits where the moment stood. */
    public static boolean fits(ServerPlayer player, Moment moment) {
        // Tests the player's collision box placed at the stored position; go does not call this
        // itself.
        return SafeBlink.fits(player, SafeBlink.boxAt(player, moment.pos()));
    }

    /** Return {@code player} to the moment, leaving an afterimage where they stood. */
    public static void go(ServerPlayer player, Moment moment) {
        // The cast assumes go is only called on the server side.
        ServerLevel level = (ServerLevel) player.level();
        level.sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1, player.getZ(), 20, 0.3, 0.6, 0.3, 0.01);
        // Dismounting first lets the teleport move the player on their own.
        if (player.isPassenger()) player.stopRiding();
        player.teleportTo(moment.pos().x, moment.pos().y, moment.pos().z);
        player.setYRot(moment.yRot());
        player.setXRot(moment.xRot());
        // Without this reset, a fall in progress before the recall would still deal damage after
        // landing at the new position.
        player.resetFallDistance();
        level.playSound(null, BlockPos.containing(moment.pos()), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 0.7f);
        // The memory is spent: a second recall cannot return to the same moment.
        Deque<Moment> kept = MEMORY.get(player.getUUID());
        // Clearing the whole deque, not just the chosen moment, means the next recall must wait
        // for new moments to be recorded.
        if (kept != null) kept.clear();
    }

    private Recall() {
    }
}
