package com.melnevex.adventure.spec;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Choosing a Calling.
 *
 * <h2>When the door opens</h2>
 *
 * <p>At adventure level 10, for a woken player without a Calling. The screen opens <em>once</em>
 * — a flag records the offer — and answers afterwards from the menu.
 *
 * <p>Changing later is allowed, but costs a 24,000-tick retraining.
 *
 * <h2>Tick work</h2>
 *
 * <p>One tick in forty per player, and a single flag compared. The screen opens on the
 * <em>eleventh</em> of those ticks.
 */
public final class Calling {

    /** The once-only flag. */
    public static final String OFFERED = "calling_offered";

    /**
     * Checked against tickCount modulo this, so each player is looked at once every forty ticks;
     * the remainder 11 in onTick picks which of the forty.
     */
    static final int CHECK_EVERY = 40;

    /** All of it, from the main entrypoint. */
    public static void registerMod(final IEventBus modBus) {
        SpecConditions.register(modBus);
        SpecBlocks.register(modBus);
        Exploration.registerMod(modBus);
        SpecGameTests.install(modBus);
    }

    /** Game-time listeners: the offer, and the part of the kits that acts on its own. */
    public static void registerGame() {
        // The tick listener keeps trying a player who reaches level 10 in play; the login listener
        // below covers one who was already due when they joined.
        NeoForge.EVENT_BUS.addListener(Calling::onTick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                check(player);
            }
        });
        Engineering.register();
        Exploration.register();
    }

    /**
     * Only a server player counts. Offsets of 11, 51, 91 and so on fire, so a fresh player's first
     * check comes at tick 11, not tick 0.
     */
    private static void onTick(final PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player
                && player.tickCount % CHECK_EVERY == 11) {
            check(player);
        }
    }

    /** Open the screen if due. */
    static void check(final ServerPlayer player) {
        final SpeciesState state = SpeciesData.state(player);
        // A player who already holds a Calling, or is not woken, is never offered one.
        if (state.specOrNull() != null || !state.woken()) {
            return;
        }
        // Once the flag is set the screen is never pushed again, even after a later change of
        // Calling clears the spec.
        if (state.data().getBooleanOr(OFFERED, false)) {
            return;
        }
        // The same level 10 rule that choose enforces, so the offer never opens a screen whose
        // answer would be refused.
        if (AdventureData.get(player).level() < 10) {
            return;
        }
        // Record the offer first, and only then open: the screen is offered once.
        SpeciesData.update(player, s -> s.withData(t -> t.putBoolean(OFFERED, true)));
        // The boolean is sent as true on this automatic offer.
        PacketDistributor.sendToPlayer(player, new AdventureNetwork.OpenCalling(true));
    }

    /** The screen's answer. Validated here: a Calling needs level 10. */
    public static void choose(final ServerPlayer player, final String id) {
        // An unknown id gives null and is ignored; the level is checked again because the answer
        // comes from the client.
        final Specialization spec = Specialization.byId(id);
        if (spec == null || AdventureData.get(player).level() < 10) {
            return;
        }
        // Read before set, so the message below can tell a first choice (old null) from a change.
        final Specialization old = SpeciesData.state(player).specOrNull();
        set(player, spec);
        // Announce the choice only if it actually took.
        if (old != spec && SpeciesData.state(player).specOrNull() == spec) {
            // A null player argument plays the sound for everyone nearby, the chooser included.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.35f, 1.6f);
            player.sendSystemMessage(Component.translatable(old == null
                            ? "message.melnevex_adventure.calling.chosen"
                            : "message.melnevex_adventure.calling.changed",
                    Component.translatable(spec.langKey()),
                    Component.translatable(spec.langKey() + ".technique")));
        }
    }

    /**
     * Choose or switch. A switch (not the first choice) delays the new technique and applies a
     * retraining condition.
     */
    public static void set(final ServerPlayer player, final Specialization spec) {
        final SpeciesState before = SpeciesData.state(player);
        final Specialization old = before.specOrNull();
        // Choosing the Calling already held does nothing: no cost, no retraining, no kit calls.
        if (old == spec) {
            return;
        }
        if (old != null) {
            // The old kit is told first, so whatever it added is undone before the new state is
            // written.
            old.kit().onForget(player);
        }

        final long now = player.level().getGameTime();
        // A first choice is ready at once (0); a switch makes the technique ready 24,000 ticks
        // later, e.g. chosen at 100,000, ready at 124,000.
        final long ready = old == null ? 0L : now + 24000L;
        // The state is read again rather than reusing before, since onForget may have changed it.
        SpeciesData.set(player, SpeciesData.state(player).withSpec(spec, now, ready)
                // A technique charge of the old art does not carry across a change of Calling.
                .withData(t -> t.remove("technique_active_until")));
        // The new Calling's stats apply immediately.
        SpeciesStats.apply(player);
        // One retraining at a time: any earlier one is superseded, not stacked.
        com.melnevex.core.condition.Conditions.end(player, SpecConditions.RETRAINING.getId(),
                com.melnevex.core.condition.EndReason.REMOVED);
        // Only a genuine switch (old != null) retrains, never the initial choice.
        if (spec != null && old != null) {
            final com.melnevex.core.condition.Origin origin = com.melnevex.core.condition.Origin.ability(
                    SpecConditions.RETRAINING.getId(), Component.translatable(spec.langKey()), player);
            com.melnevex.core.condition.Conditions.apply(player, com.melnevex.core.condition.Conditions.create(
                    SpecConditions.RETRAINING.get(), 1, 24000,
                    origin, now)
                    // Named after the new technique.
                    .withMagnitude(Component.translatable(spec.langKey() + ".technique")));
        }
        // spec may be null here, which clears the Calling with no kit to start.
        if (spec != null) {
            spec.kit().onChoose(player);
        }
    }

    private Calling() {
    }
}
