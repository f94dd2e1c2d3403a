package com.melnevex.portals.client.space.system;

/**
 * A per-frame basis for placing system bodies in the drawn sky: the star direction, a north
 * perpendicular to it, and east completing the frame.
 *
 * <p>It also hands the observer's moon over from vanilla's placement to its true one, blending
 * longitude and latitude so the moon's path stays on the sphere.
 */
public final class SkyPlacement {

    /** Where along the space ramp the moon starts leaving its vanilla placement. */
    public static final double HANDOVER_START = 0.7;

    // The star direction, east, north, and the star's angle in the ecliptic plane.
    final double sx, sy, sz, ex, ey, ez, nx, ny, nz, cosSun, sinSun;

    private SkyPlacement(double sx, double sy, double sz, double nx, double ny, double nz,
                         double cosSun, double sinSun) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        // east = north × star; both are unit and perpendicular, so east is unit and (star, east,
        // north) is right-handed.
        ex = ny * sz - nz * sy;
        ey = nz * sx - nx * sz;
        ez = nx * sy - ny * sx;
        this.cosSun = cosSun;
        this.sinSun = sinSun;
    }

    /**
     * The placement for one frame, from the camera-space star direction and the star's direction
     * in the ecliptic plane.
     */
    public static SkyPlacement of(double sunX, double sunY, double sunZ, double sunEclX, double sunEclY) {
        // A zero star vector gives NaN throughout; callers must pass a non-zero direction.
        double sl = Math.sqrt(sunX * sunX + sunY * sunY + sunZ * sunZ);
        double sx = sunX / sl, sy = sunY / sl, sz = sunZ / sl;
        // north = seed − (seed·star) star with seed (0,0,−1); if the star lies along it, use +X.
        double k = -sz;
        double nx = -k * sx, ny = -k * sy, nz = -1 - k * sz;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The star lies along ±Z, so the projection of the seed vanishes; the +X seed is used
        // instead, with k = sx.
        if (nl < 1.0E-9) {
            k = sx;
            nx = 1 - k * sx;
            ny = -k * sy;
            nz = -k * sz;
            nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        }
        double el = Math.hypot(sunEclX, sunEclY);
        // A zero ecliptic direction, e.g. an observer at the origin, falls back to angle 0 (cos 1,
        // sin 0).
        double c = el > 0 ? sunEclX / el : 1, s = el > 0 ? sunEclY / el : 0;
        return new SkyPlacement(sx, sy, sz, nx / nl, ny / nl, nz / nl, c, s);
    }

    /** Turns an ecliptic-frame vector so the star lies along x, then expresses it in camera space. */
    public void toCamera(double vx, double vy, double vz, double[] out) {
        // This rotates by -sunAngle in the ecliptic plane, so the star's own ecliptic direction
        // lands on +along.
        double along = vx * cosSun + vy * sinSun;
        double east = -vx * sinSun + vy * cosSun;
        out[0] = along * sx + east * ex + vz * nx;
        out[1] = along * sy + east * ey + vz * ny;
        out[2] = along * sz + east * ez + vz * nz;
    }

    /** The angle of a camera-frame direction about north, from the star toward east. */
    double longitude(double[] d) {
        return Math.atan2(d[0] * ex + d[1] * ey + d[2] * ez, d[0] * sx + d[1] * sy + d[2] * sz);
    }

    /** The angle of a unit camera-frame direction above the star–east plane, toward north. */
    double latitude(double[] d) {
        return Math.asin(Math.clamp(d[0] * nx + d[1] * ny + d[2] * nz, -1, 1));
    }

    /** The unit direction from a longitude/latitude pair. */
    void direction(double longitude, double latitude, double[] out) {
        double cl = Math.cos(latitude);
        double c = Math.cos(longitude) * cl, s = Math.sin(longitude) * cl, n = Math.sin(latitude);
        out[0] = c * sx + s * ex + n * nx;
        out[1] = c * sy + s * ey + n * ny;
        out[2] = c * sz + s * ez + n * nz;
    }

    /** Smoothstep from 0 at {@link #HANDOVER_START} to 1 at full space. */
    public static double handover(double space) {
        // Space 0.7 gives 0, 0.85 gives t 0.5 and so 0.5, and 1 gives 1; values outside that range
        // clamp.
        double t = Math.clamp((space - HANDOVER_START) / (1 - HANDOVER_START), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Blends the moon's vanilla direction and light into the true ones by {@code w}. Directions
     * move in longitude and latitude; each light is carried as a longitude offset from the point
     * opposite its disc, so disc and light arrive together.
     */
    public void blend(double[] vanillaDir, double[] vanillaLight,
                      double[] trueDir, double[] trueLight, double w,
                      double[] outDir, double[] outLight) {
        double lonV = longitude(vanillaDir), latV = latitude(vanillaDir);
        double lonT = longitude(trueDir), latT = latitude(trueDir);
        // Each light's longitude offset from the point opposite its own disc.
        double offV = wrap(longitude(vanillaLight) - lonV - Math.PI);
        double offT = wrap(longitude(trueLight) - lonT - Math.PI);
        double lightLatV = latitude(vanillaLight), lightLatT = latitude(trueLight);

        // Longitude goes the short way round via wrap; latitude is interpolated linearly, since it
        // stays within ±π/2.
        direction(lonV + w * wrap(lonT - lonV), latV + w * (latT - latV), outDir);
        direction(lonV + w * wrap(lonT - lonV) + Math.PI + (offV + w * wrap(offT - offV)),
                lightLatV + w * (lightLatT - lightLatV), outLight);
    }

    static double wrap(double a) {
        // IEEEremainder maps into [-π, π], so e.g. 3π/2 becomes -π/2 and interpolation takes the
        // shorter arc.
        return Math.IEEEremainder(a, 2 * Math.PI);
    }
}
