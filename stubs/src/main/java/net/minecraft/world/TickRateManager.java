// Stand-in for Minecraft's net.minecraft.world.TickRateManager
package net.minecraft.world;

/** Whether the game ticks normally, or is frozen. */
public class TickRateManager {
    private boolean frozen;
    private float tickrate = 20.0F;

    /** Ticks per second. */
    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = tickrate;
    }

    public boolean runsNormally() {
        return !frozen;
    }

    public boolean isFrozen() {
        return frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
