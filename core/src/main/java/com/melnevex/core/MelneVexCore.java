/*
 * Sets up the core mod at load by attaching the item and creative-tab registers to the mod bus. It
 * wires one shared team service into the registration, command, login, logout, tick and
 * server-stop events, and sends vanilla recipe types to clients on datapack sync. It also starts
 * the condition, illness, status, milk, implant and surface systems. Finally it registers the
 * /melnevex command, which reports the version read from the mod container.
 */
package com.melnevex.core;

import com.melnevex.core.condition.ConditionSystem;
import com.melnevex.core.dev.DevLan;
import com.melnevex.core.illness.IllnessSystem;
import com.melnevex.core.implant.Implants;
import com.melnevex.core.status.CoreStatuses;
import com.melnevex.core.status.Milk;
import com.melnevex.core.surface.SurfaceEnvironmentSnapshots;
import com.melnevex.core.team.TeamCommands;
import com.melnevex.core.team.TeamService;
import com.mojang.brigadier.Command;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Mod entry point for Hard Hoof: Core.
 */
@Mod(MelneVexCore.MOD_ID)
public final class MelneVexCore {

    /** The mod namespace. */
    public static final String MOD_ID = "melnevex_core";

    public static final Logger LOGGER = LogUtils.getLogger();

    private final String version;
    /**
     * One team service for the whole mod. Every team listener below closes over this instance, so
     * they all see the same sessions and state.
     */
    private final TeamService teams = new TeamService();

    public MelneVexCore(ModContainer container, IEventBus modEvents) {
        // Content registration.
        CoreItems.ITEMS.register(modEvents);
        CoreCreativeTabs.TABS.register(modEvents);
        modEvents.addListener(CoreItems::addCreativeItems);

        // Read once here and reused by the startup log line and by the info command.
        this.version = container.getModInfo().getVersion().toString();

        // The /melnevex command tree.
        NeoForge.EVENT_BUS.addListener(this::registerCommands);

        // Teams: registration on the mod bus, commands, sessions and ticking on the game bus.
        modEvents.addListener(teams::register);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> TeamCommands.register(event, teams));
        // Login and logout events carry a generic player, so only server-side players are passed
        // on to the team service.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> { if (event.getEntity() instanceof ServerPlayer who) teams.login(who); });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> { if (event.getEntity() instanceof ServerPlayer who) teams.logout(who); });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> teams.tick(event.getServer()));
        // Clearing the team service when the server stops keeps state from one server run out of
        // the next run in the same process.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> teams.reset());
        // On each datapack sync, these seven vanilla recipe types are sent to the syncing clients.
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> event.sendRecipes(
                RecipeType.CRAFTING, RecipeType.STONECUTTING, RecipeType.SMELTING, RecipeType.SMOKING,
                RecipeType.BLASTING, RecipeType.CAMPFIRE_COOKING, RecipeType.SMITHING));

        // Game systems.
        ConditionSystem.init(modEvents);
        IllnessSystem.init(modEvents);
        CoreStatuses.init(modEvents);
        Milk.init(modEvents);
        Implants.init(modEvents);
        SurfaceEnvironmentSnapshots.install(modEvents);

        DevLan.install();

        LOGGER.info("MelneVex_Core {} initialized", version);
    }

    private void registerCommands(RegisterCommandsEvent event) {
        // Both /melnevex and /melnevex info run this command; it always reports success with a
        // result of 1.
        Command<CommandSourceStack> root = context -> {
            context.getSource().sendSuccess(() -> Component.literal("Hard Hoof: Core " + version + " | foundation online"), false);
            return 1;
        };

        // Registers the literal melnevex with root as its own executor, plus a child literal info
        // that runs the same command, so both forms print the same line.
        event.getDispatcher().register(Commands.literal("melnevex")
                .executes(root)
                .then(Commands.literal("info").executes(root)));
    }
}
