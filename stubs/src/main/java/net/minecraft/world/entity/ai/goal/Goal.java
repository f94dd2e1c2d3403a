// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One thing a mob may do; the selector starts, ticks and stops it. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() {
        return canUse();
    }

    public boolean isInterruptable() {
        return true;
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean requiresUpdateEveryTick() {
        return false;
    }

    public void tick() {
    }

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }

    public EnumSet<Flag> getFlags() {
        return flags;
    }

    /** Ticks scaled for goals that run every other tick; here every tick runs, so unchanged. */
    protected int adjustedTickDelay(int ticks) {
        return ticks;
    }

    /**
     * Returns ticks unchanged here; Minecraft halves the count, rounding up, since goals run every
     * other tick.
     */
    protected static int reducedTickDelay(int ticks) {
        return ticks;
    }

    /** What a goal holds of the mob's body while it runs. */
    public enum Flag {
        MOVE, LOOK, JUMP, TARGET
    }
}
