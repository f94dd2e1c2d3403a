/*
 * Wires the school in order: content first, then Pacts, then a game-bus listener that sends an
 * unbound mob back once Unbound.over reports its time is up.
 */
package com.melnevex.magic.school.xenomancy;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** The School of Xenomancy: its content, its Pacts, and the return of loosed beings to the Fold. */
public final class Xenomancy {

    public static void register(IEventBus modBus) {
        XenoContent.register(modBus);
        Pacts.register();
        // A loosed being goes back once its time is up.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            // Runs only on the server and once every 20 ticks of the mob's own tickCount, so a
            // being can stay up to 19 ticks past its mark.
            if (e.getEntity() instanceof Mob being && being.level() instanceof ServerLevel level
                    && being.tickCount % 20 == 0 && Unbound.over(being)) {
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, being.getX(), being.getY(0.5), being.getZ(),
                        20, 0.3, 0.5, 0.3, 0.05);
                being.discard();
            }
        });
    }

    private Xenomancy() {
    }
}
