/*
 * Call update once per frame with the current value; it measures elapsed time itself through
 * Ui.seconds, so shown and ghost move only when it is called.
 */
package com.melnevex.core.client.ui;

/**
 * A displayed number that eases toward its value instead of jumping. {@link #shown} follows the
 * value quickly; {@link #ghost} trails a drop, holding for a moment before draining, so a bar can
 * show the part just lost. Setting {@code shown} below zero makes the next update snap to the
 * value, for when the thing measured changes.
 */
public final class UiValue {
    /** How fast {@link #shown} closes on the value, and {@link #ghost} drains after its hold. */
    private static final float RATE = 12f;
    private static final float GHOST_RATE = 4f;
    /** Seconds the ghost holds after a drop before it starts to drain. */
    private static final float GHOST_HOLD = 0.45f;

    /** The value as drawn; below zero until the first update. */
    public float shown = -1f;
    /** The trailing value: at least {@link #shown} while a drop is still being shown. */
    public float ghost = -1f;

    private float target;
    private float lastAt = -1f;
    private float droppedAt = -1f;

    public void update(float value) {
        float now = Ui.seconds();
        // The first update, or one after shown was set below zero, jumps both fields to the value
        // with no easing.
        if (shown < 0f || lastAt < 0f) {
            shown = value;
            ghost = value;
            target = value;
            lastAt = now;
            return;
        }
        // Elapsed time is capped at 0.1 s so that a long gap between calls does not cause a jump,
        // and a clock that runs backwards counts as 0.
        float dt = Math.min(0.1f, Math.max(0f, now - lastAt));
        lastAt = now;
        // The hold restarts on every drop, so while the value keeps falling the ghost stays put.
        if (value < target) droppedAt = now;
        target = value;

        shown = Ui.approach(shown, value, RATE, dt);
        // A rise pulls the ghost up along with shown, so the ghost never sits below it.
        if (ghost < shown) {
            ghost = shown;
        } else if (droppedAt < 0f || now - droppedAt >= GHOST_HOLD) {
            // Once the hold is over, the ghost drains more slowly than shown moves (4 against 12),
            // and max stops it from passing below shown.
            ghost = Math.max(shown, Ui.approach(ghost, shown, GHOST_RATE, dt));
        }
    }
}
