// Stand-in for Minecraft's net.minecraft.gametest.framework.TestEnvironmentDefinition
package net.minecraft.gametest.framework;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleMap;

/** What a test's level is set to before the test runs. */
public interface TestEnvironmentDefinition<SavedDataType> {

    /** Sets the level up, returning what {@link #teardown} needs to undo it. */
    SavedDataType setup(ServerLevel level);

    default void teardown(ServerLevel level, SavedDataType saved) {
    }

    /** All of the given definitions at once; none sets nothing. */
    record AllOf(List<TestEnvironmentDefinition<?>> definitions) implements TestEnvironmentDefinition<Object> {
        public AllOf(TestEnvironmentDefinition<?>... definitions) {
            this(List.of(definitions));
        }

        @Override
        public Object setup(ServerLevel level) {
            List<Object> saved = new java.util.ArrayList<>();
            for (TestEnvironmentDefinition<?> d : definitions) saved.add(d.setup(level));
            return saved;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void teardown(ServerLevel level, Object saved) {
            List<Object> each = (List<Object>) saved;
            for (int i = definitions.size() - 1; i >= 0; i--) ((TestEnvironmentDefinition) definitions.get(i)).teardown(level, each.get(i));
        }
    }

    /** Sets game rules; teardown puts back the values they had. */
    record SetGameRules(GameRuleMap rules) implements TestEnvironmentDefinition<Map<GameRule<?>, Object>> {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Map<GameRule<?>, Object> setup(ServerLevel level) {
            Map<GameRule<?>, Object> before = new LinkedHashMap<>();
            rules.values().forEach((rule, value) -> {
                before.put(rule, level.getGameRules().get(rule));
                level.getGameRules().set((GameRule) rule, value, level.getServer());
            });
            return before;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void teardown(ServerLevel level, Map<GameRule<?>, Object> before) {
            before.forEach((rule, value) -> level.getGameRules().set((GameRule) rule, value, level.getServer()));
        }
    }

    /** Sets the difficulty; teardown puts back the one before. */
    record SetDifficulty(Difficulty difficulty) implements TestEnvironmentDefinition<Difficulty> {
        @Override
        public Difficulty setup(ServerLevel level) {
            Difficulty before = level.getServer().getWorldDifficulty();
            level.getServer().setDifficulty(difficulty, true);
            return before;
        }

        @Override
        public void teardown(ServerLevel level, Difficulty before) {
            level.getServer().setDifficulty(before, true);
        }
    }
}
