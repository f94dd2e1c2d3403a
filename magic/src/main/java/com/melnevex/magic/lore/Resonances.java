/*
 * Holds a fixed list of named resonances, each pairing a six-value aspect pattern with an effect
 * that runs on a Hit describing one aimed cast. Effects choose targets through Hit's helpers:
 * helped falls back to the caster, harmed and around filter through Aim.mayHarm, and ticks
 * stretches durations by cast power. The lookups all, byId, near and matching scan that list in
 * declaration order, so reordering it reorders their results. Effects that move entities go
 * through push or moved so the new velocity reaches clients, and every effect ends with a particle
 * puff at the struck point.
 */
package com.melnevex.magic.lore;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.Minds;
import com.melnevex.magic.cast.Aim;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;

import org.jspecify.annotations.Nullable;

/**
 * Named aspect patterns, each with an effect applied to an aimed cast. Effects that touch others only reach
 * targets that pass the mayHarm check.
 */
public final class Resonances {

    /** One aimed cast as a resonance sees it. */
    public record Hit(ServerPlayer caster, ServerLevel level, List<LivingEntity> hits, Vec3 at, double power) {

        /**
         * When no entities were hit, the caster alone is helped, so beneficial resonances still
         * land on a cast that strikes nothing.
         */
        List<LivingEntity> helped() {
            return hits.isEmpty() ? List.of(caster) : hits;
        }

        /**
         * Keeps only struck entities other than the caster that pass Aim.mayHarm; an empty hit
         * list gives an empty result and never falls back to the caster.
         */
        List<LivingEntity> harmed() {
            return hits.stream().filter(e -> e != caster && Aim.mayHarm(caster, e)).toList();
        }

        /** Living entities the caster may harm near the struck point, within radius. */
        List<LivingEntity> around(double radius) {
            // The box query is a cube of side 2 × radius, then the distance test trims it to a
            // sphere: at radius 4 the box is 8 wide and an entity counts only if its squared
            // distance to the point is at most 16.
            return level.getEntitiesOfClass(LivingEntity.class, AABB.ofSize(at, radius * 2, radius * 2, radius * 2),
                e -> e.isAlive() && e != caster && e.distanceToSqr(at) <= radius * radius && Aim.mayHarm(caster, e));
        }

        /** Scales a duration by power, never below the base. */
        int ticks(int base) {
            // Power below 1 is raised to 1: base 100 at power 2.5 gives 250, and at power 0.4 it
            // stays 100.
            return (int) Math.round(base * Math.max(1, power));
        }
    }

    //    Heat Push Life Quick Solid Calm
    private static final List<Resonance> ALL = List.of(
        of("heartwood", p(0, 0, 2, 0, 2, 0), hit -> {
            for (LivingEntity e : hit.helped()) {
                // Health boost is applied before the heal of 4 so that heal can count against the
                // raised maximum.
                e.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, hit.ticks(1200), 0), hit.caster);
                e.heal(4);
            }
            puff(hit, ParticleTypes.HAPPY_VILLAGER);
        }),
        of("frostbind", p(-3, 0, 0, -2, 0, 0), hit -> {   // cold and slow
            for (LivingEntity e : hit.harmed()) {
                effect(hit, e, MobEffects.SLOWNESS, 100, 3);
                effect(hit, e, MobEffects.MINING_FATIGUE, 100, 1);
                // Puts the target 100 ticks past its freeze threshold, but never lowers a longer
                // freeze already present.
                e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 100));
            }
            puff(hit, ParticleTypes.SNOWFLAKE);
        }),
        of("thunderclap", p(0, 3, 0, 2, 0, 0), hit -> {   // sudden energy and force, a short shockwave
            // Unlike harmed, around reaches every harmable entity within 4 of the struck point,
            // whether or not it was hit directly.
            for (LivingEntity e : hit.around(4.0)) {
                e.hurtServer(hit.level, hit.level.damageSources().indirectMagic(hit.caster, hit.caster), 3);
                // Direction runs from the struck point to the entity, so targets are thrown
                // outward.
                push(e, e.position().subtract(hit.at), 1.2, 0.3);
            }
            puff(hit, ParticleTypes.EXPLOSION);
        }),
        of("undertow", p(-1, -3, 0, 0, 0, 0), hit -> {    // pull without damage
            for (LivingEntity e : hit.around(5.0)) {
                // Direction runs from the entity to the struck point, so targets are drawn inward.
                push(e, hit.at.subtract(e.position()), 0.9, 0.1);
                effect(hit, e, MobEffects.SLOWNESS, 60, 1);
            }
            puff(hit, ParticleTypes.BUBBLE_POP);
        }),
        of("wildfire", p(3, 2, 0, 0, 0, 0), hit -> {
            // Burning reaches entities within 3 of the point and also every harmed target, so a
            // direct hit beyond that radius still catches fire; an entity in both lists is ignited
            // by each loop.
            for (LivingEntity e : hit.around(3.0)) e.igniteForSeconds(5);
            for (LivingEntity e : hit.harmed()) e.igniteForSeconds(5);
            puff(hit, ParticleTypes.FLAME);
        }),
        of("second_wind", p(0, 0, 3, 2, 0, 0), hit -> {
            for (LivingEntity e : hit.helped()) {
                e.addEffect(new MobEffectInstance(MobEffects.REGENERATION, hit.ticks(160), 1), hit.caster);
            }
            puff(hit, ParticleTypes.HEART);
        }),
        of("stoneskin", p(0, 0, 0, 0, 3, 2), hit -> {     // solid and calm
            for (LivingEntity e : hit.helped()) {
                e.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, hit.ticks(240), 1), hit.caster);
            }
            puff(hit, ParticleTypes.WAX_ON);
        }),
        of("rot", p(0, 0, -3, -1, 0, 0), hit -> {         // decay
            for (LivingEntity e : hit.harmed()) effect(hit, e, MobEffects.WITHER, 120, 1);
            puff(hit, ParticleTypes.SMOKE);
        }),
        of("panic", p(0, 0, 0, 1, 0, -3), hit -> {
            for (LivingEntity e : hit.around(5.0)) {
                if (Minds.mindless(e)) continue;          // a mind must be there
                effect(hit, e, MobEffects.WEAKNESS, 120, 1);
                effect(hit, e, MobEffects.SLOWNESS, 120, 0);
                // Bosses keep their current target; other mobs drop theirs.
                if (e instanceof Mob mob && !mob.is(Tags.EntityTypes.BOSSES)) mob.setTarget(null);
            }
            puff(hit, ParticleTypes.SQUID_INK);
        }),
        of("hearthglow", p(2, 0, 1, 0, 0, 2), hit -> {    // warmth, life and calm
            for (LivingEntity e : hit.helped()) {
                e.heal(4);
                e.clearFire();
                e.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, hit.ticks(600), 0), hit.caster);
                // Only players also get Nerve.restore with amount 15, tagged with this resonance's
                // id and an Origin naming the caster.
                if (e instanceof ServerPlayer p) Nerve.restore(p, 15, id("hearthglow"),
                    Component.translatable("resonance.melnevex_magic.hearthglow"),
                    Origin.ability(id("hearthglow"), Component.translatable("resonance.melnevex_magic.hearthglow"), hit.caster));
            }
            puff(hit, ParticleTypes.GLOW);
        }),
        of("slipstep", p(0, 0, 0, 1, -3, 0), hit -> {     // quickness at the cost of hold: fast and briefly gone
            // Acts on the caster alone and ignores the hit list.
            hit.caster.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, hit.ticks(100), 0), hit.caster);
            hit.caster.addEffect(new MobEffectInstance(MobEffects.SPEED, hit.ticks(100), 1), hit.caster);
            puff(hit, ParticleTypes.REVERSE_PORTAL);
        }),
        of("quake", p(0, 2, 0, 0, 3, 0), hit -> {
            for (LivingEntity e : hit.around(4.0)) {
                e.hurtServer(hit.level, hit.level.damageSources().indirectMagic(hit.caster, hit.caster), 4);
                // This raw push bypasses the push helper, so moved is called directly to get the
                // upward velocity synced.
                e.push(0, 0.6, 0);
                Resonances.moved(e);
            }
            puff(hit, ParticleTypes.CAMPFIRE_COSY_SMOKE);
        }),
        of("hush", p(0, 0, 0, -3, 0, 2), hit -> {         // slow and calm, a held quiet laid over the struck
            for (LivingEntity e : hit.harmed()) {
                // Players, bosses and mindless targets are skipped entirely, so they are neither
                // slowed nor made to drop their target.
                if (e instanceof Player || e.is(Tags.EntityTypes.BOSSES) || Minds.mindless(e)) continue;
                effect(hit, e, MobEffects.SLOWNESS, 80, 5);
                if (e instanceof Mob mob) mob.setTarget(null);
            }
            puff(hit, ParticleTypes.NOTE);
        }),
        of("eclipse", p(0, 0, 0, 0, -2, -2), hit -> {
            for (LivingEntity e : hit.harmed()) {
                effect(hit, e, MobEffects.BLINDNESS, 100, 0);
                effect(hit, e, MobEffects.GLOWING, 200, 0);
            }
            puff(hit, ParticleTypes.SCULK_SOUL);
        }));

    /** Patterns are {heat, push, life, quick, solid, calm}. */
    private static Resonance of(String id, int[] pattern, Resonance.Effect effect) {
        return new Resonance(id, pattern, effect);
    }

    /**
     * Argument order must match the column header above ALL.
     */
    private static int[] p(int heat, int push, int life, int quick, int solid, int calm) {
        return new int[]{heat, push, life, quick, solid, calm};
    }

    public static List<Resonance> all() {
        return ALL;
    }

    public static @Nullable Resonance byId(String id) {
        // Linear scan that returns the first resonance with this id, or null when none has it.
        for (Resonance r : ALL) if (r.id().equals(id)) return r;
        return null;
    }

    /**
     * Resonances the sum falls short of by more than nothing but at most one, with at least one lean pushing
     * toward them.
     */
    public static List<Resonance> near(double[] sum, List<Aspects.Lean> leans) {
        List<Resonance> out = new ArrayList<>();
        for (Resonance r : ALL) {
            double lack = r.shortfall(sum);
            // The 1e-9 floor keeps a zero shortfall out, and the upper bound allows slight
            // rounding over 1: a shortfall of 0.5 or 1.0 qualifies, 1.2 does not.
            if (lack > 1e-9 && lack <= 1.000000001 && r.pushers(leans) >= 1) out.add(r);
        }
        return out;
    }

    public static List<Resonance> matching(double[] sum, List<Aspects.Lean> leans) {
        List<Resonance> out = new ArrayList<>();
        // Results keep the declaration order of ALL.
        for (Resonance r : ALL) if (r.matches(sum, leans)) out.add(r);
        return out;
    }

    // ════════════════════════════════════════════════════════ effect helpers

    private static void effect(Hit hit, LivingEntity e, Holder<MobEffect> effect, int ticks, int amp) {
        // Durations go through ticks, so every effect applied by this helper stretches with power.
        e.addEffect(new MobEffectInstance(effect, hit.ticks(ticks), amp), hit.caster);
    }

    /** Horizontal push along dir at the given strength, plus an upward lift. */
    private static void push(LivingEntity e, Vec3 dir, double strength, double up) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-zero horizontal direction gives lift only; otherwise dir (3, 1, 4) at strength
        // 1.2 flattens to (3, 0, 4), normalizes to (0.6, 0, 0.8) and scales to (0.72, 0, 0.96).
        flat = flat.lengthSqr() < 1e-6 ? Vec3.ZERO : flat.normalize().scale(strength);
        e.push(flat.x, up, flat.z);
        moved(e);
    }

    /** Marks the entity's motion for sync, and sends it straight to a player's client. */
    private static void moved(LivingEntity e) {
        e.needsSync = true;
        e.syncVelocity = true;
        // The connection check skips players that have no connection.
        if (e instanceof ServerPlayer p && p.connection != null)
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    private static void puff(Hit hit, ParticleOptions particle) {
        // Spawns 24 particles half a block above the struck point, spread 1.2 horizontally and 0.6
        // vertically, at speed 0.05.
        hit.level.sendParticles(particle, hit.at.x, hit.at.y + 0.5, hit.at.z, 24, 1.2, 0.6, 1.2, 0.05);
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private Resonances() {}
}
