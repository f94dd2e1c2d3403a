package com.melnevex.portals.space.motion;

/** Per-entity bookkeeping for {@link SpaceMotion}, stored on the entity. */
public interface SpaceBody {
    /** Tick when this body last moved. */
    int melnevex$movedAt();

    void melnevex$setMovedAt(int tick);

    /** Game time of this body's first tick above the top. */
    long melnevex$aboveTopAt();

    void melnevex$setAboveTopAt(long time);

    /** The body's coast speed. */
    double melnevex$coastSpeed();

    void melnevex$setCoastSpeed(double speed);
}
