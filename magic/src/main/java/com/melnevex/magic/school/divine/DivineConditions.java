/*
 * Registers the divine school's condition kinds, all built on base, which fixes the school,
 * accent, a vanilla item id and the cure key. Two kinds carry behaviour through static tickers.
 * Turned drives a mob away from whoever applied it. Kneeling watches the holder's spot, ends
 * itself on movement, and grants the road through Petitions only when it runs out. The four asked_
 * cooldowns are made by asked, kept in ASKED in Power order and reached through askedOf; they and
 * the plea cooldown are kept on death.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The divine school's conditions: the answers of the powers, their cooldowns, and the hallow's bite. */
public final class DivineConditions {

    /**
     * The holders below are filled only once register attaches this register to the mod bus.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** How far a kneeling player may shift before the kneel breaks, blocks. */
    public static final double KNEEL_SLACK = 0.5;

    /** Struck by a hallow: the undead burn on consecrated ground. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HALLOW_STRUCK = KINDS.register("hallow_struck",
            () -> base(Polarity.BANE, Family.CURSE, "hallow_struck", "golden_apple")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .hurts()
                    .modifier(Attributes.MOVEMENT_SPEED, "hallow_struck",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, severity) -> -0.3)
                    .ticker(20, (level, holder, c) -> holder.hurtServer(level, level.damageSources().magic(), 1.0F))
                    .build());

    /** Hearthwarded: the hearth's keeping; harder to hurt. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HEARTHWARDED = KINDS.register("hearthwarded",
            () -> base(Polarity.BOON, Family.WARD, "hearthwarded", "campfire")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.ARMOR, "hearthwarded",
                            AttributeModifier.Operation.ADD_VALUE, (stage, severity) -> 4.0)
                    .build());

    /** Turned: the dead flee the one who turned them. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TURNED = KINDS.register("turned",
            () -> base(Polarity.BANE, Family.CURSE, "turned", "bone")
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .ticker(10, DivineConditions::flee)
                    .build());

    /** Kneeling: asking the road; it is taken when the kneel runs out, and broken by moving. */
    public static final DeferredHolder<ConditionKind, ConditionKind> KNEELING = KINDS.register("kneeling",
            () -> base(Polarity.NEUTRAL, Family.MARK, "kneeling", "compass")
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .ticker(5, DivineConditions::kneel)
                    .onEnd((holder, c, reason) -> {
                        // Only expiry on a server player grants the road. A kneel ended by kneel
                        // uses REMOVED and so gives nothing.
                        if (reason == EndReason.EXPIRED && holder instanceof ServerPlayer player) {
                            Petitions.safeRoadArrives(player);
                        }
                    })
                    .build());

    /** The final plea is spent for a while. */
    public static final DeferredHolder<ConditionKind, ConditionKind> PLEA_SPENT = KINDS.register("plea_spent",
            () -> base(Polarity.NEUTRAL, Family.COOLDOWN, "plea_spent", "totem_of_undying")
                    .keepOnDeath()
                    .build());

    /**
     * These must be declared before ASKED: static fields initialise in order, and List.of would
     * throw on a holder that is still null.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_HEARTH = asked(Power.HEARTH);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_HERD = asked(Power.HERD);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_ROAD = asked(Power.ROAD);
    public static final DeferredHolder<ConditionKind, ConditionKind> ASKED_REST = asked(Power.REST);

    /** Indexed by {@link Power#ordinal()}. */
    private static final List<DeferredHolder<ConditionKind, ConditionKind>> ASKED =
            List.of(ASKED_HEARTH, ASKED_HERD, ASKED_ROAD, ASKED_REST);

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
    }

    /** The cooldown after a power answered. */
    public static DeferredHolder<ConditionKind, ConditionKind> askedOf(Power power) {
        // A Power with no entry in ASKED would throw IndexOutOfBoundsException.
        return ASKED.get(power.ordinal());
    }

    private static DeferredHolder<ConditionKind, ConditionKind> asked(Power power) {
        // Each cooldown is registered as asked_ plus the power's id, with a bell item, and is kept
        // through death.
        return KINDS.register("asked_" + power.id(), () -> base(Polarity.NEUTRAL, Family.COOLDOWN,
                "asked_" + power.id(), "bell").keepOnDeath().build());
    }

    /** The turned flee whoever turned them. */
    private static void flee(ServerLevel level, LivingEntity holder, Condition condition) {
        // Only mobs can be steered; players and other living holders are left alone.
        if (!(holder instanceof Mob mob)) return;
        // The origin is resolved in this level. If the condition has no origin entity, or that
        // entity is not found here, nothing happens.
        Entity from = condition.origin().entity().map(level::getEntity).orElse(null);
        if (from == null) return;
        // Drops the mob's target only if it is the turner, so any other target is kept.
        if (mob.getTarget() == from) mob.setTarget(null);
        Vec3 away = mob.position().subtract(from.position());
        // A mob standing on its turner has no direction to flee in, so the normalising below is
        // skipped.
        if (away.lengthSqr() < 1.0E-4) return;
        // Heads for a point eight blocks straight away at speed 1.3, worked out afresh on each
        // ticker run.
        Vec3 to = mob.position().add(away.normalize().scale(8));
        mob.getNavigation().moveTo(to.x, to.y, to.z, 1.3);
    }

    /** A kneel that moved is broken. */
    private static void kneel(ServerLevel level, LivingEntity holder, Condition condition) {
        // The kneel's start is read from the condition's data. With no x or z stored, the current
        // position is used, and that axis never counts as moved.
        double x = condition.data().getDoubleOr("x", holder.getX());
        double z = condition.data().getDoubleOr("z", holder.getZ());
        double dx = holder.getX() - x, dz = holder.getZ() - z;
        // Only horizontal movement counts. Squared, 0.5 is 0.25, so a shift of 0.3 and 0.4, which
        // lies exactly at the edge, is still allowed.
        if (dx * dx + dz * dz > KNEEL_SLACK * KNEEL_SLACK) {
            // Uses REMOVED, not EXPIRED, so the onEnd hook does not grant the road.
            Conditions.end(holder, KNEELING.getId(), EndReason.REMOVED);
            if (holder instanceof ServerPlayer player) player.sendOverlayMessage(Petitions.say("kneel_broken"));
        }
    }

    private static ConditionKind.Builder base(Polarity polarity, Family family, String id, String item) {
        return ConditionKind.builder(polarity, family)
                .school(School.DIVINE.key())
                .accent(School.DIVINE.accent())
                .item(Identifier.withDefaultNamespace(item))
                .cure(Component.translatable("condition.melnevex_magic." + id + ".cure"));
    }

    private DivineConditions() {
    }
}
