/*
 * The mod's entry point: the constructor attaches item and tab registries to the mod bus, hooks
 * commands, player and server events on the game bus, starts the condition and dev LAN setup, and
 * then logs the version. One TeamService instance is shared by every team hook: its registration
 * on the mod bus, its commands, login and logout, an update after each server tick, and a reset
 * once the server has stopped. The version string is read once and reused by the /melnevex reply.
 */
package com.melnevex.core;

import com.melnevex.core.condition.ConditionSystem;
import com.melnevex.core.dev.DevLan;
import com.melnevex.core.team.TeamCommands;
import com.melnevex.core.team.TeamService;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod(MelneVexCore.MOD_ID)
public final class MelneVexCore {
    public static final String MOD_ID = "melnevex_core";
    public static final Logger LOGGER = LogUtils.getLogger();

    private final String version;
    /**
     * Built by the field initializer, before the constructor body runs, so the listeners below
     * capture this same instance.
     */
    private final TeamService teams = new TeamService();

    public MelneVexCore(ModContainer container, IEventBus modBus) {
        // Deferred registers have to be attached to the mod bus here, during construction, to take
        // part in registration.
        CoreItems.ITEMS.register(modBus);
        CoreCreativeTabs.TABS.register(modBus);
        modBus.addListener(CoreItems::addCreativeItems);

        // Read once at construction; both the startup log line and the /melnevex reply use this
        // value.
        version = container.getModInfo().getVersion().toString();

        // RegisterCommandsEvent fires on the game bus, not the mod bus, so this listener goes on
        // NeoForge.EVENT_BUS.
        NeoForge.EVENT_BUS.addListener(this::registerCommands);

        modBus.addListener(teams::register);
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> TeamCommands.register(event, teams));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The pattern match narrows the entity to ServerPlayer; any other player type is
            // ignored.
            if (event.getEntity() instanceof ServerPlayer player) teams.login(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) teams.logout(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> teams.tick(event.getServer()));
        // Runs once the server has fully stopped, after its last tick event.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> teams.reset());

        ConditionSystem.init(modBus);

        DevLan.install();

        LOGGER.info("MelneVex_Core {} initialized", version);
    }

    /**
     * Builds /melnevex and /melnevex info, which share one handler and print the same version
     * line.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        // The cast gives the lambda a target type so that var can infer
        // Command<CommandSourceStack>.
        var info = (Command<CommandSourceStack>) (CommandContext<CommandSourceStack> context) -> {
            // The false argument keeps the reply from being broadcast to other operators.
            context.getSource().sendSuccess(
                    () -> Component.literal("Hard Hoof: Core " + version + " | foundation online"), false);
            // Brigadier treats 1 as one success.
            return 1;
        };
        var root = Commands.literal("melnevex")
                .executes(info)
                .then(Commands.literal("info").executes(info));
        event.getDispatcher().register(root);
    }
}
