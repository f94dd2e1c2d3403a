package com.melnevex.portals.client.far;

import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.TallColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * The places {@link FarTerrainProbe} stands: a vista with a peak to look at, a summit, the
 * lowest point on a ring around it, and the deepest sea. All picked from the live planet.
 */
record FarProbeSpots(Place vista, Place target, Place summit, Place below, Place sea) {

    /** A named place: a grid point and what stands there. */
    record Place(int x, int z, int ground, boolean water) {
        /**
         * Altitude counts from block 63, so ground 70 is altitude 7 and ground 60 is altitude -3.
         */
        int altitude() {
            return ground - 63;
        }
    }

    // Scans run over every 64th block.
    static final int STEP = 64;
    // Keep scans this far from the world's wrapping edge.
    static final int EDGE = 320;
    // The distance range a vista's peak must lie within.
    static final int NEAR = 900;
    static final int FAR = 3000;
    /** Radius of the ring around the summit searched for its lowest point. */
    static final int BELOW = 1500;

    /**
     * Throws IllegalStateException when no dry cell or no sea cell falls inside the edge margin;
     * only the high list may hold cells outside it.
     */
    static FarProbeSpots pick(PlanetModel model) {
        int wx = model.settings().blocksX();
        int wz = model.settings().blocksZ();
        // The altitudes counted as high and as low ground, per preset.
        int highLine = model.isTall() ? 300 : 60;
        int lowMax = model.isTall() ? 150 : 40;
        List<Place> low = new ArrayList<>();
        List<Place> high = new ArrayList<>();
        Place summit = null;
        Place sea = null;
        // Sampling starts half a step in, so with a 64-block step the grid points sit at 32, 96,
        // 160 and so on.
        for (int z = STEP / 2; z < wz; z += STEP) {
            for (int x = STEP / 2; x < wx; x += STEP) {
                Place here = place(model, x, z);
                boolean inside = x >= EDGE && x < wx - EDGE && z >= EDGE && z < wz - EDGE;
                if (here.water()) {
                    // Ties keep the first cell found, so the sea is the deepest cell in scan
                    // order, row by row.
                    if (inside && (sea == null || here.ground() < sea.ground())) {
                        sea = here;
                    }
                    continue;
                }
                // High ground is taken from the whole grid, edges included, because the distance
                // to it is measured across the wrap.
                if (here.altitude() >= highLine) {
                    high.add(here);
                }
                if (inside) {
                    // Low but dry ground: a candidate vista.
                    if (here.altitude() >= 4 && here.altitude() <= lowMax) {
                        low.add(here);
                    }
                    if (summit == null || here.ground() > summit.ground()) {
                        summit = here;
                    }
                }
            }
        }
        if (summit == null || sea == null) {
            throw new IllegalStateException(
                    "no " + (summit == null ? "dry land" : "sea") + " on the planet's grid");
        }
        // The lowland from which a peak rises steepest: the strongest vista the map offers.
        Place vista = null;
        Place target = null;
        double steepest = Double.NEGATIVE_INFINITY;
        for (Place l : low) {
            for (Place h : high) {
                int dx = wrap(h.x() - l.x(), wx);
                int dz = wrap(h.z() - l.z(), wz);
                // Widened to double before squaring so large offsets cannot overflow int.
                double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (distance < NEAR || distance > FAR) {
                    continue;
                }
                // The angle of elevation from the vista: a rise of 300 over 1500 blocks gives
                // about 0.197 radians.
                double angle = Math.atan2(h.ground() - l.ground(), distance);
                if (angle > steepest) {
                    steepest = angle;
                    vista = l;
                    // Aim at the ridge by its unwrapped position.
                    target = new Place(l.x() + dx, l.z() + dz, h.ground(), false);
                }
            }
        }
        if (vista == null) {
            // No peak in reach: fall back to any low ground.
            vista = low.isEmpty() ? summit : low.getFirst();
            target = summit;
        }
        // The lowest point on a ring around the summit.
        Place below = null;
        // Eight points at 45-degree steps; the points may fall outside the grid, and the model is
        // sampled there as given.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4;
            int x = summit.x() + (int) Math.round(Math.cos(angle) * BELOW);
            int z = summit.z() + (int) Math.round(Math.sin(angle) * BELOW);
            Place p = place(model, x, z);
            if (below == null || p.ground() < below.ground()) {
                below = new Place(x, z, p.ground(), p.water());
            }
        }
        return new FarProbeSpots(vista, target, summit, below, sea);
    }

    /**
     * The water test differs by preset: tall columns compare against their own water level, the
     * other preset against a fixed height of 62.
     */
    private static Place place(PlanetModel model, int x, int z) {
        if (model.isTall()) {
            TallColumn c = model.tallColumn(x, z);
            return new Place(x, z, c.ground(), c.waterLevel() > c.ground() + 1);
        }
        PlanetModel.Column c = model.column(x, z);
        return new Place(x, z, c.height(), c.height() < 62);
    }

    /** Signed offset wrapped into the nearer half of its world. */
    static int wrap(int d, int size) {
        // Example with size 1000: d = 700 gives -300 and d = -600 gives 400; the result always
        // lies in [-500, 500).
        return Math.floorMod(d + size / 2, size) - size / 2;
    }
}
