// Stand-in for Minecraft's net.minecraft.world.TickRateManager
package net.minecraft.world;

/** Whether the game ticks normally, or is frozen. */
public class TickRateManager {
    /**
     * Never set here, so runsNormally is always true.
     */
    private boolean frozen;
    private float tickrate = 20.0F;

    /** Ticks per second. */
    public float tickrate() {
        return tickrate;
    }


    public boolean runsNormally() {
        return !frozen;
    }


}
