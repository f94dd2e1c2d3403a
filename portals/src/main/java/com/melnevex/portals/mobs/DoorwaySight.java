/*
 * Tests whether a mob can see a target through one of its world's doorways. For each open doorway
 * in the mob's level whose open partner lies in the target's level, the target's eye is mapped
 * from the far frame into the near frame. The test then asks whether the segment from the mob's
 * eye to that point crosses the near frame. The first doorway that passes answers true. Non-server
 * levels, or no such doorway, give false.
 */
package com.melnevex.portals.mobs;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.PortalRegistry;
import com.melnevex.portals.portal.PortalTransform;
import com.melnevex.portals.portal.Vec3d;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Whether a mob sees something on the far side of a doorway, looking straight through its opening. */
public final class DoorwaySight {
    private DoorwaySight() {
    }

    /**
     * Whether the line from the mob's eye to where the target's eye appears behind some open doorway
     * of the mob's world passes through that doorway's opening.
     */
    public static boolean inView(Mob mob, Entity target) {
        if (!(mob.level() instanceof ServerLevel level) || !(target.level() instanceof ServerLevel there)) {
            return false;
        }
        // The doorway registry lives in the server's saved data and is created there if absent.
        PortalRegistry portals = level.getServer().getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
        Vec3d eye = Vec3d.of(mob.getEyePosition());
        Vec3d targetEye = Vec3d.of(target.getEyePosition());
        for (PortalEndpoint near : portals.in(level.dimension())) {
            if (!near.open()) continue;
            // A closed partner is filtered out, so only pairs open on both ends are tested.
            Optional<PortalEndpoint> far = portals.partnerOf(near.id()).filter(PortalEndpoint::open);
            if (far.isEmpty() || !far.get().dimension().equals(there.dimension())) continue;
            // Where the target appears to stand, seen from this side of the doorway.
            Vec3d seen = PortalTransform.between(far.get().frame(), near.frame()).mapPosition(targetEye);
            // The test runs against the near frame only, with both points expressed on the mob's
            // side.
            if (PortalCrossingDetector.detect(near.frame(), eye, seen).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
