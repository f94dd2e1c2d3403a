// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRules
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jspecify.annotations.Nullable;

/** A level's game rule values; a rule never set reads its default. */
public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = bool(GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> ADVANCE_WEATHER = bool(GameRuleCategory.UPDATES, true);
    public static final GameRule<Boolean> PVP = bool(GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> KEEP_INVENTORY = bool(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> MOB_GRIEFING = bool(GameRuleCategory.MOBS, true);
    public static final GameRule<Boolean> TNT_EXPLODES = bool(GameRuleCategory.MISC, true);
    public static final GameRule<Boolean> BLOCK_DROPS = bool(GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> LIMITED_CRAFTING = bool(GameRuleCategory.PLAYER, false);
    public static final GameRule<Boolean> ALLOW_ENTERING_NETHER_USING_PORTALS = bool(GameRuleCategory.MISC, true);
    public static final GameRule<Integer> RANDOM_TICK_SPEED = integer(GameRuleCategory.UPDATES, 3, 0, Integer.MAX_VALUE);
    public static final GameRule<Integer> MAX_SNOW_ACCUMULATION_HEIGHT = integer(GameRuleCategory.UPDATES, 1, 0, 8);
    public static final GameRule<Integer> FIRE_SPREAD_RADIUS_AROUND_PLAYER = integer(GameRuleCategory.UPDATES, 128, -1, Integer.MAX_VALUE);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        Object value = values.get(rule);
        return value != null ? (T) value : rule.defaultValue();
    }

    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        values.put(rule, value);
    }

    private static GameRule<Boolean> bool(GameRuleCategory category, boolean value) {
        return new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0, value, FeatureFlagSet.of());
    }

    private static GameRule<Integer> integer(GameRuleCategory category, int value, int min, int max) {
        return new GameRule<>(category, GameRuleType.INT, IntegerArgumentType.integer(min, max),
                GameRuleTypeVisitor::visitInteger, Codec.intRange(min, max), i -> i, value, FeatureFlagSet.of());
    }
}
