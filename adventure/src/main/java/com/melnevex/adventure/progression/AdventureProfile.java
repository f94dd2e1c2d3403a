package com.melnevex.adventure.progression;

import java.util.Arrays;
import java.util.Optional;

/**
 * Everything a player has built, as plain data: the total experience and the rank of every
 * stat. Immutable; every change returns a new profile.
 */
public final class AdventureProfile {

  /** A fresh character: nothing earned, nothing spent. */
  public static final AdventureProfile NEW = new AdventureProfile(0, new int[AdventureStat.COUNT]);

  private final long xp;
  private final int[] ranks;

  /**
   * Ranks are copied in enum order and clamped to each stat's cap; missing entries stay zero and
   * extra ones are ignored. The experience is clamped to the cap from {@link AdventureLevels}.
   */
  public AdventureProfile(long xp, int[] ranks) {
    // Negative experience becomes zero and anything past the level cap is cut to it, so every
    // profile holds an experience total the level table can map.
    this.xp = Math.clamp(xp, 0, AdventureLevels.maxXp());
    this.ranks = new int[AdventureStat.COUNT];

    // The array is sized to the enum, not to the input, so a short or overlong saved array still
    // yields one clamped rank per stat.
    for (int where = 0; where < AdventureStat.COUNT && where < ranks.length; where++) {
      this.ranks[where] = Math.clamp(ranks[where], 0, AdventureStat.VALUES[where].maxRank());
    }
  }

  /** The total experience, never spent. */
  public long xp() {
    return xp;
  }

  /** The whole level the stored experience has reached. */
  public int level() {
    return AdventureLevels.levelFor(xp);
  }

  public int rank(AdventureStat stat) {
    // Indexed by ordinal, so reordering the stat enum changes which stored rank each stat reads.
    return ranks[stat.ordinal()];
  }

  /** A copy of every rank in enum order, for code that reads the whole spread at once. */
  public int[] ranks() {
    var out = new int[AdventureStat.COUNT];
    // A fresh copy each call keeps callers from changing this profile's ranks in place.
    System.arraycopy(ranks, 0, out, 0, AdventureStat.COUNT);
    return out;
  }

  /** Ranks actually committed. */
  public int spent() {
    return Arrays.stream(ranks).sum();
  }

  /** How many ranks the current level pays for outright. */
  public int earned() {
    return AdventureLevels.pointsForLevel(level());
  }

  /** Ranks available to spend: what the current level pays for, less what is spent, at least zero. */
  public int unspent() {
    // Spent can exceed earned when experience is lowered under committed ranks, so the result is
    // floored at zero.
    return Math.max(0, earned() - spent());
  }

  /** True once the level reaches 100. */
  public boolean maxed() {
    return level() >= 100;
  }

  /** The same ranks with a new experience total. */
  public AdventureProfile withXp(long newXp) {
    return new AdventureProfile(newXp, ranks);
  }

  /**
   * The same ranks with experience added; negative gains count as zero and the constructor clamps
   * the total to the cap.
   */
  public AdventureProfile plusXp(long gained) {
    // Adding to a clamped total cannot overflow in practice, but addExact throws rather than
    // wrapping if it ever did.
    return withXp(Math.addExact(xp, Math.max(0L, gained)));
  }

  /** Every rank reset to zero, keeping the total experience. */
  public AdventureProfile respec() {
    return new AdventureProfile(xp, new int[AdventureStat.COUNT]);
  }

  /**
   * Returns the profile with {@code deltas} added to the ranks, or empty when the move is not
   * allowed: a wrong length, a negative delta, a rank passing its cap, investing more than the
   * free balance, or a zero move. The total experience is untouched either way.
   */
  public Optional<AdventureProfile> spend(int[] deltas) {
    if (deltas == null || deltas.length != AdventureStat.COUNT) {
      return Optional.empty();
    }

    // Long, so the sum of the deltas cannot wrap.
    long spend = 0;
    // Works on a clone so a rejected move leaves this profile unchanged.
    int[] next = ranks.clone();
    for (int where = 0; where < deltas.length; where++) {
      int cap = AdventureStat.VALUES[where].maxRank();
      // Checking each delta against its cap first keeps a single huge delta out of the running
      // sum.
      if (deltas[where] < 0 || deltas[where] > cap) {
        return Optional.empty();
      }
      // Widened to long so a rank plus a delta cannot wrap past the int range before the cap
      // check.
      long raised = (long) next[where] + deltas[where];
      if (raised > cap) {
        return Optional.empty();
      }
      next[where] = (int) raised;
      spend += deltas[where];
    }

    // An all-zero move is refused as well as one that costs more than is free; for example, with 5
    // unspent, deltas summing to 6 are refused.
    if (spend == 0 || spend > unspent()) {
      return Optional.empty();
    }

    return Optional.of(new AdventureProfile(xp, next));
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof AdventureProfile p && p.xp == xp && Arrays.equals(p.ranks, ranks);
  }

  @Override
  public int hashCode() {
    // Combines the experience and the ranks, matching the fields that equals compares.
    return Long.hashCode(xp) * 31 + Arrays.hashCode(ranks);
  }

  @Override
  public String toString() {
    return "AdventureProfile[xp=" + xp + ", ranks=" + Arrays.toString(ranks) + "]";
  }
}
