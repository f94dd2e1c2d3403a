/*
 * Paired getters and setters let an entity carry its free-space motion state. The body index holds
 * NO_BODY until a body is assigned, and the start array and endpoint may be null.
 */
package com.melnevex.portals.space.free.fly;

import org.jspecify.annotations.Nullable;

/**
 * Free-space motion state carried on an entity.
 */
public interface FreeBody {
    /** No body assigned yet. */
    int NO_BODY = Integer.MIN_VALUE;

    double @Nullable [] melnevex$freeStart();

    void melnevex$setFreeStart(double[] value);

    double melnevex$freeClock();

    void melnevex$setFreeClock(double value);

    int melnevex$freeBody();

    void melnevex$setFreeBody(int value);

    SpaceField.@Nullable Endpoint melnevex$freeEndpoint();

    void melnevex$setFreeEndpoint(SpaceField.@Nullable Endpoint value);
}
