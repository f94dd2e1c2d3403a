package com.melnevex.core.claim;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/** A chunk's claim. Contest is decided by accumulated presence alone. */
public final class ChunkClaim {

    /** One party's accumulated presence on this chunk. */
    public record Share(Party party, int seconds) {

        static final Codec<Share> CODEC = RecordCodecBuilder.create(i -> i.group(
                Party.CODEC.fieldOf("party").forGetter(Share::party),
                Codec.INT.fieldOf("s").forGetter(Share::seconds)
        ).apply(i, Share::new));
    }

    static final Codec<ChunkClaim> CODEC = RecordCodecBuilder.create(i -> i.group(
            Party.CODEC.optionalFieldOf("holder").forGetter(c -> Optional.ofNullable(c.holder)),
            Share.CODEC.listOf().optionalFieldOf("shares", List.of()).forGetter(ChunkClaim::shares)
    ).apply(i, ChunkClaim::new));

    private final Map<Party, Integer> presence = new LinkedHashMap<>(4);
    private @Nullable Party holder;

    public ChunkClaim() {
    }

    /**
     * Rebuilds from a decoded list: non-positive shares are dropped and repeated parties are
     * summed, so a saved list with the same party twice loads as one share.
     */
    private ChunkClaim(Optional<Party> holder, List<Share> shares) {
        for (Share s : shares) {
            if (s.seconds() > 0) presence.merge(s.party(), s.seconds(), Integer::sum);
        }

        // the saved holder is kept only while it still has presence here; settle() then picks the rightful holder.
        this.holder = holder.filter(presence::containsKey).orElse(null);
        // Settling here means a loaded claim whose saved holder was outvoted still comes back with
        // the strongest party as holder.
        settle();
    }

    public @Nullable Party holder() {
        return holder;
    }

    /** The runner-up: the strongest party besides the holder. */
    public @Nullable Party contender() {
        Party best = null;
        int most = 0;
        for (Map.Entry<Party, Integer> e : presence.entrySet()) {
            // Ties keep the first entry in insertion order, since only a strictly greater value
            // replaces the best.
            if (!e.getKey().equals(holder) && e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }

        return best;
    }

    public int seconds(@Nullable Party party) {
        if (party == null) return 0;

        return presence.getOrDefault(party, 0);
    }

    public int total() {
        int sum = 0;
        for (int s : presence.values()) sum += s;

        return sum;
    }

    public boolean isEmpty() {
        return presence.isEmpty();
    }

    /** Whether the holder's lead over the contender is narrow enough to count as contested. */
    public boolean contested() {
        // An unheld chunk is never contested; with no contender its presence counts as 0.
        return holder != null && ClaimMath.contested(seconds(holder), seconds(contender()));
    }

    public List<Share> shares() {
        List<Share> out = new ArrayList<>(presence.size());
        presence.forEach((p, s) -> out.add(new Share(p, s)));

        return out;
    }

    /** Adds presence for a party, capped at `pool`; returns whether the holder changed. */
    public boolean accrue(Party party, int seconds, int pool) {
        if (seconds <= 0 || pool <= 0) return false;

        int have = seconds(party);
        // Never lifts a party past the pool: with pool 100 and have 90, an accrual of 30 adds only
        // 10; a party already at the pool adds nothing.
        int add = Math.min(seconds, pool - have);
        if (add > 0) {
            presence.put(party, have + add);

            // maintain the cap: once at capacity, the surplus is taken from the strongest share besides the accruer.
            int over = Math.min(add, total() - pool);
            while (over > 0) {
                Party other = strongestBesides(party);
                // Stops when only the accruer remains, leaving any rest of the surplus untaken.
                if (other == null) break;

                int take = Math.min(over, seconds(other));
                set(other, seconds(other) - take);
                over -= take;
            }

            // keep at most eight shares, dropping the weakest other than the accruer and the holder.
            while (presence.size() > 8) {
                // The holder is spared so trimming can never remove it; if only those two remain
                // the loop ends.
                Party weakest = weakestBesides(party, holder);
                if (weakest == null) break;

                presence.remove(weakest);
            }
        }

        // Runs even when nothing was added, so the return still reports a holder change.
        return settle();
    }

    /** Removes one party's presence. */
    public boolean remove(Party party) {
        if (presence.remove(party) == null) return false;

        settle();
        return true;
    }

    /** Folds one party's presence into another, capped at `pool`. */
    public boolean fold(Party from, Party to, int pool) {
        Integer moved = presence.remove(from);
        // Folding into itself puts the removed entry back unchanged; the put moves it to the end
        // of insertion order.
        if (moved == null || from.equals(to)) {
            if (moved != null) presence.put(from, moved);
            return false;
        }

        // Widened to long so the sum cannot overflow before the cap is applied.
        presence.put(to, (int) Math.min((long) pool, (long) seconds(to) + moved));
        // The target inherits the holder role before settling, so a fold keeps the holder unless
        // another party is strictly stronger.
        if (from.equals(holder)) holder = to;
        settle();

        return true;
    }

    public void clear() {
        presence.clear();
        holder = null;
    }

    private void set(Party party, int seconds) {
        // Zero or less removes the share, so the map never holds an empty entry.
        if (seconds <= 0) presence.remove(party);
        else presence.put(party, seconds);
    }

    /**
     * Reassigns the holder: a party with strictly more presence takes over, a tie keeps the current holder.
     * Returns whether the holder changed.
     */
    private boolean settle() {
        Party before = holder;
        if (holder != null && !presence.containsKey(holder)) holder = null;
        Party best = strongestBesides(null);
        // With no presence left at all, best is null and the chunk becomes unheld.
        if (holder == null || best != null && seconds(best) > seconds(holder)) holder = best;

        return !Objects.equals(before, holder);
    }

    private @Nullable Party strongestBesides(@Nullable Party skip) {
        Party best = null;
        int most = 0;
        for (Map.Entry<Party, Integer> e : presence.entrySet()) {
            if (!e.getKey().equals(skip) && e.getValue() > most) {
                most = e.getValue();
                best = e.getKey();
            }
        }

        return best;
    }

    private @Nullable Party weakestBesides(Party keep, @Nullable Party alsoKeep) {
        Party worst = null;
        int least = Integer.MAX_VALUE;
        for (Map.Entry<Party, Integer> e : presence.entrySet()) {
            if (!e.getKey().equals(keep) && !e.getKey().equals(alsoKeep) && e.getValue() < least) {
                least = e.getValue();
                worst = e.getKey();
            }
        }

        return worst;
    }
}
