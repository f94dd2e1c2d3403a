/*
 * A process-wide registry from light-engine owners to their MelneVex engines, filled by bind and
 * read by engineOf.
 */
package com.melnevex.core.light;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Which light engines MelneVex Light stands behind: each owner (a level's light engine) is bound to the
 * {@link MelneVexLightEngine} that does its propagation.
 */
public final class MelneVexLight {
    /**
     * The keys are weak, so an entry does not keep its owner reachable, and the synchronized
     * wrapper lets bind and engineOf run on different threads. Keys match by equals and hashCode.
     */
    private static final Map<Object, MelneVexLightEngine> ENGINES = Collections.synchronizedMap(new WeakHashMap<>());

    private MelneVexLight() {
    }

    /** Binds an owner to the engine that propagates its light. */
    public static void bind(Object owner, MelneVexLightEngine engine) {
        ENGINES.put(owner, engine);
    }

    /** The engine behind an owner, or null when MelneVex Light is not in use there. */
    public static @Nullable MelneVexLightEngine engineOf(@Nullable Object owner) {
        return owner == null ? null : ENGINES.get(owner);
    }
}
