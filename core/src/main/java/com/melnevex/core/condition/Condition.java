/*
 * Holds one status condition on an entity and defines how it is saved and sent over the network.
 * Every instance passes through the canonical constructor, which caps the cures and clamps stage
 * and severity; this covers direct construction, of, each with copy and both codecs. Times are
 * absolute tick values compared against a now the caller supplies, and a negative endsAt marks a
 * condition that never runs out on its own. MAP_CODEC fills absent optional fields with defaults,
 * while STREAM_CODEC writes every field in a fixed order.
 */
package com.melnevex.core.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * One condition on an entity.
 *
 * <p>
 * Immutable; the {@code with} methods return modified copies. A condition with {@code endsAt == -1} does not expire
 * on its own. {@link #cures} is capped at {@link #MAX_CURES} entries.
 */
public record Condition(
    Identifier kind,
    Polarity polarity,
    int stage,
    float severity,
    Optional<Component> magnitude,
    Origin origin,
    long startedAt,
    long endsAt,
    Optional<Component> until,
    List<Component> cures,
    boolean contagious,
    boolean hidden,
    Optional<Identifier> provider,
    CompoundTag data) {

    /**
     * of and withUntil write this sentinel. hasEnd, remaining, expired and duration all test
     * endsAt < 0, so any negative end counts as perpetual.
     */
    public static final long NO_END = -1L;
    /**
     * Applied twice: the canonical constructor truncates longer lists to this size, and the
     * network cures codec is built with the same limit.
     */
    public static final int MAX_CURES = 8;

    /**
     * kind, origin and started_at are required. Absent fields fall back to BANE, stage 1, severity
     * -1, no end, no cures, false flags and an empty tag. Decoded values still pass through the
     * canonical constructor, so a saved stage of -3 loads as 0 and a severity of 2.5 loads as 1.
     */
    public static final MapCodec<Condition> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Identifier.CODEC.fieldOf("kind").forGetter(Condition::kind),
        Polarity.CODEC.optionalFieldOf("polarity", Polarity.BANE).forGetter(Condition::polarity),
        Codec.INT.optionalFieldOf("stage", 1).forGetter(Condition::stage),
        Codec.FLOAT.optionalFieldOf("severity", -1f).forGetter(Condition::severity),
        ComponentSerialization.CODEC.optionalFieldOf("magnitude").forGetter(Condition::magnitude),
        Origin.CODEC.fieldOf("origin").forGetter(Condition::origin),
        Codec.LONG.fieldOf("started_at").forGetter(Condition::startedAt),
        Codec.LONG.optionalFieldOf("ends_at", NO_END).forGetter(Condition::endsAt),
        ComponentSerialization.CODEC.optionalFieldOf("until").forGetter(Condition::until),
        ComponentSerialization.CODEC.listOf().optionalFieldOf("cures", List.<Component>of()).forGetter(Condition::cures),
        Codec.BOOL.optionalFieldOf("contagious", false).forGetter(Condition::contagious),
        Codec.BOOL.optionalFieldOf("hidden", false).forGetter(Condition::hidden),
        Identifier.CODEC.optionalFieldOf("provider").forGetter(Condition::provider),
        CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(Condition::data))
        .apply(i, Condition::new));
    public static final Codec<Condition> CODEC = MAP_CODEC.codec();

    private static final StreamCodec<RegistryFriendlyByteBuf, List<Component>> CURES =
        ConditionCodecs.components(MAX_CURES);

    /**
     * The wire carries no field names, so encode and decode must handle the same fields in the
     * same order. A new field must be inserted at the same position in both lambdas, or every
     * later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Condition> STREAM_CODEC = StreamCodec.of((buf, c) -> {
        Identifier.STREAM_CODEC.encode(buf, c.kind);
        Polarity.STREAM_CODEC.encode(buf, c.polarity);
        ByteBufCodecs.VAR_INT.encode(buf, c.stage);
        ByteBufCodecs.FLOAT.encode(buf, c.severity);
        ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, c.magnitude);
        Origin.STREAM_CODEC.encode(buf, c.origin);
        ByteBufCodecs.VAR_LONG.encode(buf, c.startedAt);
        ByteBufCodecs.VAR_LONG.encode(buf, c.endsAt);
        ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, c.until);
        CURES.encode(buf, c.cures);
        ByteBufCodecs.BOOL.encode(buf, c.contagious);
        ByteBufCodecs.BOOL.encode(buf, c.hidden);
        ConditionCodecs.OPTIONAL_ID.encode(buf, c.provider);
        ByteBufCodecs.COMPOUND_TAG.encode(buf, c.data);
    }, buf -> new Condition(
        Identifier.STREAM_CODEC.decode(buf),
        Polarity.STREAM_CODEC.decode(buf),
        ByteBufCodecs.VAR_INT.decode(buf),
        ByteBufCodecs.FLOAT.decode(buf),
        ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
        Origin.STREAM_CODEC.decode(buf),
        ByteBufCodecs.VAR_LONG.decode(buf),
        ByteBufCodecs.VAR_LONG.decode(buf),
        ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
        CURES.decode(buf),
        ByteBufCodecs.BOOL.decode(buf),
        ByteBufCodecs.BOOL.decode(buf),
        ConditionCodecs.OPTIONAL_ID.decode(buf),
        ByteBufCodecs.COMPOUND_TAG.decode(buf)));

    /** Canonical form; caps and copies the cures and clamps the scalars. Runs for codec decoding too. */
    public Condition {
        cures = ConditionCodecs.capped(cures, MAX_CURES);
        stage = Math.max(0, stage);
        // Every negative severity becomes the -1 "none" sentinel and anything above 1 is cut to 1:
        // -0.3 gives -1, 1.4 gives 1, and 0.5 stays 0.5. Stage has no upper bound.
        severity = severity < 0 ? -1f : Math.min(1f, severity);
    }

    /** A condition of {@code ticks} ticks from {@code now}; a negative count makes it perpetual. */
    public static Condition of(Identifier kind, Polarity polarity, Origin origin, long now, int ticks) {
        // Starts at stage 1 with no severity. At now 1000, 200 ticks ends at 1200 and -5 ticks
        // never ends. 0 ticks sets endsAt to now, so expired is already true.
        return new Condition(kind, polarity, 1, -1f, Optional.empty(), origin, now,
            ticks < 0 ? NO_END : now + ticks,
            Optional.empty(), List.of(), false, false, Optional.empty(), new CompoundTag());
    }

    /** Whether this condition runs out on its own. */
    public boolean hasEnd() { return endsAt >= 0; }

    /** Ticks left at {@code now}; {@link #NO_END} when perpetual and never below zero. */
    public long remaining(long now) { return endsAt < 0 ? NO_END : Math.max(0, endsAt - now); }

    /** Whether this condition has run its course at {@code now}. Perpetual conditions never do. */
    public boolean expired(long now) { return endsAt >= 0 && now >= endsAt; }

    /** Ticks from start to end, at least one; {@link #NO_END} when perpetual. */
    public long duration() { return endsAt < 0 ? NO_END : Math.max(1, endsAt - startedAt); }

    /**
     * The constructor maps every negative value to -1, so this is false exactly for the
     * no-severity sentinel.
     */
    public boolean hasSeverity() { return severity >= 0f; }

    /**
     * Each with method builds through the canonical constructor, so the same clamping applies and
     * withStage(-2) yields stage 0. Only withData copies its tag; the other with methods pass the
     * current data tag along, so both records share it.
     */
    public Condition withStage(int stage) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withSeverity(float severity) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withMagnitude(Component magnitude) {
        // A null argument clears the magnitude to empty.
        return new Condition(kind, polarity, stage, severity, Optional.ofNullable(magnitude), origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withOrigin(Origin origin) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withStartedAt(long startedAt) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withEndsAt(long endsAt) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    /** Makes this condition last until the named trigger, dropping any timed end. */
    public Condition withUntil(Component until) {
        // endsAt is forced to NO_END even when until is null, which leaves until empty and makes
        // the condition perpetual.
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, NO_END, Optional.ofNullable(until), cures, contagious, hidden, provider, data);
    }

    public Condition withCures(List<Component> cures) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withContagious(boolean contagious) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withHidden(boolean hidden) {
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data);
    }

    public Condition withProvider(Identifier provider) {
        // A null argument clears the provider to empty.
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, Optional.ofNullable(provider), data);
    }

    public Condition withData(CompoundTag data) {
        // Copies the tag so later edits to the caller's CompoundTag do not reach this record.
        return new Condition(kind, polarity, stage, severity, magnitude, origin, startedAt, endsAt, until, cures, contagious, hidden, provider, data.copy());
    }
}
