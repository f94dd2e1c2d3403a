package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.nerve.Minds;
import com.melnevex.magic.cast.CastContext;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

import org.jspecify.annotations.Nullable;

/**
 * Command: orders the caster's mobs to attack a target or move to a block.
 * The order is stored in the Commanded condition's data and kept up while
 * the condition lasts; target changes that break the order are vetoed.
 */
public final class Command {

    private static final String TARGET = "target";
    private static final String X = "x", Y = "y", Z = "z";

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                LivingChangeTargetEvent.class, Command::keepToOrder);
    }

    // --- finding the pack -----------------------------------------------

    /** The caster's mobs within reach that have a mind and aren't
     * ordered to sit, computed fresh on each call. */
    public static List<Mob> yours(ServerPlayer caster) {
        // Mindless mobs are excluded here; mindlessOne is their only source.
        return near(caster, m -> !Minds.mindless(m));
    }

    /** One of the caster's mindless mobs within reach, or null. */
    static @Nullable Mob mindlessOne(ServerPlayer caster) {
        List<Mob> mindless = near(caster, Minds::mindless);
        return mindless.isEmpty() ? null : mindless.getFirst();
    }

    private static List<Mob> near(ServerPlayer caster,
                                  Predicate<Mob> also) {
        AABB box = caster.getBoundingBox().inflate(24.0);
        // The box gives a cheap first pass; the distance check then trims it to a true 24-block
        // sphere. Membership follows the principal's id, so bonded and owned mobs both count.
        return caster.level().getEntitiesOfClass(Mob.class, box, m ->
                m.isAlive()
                        && m.distanceTo(caster) <= 24.0
                        && Allegiance.principal(m).id().equals(caster.getUUID())
                        // sitting pets stay out of the pack
                        && (!(m instanceof TamableAnimal t)
                            || !t.isOrderedToSit())
                        && also.test(m));
    }

    // --- orders -------------------------------------------------------------

    /** Set the pack on an enemy; mobs that may not target it are skipped.
     * Returns how many mobs took the order. */
    static int attack(CastContext ctx, ServerPlayer caster,
                      LivingEntity enemy, double duration) {
        int n = 0;
        for (Mob mob : yours(caster)) {
            // The enemy itself is skipped when it is one of the caster's own mobs.
            if (mob == enemy || !Allegiance.mayTarget(mob, enemy)) continue;
            CompoundTag order = new CompoundTag();
            order.putString(TARGET, enemy.getUUID().toString());
            // The target is set only when the condition took, so mobs whose order was refused keep
            // their behaviour.
            if (give(ctx, mob, order, duration)) { mob.setTarget(enemy); n++; }
        }
        return n;
    }

    /** Send the pack to a block. Returns how many mobs took the order. */
    static int moveTo(CastContext ctx, ServerPlayer caster, BlockPos pos,
                      double duration) {
        int n = 0;
        for (Mob mob : yours(caster)) {
            CompoundTag order = new CompoundTag();
            order.putInt(X, pos.getX());
            order.putInt(Y, pos.getY());
            order.putInt(Z, pos.getZ());
            if (give(ctx, mob, order, duration)) {
                // The target is cleared before moving; keepToOrder also blocks new targets while a
                // move order lasts.
                mob.setTarget(null);
                // The goal is the centre of the block's top face, the same point tick measures
                // against.
                mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 1.2);
                n++;
            }
        }
        return n;
    }

    /** Applies the Commanded condition carrying the order; true if it took. */
    private static boolean give(CastContext ctx, Mob mob, CompoundTag order, double duration) {
        Origin origin = ctx.origin(mob);
        // The base is 200 ticks scaled by duration, and the start is stamped with the current game
        // time.
        Condition c = Conditions.create(MindConditions.COMMANDED.get(), 1,
                MindRules.ticks(200, duration), origin, ctx.level().getGameTime()).withData(order);
        return Conditions.apply(mob, c).isPresent();
    }

    // --- while the order lasts --------------------------------------------

    /** Keeps the mob on its order; the order ends once its target is gone
     * or its destination is reached. */
    static void tick(ServerLevel level, LivingEntity holder, Condition condition) {
        if (!(holder instanceof Mob mob)) return;
        CompoundTag order = condition.data();

        // An empty target means a move order. An attack order returns early, so a tag holding both
        // keys behaves as an attack.
        String target = order.getStringOr(TARGET, "");
        if (!target.isEmpty()) {
            // The stored string always comes from a UUID written by attack, so parsing it does not
            // fail.
            Entity enemy = level.getEntity(UUID.fromString(target));
            if (enemy instanceof LivingEntity living && living.isAlive()) {
                // Retargets only when the target has changed, to avoid firing change-target events
                // every tick.
                if (mob.getTarget() != living) mob.setTarget(living);
            } else {
                // The order also ends when the target is unloaded or in another level, not only
                // when it is dead.
                Conditions.end(holder, MindConditions.COMMANDED.getId(), EndReason.EXPIRED);
            }
            return;
        }

        if (order.contains(X)) {
            double x = order.getIntOr(X, 0) + 0.5;
            double y = order.getIntOr(Y, 0) + 1;
            double z = order.getIntOr(Z, 0) + 0.5;
            // This compares squared distance, so the mob must get within about 1.58 blocks.
            if (mob.distanceToSqr(x, y, z) < 2.5) {
                Conditions.end(holder, MindConditions.COMMANDED.getId(), EndReason.EXPIRED);
            } else if (mob.getNavigation().isDone()) {
                // navigation stopped short: path again
                mob.getNavigation().moveTo(x, y, z, 1.2);
            }
        }
    }

    /**
     * A commanded mob keeps to its order: with an attack order only the
     * ordered target may be set, with a move order no target at all.
     */
    private static void keepToOrder(LivingChangeTargetEvent event) {
        LivingEntity holder = event.getEntity();
        if (holder.level().isClientSide()) return;
        Conditions.get(holder, MindConditions.COMMANDED.getId()).ifPresent(c -> {
            String target = c.data().getStringOr(TARGET, "");
            LivingEntity next = event.getNewAboutToBeSetTarget();
            // Also vetoes targets that tick sets itself, so tick's setTarget calls for the ordered
            // target must match the stored UUID to pass.
            if (target.isEmpty()) {
                if (next != null) event.setCanceled(true);
            } else if (next == null || !next.getUUID().toString().equals(target)) {
                event.setCanceled(true);
            }
        });
    }

    private Command() {}
}
