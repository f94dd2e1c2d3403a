/*
 * Declares the deferred register for Witchery's condition kinds under the melnevex_magic namespace
 * and its one entry, hexed. A hexed holder gets a flat -2 luck and -15% on total attack damage
 * whatever the stage or severity, uses stacking mode REFRESH, and is resisted by Hex resistance at
 * 40. The entry exists only once register has run on the mod bus.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Witchery's condition: the hex. */
public final class WitcheryConditions {

    /**
     * Keyed by ConditionKinds.KEY, so the entry gets the id melnevex_magic:hexed, the id the game
     * tests look up with Conditions.has.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Hexed: ill luck; the holder's blows and luck fail them. Hex 40 keeps it off. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HEXED = KINDS.register("hexed",
            () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
                    .school(School.WITCHERY.key()).accent(School.WITCHERY.accent())
                    .item(Identifier.withDefaultNamespace("fermented_spider_eye"))
                    .resist(ResistRule.of(ResistKind.HEX, 40.0))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.LUCK, "hexed", AttributeModifier.Operation.ADD_VALUE, (stage, severity) -> -2.0)
                    .modifier(Attributes.ATTACK_DAMAGE, "hexed_hands",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.15)
                    .cure(Component.translatable("condition.melnevex_magic.hexed.cure"))
                    .build());

    /**
     * Must run on the mod event bus before HEXED can be resolved; until then the holder has no
     * value.
     */
    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    private WitcheryConditions() {
    }
}
