/*
 * Keeps each player's Nerve as a float attachment and changes it through a few entry points.
 * attack and sight are diminished and resisted, drain is taken as asked, restore gives back, and a
 * periodic tick applies per-minute rates from the sources a caller passes in. Every change goes
 * through write, which clamps the value, rolls whether a break at zero resolves, and posts break
 * and band events. A per-UUID track on the server holds the sources, the last few changes and the
 * time an unresolved break began, and tick watches that time to end the episode. Almost all of it
 * stops when the mind strain game rule is off.
 */
package com.melnevex.core.magic;

import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveChange;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveKinds;
import com.melnevex.core.nerve.NerveSource;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Nerve: a player's composure, 0 to {@link #MAX}. Darkness, frights and mind magic take it; light,
 * company and rest give it back. Mind resistance softens what is taken. At zero it breaks: a
 * break that resolves leaves the player on their footing; otherwise they are overwhelmed for
 * {@link #EPISODE_TICKS}, then come back to {@link #RECOVER_AT} on their footing.
 *
 * <p>The amount is the player's {@link #ATTACHMENT} (the stored {@code -1} reads as full); the
 * sources and recent changes are kept on the server only.</p>
 */
public final class Nerve {

    /**
     * max(player) returns this for every player, and get caps stored values at it.
     */
    public static final float MAX = 100.0F;

    /** How long an unresolved break overwhelms, in ticks. */
    public static final int EPISODE_TICKS = 160;
    /** Where an overwhelmed player comes back to. */
    public static final float RECOVER_AT = 40.0F;
    /** Where a player whose break resolved stands. */
    public static final float RESOLVE_AT = 20.0F;
    /** How long footing lasts after a break, in ticks. */
    public static final int FOOTING_TICKS = 1200;
    /** Recent changes kept per player. */
    public static final int RECENT = 5;
    /** How long repeated attacks of one id diminish, in ticks. */
    public static final int DIMINISH_TICKS = 360;

    /** The current amount, saved, and synced to its own player. */
    public static final AttachmentType<Float> ATTACHMENT = AttachmentType.builder(() -> -1F)
            .serialize(Codec.FLOAT.fieldOf("nerve"))
            .sync((holder, to) -> holder == to && to.connection != null, ByteBufCodecs.FLOAT)
            .build();

    /**
     * What works on a player's Nerve, as last seen.
     *
     * @param rate points per minute from every source together
     */
    public record State(float value, float max, float rate, List<NerveSource> sources, List<NerveChange> recent) {
    }

    /** Server-side track of one player. */
    private static final class Track {
        /**
         * brokeAt is the game time an unresolved break began, or -1 when no episode is running.
         * sources is replaced whole by tick and never edited in place. recent is newest first, at
         * most RECENT long, and every access to it locks on the list itself.
         */
        long brokeAt = -1;
        List<NerveSource> sources = List.of();
        final List<NerveChange> recent = new ArrayList<>();
    }

    private static final Map<UUID, Track> TRACKS = new ConcurrentHashMap<>();

    private Nerve() {}

    public static float max(Player player) {
        return MAX;
    }

    /** The current amount, the never-set sentinel reading as full. */
    public static float get(Player player) {
        // The attachment defaults to -1, so a player who was never written reads as full, and a
        // stored 120 would read as 100. Its sync sends the value only to that player, and only
        // once they have a connection.
        float v = player.getExistingData(ATTACHMENT).orElse(-1F);
        return v < 0F ? max(player) : Math.min(v, max(player));
    }

    /** The amount in whole points out of 100. */
    public static int points(Player player) {
        // With MAX at 100 this is just the amount rounded: 37.4 gives 37 and 37.5 gives 38.
        return Math.round(get(player) / max(player) * 100.0F);
    }

    public static NerveBand band(Player player) {
        return NerveBand.of(points(player));
    }

    /** Whether the player's Nerve is broken and strain is on. */
    public static boolean overwhelmed(Player player) {
        // With the strain rule off, nobody counts as overwhelmed, whatever the amount.
        return strain(player) && band(player) == NerveBand.OVERWHELMED;
    }

    /** Whether Clear-Eyed wards the player's mind. */
    public static boolean clearEyed(Player player) {
        return Conditions.has(player, NerveKinds.CLEAR_EYED);
    }

    /** Whether the player stands on the footing a break left. */
    public static boolean footing(Player player) {
        return Conditions.has(player, NerveKinds.FOUND_FOOTING);
    }

    /** Sets the amount outright. */
    public static void set(ServerPlayer player, float value) {
        write(player, value);
    }

    public static void fill(ServerPlayer player) {
        write(player, max(player));
    }

    /**
     * An attack on the player's mind: softened by mind resistance, stopped by Clear-Eyed. Attacks of
     * one id diminish within {@link #DIMINISH_TICKS}: the second takes half, later ones nothing.
     *
     * @return how much was actually taken
     */
    public static float attack(ServerPlayer player, float amount, Identifier id, Component label, Origin origin) {
        // A zero or negative amount, strain being off, or Clear-Eyed each end the attack here,
        // before anything is recorded.
        if (amount <= 0F || !strain(player) || clearEyed(player)) {
            return 0F;
        }
        long now = player.level().getGameTime();
        List<NerveChange> recent = track(player).recent;
        long hits;
        synchronized (recent) {
            // Only the RECENT newest changes are searched, so an earlier hit pushed out by other
            // changes no longer counts. Drains under the same id count as hits too, since any
            // negative change matches.
            hits = recent.stream().filter(c -> c.id().equals(id) && c.amount() < 0F && now - c.when() <= DIMINISH_TICKS).count();
        }
        double mind = Resistances.value(player, ResistKind.MIND);
        // An attack of 10 with one matching hit 100 ticks ago takes 5 before resistance. With two
        // such hits it takes 0, and take then records nothing.
        float diminished = hits == 0 ? amount : hits == 1 ? amount / 2F : 0F;
        // The resistance factor scales the amount, and the resistance percent goes into the
        // recorded change.
        return take(player, (float) (diminished * ResistMath.factor(mind)), id, label, ResistMath.percent(mind));
    }

    /** {@link #attack(ServerPlayer, float, Identifier, Component, Origin)}, labelled by its id. */
    public static float attack(ServerPlayer player, float amount, Identifier id, Origin origin) {
        // The label is a translation key under nerve.source, so an id ns:fright gives
        // nerve.source.ns.fright.
        return attack(player, amount, id, Component.translatable(id.toLanguageKey("nerve.source")), origin);
    }

    /**
     * A fright from something seen ({@code what}, e.g. an entity type): an attack by that id, so
     * the same sight seen again soon diminishes.
     */
    public static float sight(ServerPlayer player, Identifier what, float amount, Component label, Origin origin) {
        return attack(player, amount, what, label, origin);
    }

    /**
     * A cost the player pays themselves: not softened, and not stopped by Clear-Eyed.
     *
     * @return how much was taken
     */
    public static float drain(ServerPlayer player, float amount, Identifier id, Component label, Origin origin) {
        // Only the amount and the strain rule are checked here; no diminishing applies.
        if (amount <= 0F || !strain(player)) {
            return 0F;
        }
        return take(player, amount, id, label, 0);
    }

    /** Gives Nerve back, up to the maximum; returns how much was given. */
    public static float restore(ServerPlayer player, float amount, Identifier id, Component label, Origin origin) {
        float before = get(player);
        // Negative amounts count as zero, and the gain stops at the maximum: at 90 with an amount
        // of 25 the gain is 10. Restoring runs even with the strain rule off.
        float gained = Math.min(max(player) - before, Math.max(0F, amount));
        if (gained <= 0F) {
            return 0F;
        }
        // Recorded before the write, so the change is already in the list when write's events
        // fire.
        remember(player, new NerveChange(id, label, gained, player.level().getGameTime(), 0));
        write(player, before + gained);
        return gained;
    }

    /** What works on the player's Nerve; sources and changes are known on the server only. */
    public static State state(Player player) {
        Track track = TRACKS.get(player.getUUID());
        if (track == null) {
            // With no track, as on a client or before the first tick, only the amount is known.
            return new State(get(player), max(player), 0F, List.of(), List.of());
        }
        float rate = 0F;
        for (NerveSource s : track.sources) {
            rate += s.perMinute();
        }
        List<NerveChange> recent;
        synchronized (track.recent) {
            // Copied under the lock, so the caller gets a stable list while the server keeps
            // adding.
            recent = List.copyOf(track.recent);
        }
        return new State(get(player), max(player), rate, track.sources, recent);
    }

    /**
     * The periodic pass: records the sources, applies their rates over {@code ticks}, and ends an
     * overwhelmed episode that has run its course.
     */
    public static void tick(ServerPlayer player, List<NerveSource> sources, int ticks) {
        Track track = track(player);
        // Stored before the strain check, so state shows the sources even while the rule is off.
        track.sources = List.copyOf(sources);
        if (!strain(player)) {
            return;
        }
        long now = player.level().getGameTime();
        if (overwhelmed(player)) {
            // This branch covers an overwhelmed player with no recorded start, and starts the
            // count now.
            if (track.brokeAt < 0) {
                track.brokeAt = now;
            } else if (now - track.brokeAt >= EPISODE_TICKS) {
                track.brokeAt = -1;
                // Writing RECOVER_AT from zero is no new break, since a break needs the new value
                // to be zero; footing then follows, as it does for a resolved break.
                write(player, RECOVER_AT);
                stand(player);
            }
            // While the player is overwhelmed, source rates are not applied at all.
            return;
        }
        float rate = 0F;
        for (NerveSource s : sources) {
            rate += s.perMinute();
        }
        if (rate != 0F) {
            // Rates are points per minute of 1200 ticks: a rate of -6 over 20 ticks takes 0.1, and
            // write clamps the result.
            write(player, get(player) + rate * ticks / 1200F);
        }
    }

    /** Drops the server-side track of a player who left. */
    public static void forget(Entity player) {
        TRACKS.remove(player.getUUID());
    }

    private static float take(ServerPlayer player, float amount, Identifier id, Component label, int resisted) {
        float before = get(player);
        // Never more than the current amount, so a loss stops at zero.
        float lost = Math.min(before, Math.max(0F, amount));
        if (lost <= 0F) {
            return 0F;
        }
        remember(player, new NerveChange(id, label, -lost, player.level().getGameTime(), resisted));
        write(player, before - lost);
        return lost;
    }

    /** Stores a new amount and tells of a band crossed or a break. */
    private static void write(ServerPlayer player, float value) {
        // The old amount and band are read before setData, so the comparisons below see the
        // change.
        float before = get(player);
        float next = Math.clamp(value, 0F, max(player));
        NerveBand from = band(player);
        // A break fires only on the step from above zero down to zero, so writing zero again while
        // already empty does not break twice.
        boolean broke = next <= 0F && before > 0F && strain(player);
        boolean resolved = false;
        if (broke) {
            // Mind resistance gives a chance to weather the break: none at zero, one half at 100.
            double mind = Resistances.value(player, ResistKind.MIND);
            double chance = mind > 0 ? 1.0 - ResistMath.factor(mind) : 0.0;
            resolved = player.getRandom().nextDouble() < chance;
            if (resolved) {
                // A resolved break leaves the player at RESOLVE_AT instead of zero, and no episode
                // starts.
                next = RESOLVE_AT;
            } else {
                track(player).brokeAt = player.level().getGameTime();
            }
        }
        // Listeners of the events below already see the new amount, and footing is applied before
        // Broke is posted.
        player.setData(ATTACHMENT, next);
        NerveBand to = band(player);
        if (broke) {
            if (resolved) {
                stand(player);
            }
            NeoForge.EVENT_BUS.post(new NerveEvent.Broke(player, resolved));
        }
        if (to != from) {
            NeoForge.EVENT_BUS.post(new NerveEvent.BandChanged(player, from, to));
        }
    }

    /** Puts the player on their footing after a break. */
    private static void stand(ServerPlayer player) {
        // Does nothing when the footing condition kind is not registered.
        ConditionKinds.get(NerveKinds.FOUND_FOOTING).ifPresent(kind ->
                Conditions.apply(player, kind, 1, FOOTING_TICKS, Origin.unknown(player)));
    }

    private static void remember(ServerPlayer player, NerveChange change) {
        Track track = track(player);
        synchronized (track.recent) {
            track.recent.addFirst(change);
            while (track.recent.size() > RECENT) {
                // The newest changes sit at the front, so the oldest are the ones dropped.
                track.recent.removeLast();
            }
        }
    }

    private static Track track(Player player) {
        return TRACKS.computeIfAbsent(player.getUUID(), k -> new Track());
    }

    /** Whether strain is on in the player's level; a client cannot tell and assumes it is. */
    private static boolean strain(Player player) {
        // The game rule is read on each call, so a change to it takes effect at once.
        return !(player.level() instanceof ServerLevel level) || level.getGameRules().get(CoreNerve.MIND_STRAIN);
    }
}
