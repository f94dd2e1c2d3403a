/*
 * Holds all thread state in server-wide static maps keyed by player UUID: dream links, the single
 * mind each caster holds, and the set of closed minds. Nothing is saved. Whispers forgets a player
 * on logout and clears everything when the server stops. whyNot is the one reachability test, used
 * by hold and minds, so changing a rule there changes both what can be held and what the whisper
 * screen lists.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.bond.Allegiance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * The threads between minds. Dreamers who met in a dream are linked; a
 * caster holds a thread to one mind at a time and may send along it to a
 * mind within {@link #REACH} blocks. A closed mind takes no thread but from
 * those it dreamt beside.
 */
public final class Threads {

    /** How far a thread reaches, blocks. */
    public static final double REACH = 256.0;

    /** Dream links: each side's partners, with the time they met. */
    private static final Map<UUID, Map<UUID, Long>> LINKS = new ConcurrentHashMap<>();
    /** The mind each caster holds a thread to. */
    private static final Map<UUID, UUID> HELD = new ConcurrentHashMap<>();
    /** Minds closed to threads. */
    private static final Set<UUID> CLOSED = ConcurrentHashMap.newKeySet();

    /** Two dreamers met: a thread runs between them both ways. */
    public static void link(ServerPlayer a, ServerPlayer b, long now) {
        // Both directions are written so that linked(a, b) and linked(b, a) agree. Meeting again
        // only overwrites the time.
        LINKS.computeIfAbsent(a.getUUID(), k -> new ConcurrentHashMap<>()).put(b.getUUID(), now);
        LINKS.computeIfAbsent(b.getUUID(), k -> new ConcurrentHashMap<>()).put(a.getUUID(), now);
    }

    /** Whether two minds met in a dream. */
    public static boolean linked(ServerPlayer a, ServerPlayer b) {
        // Reads only a's map and relies on link having written both sides.
        Map<UUID, Long> mine = LINKS.get(a.getUUID());
        return mine != null && mine.containsKey(b.getUUID());
    }

    /** Take hold of a thread to the mind with this id, if it can be reached. */
    public static void hold(ServerPlayer player, UUID mind) {
        // Looks the id up among all online players on the server; an offline or unknown id gives
        // "gone".
        ServerPlayer to = player.level().getServer().getPlayerList().getPlayer(mind);
        if (to == null) {
            player.sendOverlayMessage(say("gone"));
            return;
        }
        // A failed hold leaves any earlier held mind in place.
        Component why = whyNot(player, to);
        if (why != null) {
            player.sendOverlayMessage(why);
            return;
        }
        // Replaces the previous hold, since a caster holds one mind at a time.
        HELD.put(player.getUUID(), mind);
        player.sendOverlayMessage(say("held", to.getName()));
    }

    /** The mind {@code from} holds a thread to, while it is online; else null. */
    public static @Nullable ServerPlayer held(ServerPlayer from) {
        UUID id = HELD.get(from.getUUID());
        // Reach is not checked again here: a held mind that has moved out of range, or closed
        // itself, is still returned while it is online.
        return id == null ? null : from.level().getServer().getPlayerList().getPlayer(id);
    }

    /** Close or open a mind to threads. */
    public static void closeMind(ServerPlayer player, boolean closed) {
        // The flag is held only in memory, so forget drops it on logout and clear drops it on
        // server stop.
        if (closed) CLOSED.add(player.getUUID());
        else CLOSED.remove(player.getUUID());
        player.sendOverlayMessage(say(closed ? "closed_own" : "opened_own"));
    }

    public static boolean closed(ServerPlayer player) {
        return CLOSED.contains(player.getUUID());
    }

    /** Why a thread from {@code from} cannot reach {@code to}, or null when it can. */
    public static @Nullable Component whyNot(ServerPlayer from, ServerPlayer to) {
        // The checks run in a fixed order and the first failure names the reason: self, gone,
        // other world, distance, closed. Distance is compared squared: REACH squared is 65536, so
        // a mind 300 blocks away (90000) is too far. A closed mind still admits a caster it is
        // linked with.
        if (to == from) return say("self");
        if (to.isRemoved() || !to.isAlive()) return say("gone");
        if (to.level() != from.level()) return say("other_world", to.getName());
        if (to.distanceToSqr(from) > REACH * REACH) return say("far", to.getName(), Math.round(REACH));
        if (closed(to) && !linked(from, to)) return say("closed", to.getName());
        return null;
    }

    /** The minds {@code from} can reach, nearest first. */
    static List<OneiroNetwork.Mind> minds(ServerPlayer from) {
        // Only players in the caster's own level are considered; whyNot already drops the caster.
        List<ServerPlayer> near = new ArrayList<>();
        for (ServerPlayer other : from.level().players()) {
            if (whyNot(from, other) == null) near.add(other);
        }
        near.sort(Comparator.comparingDouble(p -> p.distanceToSqr(from)));
        List<OneiroNetwork.Mind> out = new ArrayList<>();
        for (ServerPlayer p : near) {
            // The screen's list carries at most 64 minds.
            if (out.size() >= 64) break;
            // Distance is sent in whole blocks; a squared distance of 50 is about 7.07 and is sent
            // as 7.
            out.add(new OneiroNetwork.Mind(p.getUUID(), p.getGameProfile().name(),
                    (int) Math.round(Math.sqrt(p.distanceToSqr(from))), Allegiance.allied(from, p)));
        }
        return out;
    }

    /** Forget a mind that left: its links, the thread it held, and threads held to it stay as ids. */
    static void forget(UUID player) {
        // Removes the player's own entries and their side of every link. Other casters' HELD
        // entries pointing at this id remain, and held() returns null for them while the player is
        // offline.
        HELD.remove(player);
        CLOSED.remove(player);
        Map<UUID, Long> mine = LINKS.remove(player);
        if (mine != null) mine.keySet().forEach(other -> {
            Map<UUID, Long> theirs = LINKS.get(other);
            if (theirs != null) theirs.remove(player);
        });
    }

    static void clear() {
        LINKS.clear();
        HELD.clear();
        CLOSED.clear();
    }

    /** The thread's words, under {@code message.melnevex_magic.thread}. */
    public static Component say(String key, Object... args) {
        // Example: say("far", ...) looks up message.melnevex_magic.thread.far.
        return Component.translatable("message.melnevex_magic.thread." + key, args);
    }

    private Threads() {
    }
}
