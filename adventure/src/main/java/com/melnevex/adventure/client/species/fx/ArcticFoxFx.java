/*
 * Gives each entity named by an "arctic_fox_whiteout" dispatch a snow swirl until a game tick it
 * was sent. The dispatch handler and the client tick listener share WHIRLS. The handler writes an
 * end tick for an entity id. Each tick, the listener spawns particles around each listed entity
 * and drops the ones that are gone, dead or past their end tick.
 */
package com.melnevex.adventure.client.species.fx;

import com.melnevex.adventure.client.species.FxDispatch;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Whiteout flourish: a snow vortex swirling around the fox until the effect ends. */
public final class ArcticFoxFx {
    /**
     * Entity id mapped to the exclusive end game tick. A repeat dispatch for the same id replaces
     * the end tick.
     */
    private static final Map<Integer, Long> WHIRLS = new HashMap<>();
    private static final int PER_TICK = 14;

    public static void register(IEventBus modBus) {
        FxDispatch.register("arctic_fox_whiteout", fx -> {
            if (!fx.values().isEmpty()) {
                // Only the first value is read, as the end tick. Dispatches with no values are
                // ignored.
                WHIRLS.put(fx.data(), fx.values().getFirst());
            }
        });
        NeoForge.EVENT_BUS.addListener(ArcticFoxFx::tick);
    }

    private static void tick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Cleared with no level loaded, so stale ids are never matched against entities in a
            // later level.
            WHIRLS.clear();
            return;
        }
        if (WHIRLS.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        RandomSource random = level.getRandom();
        WHIRLS.entrySet().removeIf(whirl -> {
            Entity fox = level.getEntity(whirl.getKey());
            if (fox == null || !fox.isAlive() || now >= whirl.getValue()) {
                return true;
            }
            for (int i = 0; i < PER_TICK; i++) {
                // The radius runs from 6*sqrt(0.15), about 2.3, up to 6 blocks. The square root
                // spreads points evenly by area over that ring rather than bunching them near the
                // centre.
                double r = 6.0 * Math.sqrt(0.15 + 0.85 * random.nextDouble());
                double a = random.nextDouble() * Math.PI * 2.0;
                // spin * r cancels out, so every particle moves along the tangent at 0.175 blocks
                // per tick. Inner particles therefore circle faster in angle.
                double spin = 0.35 / r;
                double x = fox.getX() + Math.cos(a) * r;
                double z = fox.getZ() + Math.sin(a) * r;
                double y = fox.getY() + random.nextDouble() * 2.5;
                // Indices 0, 3, 6, 9 and 12 make white ash, so 5 of the 14 particles. The velocity
                // (-sin a, cos a) is perpendicular to the radius, which gives the swirl.
                level.addParticle(i % 3 == 0 ? ParticleTypes.WHITE_ASH : ParticleTypes.SNOWFLAKE,
                        x, y, z, -Math.sin(a) * spin * r * 0.5, 0.01, Math.cos(a) * spin * r * 0.5);
            }
            return false;
        });
    }

    private ArcticFoxFx() {
    }
}
