/*
 * Implemented by a player's server connection. VesselServer.carried calls the hook only when the
 * connection implements it.
 */
package com.melnevex.tech.vessel;

import net.minecraft.world.phys.Vec3;

/** Lets players carried by a vessel have their tracked move baseline shifted by the vessel's move. */
public interface VesselListenerAccess {
    void melnevex$shiftGood(Vec3 delta);
}
