package com.melnevex.core.condition;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The mod-facing API. Changes are made on the server only, and every lookup is an exact
 * {@link Identifier}: this library does not do fuzzy name matching.
 *
 * <p>The split with {@link ConditionKind} is: the kind decides what a condition <em>does</em>
 * (attribute modifiers, hooks); this facade decides that it <em>exists</em>, which stage, and
 * for how long.
 */
public final class Conditions {

    /**
     * Who caused the effect currently being applied. The NeoForge effect events fire inside
     * {@code addEffect}, so a mod that wants to claim the effect pushes it here (see
     * {@link #withOrigin}); anything else is resolved from the {@link MobEffectInstance} and
     * the target's state at that moment.
     */
    private static final ThreadLocal<Deque<Origin>> SCOPE =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Copy-on-write lets providers be registered while another thread iterates the list.
     */
    private static final List<ConditionProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private Conditions() {
    }

    // ── fetching ───────────────────────────────────────────────────────────────────────

    public static List<Condition> of(LivingEntity holder) {
        return ConditionData.get(holder).stored();
    }

    public static Optional<Condition> get(LivingEntity holder, Identifier kind) {
        return ConditionData.get(holder).find(kind);
    }

    public static boolean has(LivingEntity holder, Identifier kind) {
        return get(holder, kind).isPresent();
    }

    // ── vanilla-effect ledger ──────────────────────────────────────────────────────────

    /**
     * The recorded doses of a vanilla effect. A diagnostic view of what the
     * {@linkplain EffectBridge event bridge} has attributed.
     */
    public static List<EffectOrigin> origins(LivingEntity holder, Holder<MobEffect> effect) {
        // An effect with no registry id has no ledger entry, so the result is an empty list.
        return effectId(effect).map(id -> ConditionData.get(holder).origins(id)).orElse(List.of());
    }

    /** Who the dose the holder is actually feeling belongs to, if one is attributed. */
    public static Optional<Origin> originOf(LivingEntity holder, Holder<MobEffect> effect) {
        MobEffectInstance live = holder.getEffect(effect);
        if (live == null) {
            return Optional.empty();
        }
        // Only the dose matching the live amplifier at the current game time is attributed.
        return EffectLedger.current(
                        origins(holder, effect), live.getAmplifier(), holder.level().getGameTime())
                .map(EffectOrigin::origin);
    }

    // ── applying ───────────────────────────────────────────────────────────────────────

    /**
     * A fresh condition, not yet applied. Polarity and contagion come from the kind.
     */
    public static Condition create(ConditionKind kind, int stage, int ticks, Origin origin, long now) {
        // An unregistered kind has no id to store under, so creation fails rather than storing a
        // nameless condition.
        Identifier id = ConditionKinds.id(kind)
                .orElseThrow(() -> new IllegalArgumentException("Condition kind is not registered"));
        return Condition.of(id, kind.polarity(), origin, now, ticks)
                .withStage(stage)
                .withContagious(kind.contagious());
    }

    public static Optional<Condition> apply(
            LivingEntity holder, ConditionKind kind, int stage, int ticks, Origin origin) {
        if (holder.level().isClientSide()) {
            return Optional.empty();
        }
        return apply(holder, create(kind, stage, ticks, origin, holder.level().getGameTime()));
    }

    /**
     * Applies a condition with no duration, described as lasting until {@code until}.
     */
    public static Optional<Condition> applyUntil(
            LivingEntity holder, ConditionKind kind, int stage, Component until, Origin origin) {
        if (holder.level().isClientSide()) {
            return Optional.empty();
        }
        // A duration of -1 never runs out; ConditionTime renders it as ∞.
        return apply(holder,
                create(kind, stage, -1, origin, holder.level().getGameTime())
                        .withUntil(until));
    }

    /**
     * Adds or merges a fully-built condition.
     *
     * @return the stored condition, or empty if nothing could be stored
     */
    public static Optional<Condition> apply(LivingEntity holder, Condition condition) {
        if (holder.level().isClientSide()) {
            return Optional.empty();
        }
        long now = holder.level().getGameTime();
        ConditionList list = ConditionData.get(holder);
        Condition old = list.find(condition.kind()).orElse(null);
        Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());

        // A stored condition whose kind is no longer registered merges as REFRESH with a single
        // stage.
        ConditionKind.Stacking stacking = kind.map(ConditionKind::stacking).orElse(ConditionKind.Stacking.REFRESH);
        int stages = kind.map(ConditionKind::stages).orElse(1);
        // A kind with a resist rule is checked against the holder; a blocked one never lands.
        if (kind.isPresent()) {
            Optional<Condition> let = ConditionResist.resist(holder, kind.get(), condition);
            if (let.isEmpty()) {
                return Optional.empty();
            }
            condition = let.get();
        }

        // The merge is computed before any expiry is finished, so it is derived from the old
        // condition as it was held.
        Condition merged = ConditionRules.merge(old, condition, stacking, stages, now);
        if (old != null && old.expired(now)) {
            // An expired condition ends first; the new one is then stored as if nothing
            // had been held before.
            finish(holder, old, EndReason.EXPIRED);
            // finish has written a new list, so the stale one must be reloaded before adding to
            // it.
            list = ConditionData.get(holder);
            old = null;
        }
        if (merged.equals(old)) {
            return Optional.of(old); // an unchanged re-application is not an event
        }

        ConditionList next = list.with(merged);
        // The list returns itself when it refuses the condition; the identity check relies on
        // that.
        if (next == list) {
            return Optional.empty(); // the list did not take it
        }
        ConditionData.set(holder, next);
        // Modifiers are updated before events are posted, so listeners already see the new
        // attribute values.
        kind.ifPresent(k -> applyModifiers(holder, k, merged));
        NeoForge.EVENT_BUS.post(new ConditionEvent.Applied(holder, merged, old));
        if (old != null && old.stage() != merged.stage()) {
            NeoForge.EVENT_BUS.post(new ConditionEvent.StageChanged(holder, merged, old.stage()));
        }
        return Optional.of(merged);
    }

    /**
     * Applies a change and lets the system react: holder modifiers re-derive and
     * {@link ConditionEvent.StageChanged} fires if the stage moved.
     *
     * @return false on the client or if no condition of that kind is held
     */
    public static boolean update(LivingEntity holder, Identifier kind,
                                 UnaryOperator<Condition> change) {
        if (holder.level().isClientSide()) {
            return false;
        }
        ConditionList list = ConditionData.get(holder);
        Condition old = list.find(kind).orElse(null);
        if (old == null) {
            return false;
        }
        Condition next = change.apply(old);
        // Writing a different kind would leave the old entry and its modifiers behind under the
        // original id.
        if (!next.kind().equals(kind)) {
            throw new IllegalArgumentException("update() may not change a condition's kind");
        }
        if (next.equals(old)) {
            return true;
        }
        ConditionData.set(holder, list.with(next));
        ConditionKinds.get(kind).ifPresent(k -> applyModifiers(holder, k, next));
        if (old.stage() != next.stage()) {
            NeoForge.EVENT_BUS.post(new ConditionEvent.StageChanged(holder, next, old.stage()));
        }
        return true;
    }

    public static boolean setStage(LivingEntity holder, Identifier kind, int stage) {
        return update(holder, kind, c -> c.withStage(stage));
    }

    // ── ending ─────────────────────────────────────────────────────────────────────────

    /** End a condition regardless of its duration, recording why. */
    public static boolean end(LivingEntity holder, Identifier kind, EndReason reason) {
        if (holder.level().isClientSide()) {
            return false;
        }
        Condition c = get(holder, kind).orElse(null);
        if (c == null) {
            return false;
        }
        finish(holder, c, reason);
        return true;
    }

    /** End a condition as cured, recording what cured it ({@code by} may be null). */
    public static boolean cure(LivingEntity holder, Identifier kind, @Nullable Component by) {
        if (holder.level().isClientSide()) {
            return false;
        }
        Condition c = get(holder, kind).orElse(null);
        if (c == null) {
            return false;
        }
        finish(holder, c, EndReason.CURED, Optional.ofNullable(by));
        return true;
    }

    /**
     * End every held condition whose kind belongs to {@code family}.
     *
     * @return how many conditions were ended
     */
    public static int endFamily(LivingEntity holder, Family family, EndReason reason) {
        int n = 0;
        for (Condition c : of(holder)) {
            // of() is a snapshot taken before the loop, so ending conditions inside it is not
            // affected by the list changing.
            if (ConditionKinds.get(c.kind()).map(k -> k.family() == family).orElse(false)
                    && end(holder, c.kind(), reason)) {
                n++;
            }
        }
        return n;
    }

    // ── origin claiming ────────────────────────────────────────────────────────────────

    /**
     * Adds a vanilla effect with {@code origin} claimed as its cause. Use this (rather than
     * {@code LivingEntity#addEffect}) anywhere the cause is known to the caller but not to
     * vanilla.
     *
     * @return whether the effect was actually added
     */
    public static boolean addEffect(LivingEntity target, MobEffectInstance effect, Origin origin) {
        return withOrigin(origin, () -> target.addEffect(effect));
    }

    /** Runs {@code action} with {@code origin} claimed for any effect it delivers. */
    public static <T> T withOrigin(Origin origin, Supplier<T> action) {
        Deque<Origin> scope = SCOPE.get();
        // This is a stack, so nested claims restore the outer origin when the inner action
        // returns, even on an exception.
        scope.push(origin);
        try {
            return action.get();
        } finally {
            scope.pop();
        }
    }

    /** Void convenience for {@link #withOrigin(Origin, Supplier)}. */
    public static void withOrigin(Origin origin, Runnable action) {
        withOrigin(origin, () -> {
            action.run();
            return null;
        });
    }

    static @Nullable Origin scoped() {
        return SCOPE.get().peek();
    }

    // ── providers and describers ───────────────────────────────────────────────────────

    public static void registerProvider(ConditionProvider provider) {
        // Registering a provider twice with the same id replaces the earlier one instead of adding
        // a duplicate.
        PROVIDERS.removeIf(p -> p.id().equals(provider.id()));
        PROVIDERS.add(provider);
    }

    public static void registerDescriber(Origin.Describer describer) {
        Origin.registerDescriber(describer);
    }

    static List<ConditionProvider> providers() {
        return PROVIDERS;
    }

    /** Re-sends the player's condition data, if the player has any. */
    static void resync(ServerPlayer player) {
        if (player.hasData(ConditionData.CONDITIONS.get())) {
            player.syncData(ConditionData.CONDITIONS.get());
        }
    }

    // ── internals ──────────────────────────────────────────────────────────────────────

    /**
     * Removes {@code condition}, leaves a recent-end record unless it is hidden, rolls
     * modifiers back, fires hooks, and posts {@link ConditionEvent.Ended}.
     */
    static void finish(LivingEntity holder, Condition condition, EndReason reason) {
        finish(holder, condition, reason, Optional.empty());
    }

    /** {@link #finish(LivingEntity, Condition, EndReason)}, naming who or what ended it. */
    static void finish(LivingEntity holder, Condition condition, EndReason reason, Optional<Component> by) {
        long now = holder.level().getGameTime();
        // The list write happens before hooks and events, so a listener that reads conditions no
        // longer sees the ended one.
        ConditionList list = ConditionData.get(holder).without(condition.kind());
        if (!condition.hidden()) {
            list = list.withRecent(new RecentEnd(condition.kind(), false, condition.stage(),
                    condition.polarity(), reason, now, by), now);
        }
        ConditionData.set(holder, list);

        Optional<ConditionKind> kind = ConditionKinds.get(condition.kind());
        kind.ifPresent(k -> removeModifiers(holder, k, condition.kind()));
        kind.flatMap(ConditionKind::onEnd)
                .ifPresent(hook -> hook.ended(holder, condition, reason));
        NeoForge.EVENT_BUS.post(new ConditionEvent.Ended(holder, condition, reason));
    }

    /** Modifier ids are namespaced to the condition: removing a condition needs no stored ids. */
    static Identifier modifierId(Identifier kind, String suffix) {
        // An empty suffix reuses the kind's own path; otherwise the suffix is appended with an
        // underscore, so mod:bleed with suffix speed becomes mod:bleed_speed.
        return kind.withPath(kind.getPath() + (suffix.isEmpty() ? "" : "_" + suffix));
    }

    static void applyModifiers(LivingEntity holder, ConditionKind kind, Condition condition) {
        for (ConditionKind.Modifier m : kind.modifiers()) {
            AttributeInstance attribute = holder.getAttribute(m.attribute());
            if (attribute == null) {
                continue;
            }
            Identifier id = modifierId(condition.kind(), m.suffix());
            // Stage 0 and zero amounts contribute nothing: the modifier is removed rather
            // than kept at zero.
            double amount = condition.stage() <= 0
                    ? 0.0
                    : m.amount().at(condition.stage(), condition.severity());
            if (amount == 0.0) {
                attribute.removeModifier(id);
            } else {
                attribute.addOrUpdateTransientModifier(new AttributeModifier(id, amount, m.operation()));
            }
        }
    }

    static void removeModifiers(LivingEntity holder, ConditionKind kind, Identifier kindId) {
        for (ConditionKind.Modifier m : kind.modifiers()) {
            AttributeInstance attribute = holder.getAttribute(m.attribute());
            if (attribute != null) {
                attribute.removeModifier(modifierId(kindId, m.suffix()));
            }
        }
    }

    /** Compares effect holders by registry key, or by value when the first has no key. */
    public static boolean sameEffect(Holder<MobEffect> a, Holder<MobEffect> b) {
        if (a == b) {
            return true;
        }
        Optional<ResourceKey<MobEffect>> key = a.unwrapKey();
        // Comparing by key covers two holders for the same registered effect; an unkeyed holder
        // falls back to identity of the effect object.
        return key.isPresent() ? key.equals(b.unwrapKey()) : a.value() == b.value();
    }

    static Optional<Identifier> effectId(Holder<MobEffect> effect) {
        return effect.unwrapKey().map(ResourceKey::identifier)
                .or(() -> Optional.ofNullable(
                        BuiltInRegistries.MOB_EFFECT.getKey(effect.value())));
    }
}
