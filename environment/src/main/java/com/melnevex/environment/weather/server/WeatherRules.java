/*
 * Declares and registers the local-weather game rules and reads them back for a level. Every
 * integer rule is built by intRule, with the same bounds on its command argument and its codec.
 * The getters turn stored values into what the weather code uses: fractions of normal for speed
 * and frequency, and an enum for lightning. register must be called on the mod bus so the rules
 * reach the game rule registry.
 */
package com.melnevex.environment.weather.server;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The game rules of the local weather. */
public final class WeatherRules {

    /** What weather lightning does. */
    public enum Lightning {
        /** No weather bolts at all. */
        OFF,
        /** Bolts that warn first and cannot burn, scrape copper or convert mobs. */
        WARNED,
        /** Plain vanilla bolts. */
        VANILLA
    }

    /** Whether levels that can have weather get the local weather. */
    public static final GameRule<Boolean> LOCAL_WEATHER = new GameRule<>(
            GameRuleCategory.UPDATES, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, true, FeatureFlagSet.of());

    /** How often storms are born, percent of normal; 0 spawns none. */
    public static final GameRule<Integer> STORM_FREQUENCY = intRule(100, 0, 1000);

    /** How fast the weather moves, percent of normal. */
    public static final GameRule<Integer> WEATHER_SPEED = intRule(100, 0, 1000);

    /** A {@link Lightning} ordinal. */
    public static final GameRule<Integer> LIGHTNING = intRule(Lightning.WARNED.ordinal(), 0,
            Lightning.values().length - 1);

    /** Snow layers a blizzard piles up to (at most 8 count). */
    public static final GameRule<Integer> BLIZZARD_DEPTH = intRule(4, 0, 8);

    private WeatherRules() {
    }

    /** Registers the rules on the mod bus. */
    public static void register(IEventBus modBus) {
        // The listener sees every RegisterEvent, and event.register only acts when the event is
        // for the given registry, here game rules.
        modBus.addListener(WeatherRules::registerRules);
    }

    private static void registerRules(RegisterEvent event) {
        event.register(Registries.GAME_RULE, id("local_weather"), () -> LOCAL_WEATHER);
        event.register(Registries.GAME_RULE, id("storm_frequency"), () -> STORM_FREQUENCY);
        event.register(Registries.GAME_RULE, id("weather_speed"), () -> WEATHER_SPEED);
        event.register(Registries.GAME_RULE, id("weather_lightning"), () -> LIGHTNING);
        event.register(Registries.GAME_RULE, id("blizzard_depth"), () -> BLIZZARD_DEPTH);
    }

    public static boolean local(ServerLevel level) {
        return level.getGameRules().get(LOCAL_WEATHER);
    }

    public static double speed(ServerLevel level) {
        // Converts percent to a factor: a rule value of 250 gives 2.5, and 0 gives 0.
        return level.getGameRules().get(WEATHER_SPEED) / 100.0;
    }

    public static double frequency(ServerLevel level) {
        // Uses the same percent scale as speed; 0 gives 0, so no storms are born.
        return level.getGameRules().get(STORM_FREQUENCY) / 100.0;
    }

    /** Whether the weather runs: the vanilla weather cycle rule. */
    public static boolean advancing(ServerLevel level) {
        return level.getGameRules().get(GameRules.ADVANCE_WEATHER);
    }

    public static int blizzardDepth(ServerLevel level) {
        return level.getGameRules().get(BLIZZARD_DEPTH);
    }

    public static Lightning lightning(ServerLevel level) {
        Lightning[] all = Lightning.values();
        // Clamped so any stored value maps to an enum constant. The rule stores ordinals, so
        // reordering Lightning changes what existing values mean.
        return all[Math.clamp(level.getGameRules().get(LIGHTNING), 0, all.length - 1)];
    }

    /**
     * The command argument and the codec share min and max, so out-of-range values are refused
     * both when typed and when loaded.
     */
    private static GameRule<Integer> intRule(int def, int min, int max) {
        return new GameRule<>(GameRuleCategory.UPDATES, GameRuleType.INT,
                IntegerArgumentType.integer(min, max), GameRuleTypeVisitor::visitInteger,
                Codec.intRange(min, max), i -> i, def, FeatureFlagSet.of());
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
