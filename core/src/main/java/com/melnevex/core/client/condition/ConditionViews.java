/*
 * Builds the sorted list of rows the condition interface shows for the local player by merging
 * active potion effects, the non-hidden conditions stored in the player's ConditionList, and rows
 * added by registered providers. of() keeps one Snapshot and calls build() again only when the
 * game tick, the list object or the effect count differs from the last build. build() turns each
 * effect into a row through effectView and each stored condition through storedView, then calls
 * each provider and sorts everything with ORDER. LONGEST carries state from one build to the next:
 * the largest duration seen for each active effect, used as a fallback progress total. clear()
 * drops both the cached snapshot and LONGEST.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionData;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionList;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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
 * Joins vanilla potion effects with every MelneVex condition into one {@link ConditionView} list — the
 * single source the client gather event, screen, strip, and radial all draw from.
 */
public final class ConditionViews {
  /** What the interface needs in one pass: active rows, recent expiries, and the clock they were read at. */
  public record Snapshot(List<ConditionView> active, List<RecentEnd> recent, long now, float tickRate) {
    /**
     * Has no rows and a clock of zero, with a tick rate of 20 so the record still holds a
     * plausible rate.
     */
    public static final Snapshot EMPTY = new Snapshot(List.of(), List.of(), 0L, 20f);

    /**
     * Counts by polarity alone, so a cooldown row is counted under whatever polarity it carries,
     * even though rank groups cooldowns with neutral rows.
     */
    public long count(Polarity polarity) {
      return active.stream().filter(v -> v.polarity() == polarity).count();
    }

    /**
     * Rows are already in ORDER, so if two rows share a key the one that sorts first is returned.
     */
    public Optional<ConditionView> find(String key) {
      return active.stream().filter(v -> v.key().equals(key)).findFirst();
    }
  }

  /**
   * Banes that hurt over time first, then other banes, then boons, then neutral rows and cooldowns;
   * within a rank, sooner endings first and endless ones last.
   */
  public static final Comparator<ConditionView> ORDER =
      Comparator.comparingInt(ConditionViews::rank)
          .thenComparingLong(v -> v.endsAt() < 0 ? Long.MAX_VALUE : v.endsAt())
          .thenComparing(v -> v.name().getString());

  /**
   * Copy-on-write, so a provider registered while build() is looping does not break the loop; the
   * loop runs over the list as it was when the loop started.
   */
  private static final List<ClientConditionProvider> PROVIDERS = new CopyOnWriteArrayList<>();
  /** Longest duration seen per effect key while it stays active — the progress-bar denominator for effects. */
  private static final Map<String, Long> LONGEST = new HashMap<>();

  /**
   * Returned unchanged by of() while the tick, list and effect count below still match.
   */
  private static Snapshot cached = Snapshot.EMPTY;
  /**
   * Together with a null cachedList, this start value makes the first call rebuild.
   */
  private static long cachedAt = Long.MIN_VALUE;
  /**
   * Compared by identity: a new ConditionList object forces a rebuild, but changes inside the same
   * object show up only on the next tick.
   */
  private static Object cachedList;
  /**
   * Catches effects added or removed within a tick; a change that keeps the count, such as a new
   * amplifier, waits for the next tick.
   */
  private static int cachedEffects = -1;

  private ConditionViews() {}

  /**
   * Providers are called in the order they were registered, on every rebuild.
   */
  public static void register(ClientConditionProvider provider) {
    PROVIDERS.add(provider);
  }

  /**
   * Example: poison as a bane ranks 0, slowness as a bane 1, speed as a boon 2, any cooldown 3.
   * ORDER then maps an endsAt of -1 to Long.MAX_VALUE, so a rank-0 row ending at 200 comes before
   * an endless one, and equal ends fall back to the name text.
   */
  static int rank(ConditionView v) {
    if (v.family() == Family.COOLDOWN) {
      return 3;
    }
    return switch (v.polarity()) {
      case BANE -> v.hurts() ? 0 : 1;
      case BOON -> 2;
      case NEUTRAL -> 3;
    };
  }

  /** Current snapshot for the local player, rebuilt only when something could have changed. */
  public static Snapshot current() {
    // The player is null when no world is loaded, and then the empty snapshot is returned.
    LocalPlayer player = Minecraft.getInstance().player;
    return player == null ? Snapshot.EMPTY : of(player);
  }

  public static Snapshot of(LocalPlayer player) {
    // Game time is part of the cache key, so within one tick the same snapshot is reused unless
    // the list or effect count changes.
    long now = player.level().getGameTime();
    ConditionList list = ConditionData.get(player);
    int effects = player.getActiveEffects().size();
    if (now != cachedAt || list != cachedList || effects != cachedEffects) {
      cached = build(player, list, now);
      cachedAt = now;
      cachedList = list;
      cachedEffects = effects;
    }
    return cached;
  }

  /**
   * Runs on logout so neither the cached snapshot nor earlier durations carry over to the next
   * session.
   */
  static void clear() {
    cached = Snapshot.EMPTY;
    cachedAt = Long.MIN_VALUE;
    cachedList = null;
    LONGEST.clear();
  }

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
    // Drops LONGEST entries for effects that ended or are hidden, so an effect applied again
    // starts from its new duration.
    LONGEST.keySet().retainAll(seen);

    for (Condition c : list.stored()) {
      if (!c.hidden()) {
        out.add(storedView(player, c, now));
      }
    }
    for (ClientConditionProvider provider : PROVIDERS) {
      // A provider that throws is logged and skipped; rows it added through out::add before
      // throwing stay in the list.
      try {
        provider.collect(player, now, out::add);
      } catch (RuntimeException e) {
        MelneVexCore.LOGGER.warn("A client condition provider failed", e);
      }
    }

    // Sorted before List.copyOf, which fixes the order and makes the snapshot's list unmodifiable.
    out.sort(ORDER);
    // The tick rate is read once here, so every row in the snapshot uses the same rate.
    return new Snapshot(List.copyOf(out), list.recentAt(now), now, player.level().tickRateManager().tickrate());
  }

  static ConditionView effectView(LocalPlayer player, MobEffectInstance instance, ConditionList list, long now) {
    Holder<MobEffect> effect = instance.getEffect();
    // The row key is built from the registry id, so effects without one are left out.
    Identifier id = effect.unwrapKey().map(ResourceKey::identifier).orElse(null);
    if (id == null) {
      return null;
    }
    IClientMobEffectExtensions ext = IClientMobEffectExtensions.of(instance);
    if (!ext.isVisibleInInventory(instance)) {
      return null; // mods may hide their effects from this UI
    }
    // For example the poison effect gets the key "effect:minecraft:poison", the same form
    // ConditionsClient looks up.
    String key = "effect:" + id;
    int amp = instance.getAmplifier();
    List<EffectOrigin> ledger = list.origins(id);
    // Only the origin, end time and infinite flag of the chosen ledger entry are used below.
    Optional<EffectOrigin> top = EffectLedger.current(ledger, amp, now);

    // -1 marks an endless effect, which ORDER sorts last within its rank.
    long endsAt = instance.isInfiniteDuration() ? -1 : now + instance.getDuration();
    long total = -1;
    if (top.isPresent() && !top.get().infinite()) {
      // Example: an origin at tick 1000 with an end at 1600 gives a total of 600; the floor of 1
      // keeps the total positive.
      total = Math.max(1, top.get().endsAt() - top.get().origin().when());
    }
    if (!instance.isInfiniteDuration()) {
      long longest = Math.max(LONGEST.getOrDefault(key, 0L), instance.getDuration());
      LONGEST.put(key, longest);
      // Example: ledger total 600, remaining duration 700, LONGEST holding 900: 600 < 700, so the
      // total becomes 900. With no ledger entry the total is -1, which is always below the
      // duration.
      if (total < instance.getDuration()) {
        total = longest; // the ledger gives no usable total: fall back to the longest duration seen
      }
    }

    // With no ledger entry the origin is unknown, marked with -1.
    Origin origin = top.map(EffectOrigin::origin).orElse(Origin.unknown(-1));
    Polarity polarity = Polarity.of(effect.value().getCategory());
    // Only poison and wither set hurts, which lets a bane row take rank 0.
    boolean hurts = Conditions.sameEffect(effect, MobEffects.POISON) || Conditions.sameEffect(effect, MobEffects.WITHER);

    // The amplifier here is the raw zero-based value, not the displayed level.
    List<Component> advanced = List.of(
        Component.literal(id.toString()),
        Component.translatable("melnevex_core.condition.advanced.amplifier", amp),
        Component.translatable("melnevex_core.condition.advanced.ticks",
            instance.isInfiniteDuration() ? "-1" : String.valueOf(instance.getDuration())),
        Component.translatable("melnevex_core.condition.advanced.mod", modName(id.getNamespace())));

    // OR-ing in 0xFF000000 gives the effect's RGB colour full alpha; the row counts as shown in
    // the HUD only when both showIcon and isVisibleInGui allow it.
    return new ConditionView(
        key, id, effectName(instance), polarity, Family.EFFECT,
        0xFF000000 | effect.value().getColor(),
        Optional.empty(), EffectText.does(effect, amp),
        0, 0, -1, Optional.empty(),
        Optional.empty(),
        endsAt, total, Optional.empty(),
        instance.isAmbient(),
        origin, EffectLedger.underneath(ledger, amp, now),
        CureIndex.cures(effect, player), false,
        instance.showIcon() && ext.isVisibleInGui(instance),
        hurts,
        Optional.of(instance), Optional.of(effect), Optional.empty(), Optional.empty(),
        advanced);
  }

  public static Component effectName(MobEffectInstance instance) {
    // copy() gives a mutable component to append to, leaving the effect's own name as it was.
    MutableComponent name = instance.getEffect().value().getDisplayName().copy();
    int amp = instance.getAmplifier();
    // Example: amplifier 0 gets no suffix, amplifier 1 gets "enchantment.level.2", and amplifier
    // 10 gets the digits "11"; negative amplifiers get no suffix.
    if (amp >= 1 && amp <= 9) {
      name.append(CommonComponents.SPACE).append(Component.translatable("enchantment.level." + (amp + 1)));
    } else if (amp > 9) {
      // Past level ten the level is shown as digits.
      name.append(CommonComponents.SPACE).append(String.valueOf(amp + 1));
    }
    return name;
  }

  static ConditionView storedView(LocalPlayer player, Condition c, long now) {
    Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
    Language lang = Language.getInstance();
    String nameKey = ConditionKind.nameKey(c.kind());
    // With no translation the raw kind id is shown, so an unknown kind still has a name.
    Component name = lang.has(nameKey) ? Component.translatable(nameKey) : Component.literal(c.kind().toString());
    // Example: an unregistered kind at stage 3 counts 3 stages, and one at stage 0 counts 1.
    int stages = kind.map(ConditionKind::stages).orElse(Math.max(1, c.stage()));

    Optional<Component> desc = has(lang, ConditionKind.descKey(c.kind()));
    List<Component> does = new ArrayList<>();
    // Text for the current stage wins over the kind-wide text; at most one line is added.
    has(lang, ConditionKind.stageDoesKey(c.kind(), c.stage()))
        .or(() -> has(lang, ConditionKind.doesKey(c.kind())))
        .ifPresent(does::add);

    Optional<Component> next = Optional.empty();
    // Example: stage 2 of 4 gives a preview of stage 3; the last stage gets none.
    if (stages > 1 && c.stage() < stages) {
      int n = c.stage() + 1;
      Component nextName =
          has(lang, ConditionKind.stageKey(c.kind(), n)).orElse(Component.translatable("melnevex_core.condition.stage_n", n));
      Component nextDoes = has(lang, ConditionKind.stageDoesKey(c.kind(), n)).orElse(Component.empty());
      // -1 for an unregistered kind; any negative time uses the wording without a countdown.
      long at = kind.map(k -> ConditionRules.nextStageAt(c.startedAt(), k.stageTicks(), k.stages(), c.stage())).orElse(-1L);
      float rate = player.level().tickRateManager().tickrate();
      next = Optional.of(at >= 0
          ? Component.translatable("melnevex_core.condition.next_in", nextName, ConditionTime.clock(at - now, rate), nextDoes)
          : Component.translatable("melnevex_core.condition.next", nextName, nextDoes));
    }

    // Cures of the kind first, then those the instance adds.
    List<ConditionView.Cure> cures = new ArrayList<>();
    // Cures from conditions carry -1 as the carried count and false for the ends-all flag.
    kind.ifPresent(k -> k.cures().forEach(line -> cures.add(new ConditionView.Cure(line, false, -1))));
    c.cures().forEach(line -> cures.add(new ConditionView.Cure(line, false, -1)));

    // The kind's accent wins; the polarity colours apply only when the kind is not registered.
    int accent = kind.map(ConditionKind::accent).orElse(switch (c.polarity()) {
      case BANE -> 0xFFFF4D4D;
      case BOON -> 0xFF9BE34A;
      case NEUTRAL -> 0xFFB4C2CE;
    });

    // Kept in a mutable list because provider and severity lines may follow.
    List<Component> advanced = new ArrayList<>(List.of(
        Component.literal(c.kind().toString()),
        Component.translatable("melnevex_core.condition.advanced.stage", c.stage(), stages),
        Component.translatable("melnevex_core.condition.advanced.ticks", c.hasEnd() ? String.valueOf(c.remaining(now)) : "-1"),
        Component.translatable("melnevex_core.condition.advanced.mod", modName(c.kind().getNamespace()))));
    c.provider().ifPresent(p -> advanced.add(Component.translatable("melnevex_core.condition.advanced.provider", p.toString())));
    if (c.hasSeverity()) {
      // Example: a severity of 0.35 is shown as 35.
      advanced.add(Component.translatable("melnevex_core.condition.advanced.severity", Math.round(c.severity() * 100)));
    }

    // Rows share the key "condition:" plus the kind, so find() returns one of them when a kind is
    // stored twice.
    return new ConditionView(
        "condition:" + c.kind(),
        c.kind(), name, c.polarity(), kind.map(ConditionKind::family).orElse(Family.AILMENT),
        accent, desc, does, c.stage(), stages, c.severity(), c.magnitude(), next,
        c.endsAt(), c.duration(), c.until(),
        false,
        c.origin(), List.of(), cures, c.contagious(),
        true,
        kind.map(ConditionKind::hurts).orElse(false),
        Optional.empty(), Optional.empty(), kind.flatMap(ConditionKind::sprite), kind.flatMap(ConditionKind::item), advanced);
  }

  private static Optional<Component> has(Language lang, String key) {
    return lang.has(key) ? Optional.of(Component.translatable(key)) : Optional.empty();
  }

  /** Display name of the mod owning a namespace, or the namespace itself if no such mod is loaded. */
  static String modName(String namespace) {
    // The vanilla namespace gets a fixed name because the lookup below uses the mod list.
    if (namespace.equals("minecraft")) return "Minecraft";
    return ModList.get().getModContainerById(namespace).map(c -> c.getModInfo().getDisplayName()).orElse(namespace);
  }

  /** Name for a {@link RecentEnd#id()} in either keyspace. */
  public static Component endedName(RecentEnd e) {
    if (e.effect()) {
      // Builds a throwaway instance with the stored level as amplifier so the name gets the same
      // level suffix as a live row; unknown ids fall back to the raw id.
      return BuiltInRegistries.MOB_EFFECT.get(e.id())
          .map(h -> effectName(new MobEffectInstance(h, 1, e.level())))
          .orElse(Component.literal(e.id().toString()));
    }
    // Named the same way as storedView, with the same raw-id fallback.
    String key = ConditionKind.nameKey(e.id());
    return Language.getInstance().has(key) ? Component.translatable(key) : Component.literal(e.id().toString());
  }
}
