package com.melnevex.core.illness;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.ConditionRules;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Illness behaviour: incubation, stage progression, immunity, and spread
 * between entities.
 */
public final class IllnessSystem {

    /**
     * Shared ticker that kinds can attach to drive incubation, stages, severity and spread.
     */
    public static final ConditionKind.Ticker TICKER = IllnessSystem::tick;

    /**
     * Shared end hook that grants immunity after honest recoveries.
     */
    public static final ConditionKind.EndHook ON_END = IllnessSystem::ended;

    /**
     * The natural-illness switch.
     * <p>
     * Default on.
     */
    public static final GameRule<Boolean> NATURAL_ILLNESS = rule(true);

    /** Whether contact can spread anything at all. */
    public static final GameRule<Boolean> CONTAGION = rule(true);

    /**
     * Mild spread between players. Severe still excluded, always.
     */
    public static final GameRule<Boolean> PLAYER_CONTAGION = rule(true);

    /**
     * Spread is sampled every 40 ticks of the current stage, counted from startedAt.
     */
    static final int SAMPLE_EVERY = 40;

    private IllnessSystem() {
    }

    public static void init(IEventBus modBus) {
        // Immunity is wired first, then the core's kinds and illnesses, before the game rules are
        // registered.
        Immunity.register(modBus);
        CoreIllnesses.register(modBus);
        // The game rule objects exist as static fields; they are only given ids here, during
        // registration.
        modBus.addListener((RegisterEvent event) -> {
            event.register(Registries.GAME_RULE, id("natural_illness"),
                    () -> NATURAL_ILLNESS);
            event.register(Registries.GAME_RULE, id("contagion"), () -> CONTAGION);
            event.register(Registries.GAME_RULE, id("player_contagion"),
                    () -> PLAYER_CONTAGION);
        });
        IllnessGameTests.install(modBus);
    }

    /**
     * Whether natural sources such as food, bites and spores can cause
     * illness in this level.
     */
    public static boolean natural(ServerLevel level) {
        // Read on every natural exposure, so changing the rule takes effect at once.
        return level.getGameRules().get(NATURAL_ILLNESS);
    }

    // ── the ticker ──────────────────────────────────────────────────────

    static void tick(ServerLevel level, LivingEntity holder, Condition condition) {
        // A condition whose kind has no illness entry is left untouched by this ticker.
        Optional<Illness> found = Illnesses.get(condition.kind());
        if (found.isEmpty()) {
            return;
        }
        Illness illness = found.get();
        long now = level.getGameTime();
        Illnesses.State state = Illnesses.state(condition);

        // Stage 0 or hidden means incubating: nothing progresses until symptomsAt.
        if (condition.stage() <= 0 || condition.hidden()) {
            if (now >= state.symptomsAt()) {
                // Bound illnesses never become contagious, even for a kind that spreads.
                boolean spreads = !state.bound() && illness.spreads();
                // On showing symptoms, stage is at least 1, startedAt resets and severity starts
                // at zero.
                Conditions.update(holder, condition.kind(), old -> old.withHidden(false)
                        .withStage(Math.max(1, old.stage()))
                        .withStartedAt(now)
                        .withSeverity(0f)
                        .withContagious(spreads));
            }
            // The incubating tick ends here; progression starts on the next tick.
            return;
        }

        // stage length and stage advance both pass through resistance;
        // severity follows progress through the whole run.
        int stageTicks = ConditionResist.stageTicks(illness.stageTicks(), condition);
        int stage = ConditionResist.openStage(holder, condition, ConditionRules.stageAt(
                condition.stage(), condition.startedAt(), stageTicks,
                illness.stages(), now));
        // The stage is written only when it changes, to avoid needless updates.
        if (stage != condition.stage()) {
            Conditions.setStage(holder, condition.kind(), stage);
        }
        // Severity comes from start and end time; a negative result is not applied.
        float severity = IllnessMath.severity(condition.startedAt(), condition.endsAt(), now);
        // Writes only when severity changes by a whole percent, e.g. 0.424 to 0.427 rounds to 42
        // both times and is skipped.
        if (severity >= 0f
                && Math.round(severity * 100) != Math.round(condition.severity() * 100)) {
            Conditions.update(holder, condition.kind(),
                    old -> old.withSeverity(severity));
        }

        // a contagious carrier samples its surroundings every SAMPLE_EVERY ticks.
        if (condition.contagious() && illness.spreads()
                && ((now - condition.startedAt()) % SAMPLE_EVERY) == 0) {
            sample(level, holder, condition, illness);
        }
    }

    /**
     * Immunity accrues from real recoveries, and only those.
     * <p>
     * Expiry and a cure are honest recoveries; any other end means the body
     * never finished the fight, so nothing is learned. Only illnesses that
     * showed symptoms count. A zero grant means the kind confers none.
     */
    private static void ended(LivingEntity holder, Condition condition, EndReason reason) {
        // Only expiry and a cure count; a death or removal grants nothing.
        if (reason != EndReason.EXPIRED && reason != EndReason.CURED) {
            return;
        }
        // Stage below 1 means it never left incubation, so no immunity follows.
        if (condition.stage() < 1) {
            return;
        }
        int ticks = Illnesses.state(condition).immunity();
        if (ticks != 0) {
            Illnesses.immunise(holder, condition.kind(), ticks);
        }
    }

    // ── sampling ────────────────────────────────────────────────────────

    /**
     * Whether spread from the carrier to the other is allowed: between
     * players only mild illnesses, and only with the game rule on.
     */
    static boolean reaches(ServerLevel level, LivingEntity carrier,
                           LivingEntity other, Illness illness) {
        // Any pair that is not two players is always allowed; the rules below apply only player to
        // player.
        if (!(carrier instanceof Player) || !(other instanceof Player)) {
            return true;
        }
        // Both the game rule and mildness are needed, so severe illness never spreads between
        // players.
        return level.getGameRules().get(PLAYER_CONTAGION) && illness.mild();
    }

    /**
     * One spread sample.
     * <p>
     * Up to eight nearby mobs or players within reach are checked; each one
     * that can be reached and is unmasked is exposed with a chance scaled
     * by its distance.
     */
    public static void sample(ServerLevel level, LivingEntity carrier,
                              Condition condition, Illness illness) {
        // Checked again because sample is public and may be called from outside the ticker.
        if (!condition.contagious() || Illnesses.state(condition).bound()
                || !illness.spreads()) {
            return;
        }
        // A masked carrier spreads nothing; a masked target is skipped below.
        if (!level.getGameRules().get(CONTAGION) || Illnesses.masked(carrier)) {
            return;
        }
        AABB box = carrier.getBoundingBox().inflate(illness.reach());
        // Only mobs and players that are alive count; armour stands and other non-mob living
        // entities never catch anything.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e != carrier && e.isAlive() && (e instanceof Mob || e instanceof Player));
        // The budget counts every entity looked at, including those skipped, so at most the first
        // eight found are considered.
        int budget = 8;
        for (LivingEntity other : near) {
            if (budget-- <= 0) {
                break;
            }
            if (!reaches(level, carrier, other, illness) || Illnesses.masked(other)) {
                continue;
            }
            // The chance depends on straight-line distance from the carrier, up to the illness
            // reach.
            double chance = IllnessMath.chanceAt(illness.chance(),
                    Math.sqrt(other.distanceToSqr(carrier)), illness.reach());
            Illnesses.expose(other, illness, Origin.of(carrier, other), chance);
        }
    }

    private static GameRule<Boolean> rule(boolean value) {
        // Boolean rules in the player category, with no feature flags; true is stored as 1 and
        // false as 0.
        return new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.BOOL,
                BoolArgumentType.bool(), GameRuleTypeVisitor::visitBoolean,
                Codec.BOOL, flag -> flag ? 1 : 0, value, FeatureFlagSet.of());
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
