// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestTicker
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Collection;

/** Ticks the running GameTests. */
public class GameTestTicker {
    public static final GameTestTicker SINGLETON = new GameTestTicker();

    /**
     * Nothing here adds to this list, so tick has nothing to tick; Minecraft's ticker takes tests
     * through its add method.
     */
    private final Collection<GameTestInfo> testInfos = new ArrayList<>();

    /** One tick of every running test; the finished ones leave. */
    public void tick() {
        for (GameTestInfo info : new ArrayList<>(testInfos)) info.tick();
        testInfos.removeIf(GameTestInfo::isDone);
    }
}
