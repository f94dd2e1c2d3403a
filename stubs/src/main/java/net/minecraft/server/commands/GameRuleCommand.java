// Stand-in for Minecraft's net.minecraft.server.commands.GameRuleCommand
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;

/** The vanilla {@code /gamerule <rule> [value]} command over the registered game rules: asks or sets one, its value parsed by the rule's type. */
public class GameRuleCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamerule").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (var entry : BuiltInRegistries.forKey(Registries.GAME_RULE).entrySet()) {
            root.then(rule(entry.getKey().identifier().getPath(), entry.getValue()));
        }
        dispatcher.register(root);
    }

    private static <T> LiteralArgumentBuilder<CommandSourceStack> rule(String name, GameRule<T> rule) {
        return Commands.literal(name)
                .executes(c -> {
                    T value = c.getSource().getServer().getGameRules().get(rule);
                    c.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.query", name, String.valueOf(value)), false);
                    return rule.getCommandResult(value);
                })
                .then(Commands.argument("value", rule.argument()).executes(c -> {
                    @SuppressWarnings("unchecked")
                    T value = (T) c.getArgument("value", Object.class);
                    c.getSource().getServer().getGameRules().set(rule, value, c.getSource().getServer());
                    c.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.set", name, String.valueOf(value)), true);
                    return rule.getCommandResult(value);
                }));
    }
}
