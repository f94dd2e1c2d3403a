// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps of a test run one after another: actions, waits of a number of ticks, and conditions
 * waited on. The sequence advances as the helper ticks.
 */
public class GameTestSequence {
    private interface Step {
        /** Runs for this tick; true when the step is done. */
        boolean tick();
    }

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int index;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
        helper.onEachTick(this::advance);
    }

    private void advance() {
        while (index < steps.size()) {
            if (!steps.get(index).tick()) return;
            index++;
        }
    }

    /** Runs the action at once when the sequence reaches it. */
    public GameTestSequence thenExecute(Runnable action) {
        steps.add(() -> {
            action.run();
            return true;
        });
        return this;
    }

    /** Waits {@code ticks} ticks, then runs the action. */
    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        return thenIdle(ticks).thenExecute(action);
    }

    /** Runs the action on each of the next {@code ticks} ticks; the next step runs the tick after, as after {@link #thenIdle}. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        int[] left = {ticks};
        steps.add(() -> {
            if (left[0]-- <= 0) return true;
            action.run();
            return false;
        });
        return this;
    }

    /** Waits {@code ticks} ticks. */
    public GameTestSequence thenIdle(int ticks) {
        int[] left = {ticks};
        steps.add(() -> --left[0] < 0);
        return this;
    }

    /** Waits until the check passes without throwing. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(() -> {
            try {
                check.run();
                return true;
            } catch (GameTestAssertException e) {
                return false;
            }
        });
        return this;
    }

    public void thenSucceed() {
        steps.add(() -> {
            helper.succeed();
            return true;
        });
    }

}
