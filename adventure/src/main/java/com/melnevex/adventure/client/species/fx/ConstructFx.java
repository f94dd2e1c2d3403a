/*
 * Draws spark lines for "construct_arc" dispatches. The values are doubles packed as raw long
 * bits, three per point. Each consecutive pair of points is joined by a line of jittered electric
 * sparks.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.net.AdventureNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;

/** The arc: jittered sparks along each link between consecutive points sent by the server. */
public final class ConstructFx {
    public static void register(IEventBus modBus) {
        FxDispatch.register("construct_arc", ConstructFx::arc);
    }

    private static void arc(AdventureNetwork.KitFx fx) {
        ClientLevel level = Minecraft.getInstance().level;
        List<Long> v = fx.values();
        // At least two full points are needed.
        if (level == null || v.size() < 6) {
            return;
        }
        // i + 5 < size keeps both points of a link complete. A trailing partial triple is ignored.
        // For example, 9 values give links point0-point1 and point1-point2.
        for (int i = 0; i + 5 < v.size(); i += 3) {
            spark(level, point(v, i), point(v, i + 3));
        }
    }

    private static void spark(ClientLevel level, Vec3 from, Vec3 to) {
        RandomSource random = level.getRandom();
        // Four steps per block, with at least 2. A 1.6-block link gives 6 steps and 7 sparks.
        int steps = Math.max(2, (int) (from.distanceTo(to) * 4.0));
        for (int s = 0; s <= steps; s++) {
            Vec3 p = from.lerp(to, s / (double) steps);
            // Endpoints get no jitter, so consecutive links meet exactly.
            double jitter = (s == 0 || s == steps) ? 0.0 : 0.15;
            level.addParticle(ParticleTypes.ELECTRIC_SPARK,
                    p.x + (random.nextDouble() - 0.5) * jitter,
                    p.y + (random.nextDouble() - 0.5) * jitter,
                    p.z + (random.nextDouble() - 0.5) * jitter, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Reads three longs from index i as x, y and z doubles.
     */
    private static Vec3 point(List<Long> v, int i) {
        return new Vec3(Double.longBitsToDouble(v.get(i)), Double.longBitsToDouble(v.get(i + 1)),
                Double.longBitsToDouble(v.get(i + 2)));
    }

    private ConstructFx() {
    }
}
