package com.melnevex.portals.client.space.starmap;

import org.jspecify.annotations.Nullable;

/**
 * The one destination the navigator has chosen, if any, shared by every map.
 */
public final class Course {

    private static @Nullable String target;
    private static int version;

    private Course() {
    }

    public static @Nullable String target() {
        return target;
    }

    public static void set(@Nullable String bodyId) {
        // Setting the current target again leaves the version alone, so rebuilds happen only on
        // real changes.
        if (bodyId == null ? target == null : bodyId.equals(target)) {
            return;
        }

        target = bodyId;
        // Wraps past Integer.MAX_VALUE; callers should compare for inequality, not order.
        version++;
    }

    public static void clear() {
        set(null);
    }

    /** Incremented on every change of target, for callers that rebuild when the course changes. */
    public static int version() {
        return version;
    }
}
