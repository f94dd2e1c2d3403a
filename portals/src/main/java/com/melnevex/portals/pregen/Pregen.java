/*
 * Builds one shared chunk forge and three producers on it (the pregenerator, the gen-ahead service
 * and automatic pregeneration) and ties them to the server lifecycle. install registers the three
 * ticket types and the auto_pregen game rule on the mod bus. It then hooks commands, server start,
 * ticks, level unloads and server stopping on the game bus. On each server tick every producer
 * queues work before the forge drains it. On stop the producers are stopped or closed before the
 * forge is reset.
 */
package com.melnevex.portals.pregen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Wiring for chunk pre-generation and the generation schedulers that share
 * its forge: registry, tickets, lifecycle listeners, the commands.
 */
public final class Pregen {
    /* Ticket types for the chunks the pregenerator and the schedulers hold. */
    public static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "melnevex_portals");
    /**
     * One timeout value is shared by all three ticket types, so chunks held by any producer use
     * the same ticket lifetime.
     */
    static final long TICKET_TIMEOUT = 1200L;

    public static final DeferredHolder<TicketType, TicketType> PREGEN_TICKET = TICKET_TYPES.register("pregen",
            () -> new TicketType(TICKET_TIMEOUT, 2));

    /** Chunks gen-ahead holds. */
    public static final DeferredHolder<TicketType, TicketType> GEN_AHEAD_TICKET =
            TICKET_TYPES.register("gen_ahead", () -> new TicketType(TICKET_TIMEOUT, 2));

    /** Chunks autopregen holds. */
    public static final DeferredHolder<TicketType, TicketType> AUTO_TICKET =
            TICKET_TYPES.register("auto_pregen", () -> new TicketType(TICKET_TIMEOUT, 2));

    /**
     * This is the single forge that all three producers are built on, and the genahead status
     * command also reads its load figures.
     */
    private static final ChunkForge FORGE = new ChunkForge();
    private static final Pregenerator PREGENERATOR = new Pregenerator(FORGE);
    // The committed value is restored at SERVER_STARTED.
    private static final GenAhead.Service AHEAD = new GenAhead.Service(FORGE);
    private static final AutoPregen AUTO = new AutoPregen(FORGE);

    private Pregen() {}

    /**
     * This must receive the mod event bus. The ticket types and the game rule are registered
     * there, while the remaining listeners attach to the game bus NeoForge.EVENT_BUS.
     */
    public static void install(IEventBus modBus) {
        TICKET_TYPES.register(modBus);
        modBus.addListener((RegisterEvent event) -> event.register(Registries.GAME_RULE,
                Identifier.fromNamespaceAndPath("melnevex_portals", "auto_pregen"), () -> AutoPregen.RULE));
        GenAhead.install(AHEAD);

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> PregenCommands.register(event));

        // Restore the saved gen-ahead setting, then hand the server to the
        // pregenerator.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            // The saved setting is applied before the pregenerator sees the server, so gen-ahead
            // already has its committed state on the first tick.
            AHEAD.setEnabled(Pregenerator.data(event.getServer()).genAhead());
            PREGENERATOR.serverStarted(event.getServer());
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            AHEAD.tick(event.getServer());
            PREGENERATOR.tick(event.getServer());
            AUTO.tick(event.getServer());
            // The forge runs after all producers: drain what they queued.
            FORGE.tick(event.getServer());
        });
        // Only server-side levels are handled. Each holder drops its state for the unloaded level,
        // with the forge last, in the same order as on stop.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                AHEAD.levelUnloaded(level);
                AUTO.levelUnloaded(level);
                FORGE.levelUnloaded(level);
            }
        });
        // The forge is reset only after the pregenerator has stopped and both other producers are
        // closed, mirroring the tick order in which it runs after them.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> {
            PREGENERATOR.stopping(event.getServer());
            AHEAD.closeAll();
            AUTO.closeAll();
            FORGE.reset();
        });
    }

    public static ChunkForge forge() { return FORGE; }

    public static Pregenerator pregenerator() { return PREGENERATOR; }

    public static AutoPregen auto() { return AUTO; }

    /** For the commands. */
    static GenAhead.Service ahead() { return AHEAD; }
}
