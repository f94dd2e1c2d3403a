package com.melnevex.adventure.species.kit;

/**
 * The numbers of the physical species, with the predicates that read them. Pure
 * and game-free so they are testable on their own.
 */
public final class KinAMath {

    /** Ticks of held Ram to reach full power. */
    public static final int RAM_WINDUP = 24;

    /** Ticks after which a forgotten Ram releases itself. */
    public static final int RAM_AUTO_RELEASE = 60;

    /** Most bounces stored. */
    public static final int BOUNCE_MAX = 5;

    /** Ticks after landing inside which another jump still counts as a chained bounce. */
    public static final int BOUNCE_WINDOW = 6;

    /** Ticks after landing before the stored bounces fade to nothing. */
    public static final int BOUNCE_FADE = 20;

    /** Yaw, in Minecraft convention (south = 0), of north-east. */
    public static final float NORTH_EAST_YAW = -135f;

    private KinAMath() {
    }

    /** 0→1 over the windup, read off how long Ram has been held. */
    public static float ramPower(long heldTicks) {
        // A negative hold gives 0. For example, 12 ticks held gives 0.5 and 48 ticks gives 1.
        return Math.clamp(heldTicks / (float) RAM_WINDUP, 0f, 1f);
    }

    /** Flat damage on impact, plus one for every full ten adventure levels. */
    public static float ramDamage(float power, int adventureLevel) {
        // Integer division drops partial tens, and negative levels count as 0. For example, power
        // 0.5 at level 27 gives 4 + 3 + 2 = 9.
        return 4f + 6f * Math.clamp(power, 0f, 1f) + Math.max(0, adventureLevel) / 10;
    }

    /** Ram speed in blocks per tick: 0.9 at no power, 1.8 at full power. */
    public static double ramSpeed(float power) {
        return 0.9 + 0.9 * Math.clamp(power, 0f, 1f);
    }

    /** True when the yaw is within 45 degrees of north-east, boundaries included. */
    public static boolean facingNorthEast(float yawDegrees) {
        // The difference is wrapped first, so yaws across the ±180 seam compare correctly. For
        // example, 170 gives -305, wrapped to 55, so it does not count.
        return Math.abs(wrapDegrees(yawDegrees - NORTH_EAST_YAW)) <= 45f;
    }

    /**
     * The bounce count after another jump: chained quickly enough and the
     * stack grows by one, up to the cap; any slower and it stays as it was.
     */
    public static int bounceAfterJump(int bounce, long groundTicks) {
        return groundTicks <= BOUNCE_WINDOW ? Math.min(BOUNCE_MAX, bounce + 1) : bounce;
    }

    /** Degrees wrapped into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float d = degrees % 360f;
        // Java's % keeps the sign of the dividend, so d lies in (-360, 360) and needs shifting
        // both ways. For example, -190 gives 170 and 190 gives -170.
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
