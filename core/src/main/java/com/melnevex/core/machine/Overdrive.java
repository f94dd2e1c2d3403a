package com.melnevex.core.machine;

import net.minecraft.server.level.ServerPlayer;

/**
 * A machine that can be run faster for a while.
 */
public interface Overdrive {

    /**
     * Run the machine faster by a factor for a number of ticks.
     * Returns false when the machine does not accept the boost.
     */
    boolean overdrive(ServerPlayer player, int ticks, int factor);

    /**
     * The overdrive ticks still left.
     */
    int overdriveLeft();

    /**
     * The speed multiplier of the running overdrive.
     */
    int overdriveFactor();
}
