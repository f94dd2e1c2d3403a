// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException
package net.minecraft.gametest.framework;

/** A failed GameTest check. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
