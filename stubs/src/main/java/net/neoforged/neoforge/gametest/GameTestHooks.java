// Stand-in for NeoForge's net.neoforged.neoforge.gametest.GameTestHooks
package net.neoforged.neoforge.gametest;

/** NeoForge's GameTest switches. */
public final class GameTestHooks {
    private GameTestHooks() {
    }

    /** Whether GameTests are on for this run: {@code -Dneoforge.enableGameTest=true}. */
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}
