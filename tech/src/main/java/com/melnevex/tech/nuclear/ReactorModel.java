package com.melnevex.tech.nuclear;

import java.util.Arrays;
import java.util.Locale;

/** Point kinetics with three decay-heat groups, a lumped core heat balance, and trips. */
public final class ReactorModel {
  // Decay heat: each group's share of fission energy and its time constant in seconds.
  static final double[] DECAY_SHARE = {0.0535, 0.0075, 0.0040};
  static final double[] DECAY_TAU_S = {20.0, 400.0, 12000.0};
  /** Total share of fission energy released as decay heat. */
  public static final double DECAY_TOTAL = 0.065;

  public static final double DOUBLING_S_AT_MILLI_K = 60.0;
  /** Mean neutron generation time in seconds. */
  public static final double GENERATION_S = 0.06 / Math.log(2.0);
  /** Cap on excess reactivity (k - 1) used by the rate limit. */
  public static final double MAX_EXCESS_K = 0.005;
  /** Shortest halving time of the fission power. */
  public static final double MIN_HALVING_S = 12.0;
  /** Fraction of fission power left after a scram with rods withdrawn. */
  public static final double SCRAM_DROP = 0.1;
  /** Source power per fuelled channel. */
  public static final double SOURCE_W_PER_SLUG = 0.01;

  /** Band around k = 1 that counts as "critical" in the state label. */
  public static final double CRITICAL_BAND = 0.0005;
  // Reactivity change per kelvin above ambient.
  public static final double TEMPERATURE_COEFFICIENT = -3.0e-5;
  public static final double AMBIENT_C = 20.0;
  public static final double BOIL_C = 198.0; // boilers take heat only above this
  public static final double HEAT_CAPACITY_J_PER_K = 16.8;
  public static final double LOSS_W_PER_K = 0.02;
  public static final double GAS_W_PER_K = 20.0;
  public static final double NATURAL_W_PER_K = 4.0;
  public static final double TRIP_POWER = 1.1;
  public static final double TRIP_C = 400.0;
  public static final double RESET_C = 350.0;
  public static final double MELT_C = 1130.0;
  // Rod travel per second (fraction of full insertion).
  public static final double ROD_SPEED = 0.05;
  public static final double SHUTDOWN_MARGIN = 0.005;
  /** Fission energy one slug holds from fresh to spent. */
  public static final double SLUG_J = 4.0e8;
  static final double STEP_S = 0.5;

  private double fissionW;

  public record Inputs(
      Lattice lattice,
      double[] burnup,
      int boilers,
      double sinkW,
      boolean powered,
      boolean formed,
      boolean external) {
    public Inputs {
      if (lattice == null) lattice = Lattice.NONE;
      if (burnup == null) burnup = new double[0];
    }
  }

  /** Why the reactor tripped. */
  public enum Trip {
    NONE,
    MANUAL,
    EXTERNAL,
    OVERPOWER,
    OVERHEAT,
    LOST_POWER,
    NO_MARGIN,
    STRUCTURE,
    MELTED;

    public String id() {
      return name().toLowerCase(Locale.ROOT);
    }

    /** Trips that fire even with protection disarmed. */
    public boolean always() {
      return this == MANUAL || this == EXTERNAL || this == LOST_POWER || this == MELTED;
    }
  }

  public enum State {
    EMPTY,
    SUBCRITICAL,
    CRITICAL,
    SUPERCRITICAL,
    TRIPPED,
    MELTED
  }

  /** Results of one {@link #advance} call. */
  public record Step(
      double heatOutJ,
      double fissionJ,
      double lostJ,
      Trip tripped,
      boolean melted,
      boolean firstCritical,
      boolean newlySpent) {}

  /** Reactivity budget, term by term. */
  public record Budget(
      double fuel,
      double leakage,
      double burnup,
      double spent,
      double rods,
      double temperature) {
    public static final Budget NONE = new Budget(0, 0, 0, 0, 0, 0);

    public double k() {
      // No fuel means k = 0 whatever the other terms, and k never goes negative.
      return fuel <= 0.0 ? 0.0 : Math.max(0.0, fuel + leakage + burnup + spent + rods + temperature);
    }
  }

  public record Snapshot(
      double fissionW,
      double decay0,
      double decay1,
      double decay2,
      double coreC,
      double rods,
      double rodTarget,
      Trip trip,
      Trip alarm,
      boolean protection,
      boolean everCritical,
      boolean melted,
      double energyJ,
      double heatOutJ) {}

  private double coreC = AMBIENT_C;
  private double rods = 1.0;
  private double rodTarget = 1.0;
  private final double[] decayW = new double[3];

  private Trip trip = Trip.NONE;
  private Trip alarm = Trip.NONE;
  private boolean protection = true;

  private boolean everCritical;
  private boolean melted;
  private double energyJ;
  private double heatOutJ;
  private Budget budget = Budget.NONE;
  private double k;
  private double sinkW;
  private double lossW;
  private double ratedW;
  private double marginK = -1;
  private double lastS;
  private double keepable;
  private double capacity = HEAT_CAPACITY_J_PER_K;
  // Inputs seen at the end of the last advance, used to decide whether a trip can be reset.
  private boolean lastPowered = true;
  private boolean lastFormed;
  private boolean lastExternal;

  public static Budget budget(Lattice lat, Lattice.Fuel fuel, double rods, double core) {
    double fresh = lat.kInfinityFresh(fuel);
    if (fresh <= 0.0) return Budget.NONE;
    double nl = lat.nonLeakage();
    // Burnup lowers multiplication by up to 6% for fully spent fuel.
    double burn = 1.0 - 0.06 * fuel.burnup();
    double spentF = lat.spentFactor(fuel);
    // Terms are ordered so each is the change from the previous product; their sum gives k = fresh
    // × nl × burn × spentF - rod worth × rods + temperature term.
    return new Budget(
        fresh,
        fresh * (nl - 1.0),
        fresh * nl * (burn - 1.0),
        fresh * nl * burn * (spentF - 1.0),
        -lat.rodWorth() * rods,
        TEMPERATURE_COEFFICIENT * (core - AMBIENT_C));
  }

  /** Growth rate of fission power at multiplication {@code k}, clamped to the allowed range. */
  public static double rate(double k) {
    // r = (k - 1) / generation time; the upper clamp limits excess to MAX_EXCESS_K, the lower
    // stops power halving faster than MIN_HALVING_S.
    double r = (k - 1.0) / GENERATION_S;
    return Math.clamp(r, -Math.log(2.0) / MIN_HALVING_S, MAX_EXCESS_K / GENERATION_S);
  }

  /** Doubling time at multiplication {@code k}; negative when shrinking, zero when flat. */
  public static double doublingS(double k) {
    double r = rate(k);
    return Math.abs(r) < 1e-6 ? 0.0 : Math.log(2.0) / r;
  }

  /** Runs the model for {@code seconds} in fixed sub-steps, checking trips before each one. */
  public Step advance(double seconds, Inputs in) {
    double out = 0.0;
    double fission = 0.0;
    double lost = 0.0;
    Trip tripped = Trip.NONE;
    boolean meltedNow = false;
    boolean firstCritical = false;
    boolean newlySpent = false;
    double left = seconds;
    while (left > 1e-9) {
      double dt = Math.min(STEP_S, left);
      left -= dt;
      Trip t = checkTrips(in);
      // Only the first trip counts; later causes while tripped are ignored, so reset conditions
      // follow the original cause.
      if (t != Trip.NONE && trip == Trip.NONE) {
        // Disarmed protection only raises an alarm, except for trips that always fire.
        if (!protection && !t.always()) {
          alarm = t;
        } else {
          tripNow(t);
          tripped = t;
        }
      } else if (t == Trip.NONE && !protection) {
        alarm = Trip.NONE;
      }
      if (trip != Trip.NONE) {
        rods = 1.0;
        rodTarget = 1.0;
      } else if (in.powered()) {
        double step = ROD_SPEED * dt;
        rods += Math.clamp(rodTarget - rods, -step, step);
      }
      double[] r = step(dt, in);
      out += r[0];
      fission += r[1];
      lost += r[2];
      if (r[3] > 0.0) newlySpent = true;
      // Melting is checked after the heat balance so a step that crosses MELT_C melts in that same
      // step.
      if (!melted && coreC >= MELT_C) {
        melt(in.burnup());
        meltedNow = true;
        tripped = Trip.MELTED;
      }
      // Needs real power as well as k ≥ 1, so a cold critical lattice with no flux does not count.
      if (!everCritical && k >= 1.0 && fissionW > 1.0) {
        everCritical = true;
        firstCritical = true;
      }
    }
    // Kept for resettable(), which judges LOST_POWER, STRUCTURE and EXTERNAL trips on the inputs
    // of the last advance.
    lastPowered = in.powered();
    lastFormed = in.formed();
    lastExternal = in.external();
    if (seconds > 1e-9) {
      sinkW = out / seconds;
      lossW = lost / seconds;
    }
    lastS = seconds;
    // Only heat from this last advance can be handed back through keep().
    keepable = out;
    return new Step(out, fission, lost, tripped, meltedNow, firstCritical, newlySpent);
  }

  /** One sub-step; returns {heat out, fission energy, heat lost, 1 if a slug became spent}. */
  private double[] step(double dt, Inputs in) {
    Lattice lattice = in.lattice();
    double[] burnup = in.burnup();
    Lattice.Fuel fuel = lattice.fuel(burnup);
    budget = budget(lattice, fuel, rods, coreC);
    k = melted ? 0.0 : budget.k();
    ratedW = lattice.ratedW();
    double source = melted ? 0.0 : SOURCE_W_PER_SLUG * fuel.fuelled();
    double before = fissionW;
    double r = rate(k);
    if (fuel.fuelled() > 0 && !melted) {
      if (k < 1.0) {
        // Subcritical: relax towards the source-driven equilibrium.
        double sub = source * GENERATION_S / (1.0 - k);
        fissionW = sub + (fissionW - sub) * Math.exp(r * dt);
      } else if (Math.abs(r) < 1e-12) {
        // Near r = 0 the closed form divides by zero, so the source just adds linearly.
        fissionW += source * dt;
      } else {
        // Closed-form solution of dP/dt = rP + source over dt, exact for any r not near zero.
        fissionW = (fissionW + source / r) * Math.exp(r * dt) - source / r;
      }
    } else {
      fissionW = 0.0;
    }
    fissionW = Math.max(0.0, fissionW);
    // Trapezoidal mean of power before and after the step, so energy burned matches the curve
    // rather than either end.
    double wanted = fuel.weight() <= 0.0 ? 0.0 : (before + fissionW) / 2.0 * dt;
    double energy = 0.0;
    double spentNow = 0.0;
    if (wanted > 0.0) {
      // Burn the fuel in proportion to each channel's flux share.
      for (int i = 0; i < burnup.length && i < lattice.channels(); i++) {
        double b = burnup[i];
        // NaN marks a channel with no slug; spent slugs take no more share.
        if (Double.isNaN(b) || b >= 1.0) continue;
        double share = wanted * lattice.flux(i) / fuel.weight();
        double left = (1.0 - b) * SLUG_J;
        // A slug that cannot absorb its full share is capped at what it has left and marked spent;
        // the excess is dropped, not passed to other channels.
        if (share >= left) {
          share = left;
          burnup[i] = 1.0;
          spentNow = 1.0;
        } else {
          burnup[i] = b + share / SLUG_J;
        }
        energy += share;
      }
    }
    energyJ += energy;
    double decayOut = 0.0;
    double mean = energy / dt;
    for (int g = 0; g < 3; g++) {
      double old = decayW[g];
      double target = DECAY_SHARE[g] * mean;
      // Exact exponential relaxation of each group towards share × mean fission power, so any step
      // length stays stable; with tau 20 s and dt 0.5 s the group closes about 2.5% of its gap per
      // step.
      decayW[g] = target + (old - target) * Math.exp(-dt / DECAY_TAU_S[g]);
      // Energy balance per group: heat released = energy fed in minus growth of the stored pool
      // (tau × power), so fed energy is never lost or counted twice.
      decayOut += DECAY_SHARE[g] * energy - DECAY_TAU_S[g] * (decayW[g] - old);
    }
    // 0.935 is 1 - DECAY_TOTAL; the other 6.5% of fission energy leaves through the decay groups,
    // whose shares sum to 0.065.
    double made = 0.935 * energy + decayOut;
    int blocks = Math.max(1, lattice.blocks());
    capacity = HEAT_CAPACITY_J_PER_K * blocks;
    double gas = (in.powered() ? GAS_W_PER_K : NATURAL_W_PER_K) * in.boilers();
    double lossPerK = LOSS_W_PER_K * lattice.faces();
    // Split the step so the heat balance stays stable for strong cooling.
    int pieces = (int) Math.ceil(dt / Math.max(0.01, 0.25 * capacity / Math.max(1e-9, gas + lossPerK)));
    pieces = Math.clamp(pieces, 1, 1000);
    double piece = dt / pieces;
    double madeW = made / dt;
    double out = 0.0;
    double lost = 0.0;
    for (int p = 0; p < pieces; p++) {
      // Boilers take at most what the sink asks for and at most gas × degrees above BOIL_C, so
      // below 198 C nothing goes out.
      double sink = Math.min(Math.max(0.0, in.sinkW()), gas * Math.max(0.0, coreC - BOIL_C));
      double loss = lossPerK * (coreC - AMBIENT_C);
      coreC += (madeW - sink - loss) * piece / capacity;
      out += sink * piece;
      lost += loss * piece;
    }
    heatOutJ += out;
    return new double[] {out, energy, lost, spentNow};
  }

  private Trip checkTrips(Inputs in) {
    if (melted) return Trip.MELTED;
    // Rods partly out count as running even at zero power, so losing power or structure then still
    // trips.
    boolean running = fissionW > 1.0 || rods < 1.0;
    if (!in.powered() && running) return Trip.LOST_POWER;
    if (in.external()) return Trip.EXTERNAL;
    // Only a running chain trips on structure.
    if (!in.formed() && running) return Trip.STRUCTURE;
    Lattice lat = in.lattice();
    Lattice.Fuel fuel = lat.fuel(in.burnup());
    // k with all rods in at ambient temperature.
    marginK = fuel.fuelled() <= 0 ? 0.0 : budget(lat, fuel, 1.0, AMBIENT_C).k();
    if (in.formed() && marginK > 0.995) return Trip.NO_MARGIN;
    if (coreC > TRIP_C) return Trip.OVERHEAT;
    double rated = lat.ratedW();
    if (rated > 0.0 && fissionW > TRIP_POWER * rated) return Trip.OVERPOWER;
    return Trip.NONE;
  }

  private void tripNow(Trip cause) {
    // The prompt drop applies only if rods were actually out; a scram with rods already in leaves
    // power unchanged.
    if(rods<0.999){fissionW*=SCRAM_DROP;}
    trip = cause;
    rods = 1.0;
    rodTarget = 1.0;
  }

  private void melt(double[] burnup) {
    melted = true;
    trip = Trip.MELTED;
    rods = 1.0;
    rodTarget = 1.0;
    fissionW = 0;
    k = 0;
    budget = Budget.NONE;
    // Every fuelled channel becomes spent; NaN entries stay empty.
    for (int i = 0; i < burnup.length; i++) {
      if (!Double.isNaN(burnup[i])) {
        burnup[i] = 1.0;
      }
    }
  }

  // ====================== controls ======================

  /** Sets the rod insertion target in 0..1. Refused while tripped: use {@link #reset()} to clear. */
  public boolean setRodTarget(double target) {
    if (trip != Trip.NONE) return false;
    rodTarget = Math.clamp(target, 0.0, 1.0);
    return true;
  }

  public void scram() {
    if (trip == Trip.NONE) tripNow(Trip.MANUAL);
  }

  /** May {@link #reset()} clear the current trip in the present physical conditions? */
  public boolean resettable() {
    return switch (trip) {
      case NONE, MELTED -> false;
      case EXTERNAL -> !lastExternal;
      // Overpower clears only once power is back below rated, not just below the trip level.
      case OVERPOWER -> fissionW < ratedW;
      // RESET_C below TRIP_C gives a 50 K hysteresis so the trip does not chatter.
      case OVERHEAT -> coreC < RESET_C;
      case LOST_POWER -> lastPowered;
      case NO_MARGIN -> marginK <= 0.995;
      case STRUCTURE -> lastFormed;
      case MANUAL -> true;
    };
  }

  /** Clears the trip if allowed; rods stay fully inserted. */
  public boolean reset() {
    if (!resettable()) return false;
    trip = Trip.NONE;
    alarm = Trip.NONE;
    rodTarget = 1.0;
    return true;
  }

  /** Arms or disarms protection; disarming needs {@code allowed}. */
  public boolean setProtection(boolean armed, boolean allowed) {
    if (!armed && !allowed) return false;
    protection = armed;
    if (armed) alarm = Trip.NONE;
    return true;
  }

  /** Clears a meltdown and caps the core temperature at the trip temperature. */
  public void recovered() {
    if (!melted) return;
    melted = false;
    trip = Trip.NONE;
    alarm = Trip.NONE;
    // Capping at TRIP_C leaves the core below MELT_C, so it does not melt again on the next step.
    coreC = Math.min(coreC, TRIP_C);
  }

  /**
   * Returns heat delivered in the last advance back to the core, up to what is left of it.
   * Returns the joules actually taken back.
   */
  public double keep(double joules) {
    // Non-finite requests count as zero; at most the heat of the last advance not yet taken back.
    double j = Math.clamp(Double.isFinite(joules) ? joules : 0.0, 0.0, keepable);
    if (j <= 0.0) return 0.0;
    keepable -= j;
    heatOutJ -= j;
    // Returned heat warms the core using the capacity from the last sub-step.
    coreC += j / capacity;
    // The average sink power is reduced as if the returned joules had never left during the last
    // advance.
    if (lastS > 1e-9) sinkW = Math.max(0.0, sinkW - j / lastS);
    return j;
  }

  // ---- Derived reads ----

  public double k() {
    return k;
  }

  public Budget kBudget() {
    return budget;
  }

  public double fissionW() {
    return fissionW;
  }

  public double decayW() {
    return decayW[0] + decayW[1] + decayW[2];
  }

  /** Prompt fission heat plus decay heat. */
  public double heatW() {
    return 0.935 * fissionW + decayW();
  }

  /** Stored decay-heat energy still to be released. */
  public double decayPoolJ() {
    double j = 0.0;
    // Each group's stored energy is its power × time constant, the integral of its exponential
    // decay.
    for (int g = 0; g < 3; g++) j += decayW[g] * DECAY_TAU_S[g];
    return j;
  }

  public double coreC() {
    return coreC;
  }

  public double rods() {
    return rods;
  }

  public double rodTarget() {
    return rodTarget;
  }

  public Trip trip() {
    return trip;
  }

  public Trip alarm() {
    return alarm;
  }

  public boolean protection() {
    return protection;
  }

  public boolean melted() {
    return melted;
  }

  public boolean everCritical() {
    return everCritical;
  }

  public double energyJ() {
    return energyJ;
  }

  /** Heat delivered to the sink, cumulative. */
  public double heatOutJ() {
    return heatOutJ;
  }

  /** Average heat delivered to the sink over the last advance. */
  public double sinkW() {
    return sinkW;
  }

  /** Average heat lost through the walls over the last advance. */
  public double lossW() {
    return lossW;
  }

  public double ratedW() {
    return ratedW;
  }

  /** k with all rods inserted at ambient temperature. */
  public double shutdownK() {
    return marginK;
  }

  public double doublingS() {
    return doublingS(k);
  }

  public State state() {
    if (melted) return State.MELTED;
    if (trip != Trip.NONE) return State.TRIPPED;
    if (budget.fuel() <= 0.0) return State.EMPTY;
    if (k > 1.0 + CRITICAL_BAND) return State.SUPERCRITICAL;
    if (k >= 1.0 - CRITICAL_BAND) return State.CRITICAL;
    return State.SUBCRITICAL;
  }

  // ====================================================================================
  // PERSISTENCE.
  // ====================================================================================

  public Snapshot snapshot() {
    return new Snapshot(
        fissionW, decayW[0], decayW[1], decayW[2], coreC, rods, rodTarget,
        trip, alarm, protection, everCritical, melted, energyJ, heatOutJ);
  }

  /** Restores the saved state, replacing non-finite values with defaults. */
  public void restore(Snapshot s) {
    fissionW = finite(s.fissionW(), 0.0);
    decayW[0] = finite(s.decay0(), 0.0);
    decayW[1] = finite(s.decay1(), 0.0);
    decayW[2] = finite(s.decay2(), 0.0);
    coreC = finite(s.coreC(), AMBIENT_C);
    // Rods and target are forced into 0..1 so a bad save cannot leave rods beyond their travel.
    rods = Math.clamp(finite(s.rods(), 1.0), 0.0, 1.0);
    rodTarget = Math.clamp(finite(s.rodTarget(), 1.0), 0.0, 1.0);
    trip = s.trip() == null ? Trip.NONE : s.trip();
    alarm = s.alarm() == null ? Trip.NONE : s.alarm();
    protection = s.protection();
    everCritical = s.everCritical();
    melted = s.melted();
    energyJ = finite(s.energyJ(), 0.0);
    heatOutJ = finite(s.heatOutJ(), 0.0);
  }

  private static double finite(double value, double fallback) {
    return Double.isFinite(value) ? value : fallback;
  }

  /** Sets fission power and core temperature, with decay heat in equilibrium with that power. */
  public void force(double fissionW, double coreC) {
    this.fissionW = Math.max(0.0, fissionW);
    this.coreC = coreC;
    // Each group's equilibrium power is its share of fission power, matching the steady state of
    // the update in step().
    for (int g = 0; g < 3; g++) decayW[g] = DECAY_SHARE[g] * this.fissionW;
  }

  @Override
  public String toString() {
    return String.format(
        Locale.ROOT,
        "k=%.4f P=%.1fW T=%.1fC rods=%.2f trip=%s %s",
        k,
        fissionW,
        coreC,
        rods,
        trip,
        Arrays.toString(decayW));
  }
}
