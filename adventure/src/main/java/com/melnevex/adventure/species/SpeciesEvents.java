/*
 * Wires the species system into NeoForge in two halves. registerMod registers the attachment types
 * and hands the mod bus to every species kit, every specialization kit, Waking and Calling.
 * registerGame does the same for the game bus and adds a login listener.
 */
package com.melnevex.adventure.species;

import com.melnevex.adventure.spec.Calling;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.waking.Waking;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Hooks Species system to NeoForge.
 */
public final class SpeciesEvents {

    public static void registerMod(IEventBus modBus) {
        SpeciesData.register(modBus);

        // .kit() mod-bus half
        for (Species s : Species.VALUES) {
            s.kit().registerMod(modBus);
        }
        for (Specialization s : Specialization.VALUES) {
            s.kit().registerMod(modBus);
        }

        Waking.registerMod(modBus);
        Calling.registerMod(modBus);
    }

    public static void registerGame() {
        // .kit() game bus half
        for (Species s : Species.VALUES) {
            s.kit().registerGame();
        }
        for (Specialization s : Specialization.VALUES) {
            s.kit().registerGame();
        }

        Waking.registerGame();
        Calling.registerGame();

        NeoForge.EVENT_BUS.addListener(SpeciesEvents::onLogin);
    }

    /**
     * On login, resets players whose stored species id is no longer known.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SpeciesState state = SpeciesData.state(player);
        // An empty id means no species was chosen and is left alone; only a non-empty id that byId
        // cannot resolve is reset, and set writes nothing if unwoken() leaves the state unchanged.
        if (!state.species().isEmpty() && state.speciesOrNull() == null) {
            SpeciesData.set(player, state.unwoken());
        }
    }

    private SpeciesEvents() {
    }
}
