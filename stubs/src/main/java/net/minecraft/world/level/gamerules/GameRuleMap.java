// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleMap
package net.minecraft.world.level.gamerules;

import java.util.LinkedHashMap;
import java.util.Map;

/** A set of rule values, as a game test environment sets them. */
public final class GameRuleMap {
    private final Map<GameRule<?>, Object> values;

    private GameRuleMap(Map<GameRule<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    public Map<GameRule<?>, Object> values() {
        return values;
    }

    public static final class Builder {
        private final Map<GameRule<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(GameRule<T> rule, T value) {
            values.put(rule, value);
            return this;
        }

        public GameRuleMap build() {
            return new GameRuleMap(values);
        }
    }
}
