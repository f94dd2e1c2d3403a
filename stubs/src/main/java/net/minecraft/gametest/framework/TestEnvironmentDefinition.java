// Stand-in for Minecraft's net.minecraft.gametest.framework.TestEnvironmentDefinition
package net.minecraft.gametest.framework;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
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
            for (TestEnvironmentDefinition<?> d : definitions) d.setup(level);
            return null;
        }
    }

    /** Sets game rules. */
    record SetGameRules(GameRuleMap rules) implements TestEnvironmentDefinition<GameRuleMap> {
        @Override
        public GameRuleMap setup(ServerLevel level) {
            return rules;
        }
    }

    /** Sets the difficulty. */
    record SetDifficulty(Difficulty difficulty) implements TestEnvironmentDefinition<Difficulty> {
        @Override
        public Difficulty setup(ServerLevel level) {
            return difficulty;
        }
    }
}
