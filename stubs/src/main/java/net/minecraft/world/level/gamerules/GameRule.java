// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;

import java.util.function.ToIntFunction;

import net.minecraft.world.flag.FeatureFlagSet;

/** One game rule: its type, argument parser, codec and default value. */
public final class GameRule<T> {
    /** Hands a rule to the visitor method for its type. */
    @FunctionalInterface
    public interface VisitorCaller<T> {
        void call(GameRuleTypeVisitor visitor, GameRule<T> rule);
    }

    private final GameRuleCategory category;
    private final GameRuleType type;
    private final ArgumentType<T> argument;
    private final VisitorCaller<T> visitorCaller;
    private final Codec<T> codec;
    private final ToIntFunction<T> commandResult;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;

    public GameRule(GameRuleCategory category, GameRuleType type, ArgumentType<T> argument,
                    VisitorCaller<T> visitorCaller, Codec<T> codec, ToIntFunction<T> commandResult,
                    T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category;
        this.type = type;
        this.argument = argument;
        this.visitorCaller = visitorCaller;
        this.codec = codec;
        this.commandResult = commandResult;
        this.defaultValue = defaultValue;
        this.requiredFeatures = requiredFeatures;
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
