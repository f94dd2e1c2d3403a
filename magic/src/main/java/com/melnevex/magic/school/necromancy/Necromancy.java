/*
 * Wires the Necromancy school into startup. It registers the school's content and the remains
 * tracker, then adds two listeners on the NeoForge game bus and installs the game tests on the mod
 * bus. The two listeners share no state with each other.
 */
package com.melnevex.magic.school.necromancy;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The School of Necromancy: its content and conditions, its glyphs' remains,
 * the record of where each body last died, the Command reserve, and its game tests.
 */
public final class Necromancy {

    public static void register(IEventBus modBus) {
        NecroContent.register(modBus);
        Remains.register();
        // Where a body last died is kept for Ask the Dead.
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Only server-side player deaths are recorded. Each death replaces the previous
            // record, so only the latest place, game time and death message survive.
            if (e.getEntity() instanceof ServerPlayer player) {
                player.setData(NecroContent.LAST_DEATH, new NecroContent.LastDeath(
                        net.minecraft.core.GlobalPos.of(player.level().dimension(), player.blockPosition()),
                        player.level().getGameTime(), e.getSource().getLocalizedDeathMessage(player)));
            }
        });
        // The Command reserve follows the summons as they come and go.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // The check is gated on the player's own tickCount, so Command.reserve runs about once
            // a second per player rather than every tick.
            if (e.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) Command.reserve(player);
        });
        NecromancyGameTests.install(modBus);
    }

    private Necromancy() {
    }
}
