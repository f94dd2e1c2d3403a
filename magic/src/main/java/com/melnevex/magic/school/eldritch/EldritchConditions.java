/*
 * Registers the three Eldritch condition kinds with the core condition registry. All three are
 * built from one shared base that sets the school, its accent colour, a vanilla item as icon and a
 * cure text key. The kinds differ only in polarity, family, stacking rule, and what runs while
 * each lasts or when it ends. has lets callers test a holder against the registered kind instead
 * of its raw id.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The conditions of the Eldritch school: a sight turned outward, and the touch of the stars. */
public final class EldritchConditions {

    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Glimpsing: while it lasts, what the holder faces and what hides near them is read to them. */
    public static final DeferredHolder<ConditionKind, ConditionKind> GLIMPSING = KINDS.register("glimpsing",
            () -> base(Polarity.BOON, Family.AILMENT, "glimpsing", "spyglass")
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .ticker(10, Glimpse::touched)
                    .build());

    /** Star-touched: the stars have looked back; every lean a spell uses is learned. */
    public static final DeferredHolder<ConditionKind, ConditionKind> STAR_TOUCHED = KINDS.register("star_touched",
            () -> base(Polarity.NEUTRAL, Family.MARK, "star_touched", "nether_star")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .build());

    /** Unfolded: laid open to sight; the holder glows where all can see it. */
    public static final DeferredHolder<ConditionKind, ConditionKind> UNFOLDED = KINDS.register("unfolded",
            () -> base(Polarity.BANE, Family.CURSE, "unfolded", "ender_eye")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(10, (level, holder, c) -> holder.setGlowingTag(true))
                    .onEnd((holder, c, reason) -> holder.setGlowingTag(false))
                    .build());

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ? extends ConditionKind> kind) {
        // The condition is found by the holder's registered id, so this works only after register
        // has added KINDS to the bus.
        return Conditions.has(holder, kind.getId());
    }

    private static ConditionKind.Builder base(Polarity polarity, Family family, String id, String item) {
        // Every kind's cure key follows condition.melnevex_magic.<id>.cure, so each id needs a
        // matching translation.
        return ConditionKind.builder(polarity, family)
                .school(School.ELDRITCH.key())
                .accent(School.ELDRITCH.accent())
                .item(Identifier.withDefaultNamespace(item))
                .cure(Component.translatable("condition.melnevex_magic." + id + ".cure"));
    }

    private EldritchConditions() {
    }
}
