/*
 * Connects presence claims to the loader's event bus under the "melnevex_core" namespace.
 * Registration adds both game rules and the game test functions, and common setup subscribes
 * claims to team changes and gives the hazard shield its protection reading. Every server tick
 * then drives sampling and periodic scans, while logouts and server stop drop the in-memory party
 * and told-bases state.
 */
package com.melnevex.core.claim;

import com.melnevex.core.hazard.HazardShield;
import com.melnevex.core.team.TeamService;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Wires claims into the loader: the game rules, tests, commands and server events. */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreClaims {
    private CoreClaims() {}

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(Registries.GAME_RULE, id("presence_claims"), () -> Claims.PRESENCE_CLAIMS);
        event.register(Registries.GAME_RULE, id("claim_full_ticks"), () -> Claims.FULL_TICKS);
        ClaimGameTests.registerFunctions(event);
    }

    @SubscribeEvent
    public static void setup(final FMLCommonSetupEvent event) {
        // Team changes fold a joining player's solo standing into the team and forget the claims
        // of a disbanded team.
        TeamService.listen(Claims::teamsChanged);
        // Claimed chunks feed the hazard shield.
        HazardShield.install(Claims::protection);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        ClaimGameTests.register(event);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Claims.tick samples standing every 20 ticks and re-reads each level when the tick count
        // is 300 past a multiple of 600.
        Claims.tick(event.getServer());
    }

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) Claims.logout(player);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only the remembered parties and last-told bases are cleared; stored claim data is not
        // touched here.
        Claims.reset();
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        ClaimCommands.register(event);
    }
}
