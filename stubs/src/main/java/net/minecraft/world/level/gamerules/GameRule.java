// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;

import java.util.function.ToIntFunction;

import net.minecraft.world.flag.FeatureFlagSet;

/** One game rule: its argument parser and default value. */
public final class GameRule<T> {
    /** Hands a rule to the visitor method for its type. */
    @FunctionalInterface
    public interface VisitorCaller<T> {
        void call(GameRuleTypeVisitor visitor, GameRule<T> rule);
    }

    private final ArgumentType<T> argument;
    private final ToIntFunction<T> commandResult;
    private final T defaultValue;

    /**
     * Category, type, visitor caller, codec and feature flags are dropped here; the game's rule
     * keeps them all.
     */
    public GameRule(GameRuleCategory category, GameRuleType type, ArgumentType<T> argument,
                    VisitorCaller<T> visitorCaller, Codec<T> codec, ToIntFunction<T> commandResult,
                    T defaultValue, FeatureFlagSet requiredFeatures) {
        this.argument = argument;
        this.commandResult = commandResult;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    /** Parses a value of this rule, as {@code /gamerule} reads it. */
    public ArgumentType<T> argument() {
        return argument;
    }

    /** The number {@code /gamerule} answers for a value. */
    public int getCommandResult(T value) {
        return commandResult.applyAsInt(value);
    }
}
