package com.melnevex.adventure.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure specialization math — the formulas server code applies, with no Minecraft or species/RPG
 * types so the whole set is unit-testable on a bare JVM.
 */
public final class SpecMath {

    /**
     * Vanguard parry window, in ticks raised — exactly half a second.
     */
    public static final int PARRY_TICKS = 10;

    /**
     * The Stand fills against incoming hits up to a cap of 30 damage.
     */
    public static final float STAND_MOST = 30.0F;

    /**
     * Waymarks reach 1024 blocks at Exploring level 0, growing 64 blocks per level up to level 50.
     */
    public static final int WAYMARK_BASE = 1024;
    /**
     * Per-level growth of Waymark reach, in blocks.
     */
    public static final int WAYMARK_PER_LEVEL = 64;

    /**
     * Fury's held cap: 5, or 8 at tier 3.
     */
    public static int furyMax(int tier) {
        return tier >= 3 ? 8 : 5;
    }

    /**
     * Whether a Shield Stance raised for {@code ticksRaised} ticks is inside the parry window.
     */
    public static boolean parries(int ticksRaised) {
        return ticksRaised >= 0 && ticksRaised <= PARRY_TICKS;
    }

    /**
     * The Stand bank after taking a hit, clamped to its cap.
     */
    public static float stand(float stored, float damage) {
        // Negative damage counts as zero, so the bank never shrinks here.
        return Math.min(STAND_MOST, stored + Math.max(0.0F, damage));
    }

    /**
     * The hit a triggered Stand blunts — half, and never a kill.
     */
    public static float standTaken(float damage, float health) {
        // Capping at health - 1 leaves at least one point of health; a health at or below 1 makes
        // the hit fully absorbed.
        return Math.max(0.0F, Math.min(damage * 0.5F, health - 1.0F));
    }

    /**
     * Rich Seams extra-ore chance by Mining level — 1% a level, to 50%.
     */
    public static double richSeams(int miningLevel) {
        return Math.clamp(miningLevel, 0, 50) / 100.0;
    }

    /**
     * Byproduct share, {@code 1/(2k)}.
     */
    public static double byproductShare(int every) {
        // Zero or negative every counts as 1, giving a share of 0.5; every 3 gives 1/6.
        return 1.0 / (2.0 * Math.max(1, every));
    }

    /**
     * Survey radius — 48 blocks, or 96 at tier 2.
     */
    public static int surveyRadius(int tier) {
        return tier >= 2 ? 96 : 48;
    }

    /**
     * Motherlode cooldown — 45, or 20 at tier 3.
     */
    public static int motherlodeCooldown(int tier) {
        return tier >= 3 ? 20 : 45;
    }

    /**
     * Whether an impact at {@code hitY} lands in the head band: from the lower of eye level minus an
     * eighth of body height and 0.4 below the top, up to just above the top.
     */
    public static boolean headshot(double hitY, double feetY, double eyeY, double height) {
        double top = feetY + height;
        // Both bounds are tried and the lower one is kept, so short bodies still get at least a
        // 0.4-block band below the top.
        double from = Math.min(eyeY - height * 0.125, top - 0.4);
        // The 0.05 margin above the top still counts grazing hits on the crown.
        return hitY >= from && hitY <= top + 0.05;
    }

    /**
     * Per-arrow yaw offsets for a fan of {@code extras} arrows, paired left and right; an odd count
     * rounds down, and larger fans are spaced tighter.
     */
    public static float[] fan(int extras) {
        // Subtracting extras % 2 drops the odd arrow, so 5 extras give 4 offsets and 0 or negative
        // gives an empty array.
        int n = Math.max(0, extras - extras % 2);
        // Fans of up to four arrows sit 5 degrees apart and wider ones 4, so 6 extras span -12 to
        // 12.
        float step = n <= 4 ? 5.0F : 4.0F;
        float[] out = new float[n];
        for (int i = 0; i < n / 2; i++) {
            // Even slots turn left and odd slots turn right, at the same distance from center.
            out[2 * i] = -step * (i + 1);
            out[2 * i + 1] = step * (i + 1);
        }
        return out;
    }

    /**
     * Rotates the horizontal offset {@code (x, z)} about the Y axis by {@code degrees}.
     */
    public static double[] turn(double x, double z, double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.cos(r), s = Math.sin(r);
        return new double[]{x * c - z * s, x * s + z * c};
    }

    /**
     * Waymark effective reach at Exploring {@code exploringLevel}, clamped to 50.
     */
    public static double waymarkReach(int exploringLevel) {
        return WAYMARK_BASE + WAYMARK_PER_LEVEL * Math.clamp(exploringLevel, 0, 50);
    }

    /**
     * Waymark placement cooldown in ticks — 5 minutes, 3 at tier 2.
     */
    public static int waymarkCooldown(int tier) {
        return tier >= 2 ? 3600 : 6000;
    }

    /**
     * Engineer Overdrive engine multiplier — x2, x3 at tier 3.
     */
    public static int overdriveFactor(int tier) {
        return tier >= 3 ? 3 : 2;
    }

    /**
     * Engineer Overdrive duration in ticks — 30s, 60s at tier 2.
     */
    public static int overdriveTicks(int tier) {
        return tier >= 2 ? 1200 : 600;
    }

    /**
     * Engineer Sentry tag interval in ticks — every 20 ticks, every 10 at tier 3.
     */
    public static int sentryEvery(int tier) {
        return tier >= 3 ? 10 : 20;
    }

    /**
     * Overdrive cooldown in ticks: {@code baseSeconds * 20 * (1 - perk)} rounded to the nearest
     * tick, with the perk clamped to [0, 0.5].
     */
    public static long overdriveCooldownTicks(int baseSeconds, double engineeringPerk) {
        // 60 seconds with a 0.25 perk gives 60 * 20 * 0.75 = 900 ticks, and any perk above 0.5
        // still yields 600.
        return Math.round(baseSeconds * 20 * (1.0 - Math.clamp(engineeringPerk, 0.0, 0.5)));
    }

    /**
     * Bearing from the start toward the target, in degrees clockwise from north ({@code -Z}).
     */
    public static double bearing(double fromX, double fromZ, double toX, double toZ) {
        // atan2 takes (dx, -dz), so due north (-Z) reads 0, east (+X) reads 90 and south reads
        // 180.
        double b = Math.toDegrees(Math.atan2(toX - fromX, -(toZ - fromZ)));
        return b < 0 ? b + 360.0 : b;
    }

    /**
     * The compass bearing a player at head-yaw {@code yRot} faces, same convention as {@link
     * #bearing}.
     */
    public static double facing(double yRot) {
        // A yaw of 0 faces +Z, which is bearing 180, so yaw 90 faces west at 270.
        return wrap360(yRot + 180.0);
    }

    /**
     * Signed angle from {@code facing} to {@code bearing}, in (-180, 180] — negative is to the left.
     */
    public static double relative(double bearing, double facing) {
        double d = wrap360(bearing - facing);
        // Results above 180 fold to the left, so a bearing of 350 against a facing of 10 gives
        // -20.
        return d > 180.0 ? d - 360.0 : d;
    }

    /**
     * Folds {@code degrees} into [0, 360).
     */
    public static double wrap360(double degrees) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs 360 added.
        double d = degrees % 360.0;
        return d < 0.0 ? d + 360.0 : d;
    }

    /**
     * A kind of weather front.
     */
    public enum Storm {
        STORM, BLIZZARD, TORNADO
    }

    /**
     * One radar blip: a run of bearing bins sharing front {@code kind}, with the run's middle
     * {@code bearing} in degrees, its nearest {@code distance}, and the scanned {@code radius}.
     */
    public record StormMark(Storm kind, int bearing, int distance, int radius) {}

    /**
     * Packs a {@link StormMark} into one long: 4 bits of kind, 12 bits of bearing, and two 16-bit
     * fields for distance and radius.
     */
    public static long pack(StormMark m) {
        // floorMod folds bearings into 0..359, which fits within the 12-bit field.
        long bearing = Math.floorMod(m.bearing(), 360);
        // Distance and radius clamp to 16 bits so neither spills into the field above it.
        long distance = Math.clamp(m.distance(), 0, 65535);
        long radius = Math.clamp(m.radius(), 0, 65535);
        // The kind occupies bits 44..47, which holds any ordinal below 16.
        return ((long) m.kind().ordinal() << 44) | (bearing << 32) | (distance << 16) | radius;
    }

    public static StormMark unpack(long v) {
        Storm[] kinds = Storm.values();
        int kind = (int) ((v >>> 44) & 0xF);
        // A kind field past the last constant falls back to the last kind rather than throwing.
        return new StormMark(kinds[Math.min(kind, kinds.length - 1)], (int) ((v >>> 32) & 0xFFF),
            (int) ((v >>> 16) & 0xFFFF), (int) (v & 0xFFFF));
    }

    /**
     * Merges the weather-front bins into radar blips: each run of equal kinds gets the middle
     * bearing of its bins and the least of their distances. {@code kinds} runs around the compass
     * starting at north, {@code null} for clear bins; a ring of one kind becomes a single blip.
     */
    public static List<StormMark> merge(Storm[] kinds, int[] distances, int radius) {
        int n = kinds.length;
        List<StormMark> out = new ArrayList<>();
        if (n == 0) {
            return out;
        }
        int start = -1;
        for (int i = 0; i < n; i++) {
            // A run start is a non-null bin whose predecessor, wrapping around from bin 0,
            // differs, so a run that crosses north is kept whole.
            if (kinds[i] != null && kinds[Math.floorMod(i - 1, n)] != kinds[i]) {
                start = i;
                break;
            }
        }
        // No start means every bin matches its neighbor, so the ring is entirely clear or entirely
        // one kind.
        if (start < 0) {
            if (kinds[0] == null) {
                return out;
            }
            int nearest = Integer.MAX_VALUE;
            for (int d : distances) {
                nearest = Math.min(nearest, d);
            }
            out.add(new StormMark(kinds[0], 0, nearest, radius));
            return out;
        }
        double step = 360.0 / n;
        int i = 0;
        while (i < n) {
            int at = (start + i) % n;
            Storm kind = kinds[at];
            if (kind == null) {
                i++;
                continue;
            }
            int len = 0;
            int nearest = Integer.MAX_VALUE;
            // Counting is relative to start, so the run stops at the end of the loop and never
            // wraps into itself twice.
            while (i + len < n && kinds[(start + i + len) % n] == kind) {
                nearest = Math.min(nearest, distances[(start + i + len) % n]);
                len++;
            }
            // The middle bin index times the bin width; at 8 bins a run over bins 1 to 3 gives 2 *
            // 45 = 90.
            double mid = (at + (len - 1) / 2.0) * step;
            // A run that wraps can land past 360 before being folded back.
            out.add(new StormMark(kind, (int) Math.round(wrap360(mid)), nearest, radius));
            i += len;
        }
        return out;
    }

    /**
     * A fractional action allowance, shaped like a token bucket: it starts full, is spent by
     * {@link #take}, and refills at {@code perSecond} up to {@code capacity}.
     */
    public static final class Allowance {
        private final double capacity;
        private final double perTick;
        private double tokens;
        /**
         * Tick of the last update; {@code Long.MIN_VALUE} until touched.
         */
        private long last = Long.MIN_VALUE;

        public Allowance(double capacity, double perSecond) {
            this.capacity = capacity;
            this.perTick = perSecond / 20.0;
            this.tokens = capacity;
        }

        /**
         * Regens to {@code nowTick}, then takes up to {@code wanted} and returns what was granted.
         */
        public long take(long wanted, long nowTick) {
            // Regen only applies once last is set and time has moved forward, so the first call
            // and repeated or earlier ticks add nothing.
            if (last != Long.MIN_VALUE && nowTick > last) {
                tokens = Math.min(capacity, tokens + (nowTick - last) * perTick);
            }
            // Max keeps last from moving backward if an earlier tick comes in.
            last = Math.max(last, nowTick);
            // Only whole tokens are paid, and a negative wanted grants nothing.
            long paid = Math.min(Math.max(0L, wanted), (long) Math.floor(tokens));
            tokens -= paid;
            return paid;
        }
    }

    private SpecMath() {
    }
}
