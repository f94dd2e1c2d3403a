package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * A holder's condition state: its stored conditions, the origins recorded for each effect
 * (see {@link EffectOrigin}), and its recent ends (see {@link RecentEnd}). The record is
 * immutable; every change returns a new list.
 *
 * <p>One condition per kind.
 */
public record ConditionList(List<Condition> stored, Map<Identifier, List<EffectOrigin>> effects, List<RecentEnd> recent)
{

    /** Most stored conditions kept. */
    public static final int MAX_STORED = 32;

    /** Most origins remembered per effect. */
    public static final int MAX_ORIGINS = 4;

    /** Most effects with recorded origins. */
    public static final int MAX_EFFECTS = 64;

    /** Most recent ends kept per holder. */
    public static final int MAX_RECENT = 5;

    /** How long a recent end is kept, in ticks. */
    public static final long RECENT_TICKS = 1200;

    /**
     * Shared empty state that every list can return to.
     */
    public static final ConditionList EMPTY = new ConditionList(List.of(), Map.of(), List.of());

    public ConditionList
    {
        // The compact constructor enforces the caps, so every construction path, saved data
        // included, stays within bounds.
        stored = ConditionCodecs.capped(stored, MAX_STORED);
        Map<Identifier, List<EffectOrigin>> copy = new LinkedHashMap<>();
        effects.forEach((id, list) -> {
            // Empty origin lists are dropped and effects beyond the 64th are discarded in
            // iteration order.
            if (!list.isEmpty() && copy.size() < MAX_EFFECTS)
            {
                copy.put(id, ConditionCodecs.capped(list, MAX_ORIGINS));
            }
        });
        // The copy is a LinkedHashMap, so entry order survives; map order from the wire codec is
        // whatever HashMap gives.
        effects = Collections.unmodifiableMap(copy);
        recent = ConditionCodecs.capped(recent, MAX_RECENT);
    }

    /** Saved form: each part is optional and defaults to empty. */
    public static final MapCodec<ConditionList> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Condition.CODEC.listOf().optionalFieldOf("stored", List.of()).forGetter(ConditionList::stored),
            Codec.unboundedMap(Identifier.CODEC, EffectOrigin.CODEC.listOf()).optionalFieldOf("effects", Map.of()).forGetter(ConditionList::effects),
            RecentEnd.CODEC.listOf().optionalFieldOf("recent", List.of()).forGetter(ConditionList::recent)
    ).apply(i, ConditionList::new));

    /** Wire form, with every list and the origin map capped. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConditionList> STREAM_CODEC = StreamCodec.composite(
            Condition.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_STORED)), ConditionList::stored,
            ByteBufCodecs.map(HashMap::new, Identifier.STREAM_CODEC, EffectOrigin.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ORIGINS)), MAX_EFFECTS), ConditionList::effects,
            RecentEnd.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RECENT)), ConditionList::recent,
            ConditionList::new
    );

    /** Whether a holder carries no conditions, recent ends, nor effect origins. */
    public boolean isEmpty()
    {
        return stored.isEmpty() && effects.isEmpty() && recent.isEmpty();
    }

    /** The stored condition of {@code kind}, when the holder carries one. */
    public Optional<Condition> find(Identifier kind)
    {
        for (Condition c : stored)
        {
            if (c.kind().equals(kind))
            {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }

    /** This list with {@code condition} stored — replacing what shares its kind, else appended. */
    public ConditionList with(Condition condition)
    {
        List<Condition> out = new ArrayList<>(stored.size() + 1);
        boolean replaced = false;
        for (Condition c : stored)
        {
            if (c.kind().equals(condition.kind()))
            {
                out.add(condition);
                // Replacement keeps the old slot's position, so the order of stored conditions
                // stays stable.
                replaced = true;
            }
            else
            {
                out.add(c);
            }
        }
        if (!replaced)
        {
            // Only a new kind is refused at the cap; replacing an existing kind still works when
            // the list is full.
            if (out.size() >= MAX_STORED)
            {
                return this; // full: the newcomer is dropped
            }
            out.add(condition);
        }
        return new ConditionList(out, effects, recent);
    }

    /** This list with {@code kind}'s condition gone. */
    public ConditionList without(Identifier kind)
    {
        if (find(kind).isEmpty())
        {
            return this;
        }
        return new ConditionList(stored.stream().filter(c -> !c.kind().equals(kind)).toList(), effects, recent);
    }

    /**
     * The earliest end among the stored conditions — {@link Long#MAX_VALUE} when none
     * has one.
     */
    public long nextEnd()
    {
        long next = Long.MAX_VALUE;
        for (Condition c : stored)
        {
            if (c.hasEnd())
            {
                next = Math.min(next, c.endsAt());
            }
        }
        return next;
    }

    // ---------------------------------------------------------------- effect origins

    /** The origins recorded for {@code effect} — empty when there are none. */
    public List<EffectOrigin> origins(Identifier effect)
    {
        return effects.getOrDefault(effect, List.of());
    }

    /** This list with {@code effect} recorded under {@code origins} — an empty list drops the entry. */
    public ConditionList withOrigins(Identifier effect, List<EffectOrigin> origins)
    {
        Map<Identifier, List<EffectOrigin>> map = new LinkedHashMap<>(effects);
        if (origins.isEmpty())
        {
            map.remove(effect);
        }
        else
        {
            map.put(effect, origins);
        }
        return new ConditionList(stored, map, recent);
    }

    /** This list with {@code effect}'s origins gone (a no-op when there were none). */
    public ConditionList withoutEffect(Identifier effect)
    {
        return effects.containsKey(effect) ? withOrigins(effect, List.of()) : this;
    }

    // ---------------------------------------------------------------- recent ends

    /**
     * This list with {@code ended} added to the recent ends — newest first, ends older
     * than {@link #RECENT_TICKS} dropped, at most {@link #MAX_RECENT} kept.
     */
    public ConditionList withRecent(RecentEnd ended, long now)
    {
        List<RecentEnd> out = new ArrayList<>(MAX_RECENT);
        out.add(ended);
        for (RecentEnd e : recent)
        {
            // Old entries are only aged out when a new end is added; between additions recentAt
            // filters by time instead.
            if (now - e.at() < RECENT_TICKS && out.size() < MAX_RECENT)
            {
                out.add(e);
            }
        }
        return new ConditionList(stored, effects, out);
    }

    /**
     * The recent ends standing at {@code now}: younger than {@link #RECENT_TICKS}, and at
     * most 20 ticks in the future.
     */
    public List<RecentEnd> recentAt(long now)
    {
        // The 20-tick allowance keeps an entry stamped slightly ahead of now. For example, at=1010
        // still shows at now=990.
        return recent.stream().filter(e -> now - e.at() < RECENT_TICKS && now >= e.at() - 20).toList();
    }

    /**
     * This list after death: only the stored conditions whose kind passes
     * {@code keepsOnDeath}, with all effect origins and recent ends cleared.
     */
    public ConditionList survivors(Predicate<Identifier> keepsOnDeath)
    {
        // Origins and recent ends never survive death, whatever the predicate says.
        return new ConditionList(
                stored.stream().filter(c -> keepsOnDeath.test(c.kind())).toList(), Map.of(), List.of());
    }

}
