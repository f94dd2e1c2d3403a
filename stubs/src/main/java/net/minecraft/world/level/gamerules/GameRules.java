// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jspecify.annotations.Nullable;

/** A level's game rule values; a rule never set reads its default. */
public final class GameRules {
    /** The game's own rules by their ids, as declared. */
    private static final Map<String, GameRule<?>> OWN = new LinkedHashMap<>();

    public static final GameRule<Boolean> ADVANCE_TIME = bool("advance_time", GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool("advance_weather", GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> PVP = bool("pvp", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = bool("keep_inventory", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool("mob_griefing", GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> TNT_EXPLODES = bool("tnt_explodes", GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> BLOCK_DROPS = bool("block_drops", GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> LIMITED_CRAFTING = bool("limited_crafting", GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> ALLOW_ENTERING_NETHER_USING_PORTALS = bool("allow_entering_nether_using_portals", GameRuleCategory.MISC, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer("random_tick_speed", GameRuleCategory.UPDATES, 3, 0, Integer.MAX_VALUE);
    public static final GameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = integer("max_snow_accumulation_height", GameRuleCategory.UPDATES, 1, 0, 8);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = integer("fire_spread_radius_around_player", GameRuleCategory.UPDATES, 128, -1, Integer.MAX_VALUE);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value != null ? (T) value : rule.defaultValue();
    }

    /**
     * The server argument is ignored here; the game's rules tell the server about the change so it
     * can act on it.
     */
    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        values.put(rule, value);
    }

    /** Puts the game's own rules into the game-rule registry under the game's ids ({@code minecraft:keep_inventory}, ...). */
    public static void bootstrap(net.minecraft.core.Registry<GameRule<?>> registry) {
        // Only the twelve rules declared in this class are registered, a small share of the game's
        // own rule set.
        OWN.forEach((id, rule) -> net.minecraft.core.Registry.register(registry, net.minecraft.resources.Identifier.withDefaultNamespace(id), rule));
    }

    private static <T> GameRule<T> own(String id, GameRule<T> rule) {
        OWN.put(id, rule);
        return rule;
    }

    private static GameRule<Boolean> bool(String id, GameRuleCategory category, boolean value) {
        return own(id, new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, value, FeatureFlagSet.of()));
    }

    private static GameRule<Integer> integer(String id, GameRuleCategory category, int value, int min, int max) {
        return own(id, new GameRule<>(category, GameRuleType.INT, IntegerArgumentType.integer(min, max),
                GameRuleTypeVisitor::visitInteger, Codec.intRange(min, max), i -> i, value, FeatureFlagSet.of()));
    }
}
