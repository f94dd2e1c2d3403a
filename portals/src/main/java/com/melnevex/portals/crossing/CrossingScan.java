/*
 * Finds where to look for entities that might cross a doorway and how fresh an observation must be
 * to count. `boxes` grows each open doorway's bounds by the longest plausible step. `Watch`
 * remembers which entities were near a level's doorways on the last tick, and `isRecent` limits an
 * observation to the current or previous tick.
 */
package com.melnevex.portals.crossing;

import com.melnevex.portals.portal.PortalCrossingDetector;
import com.melnevex.portals.portal.PortalEndpoint;
import com.melnevex.portals.portal.Vec3d;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.AABB;

/** Where to look for travellers near doorways, and who was near one last tick. */
final class CrossingScan {
    /** How old an observation may be and still start a crossing segment. */
    static final long RECENT_TICKS = 1L;

    private CrossingScan() {
    }

    /** Boxes around every open doorway, grown by the longest plausible step, so nothing can reach one unseen. */
    static List<AABB> boxes(List<PortalEndpoint> portals) {
        // Growing each box by the longest plausible step lets a traveller that crosses in one step
        // still be found in a box.
        double reach = PortalCrossingDetector.maximumPlausibleStep();
        List<AABB> out = new ArrayList<>();
        for (PortalEndpoint endpoint : portals) {
            // Closed doorways get no box, so they are never scanned.
            if (!endpoint.open()) continue;
            // The extremes start inverted, so the first corner sets both the minimum and the
            // maximum.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (Vec3d c : endpoint.frame().corners()) {
                minX = Math.min(minX, c.x());
                minY = Math.min(minY, c.y());
                minZ = Math.min(minZ, c.z());
                maxX = Math.max(maxX, c.x());
                maxY = Math.max(maxY, c.y());
                maxZ = Math.max(maxZ, c.z());
            }
            out.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(reach));
        }
        return out;
    }

    /** Whether an observation made at {@code observed} is recent enough at {@code tick}. */
    static boolean isRecent(long observed, long tick) {
        // With RECENT_TICKS 1, an observation at tick 10 is recent at tick 11 but not at tick 12;
        // an observation later than the current tick also counts, because the difference is
        // negative.
        return tick - observed <= RECENT_TICKS;
    }

    /** The entities found near a level's doorways on the previous tick. */
    static final class Watch {
        /**
         * The set starts empty, so the first tick sees no one as previously near.
         */
        private Set<UUID> previous = Set.of();

        Set<UUID> previous() {
            return previous;
        }

        void next(Set<UUID> near) {
            // Copying means later changes to the caller's set do not affect what `previous`
            // returns, and LinkedHashSet keeps the caller's order.
            previous = new LinkedHashSet<>(near);
        }
    }
}
