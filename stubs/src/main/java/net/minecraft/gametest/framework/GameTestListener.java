// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestListener
package net.minecraft.gametest.framework;

import org.jspecify.annotations.Nullable;

/** Told how a test goes: its structure loaded, it passed, failed, or was re-added to run again. */
public interface GameTestListener {
    void testStructureLoaded(GameTestInfo info);

    void testPassed(GameTestInfo info, @Nullable GameTestRunner runner);

    void testFailed(GameTestInfo info, @Nullable GameTestRunner runner);

    void testAddedForRerun(GameTestInfo original, GameTestInfo copy, @Nullable GameTestRunner runner);
}
