package com.melnevex.tech.travel.lift;

/**
 * The potential-energy account of a gravity shaft.
 * <p>
 * Lifting the heavier side pays into the ledger; letting it fall draws from it, and only the part of a fall that the
 * ledger covers can be recovered as regeneration.
 */
public final class LiftLedger
{

    private double joules;

    public double joules()
    {
        return joules;
    }

    public void set(double joules)
    {
        // Negative balances are floored at zero here, the same rule settle keeps.
        this.joules = Math.max(0, joules);
    }

    /**
     * One tick of gravity settling.
     *
     * @param imbalanceKg  signed; positive pulls the car down
     * @param speed        signed, per second
     * @param regenWatts   recovery rate available this tick
     * @return watts recovered (0 when the heavier side rose)
     */
    public double settle(double imbalanceKg, double speed, double regenWatts)
    {
        // Dividing by 20 turns a per-second rate into one tick's worth, at 20 ticks a second; 100
        // kg falling at 1 m/s settles -49.05 J.
        double gravityJoules = imbalanceKg * LiftPhysics.G * speed / 20.0;
        if (gravityJoules >= 0)
        {
            joules += gravityJoules;
            return 0;
        }
        double released = -gravityJoules;
        // Only the share of the fall the ledger still holds is recovered; with 30 J stored against
        // 60 J released, half of regenWatts comes back.
        double covered = Math.min(released, joules);
        // The balance never goes negative, so a fall past the stored energy leaves it at zero.
        joules = Math.max(0, joules - released);
        return regenWatts <= 0 ? 0 : regenWatts * covered / released;
    }
}
