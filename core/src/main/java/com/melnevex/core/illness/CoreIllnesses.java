/*
 * Declares the core illness kinds and binds them to ordinary play so that eating, zombie bites and
 * breaking blocks can make entities sick. Each illness is described twice under one identifier: as
 * a ConditionKind in the deferred register (stages, accent, icon item, resistance, per-stage
 * attribute penalties, cure text) and as an Illness in illnesses() (route, incubation, run,
 * spread, immunity). register runs once at mod setup: it attaches KINDS, fills the illness and
 * cure tables, then hooks four game-bus listeners. The eat, bite and break listeners act only on
 * server levels with natural illness on and pass a chance to Illnesses.expose; the end listener
 * can leave asthma behind after spore lung, and asthma then flares and calms through its own
 * ticker.
 */
package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionEvent;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.nerve.CoreNerve;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.status.CoreStatuses;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The core's own illnesses and their content bindings: foul food causes
 * food poisoning, zombie bites infect, breaking spore blocks seeds spore
 * lung.
 */
public final class CoreIllnesses {

    /**
     * Only static members live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private CoreIllnesses() {
    }

    // ── item tags ───────────────────────────────────────────────────────

    /** Items that can cause food poisoning. */
    public static final TagKey<Item> FOUL_FOOD =
            TagKey.create(Registries.ITEM, id("foul_food"));

    /** Items that ease an asthma flare. */
    public static final TagKey<Item> RELIEVERS =
            TagKey.create(Registries.ITEM, id("relievers"));

    /** Blocks whose breaking loosens spores. */
    public static final TagKey<Block> SPORE_BLOCKS =
            TagKey.create(Registries.BLOCK, id("spore_blocks"));

    /** Entity types that catch nothing at all. */
    public static final TagKey<EntityType<?>> NO_ILLNESS =
            TagKey.create(Registries.ENTITY_TYPE, id("no_illness"));

    /**
     * An identifier outside this mod's namespace, used only as the blockedBy argument of food
     * poisoning.
     */
    private static final Identifier IRONFLORA = Identifier.fromNamespaceAndPath(
            "melnevex_magic", "ironflora");

    // ── tuning ──────────────────────────────────────────────────────────

    public static final double FOUL_FOOD_CHANCE = 0.30;
    /**
     * Scaled down by armour in bitten: armour 10 gives shielded 0.4 and a chance of 0.12 × 0.6 =
     * 0.072; armour 20 or more caps shielded at 0.8, so the chance never drops below 0.024.
     */
    public static final double BITE_CHANCE = 0.12;
    /**
     * Passed unchanged to expose each time an unmasked player breaks a spore block.
     */
    public static final double SPORE_CHANCE = 0.06;
    /**
     * Compared with nextFloat in recovered, so a draw from [0, 1) below 0.25 turns roughly one
     * honest spore-lung recovery in four into asthma.
     */
    public static final double SENSITISE_CHANCE = 0.25;

    // ── kinds ───────────────────────────────────────────────────────────

    public static final Identifier FOOD_POISONING = id("food_poisoning");
    /**
     * Each identifier keys an Illness in illnesses() and one or more cures, and its path matches
     * the name its ConditionKind is registered under, so Illnesses.get(condition.kind()) in the
     * ticker finds the illness for a ticking condition.
     */
    public static final Identifier COMMON_COLD = id("common_cold");
    public static final Identifier SPORE_LUNG = id("spore_lung");
    public static final Identifier INFLUENZA = id("influenza");
    public static final Identifier WOUND_INFECTION = id("wound_infection");
    public static final Identifier ASTHMA = id("asthma");

    /**
     * Holders below are filled only after register attaches this to the mod bus, so their values
     * must not be read before registration.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");

    /**
     * Accent colours are shared: SICK by food poisoning and spore lung, FEVER by influenza and
     * wound infection, CHEST by the cold and asthma.
     */
    private static final int SICK = 0xFFA8C43C;
    private static final int FEVER = 0xFFE07A4A;
    private static final int CHEST = 0xFF9FC6D8;

    /**
     * The modifier lambdas read only the stage and ignore severity. With ADD_MULTIPLIED_TOTAL the
     * final value is multiplied by one plus the amount, so stage 2 leaves 88% speed and 90% attack
     * damage, while stage 1 only slows by 5%.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> FOOD_POISONING_KIND =
            KINDS.register("food_poisoning", () -> Illnesses.kind()
                    .stages(2).accent(SICK).item(mc("poisonous_potato"))
                    .resist(ResistRule.of(ResistKind.TOXIN, 40))
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 2 ? -0.12 : -0.05)
                    .modifier(Attributes.ATTACK_DAMAGE, "weak",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 2 ? -0.10 : 0.0)
                    .cure(cure("food_poisoning")).build());

    /**
     * Stage 1 gives a zero modifier, so the only felt effect is a 5% slowdown at stage 2;
     * contagious() lets carriers of this kind spread it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> COMMON_COLD_KIND =
            KINDS.register("common_cold", () -> Illnesses.kind()
                    .stages(2).accent(CHEST).item(mc("feather"))
            .resist(ResistRule.of(ResistKind.DISEASE, 40))
                    .contagious()
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 2 ? -0.05 : 0.0)
                    .cure(cure("common_cold")).build());

    /**
     * Not marked contagious, in line with its Illness having no air spread; speed falls by 3% at
     * stage 1 and 8% at stage 2.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SPORE_LUNG_KIND =
            KINDS.register("spore_lung", () -> Illnesses.kind()
                    .stages(2).accent(SICK).item(mc("brown_mushroom"))
            .resist(ResistRule.of(ResistKind.DISEASE, 60))
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 2 ? -0.08 : -0.03)
                    .cure(cure("spore_lung")).build());

    /**
     * Attack damage falls linearly with stage: stage 3 gives -0.08 × 3 = -0.24. Speed is untouched
     * at stage 1, then -5% and -15%.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> INFLUENZA_KIND =
            KINDS.register("influenza", () -> Illnesses.kind()
                    .stages(3).accent(FEVER).item(mc("bowl"))
                    .resist(ResistRule.of(ResistKind.DISEASE, 60))
                    .contagious()
                    .modifier(Attributes.ATTACK_DAMAGE, "weak",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> -0.08 * stage)
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 3 ? -0.15
                                    : stage >= 2 ? -0.05 : 0.0)
                    .cure(cure("influenza")).build());

    /**
     * ADD_VALUE subtracts flat health points rather than a fraction: none at stage 1, 2 at stage 2
     * and 4 at stage 3.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WOUND_INFECTION_KIND =
            KINDS.register("wound_infection", () -> Illnesses.kind()
                    .stages(3).accent(FEVER).item(mc("rotten_flesh"))
                    .resist(ResistRule.of(ResistKind.DISEASE, 60))
                    .modifier(Attributes.MAX_HEALTH, "wound",
                            AttributeModifier.Operation.ADD_VALUE,
                            (stage, severity) -> stage >= 3 ? -4.0
                                    : stage >= 2 ? -2.0 : 0.0)
                    .cure(cure("wound_infection")).build());

    /** A relapsing bane: recovering from spore lung can leave it behind. */
    public static final DeferredHolder<ConditionKind, ConditionKind> ASTHMA_KIND =
            KINDS.register("asthma", () -> Illnesses.kind()
                    .stages(2).accent(CHEST).item(mc("glass_bottle"))
                    .resist(ResistRule.unblockable(ResistKind.DISEASE))
                    .stacking(ConditionKind.Stacking.KEEP_STRONGEST)
                    .keepOnDeath()
                    .modifier(Attributes.MOVEMENT_SPEED, "tight",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> stage >= 2 ? -0.25 : 0.0)
                    .ticker(20, CoreIllnesses::asthmaTick)
                    .cure(cure("asthma")).build());

    /** How long a flare lasts, ticks. */
    public static final int ATTACK_TICKS = 300;

    /** Minimum calm time before a flare can start, ticks. */
    public static final int CALM_TICKS = 1200;

    /** Per-check chance of a flare while a trigger holds. */
    public static final float ATTACK_CHANCE = 0.04F;

    // ── wiring ──────────────────────────────────────────────────────────

    static void register(IEventBus modBus) {
        // The kind register goes on the mod bus first; illnesses() and cures() refer to kinds by
        // identifier only.
        KINDS.register(modBus);
        illnesses();
        cures();
        // Each method reference picks its event type from the listener's parameter class.
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::ate);
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::bitten);
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::broke);
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::recovered);
    }

    private static void illnesses() {
        // immunity(0) means IllnessSystem.ended grants nothing on recovery, since it immunises
        // only for a non-zero grant, so food poisoning can be caught again at once.
        Illnesses.register(Illness.of(FOOD_POISONING)
                .depth(1).route(Route.FOOD)
                .incubation(200, 600).runs(2400, 2)
                .immunity(0).blockedBy(IRONFLORA)
                .immuneTypes(NO_ILLNESS).build());

        // Recovering from a cold grants 24000 ticks of immunity through IllnessSystem.ended.
        Illnesses.register(Illness.of(COMMON_COLD)
                .depth(1)
                .incubation(1200, 3600).runs(6000, 2).air(3, 0.05)
                .immunity(24000).immuneTypes(NO_ILLNESS).build());

        // spores are caught from the broken block only: no air spread.
        Illnesses.register(Illness.of(SPORE_LUNG)
                .depth(2).route(Route.SPORES)
                .incubation(1200, 3600).runs(6000, 2)
                .immunity(24000).immuneTypes(NO_ILLNESS).build());

        // The longest incubation and immunity of the set, and with three stages.
        Illnesses.register(Illness.of(INFLUENZA)
                .depth(2)
                .incubation(2400, 4800).runs(9600, 3).air(3, 0.07)
                .immunity(48000).immuneTypes(NO_ILLNESS).build());

        // a bite wound goes sour alone: depth without spread.
        Illnesses.register(Illness.of(WOUND_INFECTION)
                .depth(2).route(Route.BITE)
                .incubation(600, 1800).runs(7200, 3)
                .immunity(12000).immuneTypes(NO_ILLNESS).build());

        // no natural source: only sensitise applies it.
        Illnesses.register(Illness.of(ASTHMA)
                .depth(1).route(Route.MAGIC)
                .incubation(0, 0).runs(300, 2).triggered()
                .immunity(0).immuneTypes(NO_ILLNESS).build());
    }

    /**
     * Milk is the only binding here with neither eases() nor a stage bound; the others limit
     * themselves with upToStage(2) or fromStage(2).
     */
    private static void cures() {
        Cures.register(Cure.item(id("milk_settles"), mc("milk_bucket"))
                .kind(FOOD_POISONING).build());
        Cures.register(Cure.item(id("honey_eases_wounds"), mc("honey_bottle"))
                .kind(WOUND_INFECTION).upToStage(2).eases().build());
        // One warm-meal tag from the nerve module covers three kinds at once, each only up to
        // stage 2.
        Cures.register(Cure.tag(id("warm_meal_eases"), CoreNerve.WARM_MEALS)
                .kind(COMMON_COLD).kind(INFLUENZA).kind(SPORE_LUNG)
                .upToStage(2).eases().build());
        // fromStage(2) restricts relievers to a flare, since asthmaTick holds stage 2 during a
        // flare and stage 1 while calm.
        Cures.register(Cure.tag(id("reliever"), RELIEVERS)
                .kind(ASTHMA).fromStage(2).eases().build());
    }

    // ── binders ─────────────────────────────────────────────────────────

    private static void ate(LivingEntityUseItemEvent.Finish event) {
        // Client-side finishes and levels with natural illness off leave food alone.
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !IllnessSystem.natural(level)) {
            return;
        }
        ItemStack food = event.getItem();
        if (!food.is(FOUL_FOOD)) {
            return;
        }
        // Iron stomach divides the chance by five: 0.30 / 5 = 0.06.
        double chance = CoreStatuses.ironStomach(event.getEntity())
                ? FOUL_FOOD_CHANCE / 5 : FOUL_FOOD_CHANCE;
        // If food poisoning has no registered Illness, ifPresent does nothing; the origin records
        // the food and the eater.
        Illnesses.get(FOOD_POISONING).ifPresent(illness -> Illnesses.expose(
                event.getEntity(), illness, Origin.item(food, event.getEntity()),
                chance));
    }

    private static void bitten(LivingDamageEvent.Post event) {
        LivingEntity hurt = event.getEntity();
        // Hits that inflicted no damage, such as fully blocked ones, cannot infect.
        if (!(hurt.level() instanceof ServerLevel level) || !IllnessSystem.natural(level)
                || event.getInflictedDamage() <= 0) {
            return;
        }
        // The causing entity may be null, and a null fails the instanceof test, so sourceless
        // damage returns here.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof LivingEntity mob) || !mob.is(EntityTypeTags.ZOMBIES)) {
            return;
        }
        // Armour divided by 25, capped at 0.8, is the fraction of the chance removed.
        double shielded = Math.min(0.8, hurt.getArmorValue() / 25.0);
        double chance = BITE_CHANCE * (1.0 - shielded);
        Illnesses.get(WOUND_INFECTION).ifPresent(illness -> Illnesses.expose(
                hurt, illness, Origin.of(mob, hurt), chance));
    }

    private static void broke(BreakBlockEvent event) {
        // One short-circuit chain: client levels, natural illness off, blocks outside the tag and
        // masked players all end here.
        if (!(event.getLevel() instanceof ServerLevel level) || !IllnessSystem.natural(level)
                || !event.getState().is(SPORE_BLOCKS) || Illnesses.masked(event.getPlayer())) {
            return;
        }
        // The origin records the block, its position and the level, so the condition can tell
        // where the spores came from.
        Origin origin = Origin.block(event.getState().getBlock(), event.getPos(), level);
        Illnesses.get(SPORE_LUNG).ifPresent(illness -> Illnesses.expose(
                event.getPlayer(), illness, origin, SPORE_CHANCE));
    }

    // ── spore lung leaves its mark ──────────────────────────────────────

    /**
     * A real recovery from spore lung can leave the lungs twitchy.
     * <p>
     * Only the honest recoveries roll: expiry and a cure. Holders that
     * already have asthma are skipped.
     */
    private static void recovered(ConditionEvent.Ended event) {
        // Every condition end arrives here, so anything but spore lung leaves at once.
        if (!event.getCondition().kind().equals(SPORE_LUNG)) {
            return;
        }
        // Removals for other reasons never sensitise, matching the recoveries that grant immunity.
        if (event.getReason() != EndReason.EXPIRED && event.getReason() != EndReason.CURED) {
            return;
        }
        LivingEntity holder = event.getHolder();
        // Skipping current asthma holders keeps a recovery from replacing an existing asthma
        // condition.
        if (holder.level().isClientSide() || Conditions.has(holder, ASTHMA)) {
            return;
        }
        if (holder.getRandom().nextFloat() >= SENSITISE_CHANCE) {
            return;
        }
        // Asthma inherits the spore lung's origin, so it still points at the original source.
        sensitise(holder, event.getCondition().origin());
    }

    /**
     * Leave the throat twitchy: applies asthma at stage 1 with no end time.
     */
    public static void sensitise(LivingEntity holder, Origin origin) {
        // Public, so it repeats the client check that recovered already made.
        if (holder.level().isClientSide()) {
            return;
        }
        long now = holder.level().getGameTime();
        // An end time of -1 and stage 1 start asthma calm; startedAt is now, so the first flare
        // needs CALM_TICKS first.
        Conditions.apply(holder, Condition.of(ASTHMA, Polarity.BANE, origin, now, -1)
                .withStage(1)
                .withUntil(Component.translatable("condition.melnevex_core.asthma.until")));
    }

    /**
     * A flare ends after {@link #ATTACK_TICKS}; after {@link #CALM_TICKS} of
     * calm, sprinting, burning or powder snow can start a new one.
     */
    private static void asthmaTick(ServerLevel level, LivingEntity holder, Condition condition) {
        // Stage 2 or higher is a flare, stage 1 is calm, and startedAt marks when the current
        // phase began.
        long now = level.getGameTime();
        if (condition.stage() >= 2) {
            // A flare started at 1000 ends at the first check with now at or past 1300; resetting
            // startedAt then starts the calm count.
            if (now - condition.startedAt() >= ATTACK_TICKS) {
                Conditions.update(holder, condition.kind(),
                        old -> old.withStage(1).withStartedAt(now));
            }
            // Returning here means a new flare is never rolled while one is running.
            return;
        }
        // All three tests must pass: at least 1200 calm ticks, a trigger now, and a 0.04 roll, so
        // about 25 triggered checks pass on average before a flare.
        if (now - condition.startedAt() >= CALM_TICKS && triggered(holder)
                && holder.getRandom().nextFloat() < ATTACK_CHANCE) {
            Conditions.update(holder, condition.kind(),
                    old -> old.withStage(2).withStartedAt(now));
        }
    }

    /**
     * isInPowderSnow is a field, not a method, read directly from the entity.
     */
    static boolean triggered(LivingEntity holder) {
        return holder.isSprinting() || holder.isOnFire() || holder.isInPowderSnow;
    }

    /**
     * Builds the translation key condition.melnevex_core.<kind>.cure.
     */
    private static Component cure(String kind) {
        return Component.translatable("condition.melnevex_core." + kind + ".cure");
    }

    /**
     * Package-visible so sibling classes build identifiers in the same namespace.
     */
    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * Vanilla-namespace identifiers, used here for icon items and the milk and honey cures.
     */
    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
