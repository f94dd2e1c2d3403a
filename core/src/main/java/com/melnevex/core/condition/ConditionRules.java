package com.melnevex.core.condition;

/**
 * The manager's decision logic as pure functions over {@link Condition} values: what a
 * re-application becomes under a kind's {@link ConditionKind.Stacking stacking}, and where
 * a started condition stands on its stage ladder at a given moment.
 */
public final class ConditionRules
{

    private ConditionRules()
    {
    }

    /**
     * What {@code incoming} becomes when the holder already carries {@code old} (same kind).
     * Returns the condition to store; a stored condition that has already
     * {@linkplain Condition#expired expired} is replaced outright regardless of stacking.
     */
    public static Condition merge(Condition old, Condition incoming, ConditionKind.Stacking stacking, int stages, long now)
    {
        if (old == null || old.expired(now))
        {
            return incoming;
        }
        return switch (stacking)
        {
            case REPLACE -> incoming;
            case REFRESH ->
            {
                // REFRESH takes the start of whichever report supplies the end, so the stage clock
                // follows the longer-lasting one.
                int stage = Math.max(old.stage(), incoming.stage());
                long ends = longer(old.endsAt(), incoming.endsAt());
                yield incoming.withStage(stage).withEndsAt(ends).withStartedAt(ends == old.endsAt() ? old.startedAt() : incoming.startedAt());
            }
            case EXTEND ->
            {
                int stage = Math.max(old.stage(), incoming.stage());
                // Adds only the newcomer's length. For example, old end 500 plus a newcomer from
                // 100 to 300 gives 700. If either side is endless (-1), the result is endless.
                long ends = old.hasEnd() && incoming.hasEnd() ? old.endsAt() + (incoming.endsAt() - incoming.startedAt()) : -1;
                yield incoming.withStage(stage).withEndsAt(ends).withStartedAt(old.startedAt());
            }
            case KEEP_STRONGEST -> stronger(incoming, old) ? incoming : old;
            // Stages stack with at least one rung per re-application and never pass the ladder.
            // For example, 2 + 2 capped at 3 gives 3.
            case ADD_STAGE -> incoming.withStage(Math.min(Math.max(1, stages), old.stage() + Math.max(1, incoming.stage())));
        };
    }

    /** Whether {@code a} out-strengthens {@code b}: deeper stage, then later expiry (∞ = ∞). */
    public static boolean stronger(Condition a, Condition b)
    {
        if (a.stage() != b.stage())
        {
            return a.stage() > b.stage();
        }
        if (!a.hasEnd())
        {
            // An endless condition outranks a timed one but not another endless one, so ties keep
            // the old condition.
            return b.hasEnd() ? true : false;
        }
        return b.hasEnd() && a.endsAt() > b.endsAt();
    }

    /** The later of two expiries with the infinity sentinel absorbing (∞ outlasts everything). */
    public static long longer(long a, long b)
    {
        // Negative means endless, and endless wins over any finite end.
        return a < 0 || b < 0 ? -1 : Math.max(a, b);
    }

    /**
     * The stage a condition stands at {@code now} by its own clock: started at stage 1,
     * climbing one rung every {@code stageTicks}, capped at {@code stages}. A fall below
     * {@code current} is never reported. {@code stageTicks <= 0} disables the clock entirely.
     */
    public static int stageAt(int current, long startedAt, int stageTicks, int stages, long now)
    {
        if (stageTicks <= 0 || now <= startedAt)
        {
            return current;
        }
        // Integer division moves to the next rung only after a full period. For example, start 0
        // with 100 ticks per stage gives stage 3 at tick 250.
        long byClock = 1 + (now - startedAt) / stageTicks;
        return (int) Math.max(current, Math.min(stages, byClock));
    }

    /** The game-time the next clocked advance lands, or {@code -1} when the clock is off or maxed. */
    public static long nextStageAt(long startedAt, int stageTicks, int stages, int stage)
    {
        // Stage 0 is treated as stage 1 so the next advance lands at least one full period after
        // the start.
        return stageTicks <= 0 || stage >= stages ? -1 : startedAt + (long) Math.max(1, stage) * stageTicks;
    }

}
