package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Origin;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/** Shared kit helpers: identifiers, origins, hostility reads, and the shoo. */
final class KinA {

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    static Origin origin(Identifier kind, Species species, String part, ServerPlayer player) {
        // An empty part uses the species key alone, without a trailing dot.
        String key = part.isEmpty() ? species.langKey() : species.langKey() + "." + part;
        return Origin.ability(kind, Component.translatable(key), player);
    }

    /**
     * A foe: alive, not a spectator, allowed to be targeted, and either a
     * monster, another player, or a mob targeting the kit's owner.
     */
    static boolean foe(ServerPlayer player, LivingEntity e) {
        if (e == player || !e.isAlive() || e.isSpectator()) return false;
        if (!Allegiance.mayTarget(player, e)) return false;
        // Unlike hunting, only the current target counts here, not brain memory.
        return e instanceof Enemy || e instanceof Player
                || (e instanceof Mob mob && mob.getTarget() == player);
    }

    /**
     * The shoo: every mob within {@code range} hunting the player from
     * farther than {@code beyond} drops them — target and memory alike.
     * Closer hunters stay on.
     */
    static void loseHunters(ServerPlayer player, double beyond, double range) {
        List<Mob> hunters = player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(range),
                m -> KinA.hunting(m, player) && m.distanceTo(player) > beyond);
        for (Mob mob : hunters) {
            KinA.drop(mob, player);
        }
    }

    /** Target or brain memory naming this entity. */
    static boolean hunting(Mob mob, LivingEntity who) {
        return mob.getTarget() == who
                || (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == who);
    }

    /** Strip a mob's attention on {@code who} — target and memory both. */
    static void drop(Mob mob, LivingEntity who) {
        if (mob.getTarget() == who) mob.setTarget(null);
        if (mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) == who) {
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
    }

    /**
     * Target-change veto for a hidden entity: a mob already targeting it gets
     * its new target cleared; otherwise the change is cancelled.
     */
    static void refuse(LivingChangeTargetEvent event, LivingEntity hidden) {
        if (event.getEntity() instanceof Mob mob && mob.getTarget() == hidden) {
            // Cancelling would keep the hidden target, so the new target is nulled instead.
            event.setNewAboutToBeSetTarget(null); // already on it: clear the target
        } else {
            event.setCanceled(true); // keep whatever it had
        }
    }

    /** Horizontal shove away from a point, with some lift. */
    static void throwBack(LivingEntity e, Vec3 from, double strength, double up) {
        Vec3 away = new Vec3(e.getX() - from.x, 0, e.getZ() - from.z);
        // An entity standing on the point is pushed along positive z instead of getting no
        // direction.
        away = away.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : away.normalize();
        throwAlong(e, away, strength, up);
    }

    /**
     * Kit pushes obey knockback resistance: velocity scales by how much
     * knockback the target accepts.
     */
    static void throwAlong(LivingEntity e, Vec3 dir, double strength, double up) {
        // Resistance of 0.6 leaves 0.4 of the push; values above one count as one.
        double pushable = 1.0
                - Math.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0.0, 1.0);
        if (pushable <= 0.0) return; // fully resistant
        // Keeps 30 percent of current motion, so repeated shoves don't stack into runaway speed.
        e.setDeltaMovement(e.getDeltaMovement().scale(0.3)
                .add(dir.x * strength * pushable, up * pushable, dir.z * strength * pushable));
        e.needsSync = true;
        e.syncVelocity = true;
    }

    private KinA() {}
}
