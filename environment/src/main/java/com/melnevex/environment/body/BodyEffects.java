/*
 * Turns one Assessment into consequences for a server player: timed vanilla effects, damage
 * through BodyDamage.hurt, and attribute penalties. The apply method walks each condition's stage
 * in a fixed order, and Mode.realistic() switches many of the branches. Slow, mining, weakness and
 * max-health penalties are first collected in a Levels accumulator and then written to the player
 * once, at the end of apply. Periodic actions are gated on a per-player seconds counter derived
 * from the game tick. harm offers a separate, side-effect-free summary of whether an assessment
 * calls for damage, stun or nausea.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistMath;
import com.melnevex.core.resist.Resistances;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Applies an assessment to the player: vanilla effects past their thresholds, attribute modifiers, and damage
 * that never goes below the mode's health floor. Effects are given {@link Origin#environment environment} origins.
 */
final class BodyEffects {

    /**
     * Each attribute has a single fixed modifier id, so setting it again replaces the old penalty
     * rather than adding a second one.
     */
    static final Identifier MOVE = id("body_movement");
    static final Identifier MINE = id("body_mining");
    static final Identifier ATTACK = id("body_attack");
    static final Identifier HEALTH = id("body_max_health");

    /** Narcosis stage at which nausea starts. */
    static final int NARCOSIS_NAUSEA_STAGE = 3;

    /** Narcosis stage at which nausea starts in realistic mode. */
    static final int NARCOSIS_NAUSEA_STAGE_REALISTIC = 2;

    /** HPNS stun cadence in seconds. */
    static final int HPNS_STUN_EVERY_S = 30;

    /**
     * Realistic-mode HPNS stun cadence in seconds, half as long as the normal cadence.
     */
    static final int HPNS_STUN_EVERY_S_REALISTIC = 15;

    /** HPNS extreme-stage damage per hit. */
    static final float ABYSS_DAMAGE = 1.0F;

    /**
     * HPNS extreme-stage damage per hit in realistic mode, four times the normal amount.
     */
    static final float ABYSS_DAMAGE_REALISTIC = 4.0F;

    /** Seconds between HPNS extreme-stage damage hits. */
    static final int ABYSS_EVERY_S = 2;

    /** COHb% at-or-above which carbon-monoxide exposure deals damage in realistic mode. */
    static final double CO_LETHAL_PCT = 55.0;

    /**
     * Static helpers only; the class is never instantiated.
     */
    private BodyEffects() {
    }

    /** Which kinds of harm an assessment calls for. */
    record Harm(boolean damage, boolean stun, boolean nausea) {
        /** Something lands on the player this frame, of any kind. */
        boolean any() {
            // A single true flag is enough for any() to report harm.
            return damage || stun || nausea;
        }
    }

    /** Reads an assessment into the harms it calls for. */
    static Harm harm(Assessment assessment) {
        // Only the stage of each finding is read here, never its severity; a stage of -1 means
        // absent and fails every >= test below.
        boolean realistic = assessment.mode().realistic();
        int hypoxia = assessment.hypoxia().stage();
        int narcosis = assessment.narcosis().stage();
        int oxygen = assessment.oxygenToxicity().stage();
        int bends = assessment.decompression().stage();
        int cold = assessment.hypothermia().stage();
        int hpns = assessment.hpns().stage();
        int carbonMonoxide = assessment.carbonMonoxide().stage();
        int hydrogenSulfide = assessment.hydrogenSulfide().stage();
        int hypercapnia = assessment.hypercapnia().stage();
        // Since && binds tighter than ||, each mixed term below is a self-contained condition;
        // realistic mode stops hydrogen sulfide stage 3 from counting as damage but makes oxygen
        // toxicity stage 3 count.
        boolean damage = assessment.blackout()
                || (oxygen >= 3 && realistic)
                || bends >= 4
                || cold >= 3
                || assessment.frostbite().atLeast(2)
                || assessment.heatStroke().present()
                || hpns >= 3
                // realistic CO only damages once COHb% is past the lethal mark
                || (carbonMonoxide >= 3 && (!realistic || assessment.cohbPct() >= CO_LETHAL_PCT))
                || (hydrogenSulfide >= 3 && !realistic)
                || assessment.knockdown();
        // A stun is a blackout, oxygen toxicity from stage 3, hypothermia from stage 3, realistic
        // narcosis from stage 4, HPNS from stage 2, realistic carbon monoxide from stage 3, or a
        // knockdown.
        boolean stun = assessment.blackout()
                || oxygen >= 3
                || cold >= 3
                || (narcosis >= 4 && realistic)
                || hpns >= 2
                || (carbonMonoxide >= 3 && realistic)
                || assessment.knockdown();
        // The narcosis threshold depends on the mode: stage 2 when realistic, otherwise stage 3.
        boolean nausea = (hypoxia >= 2 && realistic)
                || assessment.mountainSickness().atLeast(1)
                || narcosis >= narcosisNauseaStage(assessment.mode())
                || oxygen >= 3 && realistic
                || bends >= 3
                || cold >= 2
                || assessment.heatExhaustion().atLeast(1) && realistic
                || assessment.heatStroke().present()
                || hpns >= 1 && realistic
                || hpns >= 3
                || carbonMonoxide >= 1
                || hydrogenSulfide >= 1
                || hypercapnia >= 2;

        // The result is pure data; nothing is applied to the player here.
        return new Harm(damage, stun, nausea);
    }

    /** The narcosis stage at which nausea begins for the given mode. */
    static int narcosisNauseaStage(Mode mode) {
        // This is shared by harm and apply, so both use the same narcosis threshold.
        return mode.realistic() ? NARCOSIS_NAUSEA_STAGE_REALISTIC : NARCOSIS_NAUSEA_STAGE;
    }

    /** Applies the assessment's effects, damage and attribute modifiers to the player. */
    static void apply(ServerPlayer player, Body body, Assessment a, long tick) {
        Mode mode = a.mode();
        boolean realistic = mode.realistic();
        // The thermal resistance factor scales only the cold, frostbite and heat penalties and
        // damage; the other conditions use a fixed factor of 1.0.
        double thermal = ResistMath.factor(Resistances.value(player, ResistKind.THERMAL));
        // Assuming 20 ticks per second, tick / 20 is the current second, and it stays the same for
        // 20 ticks, so a check such as second % 3 == 0 holds on every call during that second.
        // Adding the entity id moves each player's cadence to a different phase.
        long second = tick / 20 + player.getId(); // per-player stagger
        // All penalties collect here and are applied once, at the end of apply.
        Levels loads = new Levels();
        // Every BodyDamage.hurt call passes this floor, so these conditions cannot take health
        // below it when it is positive.
        float floor = mode.floorHealth();

        int oxygen = a.hypoxia().stage();
        // From hypoxia stage 2, realistic mode adds a mining penalty and nausea every 30 seconds,
        // while other modes only slow the player, and only while sprinting.
        if (oxygen >= 2) {
            if (realistic) {
                loads.mine(1, 1.0);
                if (second % 30 == 0) {
                    nausea(player, BodyKinds.HYPOXIA, a, 120);
                }
            } else if (player.isSprinting()) {
                loads.slow(1, 1.0);
            }
        }
        if (a.blackout()) {
            blackout(player, BodyKinds.HYPOXIA, a, realistic);
            // Blackout damage is 1 point on every third second.
            if (second % 3 == 0) {
                BodyDamage.hurt(player, BodyDamage.HYPOXIA, 1.0F, floor);
            }
        }
        // Mountain sickness nauseates every 40 seconds, and in realistic mode it also weakens
        // attacks.
        if (a.mountainSickness().atLeast(1)) {
            if (second % 40 == 0) {
                nausea(player, BodyKinds.MOUNTAIN_SICKNESS, a, 100);
            }
            if (realistic) {
                loads.weak(1, 1.0);
            }
        }

        int intoxication = a.narcosis().stage();
        // Nausea begins at the mode's narcosis stage and is re-applied every 20 seconds.
        if (intoxication >= narcosisNauseaStage(mode) && second % 20 == 0) {
            nausea(player, BodyKinds.NARCOSIS, a, 100);
        }
        if (realistic && intoxication >= 2) {
            loads.mine(1, 1.0);
        }
        // At narcosis stage 4, other modes slow the player; realistic mode instead rolls a 5%
        // blackout chance on every tenth second.
        if (intoxication >= 4) {
            if (!realistic) {
                loads.slow(1, 1.0);
            } else if (second % 10 == 0 && player.getRandom().nextFloat() < 0.05f) {
                // rare random blackout at deep narcosis
                blackout(player, BodyKinds.NARCOSIS, a, true);
            }
        }

        int nitrogen = a.hpns().stage();
        // HPNS penalties build up by stage: mining from stage 1, movement plus periodic stuns from
        // stage 2, and a constant stun, nausea and pressure damage from stage 3.
        if (nitrogen >= 1) {
            loads.mine(realistic ? 2 : 1, 1.0);
            if (realistic && second % 30 == 0) {
                nausea(player, BodyKinds.HPNS, a, 100);
            }
        }
        if (nitrogen >= 2) {
            loads.slow(realistic ? 2 : 1, 1.0);
            if (second % (realistic ? HPNS_STUN_EVERY_S_REALISTIC : HPNS_STUN_EVERY_S) == 0) {
                stun(player, BodyKinds.HPNS, a, 60);
            }
        }
        if (nitrogen >= 3) {
            // At stage 3 the stun is requested on every call, with no cadence; effect() refreshes
            // it only once less than half of its 60 ticks remain.
            stun(player, BodyKinds.HPNS, a, 60);
            if (second % 10 == 0) {
                nausea(player, BodyKinds.HPNS, a, 200);
            }
            if (second % ABYSS_EVERY_S == 0) {
                // Pressure damage lands every 2 seconds: 1 point normally, 4 points in realistic
                // mode.
                BodyDamage.hurt(player, BodyDamage.PRESSURE, realistic ? ABYSS_DAMAGE_REALISTIC : ABYSS_DAMAGE, floor);
            }
        }

        // At oxygen toxicity stage 3, other modes stun every 20 seconds, while realistic mode
        // rolls a 5% seizure chance on each call.
        if (a.oxygenToxicity().atLeast(3)) {
            if (!realistic) {
                if (second % 20 == 0) {
                    stun(player, BodyKinds.OXYGEN_TOXICITY, a, 60);
                }
            } else if (player.getRandom().nextFloat() < 0.05f) {
                // seizure: drop the held item, stun, nausea, lose air underwater, take damage
                if (!player.getMainHandItem().isEmpty()) {
                    // drop(true) throws the whole main-hand stack, not a single item.
                    player.drop(true);
                }
                stun(player, BodyKinds.OXYGEN_TOXICITY, a, 100);
                nausea(player, BodyKinds.OXYGEN_TOXICITY, a, 100);
                if (player.isEyeInFluid(FluidTags.WATER)) {
                    // Taking the min with 0 empties the air supply but keeps a value that is
                    // already below zero.
                    player.setAirSupply(Math.min(player.getAirSupply(), 0));
                }
                BodyDamage.hurt(player, BodyDamage.OXYGEN_TOXICITY, 2.0F, floor);
            }
        }

        int bends = a.decompression().stage();
        if (bends >= 2) {
            // floorMod keeps the result in 0..9 even when the hash is negative, and values 0 to 6
            // pick mining (7 of 10). The UUID stays the same for a player, so each player always
            // gets the same branch.
            boolean calcifier = Math.floorMod(player.getUUID().hashCode(), 10) < 7; // ~70% mining penalty, else movement
            if (calcifier) {
                loads.mine(realistic ? 2 : 1, 1.0);
            } else {
                loads.slow(realistic ? 2 : 1, 1.0);
            }
        }
        if (bends >= 3) {
            if (second % 30 == 0) {
                nausea(player, BodyKinds.DECOMPRESSION, a, realistic ? 200 : 100);
            }
            if (realistic) {
                loads.weak(1, 1.0);
                // The max-health penalty is in points: 2.0 points is one heart, which Levels
                // subtracts from max health.
                loads.health(2.0);
            }
        }
        // Decompression stage 4 deals 1 point of damage every 5 seconds.
        if (bends >= 4) {
            if (second % 5 == 0) {
                BodyDamage.hurt(player, BodyDamage.DECOMPRESSION, 1.0F, floor);
            }
            if (realistic) {
                loads.slow(1, 1.0);
            }
        }

        int cold = a.hypothermia().stage();
        if (cold >= 1) {
            loads.slow(1, thermal);
            // shivering may make the player drop the held item
            if (realistic && player.getRandom().nextFloat() < 0.01f * thermal && !player.getMainHandItem().isEmpty()) {
                player.drop(false);
            }
        }
        if (cold >= 2) {
            // slow keeps the strongest penalty and does not add them up, so stage 2's -0.30
            // replaces stage 1's -0.15 instead of combining to -0.45.
            loads.slow(2, thermal);
            if (second % 25 == 0) {
                nausea(player, BodyKinds.HYPOTHERMIA, a, 100);
            }
        }
        if (cold >= 3) { // damage is faster below 24 C core temperature
            blackout(player, BodyKinds.HYPOTHERMIA, a, realistic);
            // Below 24 C core, second % 1 is always 0, so damage is attempted on every call rather
            // than every third second.
            if (second % (a.coreC() < 24.0 ? 1 : 3) == 0) {
                BodyDamage.hurt(player, BodyDamage.HYPOTHERMIA, (float) thermal, floor);
            }
        }

        int frostbite = a.frostbite().stage();
        // Any positive frost gives a hold of at least 1 tick. For example, frost 0.5 gives
        // round(69.5) = 70, and frost 0.001 rounds to 0 but is raised to 1. With no frost the hold
        // is reset to 0.
        body.frostHold = a.frost() > 0.0 ? Math.max(1, (int) Math.round(a.frost() * 139.0)) : 0;
        if (frostbite >= 2) {
            if (realistic) {
                loads.health(2.0 * a.frostbiteHearts() * thermal);
            } else if (second % 10 == 0) {
                // The floor is raised to at least 4 health, so frostbite alone never takes the
                // player below 4 health, whatever the mode floor is.
                BodyDamage.hurt(player, BodyDamage.FROSTBITE, (float) thermal, Math.max(4.0F, floor));
            }
        }

        int heatExhaustion = a.heatExhaustion().stage();
        // Stage 0 is present but is the lowest stage; realistic mode gives it a mining penalty
        // only.
        if (heatExhaustion == 0 && realistic) {
            loads.mine(1, thermal);
        }
        if (heatExhaustion >= 1) {
            if (realistic) {
                loads.slow(2, thermal);
                loads.weak(1, thermal);
                if (second % 30 == 0) {
                    nausea(player, BodyKinds.HEAT_EXHAUSTION, a, 100);
                }
            } else {
                loads.slow(1, thermal);
            }
        }

        if (a.heatStroke().present()) {
            loads.slow(2, thermal);
            loads.weak(1, thermal);
            if (second % 15 == 0) {
                nausea(player, BodyKinds.HEAT_STROKE, a, 200);
            }
            if (second % 3 == 0) {
                BodyDamage.hurt(player, BodyDamage.HEAT_STROKE, (float) thermal, floor);
            }
        }

        // carbon monoxide: realistic mode blacks out and damages by COHb%; otherwise slows and damages on a cadence
        int carbonMonoxide = a.carbonMonoxide().stage();
        // The two nausea cadences overlap, and effect() skips a weaker or fresher re-application.
        if (carbonMonoxide >= 1 && second % 40 == 0) {
            nausea(player, BodyKinds.CARBON_MONOXIDE, a, 80);
        }
        if (carbonMonoxide >= 2) {
            loads.weak(1, 1.0);
            loads.slow(1, 1.0);
            if (second % 20 == 0) {
                nausea(player, BodyKinds.CARBON_MONOXIDE, a, 120);
            }
        }
        if (carbonMonoxide >= 3) {
            if (realistic) {
                blackout(player, BodyKinds.CARBON_MONOXIDE, a, true);
                // The realistic blackout applies from stage 3, but damage (1 point every 2
                // seconds) starts only once COHb reaches CO_LETHAL_PCT.
                if (a.cohbPct() >= CO_LETHAL_PCT && second % 2 == 0) {
                    BodyDamage.hurt(player, BodyDamage.CARBON_MONOXIDE, 1.0F, floor);
                }
            } else {
                loads.slow(2, 1.0);
                if (second % 4 == 0) {
                    BodyDamage.hurt(player, BodyDamage.CARBON_MONOXIDE, 1.0F, floor);
                }
            }
        }

        // hydrogen sulfide
        int hydrogenSulfide = a.hydrogenSulfide().stage();
        if (hydrogenSulfide >= 1) {
            loads.weak(1, 1.0);
            if (second % 30 == 0) {
                nausea(player, BodyKinds.HYDROGEN_SULFIDE, a, 100);
            }
        }
        if (hydrogenSulfide >= 2) {
            // Realistic mode slows less at stage 2 and has no stage 3 damage branch.
            loads.slow(realistic ? 1 : 2, 1.0);
            if (second % 15 == 0) {
                nausea(player, BodyKinds.HYDROGEN_SULFIDE, a, 120);
            }
        }
        if (hydrogenSulfide >= 3 && !realistic) {
            loads.slow(3, 1.0);
            if (second % 5 == 0) {
                BodyDamage.hurt(player, BodyDamage.HYDROGEN_SULFIDE, 1.0F, floor);
            }
        }
        // carbon dioxide
        int hypercapnia = a.hypercapnia().stage();
        if (hypercapnia >= 2) {
            loads.slow(1, 1.0);
            if (second % 20 == 0) {
                nausea(player, BodyKinds.HYPERCAPNIA, a, 100);
            }
        }
        if (hypercapnia >= 3 && !realistic) {
            loads.slow(2, 1.0);
        }
        if (a.knockdown()) { // knockdown is attributed to H2S from stage 2, otherwise to CO2
            // Knockdown is attributed to hydrogen sulfide if its stage is at least 2, otherwise to
            // CO2; that choice decides both the effect origin and the damage type.
            boolean hydrogenSulfideRoute = a.hydrogenSulfide().atLeast(2);
            blackout(player, hydrogenSulfideRoute ? BodyKinds.HYDROGEN_SULFIDE : BodyKinds.HYPERCAPNIA, a, true);
            if (second % 2 == 0) {
                BodyDamage.hurt(
                        player,
                        hydrogenSulfideRoute ? BodyDamage.HYDROGEN_SULFIDE : BodyDamage.HYPERCAPNIA,
                        1.0F,
                        floor);
            }
        }

        // extra food exhaustion from exertion when the hunger multiplier is above 1
        if (a.hunger() > 1.0 && body.exertion > 0.0) {
            // Only the part of the multiplier above 1 is charged. For example, hunger 1.5 with
            // exertion 2.0 adds (1.5 - 1.0) * 2.0 = 1.0 food exhaustion.
            player.causeFoodExhaustion((float) ((a.hunger() - 1.0) * body.exertion));
        }

        // This must run last, after every branch has had its chance to lower a penalty.
        loads.apply(player);
    }

    /** Removes every attribute modifier and resets the frost hold. */
    static void clear(ServerPlayer player, Body carry) {
        // Every field of a fresh Levels is zero, so set() removes each modifier instead of writing
        // one.
        new Levels().apply(player); // an apply of zeros removes every registered modifier
        if (carry != null) {
            carry.frostHold = 0;
        }
    }

    private static Origin origin(ServerPlayer player, Identifier kind, Assessment assessment) {
        // The origin labels the effect with its kind and a cause that BodyProvider derives from
        // the assessment.
        return Origin.environment(kind, BodyProvider.cause(kind, assessment), player);
    }

    /**
     * Adds {@code effect} at {@code amplifier} for {@code ticks}, unless an equal or stronger copy with more than half
     * that duration left is already active.
     */
    private static void effect(
            ServerPlayer player, Holder<MobEffect> effect, int ticks, int amplifier, Identifier kind, Assessment a) {
        MobEffectInstance current = player.getEffect(effect);
        // A copy that is at least as strong and has more than half its time left is kept. For
        // example, a 100-tick nausea is re-applied only once the current one falls to 50 ticks or
        // fewer.
        if (current != null && current.getAmplifier() >= amplifier && current.getDuration() > ticks / 2) {
            return;
        }
        // The effect is not ambient and shows no particles, but its icon is shown.
        MobEffectInstance applied = new MobEffectInstance(effect, ticks, amplifier, false, false, true);
        Conditions.addEffect(
                player,
                applied,
                origin(player, kind, a));
    }

    private static void nausea(ServerPlayer player, Identifier kind, Assessment a, int ticks) {
        effect(player, MobEffects.NAUSEA, ticks, 0, kind, a);
    }

    private static void stun(ServerPlayer player, Identifier kind, Assessment a, int ticks) {
        // The stun is Slowness IV (amplifier 3) plus Mining Fatigue III (amplifier 2), both
        // lasting the same number of ticks.
        effect(player, MobEffects.SLOWNESS, ticks, 3, kind, a);
        effect(player, MobEffects.MINING_FATIGUE, ticks, 2, kind, a);
    }

    /** Blindness plus stun; in realistic mode the player also loses their air when underwater. */
    private static void blackout(ServerPlayer player, Identifier kind, Assessment a, boolean realistic) {
        // Blindness lasts a fixed 60 ticks, matching the stun.
        effect(player, MobEffects.BLINDNESS, 60, 0, kind, a);
        stun(player, kind, a, 60);
        if (realistic && player.isEyeInFluid(FluidTags.WATER)) {
            player.setAirSupply(Math.min(player.getAirSupply(), 0));
        }
    }

    /** Attribute penalties accumulate here and are applied to the player once per frame. */
    private static final class Levels {
        /**
         * Every multiplier field starts at 0 and only ever gets more negative.
         */
        double move;
        double mine;
        double attack;
        double health; // ADD_VALUE penalty in points

        void slow(int level, double factor) {
            // Each slow level is -15% per factor, and min keeps the worst request. For example,
            // slow(2, 1.0) gives -0.30, which ADD_MULTIPLIED_TOTAL applies as a multiplier of
            // 0.70.
            move = Math.min(move, -0.15 * level * factor);
        }

        void mine(
                int level,
                double factor) {
            // The mining penalty grows geometrically: level 1 gives -(1 - 0.3) = -0.70 and level 2
            // gives -(1 - 0.09) = -0.91, both scaled by factor.
            mine = Math.min(mine, -(1.0 - Math.pow(0.3, level)) * factor);
        }

        void weak(int level, double factor) {
            // Each weak level takes 25% off attack damage, scaled by factor, and the strongest
            // request wins.
            attack = Math.min(attack, -0.25 * level * factor);
        }

        void health(double points) {
            // Unlike the other fields, health penalties add up. Negative inputs are ignored, so
            // realistic bends stage 3 (2.0) plus frostbite (3.0) gives -5.0.
            health -= Math.max(0.0, points);
        }

        /**
         * Max health is rounded to whole points, so a total penalty below 0.5 rounds to 0 and
         * removes the modifier.
         */
        void apply(ServerPlayer player) {
            set(player, Attributes.MOVEMENT_SPEED, MOVE, move, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.BLOCK_BREAK_SPEED, MINE, mine, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.ATTACK_DAMAGE, ATTACK, attack, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
            set(player, Attributes.MAX_HEALTH, HEALTH, Math.round(health), AttributeModifier.Operation.ADD_VALUE);
        }

        private static void set(
                ServerPlayer player,
                Holder<Attribute> attribute,
                Identifier id,
                double amount,
                AttributeModifier.Operation op) {
            AttributeInstance instance = player.getAttribute(attribute);
            // If the player lacks this attribute, nothing is done.
            if (instance == null) {
                return;
            }
            // Anything closer to zero than the tolerance counts as no penalty, and the existing
            // modifier is removed.
            if (Math.abs(amount) < 0.0001) {
                if (instance.getModifier(id) != null) {
                    instance.removeModifier(id);
                }
                return;
            }
            AttributeModifier existing = instance.getModifier(id);
            // The modifier is rewritten only when it is missing or its amount has changed by at
            // least the tolerance.
            if (existing == null || Math.abs(existing.amount() - amount) >= 0.0001) {
                instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
            }
        }
    }

    /**
     * The modifier ids share the melnevex_environment namespace used by BodyDamage.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
