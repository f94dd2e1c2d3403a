/*
 * Registers four condition kinds on a deferred register of the core's condition registry, then
 * registers an illness for each strain under the same id. The three strains share a builder from
 * strain: school tag, accent, icon item, the hurts flag and a cure text key. They differ only in
 * attribute penalties that scale with the illness stage. Ironflora is built separately as a boon
 * of the symbiont family, with refresh stacking and no modifiers.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.illness.Illness;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Pestilence school's conditions: its ladder of strains, each an illness
 * the core's illness system runs, and ironflora, the culture that keeps foul
 * food from taking hold.
 */
public final class PestilenceConditions {

    /** The school's id, which the strains and the cures are tagged with. */
    public static final Identifier SCHOOL = School.PESTILENCE.key();

    /**
     * Penalties grow with stage and ignore severity. Grey rot at stage 3 gives −0.15 movement
     * speed as a total multiplier. Black bloom at stage 2 removes 4 max health and applies −0.2
     * speed.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Grey rot: a mild strain; a cough and a slower step. */
    public static final DeferredHolder<ConditionKind, ConditionKind> GREY_ROT = KINDS.register("grey_rot",
            () -> strain("grey_rot", "rotten_flesh")
                    .modifier(Attributes.MOVEMENT_SPEED, "grey_rot",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.05 * stage)
                    .build());

    /** Marsh ague: a deeper strain; weak hands and a slow step. */
    public static final DeferredHolder<ConditionKind, ConditionKind> MARSH_AGUE = KINDS.register("marsh_ague",
            () -> strain("marsh_ague", "slime_ball")
                    .modifier(Attributes.MOVEMENT_SPEED, "marsh_ague",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.08 * stage)
                    .modifier(Attributes.ATTACK_DAMAGE, "marsh_ague_hands",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.1 * stage)
                    .build());

    /** Black bloom: the deepest strain; the body fails. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BLACK_BLOOM = KINDS.register("black_bloom",
            () -> strain("black_bloom", "wither_rose")
                    .modifier(Attributes.MAX_HEALTH, "black_bloom",
                            AttributeModifier.Operation.ADD_VALUE, (stage, severity) -> -2.0 * stage)
                    .modifier(Attributes.MOVEMENT_SPEED, "black_bloom_step",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.1 * stage)
                    .build());

    /** Ironflora: a friendly culture in the gut; foul food does not take hold. */
    public static final DeferredHolder<ConditionKind, ConditionKind> IRONFLORA = KINDS.register("ironflora",
            () -> ConditionKind.builder(Polarity.BOON, Family.SYMBIONT)
                    .school(SCHOOL).accent(School.PESTILENCE.accent())
                    .item(Identifier.withDefaultNamespace("brown_mushroom"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(Component.translatable("condition.melnevex_magic.ironflora.cure"))
                    .build());

    /**
     * The illness registrations below use only the holders' ids, which exist before the register
     * fires, so they can run here during setup. Call this once with the mod bus.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        // The illnesses are the strains' running rules: incubation, course and immunity.
        Illnesses.register(Illness.of(GREY_ROT.getId()).depth(1)
                .incubation(200, 600).runs(3600, 2).air(2, 0.03).immunity(24000 * 3).build());
        // Marsh ague has depth 2, with longer incubation and course values, a higher air rate than
        // grey rot, and the same 72000 immunity.
        Illnesses.register(Illness.of(MARSH_AGUE.getId()).depth(2)
                .incubation(400, 1200).runs(6000, 3).air(2, 0.04).immunity(24000 * 3).build());
        // Black bloom, the top at depth 3, has the largest values throughout, with immunity 24000
        // × 7 = 168000.
        Illnesses.register(Illness.of(BLACK_BLOOM.getId()).depth(3)
                .incubation(600, 1800).runs(9600, 3).air(3, 0.05).immunity(24000 * 7).build());
    }

    /**
     * Shared base for the strains, starting from the core's illness kind builder. The cure key
     * follows the id; marsh_ague reads condition.melnevex_magic.marsh_ague.cure. Callers add
     * modifiers and call build.
     */
    private static ConditionKind.Builder strain(String id, String item) {
        return Illnesses.kind()
                .school(SCHOOL)
                .accent(School.PESTILENCE.accent())
                .item(Identifier.withDefaultNamespace(item))
                .hurts()
                .cure(Component.translatable("condition.melnevex_magic." + id + ".cure"));
    }

    private PestilenceConditions() {
    }
}
