/*
 * Builds the render-ready condition rows for the local player from three sources: active mob
 * effects, the stored conditions in the player's ConditionList, and any registered client
 * providers. current and of hand out a cached Snapshot that build replaces only when the game
 * time, the list's identity or the active effect count changes, so most callers in one tick share
 * one snapshot. build merges the three sources and sorts them with ORDER. Across builds the class
 * keeps LONGEST, the longest duration seen per effect, which serves as the progress total when the
 * effect's origin ledger gives none. clear resets all of this state.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionList;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.ConditionRules;
import com.melnevex.core.condition.ConditionTime;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EffectLedger;
import com.melnevex.core.condition.EffectOrigin;
import com.melnevex.core.condition.EffectText;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.condition.RecentEnd;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.ResistRules;
import com.melnevex.core.resist.Resistances;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;

/**
 * Turns the player's live {@link ConditionList} and active mob effects into the {@link ConditionView}s
 * the screen and strip render, each with its origin, cures, doing-line, resist, and advanced fields
 * resolved at read time. Snapshots are cached on the game-tick + list identity + effect count, and
 * effect totals use the longest duration observed for that effect.
 */
public final class ConditionViews {

    /** An ordered, render-ready snapshot plus the recent and blocked tails; fresh only as of {@link #now()}. */
    public record Snapshot(List<ConditionView> active, List<RecentEnd> recent, List<RecentEnd> blocked, long now,
            float tickRate) {
        /**
         * Returned by current before the player exists; the 20F tick rate is the vanilla default
         * of twenty ticks per second.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), List.of(), 0L, 20F);

        /**
         * A linear pass over the sorted rows; ConditionsClient's radial badge uses it to count
         * banes.
         */
        public long count(Polarity polarity) {
            return active.stream().filter(v -> v.polarity() == polarity).count();
        }

        /**
         * Returns the first match in ORDER, so if two rows share a key (for example two stored
         * conditions of one kind), the earlier-sorted one wins.
         */
        public Optional<ConditionView> find(String key) {
            return active.stream().filter(v -> v.key().equals(key)).findFirst();
        }
    }

    /**
     * Row order: harmful banes, other banes, boons, neutral and cooldowns, class state, marks;
     * then by end time (endless last) and name.
     */
    public static final Comparator<ConditionView> ORDER =
            Comparator.comparingInt(ConditionViews::rank)
                    .thenComparingLong(v -> v.endsAt() < 0 ? Long.MAX_VALUE : v.endsAt())
                    .thenComparing(v -> v.name().getString());

    /**
     * A copy-on-write list, so a provider registered while build is looping over PROVIDERS does
     * not break that loop.
     */
    private static final List<ClientConditionProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Maps "effect:<id>" keys to the largest remaining-duration value, in ticks, seen while that
     * effect stayed active; build drops an entry once its effect stops producing a row.
     */
    private static final Map<String, Long> LONGEST = new HashMap<>();

    /**
     * Cache key fields: cachedAt is the game time of the last build, and its MIN_VALUE start
     * forces the first call to build.
     */
    private static Snapshot cached = Snapshot.EMPTY;
    private static long cachedAt = Long.MIN_VALUE;
    /**
     * Compared by identity, so a replaced ConditionList triggers a rebuild even in the same tick.
     */
    private static Object cachedList;
    private static int cachedEffects = -1;

    private ConditionViews() {}

    public static void register(ClientConditionProvider provider) {
        PROVIDERS.add(provider);
    }

    /**
     * Family is checked before polarity, so a bane MARK still ranks 5. COOLDOWN and NEUTRAL share
     * rank 3 and are then ordered by end time. Example: a harmful (hurts) bane gets 0, a boon 2, a
     * class-state row 4.
     */
    static int rank(ConditionView v) {
        if (v.family() == Family.MARK) return 5;
        if (v.family() == Family.CLASS) return 4;
        if (v.family() == Family.COOLDOWN) return 3;
        return switch (v.polarity()) {
            case BANE -> v.hurts() ? 0 : 1;
            case BOON -> 2;
            case NEUTRAL -> 3;
        };
    }

    /** The current local-play snapshot, or an empty one before the player exists. */
    public static Snapshot current() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? Snapshot.EMPTY : of(player);
    }

    /** The snapshot for {@code player}, rebuilt only when the game-tick, list, or effect count moved. */
    public static Snapshot of(LocalPlayer player) {
        // Game time is the main key, so at most one rebuild happens per tick unless the list
        // object or the number of active effects changes within it.
        long now = player.level().getGameTime();
        ConditionList list = ConditionData.get(player);
        int effects = player.getActiveEffects().size();
        // Any one of the three differing rebuilds; all three fields are then updated together so
        // the next call compares against this build.
        if (now != cachedAt || list != cachedList || effects != cachedEffects) {
            cached = build(player, list, now);
            cachedAt = now;
            cachedList = list;
            cachedEffects = effects;
        }
        return cached;
    }

    /** Drops all caches. */
    static void clear() {
        cached = Snapshot.EMPTY;
        cachedAt = Long.MIN_VALUE;
        cachedList = null;
        LONGEST.clear();
    }

    /**
     * The order matters: effects are turned into views first, so that LONGEST can be pruned
     * against exactly the keys they produced, before stored conditions and provider rows are
     * added.
     */
    private static Snapshot build(LocalPlayer player, ConditionList list, long now) {
        List<ConditionView> out = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (MobEffectInstance instance : player.getActiveEffects()) {
            ConditionView v = effectView(player, instance, list, now);
            if (v != null) {
                out.add(v);
                seen.add(v.key());
            }
        }
        // Entries for effects that ended, or that effectView hid or skipped, are removed, so a
        // reapplied effect starts its longest-duration record afresh.
        LONGEST.keySet().retainAll(seen);
        for (Condition c : list.stored()) {
            // Hidden stored conditions get no row at all.
            if (!c.hidden()) out.add(storedView(player, c, now));
        }
        for (ClientConditionProvider provider : PROVIDERS) {
            // A failing provider is logged and skipped. Rows it added before it threw stay in the
            // output.
            try {
                provider.collect(player, now, out::add);
            } catch (RuntimeException e) {
                MelneVexCore.LOGGER.warn("A client condition provider failed", e);
            }
        }
        // The rows are sorted before List.copyOf, which gives the snapshot an unmodifiable list.
        out.sort(ORDER);
        return new Snapshot(List.copyOf(out), list.endedAt(now), list.blockedAt(now), now,
                player.level().tickRateManager().tickrate());
    }

    /** A condition view of one active effect, or null when it has no key or its client extension hides it. */
    static ConditionView effectView(LocalPlayer player, MobEffectInstance instance,
                                    ConditionList list, long now) {
        // Returns null (no row) when the effect holder has no registry key or the client extension
        // hides it from the inventory.
        Holder<MobEffect> effect = instance.getEffect();
        Identifier id = effect.unwrapKey().map(ResourceKey::identifier).orElse(null);
        if (id == null) return null;
        IClientMobEffectExtensions ext = IClientMobEffectExtensions.of(instance);
        if (!ext.isVisibleInInventory(instance)) return null;

        String key = "effect:" + id;
        int amp = instance.getAmplifier();
        // The origin ledger for this effect id; top is the entry EffectLedger selects as current
        // for this amplifier at now.
        List<EffectOrigin> ledger = list.origins(id);
        Optional<EffectOrigin> top = EffectLedger.current(ledger, amp, now);
        // -1 marks an endless effect, and ORDER sorts it after every timed row.
        long endsAt = instance.isInfiniteDuration() ? -1L : now + instance.getDuration();

        // total is the bar's full length. It starts from the ledger entry's own span, clamped to
        // at least 1 tick, and stays -1 only for an infinite effect with no finite ledger entry.
        long total = -1L;
        if (top.isPresent() && !top.get().infinite()) {
            total = Math.max(1L, top.get().endsAt() - top.get().origin().when());
        }
        if (!instance.isInfiniteDuration()) {
            // Remaining duration shrinks each tick, so keeping the maximum holds the original
            // length. Example: seen at 600, then 580, the stored value stays 600; reapplied at
            // 900, it becomes 900.
            long longest = Math.max(LONGEST.getOrDefault(key, 0L), instance.getDuration());
            LONGEST.put(key, longest);
            // A ledger span shorter than what is still left (or no span, -1) is replaced by the
            // observed longest. Example: span 600 with 800 ticks left gives total = longest, at
            // least 800.
            if (total < instance.getDuration()) total = longest;
        }

        // With no ledger entry the origin is unknown(-1L).
        Origin origin = top.map(EffectOrigin::origin).orElse(Origin.unknown(-1L));
        Polarity polarity = Polarity.of(effect.value().getCategory());
        // Poison and wither are the only effects flagged as hurting, which puts them at rank 0
        // among banes.
        boolean hurts = Conditions.sameEffect(effect, MobEffects.POISON)
                || Conditions.sameEffect(effect, MobEffects.WITHER);

        List<Component> advanced = List.of(
                Component.literal(id.toString()),
                Component.translatable("melnevex_core.condition.advanced.amplifier", amp),
                Component.translatable("melnevex_core.condition.advanced.ticks",
                        instance.isInfiniteDuration() ? "-1" : String.valueOf(instance.getDuration())),
                Component.translatable("melnevex_core.condition.advanced.mod", modName(id.getNamespace())));

        // The OR with 0xFF000000 forces full alpha onto the effect's RGB colour. The row shows an
        // icon only when both showIcon and the GUI visibility hook allow it. Ledger entries
        // beneath the top one are passed as the underneath list.
        return new ConditionView(key, id, effectName(instance), polarity, Family.EFFECT,
                0xFF000000 | effect.value().getColor(), Optional.empty(),
                EffectText.does(effect, amp), 0, 0, -1F, Optional.empty(), Optional.empty(),
                endsAt, total, Optional.empty(), instance.isAmbient(), origin,
                EffectLedger.underneath(ledger, amp, now), CureIndex.cures(effect, player),
                false, instance.showIcon() && ext.isVisibleInGui(instance), hurts,
                Optional.of(instance), Optional.of(effect), Optional.empty(), Optional.empty(), advanced,
                effectResist(player, effect, amp, origin));
    }

    /** A harmful effect's resist line, or absent when no rule applies to it. */
    static Optional<ConditionResist.Line> effectResist(
            LocalPlayer player, Holder<MobEffect> effect, int amplifier, Origin origin) {
        // Only harmful (BANE) effects get a resist line; others return empty before the rule
        // lookup.
        if (Polarity.of(effect.value().getCategory()) != Polarity.BANE) return Optional.empty();
        Optional<ResistRule> rule = ResistRules.forEffect(effect);
        if (rule.isEmpty()) return Optional.empty();
        // The line combines the rule, the player's check result at this amplifier, and whether the
        // origin is the player's own doing (compared by UUID).
        return ConditionResist.line(rule, Resistances.check(player, rule.get(), amplifier),
                amplifier, ConditionResist.ownDoing(origin, player.getUUID()));
    }

    /** The effect's display name with its level appended for amplifiers above zero. */
    public static Component effectName(MobEffectInstance instance) {
        // Copied so that appending the level does not change the effect's shared display name
        // component.
        MutableComponent name = instance.getEffect().value().getDisplayName().copy();
        int amp = instance.getAmplifier();
        // Amplifier n shows as level n+1. For amplifiers 1 to 9 this uses the translated
        // enchantment.level keys (2 to 10). Amplifier 0 gets no suffix, and above 9 plain digits
        // are used, e.g. amplifier 14 gives " 15".
        if (amp >= 1 && amp <= 9) {
            name.append(CommonComponents.SPACE).append(Component.translatable("enchantment.level." + (amp + 1)));
        } else if (amp > 9) {
            name.append(CommonComponents.SPACE).append(String.valueOf(amp + 1));
        }
        return name;
    }

    /** A stored condition's view: display from its declaration (or itself, for an unregistered kind). */
    static ConditionView storedView(LocalPlayer player, Condition c, long now) {
        // Empty for a kind with no declaration; the fallbacks below then come from the condition
        // itself.
        Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
        Language lang = Language.getInstance();

        String nameKey = ConditionKind.nameKey(c.kind());
        Component name = lang.has(nameKey) ? Component.translatable(nameKey)
                : Component.literal(c.kind().toString());
        // For an unregistered kind the stage count is max(1, stage). A stage-3 unknown condition
        // therefore reports 3 stages and gets no next-stage line.
        int stages = kind.map(ConditionKind::stages).orElse(Math.max(1, c.stage()));

        Optional<Component> desc = has(lang, ConditionKind.descKey(c.kind()));
        List<Component> does = new ArrayList<>();
        // A stage-specific doing-line wins over the kind's general one; if neither translation
        // exists, does stays empty.
        has(lang, ConditionKind.stageDoesKey(c.kind(), c.stage()))
                .or(() -> has(lang, ConditionKind.doesKey(c.kind())))
                .ifPresent(does::add);

        Optional<Component> next = Optional.empty();
        // A next line exists only when a later stage exists; e.g. stage 2 of 4 previews stage 3.
        if (stages > 1 && c.stage() < stages) {
            int n = c.stage() + 1;
            Component nextName = has(lang, ConditionKind.stageKey(c.kind(), n))
                    .orElse(Component.translatable("melnevex_core.condition.stage_n", n));
            // The next stage's own doing-line.
            Component nextDoes = has(lang, ConditionKind.stageDoesKey(c.kind(), n))
                    .orElse(Component.empty());
            // -1 when the kind is unregistered, which selects the plain next text with no clock.
            long at = kind.map(k -> ConditionRules.nextStageAt(c.startedAt(),
                    ConditionResist.stageTicks(k.stageTicks(), c), k.stages(), c.stage())).orElse(-1L);
            float rate = player.level().tickRateManager().tickrate();
            // A condition held below this stage shows its resistance instead of a clock.
            boolean held = at >= 0 && ConditionResist.openStage(player, c, n) < n;
            next = Optional.of(held
                    ? Component.translatable("melnevex_core.condition.next_held", nextName,
                            ConditionResist.of(c).map(l -> ConditionResist.name(l.resistance()))
                                    .orElse(Component.empty()), nextDoes)
                    : at >= 0
                    ? Component.translatable("melnevex_core.condition.next_in", nextName,
                            ConditionTime.clock(Math.max(0, at - now), rate), nextDoes)
                    : Component.translatable("melnevex_core.condition.next", nextName, nextDoes));
        }

        // Cures are listed in this order: the kind's declared lines, then the condition's own
        // lines, then cure-index remedies.
        List<ConditionView.Cure> cures = new ArrayList<>();
        kind.ifPresent(k -> k.cures().forEach(line -> cures.add(new ConditionView.Cure(line, false, -1))));
        c.cures().forEach(line -> cures.add(new ConditionView.Cure(line, false, -1)));
        // Only conditions without a provider get remedies from the cure index.
        if (c.provider().isEmpty()) cures.addAll(CureIndex.remedies(c, player));

        // Unregistered kinds take a fixed accent by polarity: green for boons, red for banes, grey
        // for neutral.
        int accent = kind.map(ConditionKind::accent).orElse(switch (c.polarity()) {
            case BOON -> 0xFF9BE34A;
            case BANE -> 0xFFFF4D4D;
            case NEUTRAL -> 0xFFB4C2CE;
        });

        // Mutable, because provider, severity and resist lines may be appended after the four
        // fixed lines.
        List<Component> advanced = new ArrayList<>(List.of(
                Component.literal(c.kind().toString()),
                Component.translatable("melnevex_core.condition.advanced.stage", c.stage(), stages),
                Component.translatable("melnevex_core.condition.advanced.ticks",
                        c.hasEnd() ? String.valueOf(c.remaining(now)) : "-1"),
                Component.translatable("melnevex_core.condition.advanced.mod", modName(c.kind().getNamespace()))));
        c.provider().ifPresent(p -> advanced.add(
                Component.translatable("melnevex_core.condition.advanced.provider", p.toString())));
        if (c.hasSeverity()) {
            // Severity is shown as a rounded percentage, e.g. 0.375 becomes 38.
            advanced.add(Component.translatable("melnevex_core.condition.advanced.severity",
                    Math.round(c.severity() * 100)));
        }
        // The factor is formatted with Locale.ROOT so it always uses a dot, e.g. 0.5 becomes
        // "0.50".
        ConditionResist.of(c).ifPresent(l -> advanced.add(Component.translatable(
                "melnevex_core.condition.advanced.resist",
                ConditionResist.name(l.resistance()),
                ConditionResist.whole(l.value()),
                String.format(Locale.ROOT, "%.2f", l.factor()))));

        // The key is "condition:<kind>", so all stored conditions of one kind share one key. The
        // family defaults to AILMENT, and hurts to false, when the kind is unregistered.
        return new ConditionView("condition:" + c.kind(), c.kind(), name, c.polarity(),
                kind.map(ConditionKind::family).orElse(Family.AILMENT),
                accent, desc, does, c.stage(), stages, c.severity(), c.magnitude(), next,
                c.endsAt(), c.duration(), c.until(), false, c.origin(), List.of(), cures,
                c.contagious(), true, kind.map(ConditionKind::hurts).orElse(false),
                Optional.empty(), Optional.empty(), kind.flatMap(ConditionKind::sprite),
                kind.flatMap(ConditionKind::item), advanced,
                ConditionResist.line(c, player.getUUID()),
                kind.flatMap(ConditionKind::school));
    }

    /**
     * Wraps a translatable component only when the language has the key, so callers can chain
     * fallbacks with or/orElse.
     */
    private static Optional<Component> has(Language lang, String key) {
        return lang.has(key) ? Optional.of(Component.translatable(key)) : Optional.empty();
    }

    /** A namespace's display name — "Minecraft" or the mod's own, else the namespace itself. */
    static String modName(String namespace) {
        // "minecraft" is special-cased. Other namespaces resolve to the loaded mod's display name,
        // or stay as they are when no mod with that id is loaded.
        if (namespace.equals("minecraft")) return "Minecraft";
        return ModList.get().getModContainerById(namespace)
                .map(c -> c.getModInfo().getDisplayName()).orElse(namespace);
    }

    /** The name of an ended effect or condition, level-aware for effects. */
    public static Component endedName(RecentEnd e) {
        // An ended effect is renamed by building a throwaway one-tick instance at the recorded
        // level as its amplifier, reusing effectName's level suffix; an id missing from the
        // registry falls back to the raw id.
        if (e.effect()) {
            return BuiltInRegistries.MOB_EFFECT.get(e.id())
                    .map(h -> effectName(new MobEffectInstance(h, 1, e.level())))
                    .orElse(Component.literal(e.id().toString()));
        }
        // Ended conditions use the kind's translated name, or the raw id when no translation
        // exists.
        String key = ConditionKind.nameKey(e.id());
        return Language.getInstance().has(key)
                ? Component.translatable(key) : Component.literal(e.id().toString());
    }
}
