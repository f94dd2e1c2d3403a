/*
 * Keeps three maps in memory: each player's set of reached keys, the server-wide set of keys
 * anyone has reached, and per-player notices not yet delivered. A key joins the tier number and
 * the beat name, so tier 3 FIRST_LIGHT becomes "3:FIRST_LIGHT". record updates the first two maps
 * and builds the Notice, while keepUnseen and takeUnseen handle the third. save turns the maps
 * into string-keyed lists for the Saved codec, and load rebuilds them from it.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Who reached which age first. Each player has their own firsts (one per
 * tier and beat); the first player to reach a tier and beat on the whole
 * server also makes it a server first. Notices the player has not seen yet
 * (they were away) are kept until they are taken.
 */
public final class FirstsLedger {

    /** The two moments an age has: a machine of it first running, and its showpiece. */
    public enum Beat { FIRST_LIGHT, SHOWPIECE }

    /** Who reached what: the player, the company name shown, the tier, the beat and when. */
    public record Moment(UUID player, String maker, Tier tier, Beat beat, long gameTime) {}

    /** What a toast shows for one first. */
    public record Notice(Tier tier, Beat beat, boolean serverFirst, String icon) {
        /**
         * tier and beat are stored as numbers and read back through Tier.clamp and beat, so stored
         * data outside the current range still decodes. icon may be absent when reading.
         */
        public static final Codec<Notice> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("tier").forGetter(n -> n.tier().number()),
                Codec.INT.fieldOf("beat").forGetter(n -> n.beat().ordinal()),
                Codec.BOOL.fieldOf("server_first").forGetter(Notice::serverFirst),
                Codec.STRING.optionalFieldOf("icon", "").forGetter(Notice::icon))
                .apply(i, (t, b, s, icon) -> new Notice(Tier.clamp(t), FirstsLedger.beat(b), s, icon)));

        public static final StreamCodec<ByteBuf, Notice> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, n -> n.tier().number(),
                ByteBufCodecs.VAR_INT, n -> n.beat().ordinal(),
                ByteBufCodecs.BOOL, Notice::serverFirst,
                ByteBufCodecs.STRING_UTF8, Notice::icon,
                (t, b, s, icon) -> new Notice(Tier.clamp(t), FirstsLedger.beat(b), s, icon));
    }

    /**
     * Clamps instead of failing: beat(-1) gives FIRST_LIGHT and beat(7) gives SHOWPIECE.
     */
    static Beat beat(int ordinal) {
        Beat[] all = Beat.values();
        return all[Math.clamp(ordinal, 0, all.length - 1)];
    }

    private static String key(Tier tier, Beat beat) {
        return tier.number() + ":" + beat.name();
    }

    /**
     * Per-player keys; the insertion-ordered sets keep the order in which firsts were reached.
     */
    private final Map<UUID, Set<String>> reached = new HashMap<>();
    /**
     * A key is added once, the first time any player records it; its insertion order is kept when
     * saved as a list.
     */
    private final Set<String> serverFirsts = new LinkedHashSet<>();
    private final Map<UUID, List<Notice>> unseen = new HashMap<>();

    public boolean has(UUID player, Tier tier, Beat beat) {
        Set<String> mine = reached.get(player);
        return mine != null && mine.contains(key(tier, beat));
    }

    /** True when nobody on the server has this first yet. */
    public boolean serverHas(Tier tier, Beat beat) {
        return serverFirsts.contains(key(tier, beat));
    }

    /**
     * Records a moment. Returns the notice it earns, or null when the player
     * already had this first.
     */
    public Notice record(Moment moment, String icon) {
        String k = key(moment.tier(), moment.beat());
        // Set.add returns false for a key the player already had, which ends the call with null
        // and leaves serverFirsts untouched.
        if (!reached.computeIfAbsent(moment.player(), p -> new LinkedHashSet<>()).add(k)) return null;
        // True only for the first player to record this key. If A records "2:SHOWPIECE" first, A's
        // notice is a server first; B recording it later gets false.
        boolean serverFirst = serverFirsts.add(k);
        return new Notice(moment.tier(), moment.beat(), serverFirst, icon);
    }

    /** Keeps a notice for a player who was not there to see it. */
    public void keepUnseen(UUID player, Notice notice) {
        unseen.computeIfAbsent(player, p -> new ArrayList<>()).add(notice);
    }

    /** The notices kept for the player; they are gone from the ledger afterwards. */
    public List<Notice> takeUnseen(UUID player) {
        // Removing the entry means a second call returns an empty list until keepUnseen adds more;
        // the caller owns the list it gets.
        List<Notice> out = unseen.remove(player);
        return out == null ? List.of() : out;
    }

    /** Bit {@code n} is set when the player has first light of tier number {@code n}. */
    public int reachedMask(UUID player) {
        int mask = 0;
        for (Tier t : Tier.values()) {
            if (has(player, t, Beat.FIRST_LIGHT)) mask |= 1 << t.number();
        }
        return mask;
    }

    // ---- saving ----

    record Saved(Map<String, List<String>> reached, List<String> serverFirsts, Map<String, List<Notice>> unseen) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("reached", Map.of())
                        .forGetter(Saved::reached),
                Codec.STRING.listOf().optionalFieldOf("server_firsts", List.of()).forGetter(Saved::serverFirsts),
                Codec.unboundedMap(Codec.STRING, Notice.CODEC.listOf()).optionalFieldOf("unseen", Map.of())
                        .forGetter(Saved::unseen))
                .apply(i, Saved::new));
    }

    Saved save() {
        Map<String, List<String>> r = new HashMap<>();
        // UUIDs become strings, and each set or list is copied so the Saved record does not share
        // the live collections.
        reached.forEach((k, v) -> r.put(k.toString(), new ArrayList<>(v)));
        Map<String, List<Notice>> u = new HashMap<>();
        unseen.forEach((k, v) -> u.put(k.toString(), new ArrayList<>(v)));
        return new Saved(r, new ArrayList<>(serverFirsts), u);
    }

    static FirstsLedger load(Saved saved) {
        FirstsLedger l = new FirstsLedger();
        saved.reached().forEach((k, v) -> {
            try {
                // Keys that do not parse as a UUID are dropped without error rather than failing
                // the whole load.
                l.reached.put(UUID.fromString(k), new LinkedHashSet<>(v));
            } catch (IllegalArgumentException ignored) {
            }
        });
        // The order of the saved list becomes the insertion order again.
        l.serverFirsts.addAll(saved.serverFirsts());
        saved.unseen().forEach((k, v) -> {
            try {
                l.unseen.put(UUID.fromString(k), new ArrayList<>(v));
            } catch (IllegalArgumentException ignored) {
            }
        });
        return l;
    }
}
