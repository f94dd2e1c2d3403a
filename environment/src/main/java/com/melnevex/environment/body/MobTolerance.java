package com.melnevex.environment.body;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Tolerance;
import com.melnevex.core.resist.Resistances;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.npc.villager.Villager;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Judges a mob's {@link Tolerance} against the environment reading at its eyes every
 * {@link #PERIOD} ticks. A mob whose surroundings clearly sit inside its bands is skipped
 * without a full read ({@link #clearlyInside}).
 */
public final class MobTolerance {
    /** Surroundings are sampled once every this many ticks. */
    public static final int PERIOD = 40;

    /** How long the effects of a bad reading last; longer than {@link #PERIOD}, so they renew without a gap. */
    private static final int EFFECT_TICKS = 60;

    /** The floor passed to {@link BodyDamage#hurt} for a cared-for mob. */
    public static final float CARED_FLOOR = 2.0f;

    /** Mobs sampled, and how many of them needed a full environment read. */
    static final AtomicLong SAMPLES = new AtomicLong();
    /**
     * Counted without locks because entity ticks may run on more than one server thread; the ratio
     * of the two shows how often the shortcut avoids a full read.
     */
    static final AtomicLong FULL_READS = new AtomicLong();

    private MobTolerance() {}

    /** Judge this mob at its eyes, every {@link #PERIOD} ticks. */
    static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        // Adding the entity id spreads mobs over the 40 ticks so they are not all sampled on the
        // same tick.
        if ((mob.tickCount + mob.getId()) % PERIOD != 0 || !mob.isAlive()) return;
        // Mobs without a tolerance are not judged.
        Tolerance base = Tolerance.of(mob.getType());
        if (base == null) return;
        SAMPLES.incrementAndGet();
        BlockPos eyes = BlockPos.containing(mob.getEyePosition());
        // The shortcut is refused where an environment modifier reaches the eyes or in lava, since
        // the column facts it estimates from would not account for either.
        if (!EnvironmentModifier.reaches(level, eyes) && !mob.isInLava()
                && clearlyInside(level, mob, base)) return;
        FULL_READS.incrementAndGet();
        Reading r = Environment.read(level, eyes);
        judge(mob, Resistances.tolerance(mob, base), r);
    }

    /** True when the pressure and temperature around the eyes, estimated from the column's
     *  facts with a margin, lie entirely inside the mob's comfort and temperature bands. */
    static boolean clearlyInside(ServerLevel level, Mob mob, Tolerance t) {
        int x = mob.getBlockX(), z = mob.getBlockZ();
        double y = mob.getEyeY();
        int iy = (int) Math.floor(y);
        PlanetFacts.Column c = Environment.facts(level, x, z);
        double air = PlanetFacts.pressureAtm(level, y - c.seaLevel());
        // The 3% lower margin widens the estimate so a mob near a band edge falls through to the
        // full read.
        double pLo = air * 0.97, pHi = air;
        double tLo, tHi;
        if (mob.isInWater()) {
            // The surface is taken at least one block above the eyes.
            int surface = Math.max(c.waterLevel(), iy + 1);
            double depth = Math.max(0.0, surface - y);
            double top = PlanetFacts.pressureAtm(level, surface - c.seaLevel());
            // Dividing by 10.33 and 10.06 brackets metres per atmosphere: 10 m under a 1 atm top
            // gives about 0.94 to 1.99 atm.
            pLo = top * 0.97 + depth / 10.33;
            pHi = top + depth / 10.06;
            double w = c.waterTemperatureC(iy, surface, c.salt(surface));
            // A ±2 °C band around the water temperature absorbs estimation error.
            tLo = w - 2.0;
            tHi = w + 2.0;
        } else {
            // Bounded by both the air and the rock temperature.
            double a = c.airTemperatureC(iy), rock = c.rockTemperatureC(iy);
            // Air and rock may differ either way, so the box spans both plus 2 °C of margin.
            tLo = Math.min(a, rock) - 2.0;
            tHi = Math.max(a, rock) + 2.0;
        }
        return inside(t, pLo, pHi, tLo, tHi);
    }

    /** Does the whole pressure and temperature box sit inside the tolerance's comfort and
     *  temperature bands. */
    public static boolean inside(Tolerance t, double pLo, double pHi, double tLo, double tHi) {
        Tolerance.Range comfort = t.comfort(), temp = t.temperatureC();
        // Both corners must be inside on each axis, so one edge out of band forces a full read.
        return comfort.contains(pLo) && comfort.contains(pHi)
                && temp.contains(tLo) && temp.contains(tHi);
    }

    /** How a reading turned out: inside comfort, between comfort and a limit, or past a limit. */
    public enum Verdict { AT_EASE, STRAINED, COLD, HOT, THIN, CRUSHED }

    /** Weigh a reading against a mob's tolerance: temperature limits first, then pressure
     *  limits, then the comfort band. */
    public static Verdict verdict(Tolerance t, Reading r) {
        double p = r.pressureAtm(), c = r.temperatureC();
        // Temperature is checked before pressure, so a mob that is both cold and crushed is
        // reported COLD.
        if (c < t.temperatureC().min()) return Verdict.COLD;
        if (c > t.temperatureC().max()) return Verdict.HOT;
        if (p < t.pressureAtm().min()) return Verdict.THIN;
        if (p > t.pressureAtm().max()) return Verdict.CRUSHED;
        return t.comfort().contains(p) ? Verdict.AT_EASE : Verdict.STRAINED;
    }

    /** A strained mob is slowed; past a limit it is slowed harder, weakened and hurt. */
    static void judge(Mob mob, Tolerance t, Reading r) {
        Verdict v = verdict(t, r);
        if (v == Verdict.AT_EASE) return;
        if (v == Verdict.STRAINED) {
            // Amplifier 0 is the first level of slowness; ambient particles are on and hidden, and
            // the 60-tick span outlasts the 40-tick period so it never lapses between samples.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EFFECT_TICKS, 0, true, false));
            return;
        }
        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, EFFECT_TICKS, 1, true, false));
        mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EFFECT_TICKS, 0, true, false));
        ResourceKey<DamageType> type = switch (v) {
            case COLD -> BodyDamage.HYPOTHERMIA;
            case HOT -> BodyDamage.HEAT_STROKE;
            // Air-breathers starve in thin air; the other kinds are hurt by pressure instead.
            case THIN -> t.breathes() == Tolerance.Breathes.AIR
                            || t.breathes() == Tolerance.Breathes.BOTH
                    ? BodyDamage.HYPOXIA : BodyDamage.PRESSURE;
            default -> BodyDamage.PRESSURE;
        };
        // Cared-for mobs get a health floor of 2, others none.
        BodyDamage.hurt(mob, type, 1.0f, caredFor(mob) ? CARED_FLOOR : 0);
    }

    /** Named, persistent, leashed, a villager, owned, or a tamed horse. */
    static boolean caredFor(Mob mob) {
        // A tamed horse may have no owner reference, so it is tested apart from OwnableEntity.
        return mob.hasCustomName() || mob.isPersistenceRequired() || mob.isLeashed()
                || mob instanceof Villager
                || (mob instanceof OwnableEntity o && o.getOwnerReference() != null)
                || (mob instanceof AbstractHorse h && h.isTamed());
    }
}
