/*
 * Keeps the most recent wave-event payload and current-grid payload for each dimension so client
 * code can look them up by dimension. Each receive method checks a payload as a whole and drops it
 * if any value is out of range, which leaves the previous payload for that dimension in place.
 * Lookups fall back to an empty list, zero or Current.STILL when nothing usable is held. The
 * ConcurrentHashMap fields let one thread store payloads while others read them without extra
 * locking.
 */
package com.melnevex.portals.water;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class WaterClientState {
    private static final Map<Identifier, WaterEventsPayload> LEVELS = new ConcurrentHashMap<>();
    private static final Map<Identifier, WaterCurrentPayload> CURRENTS = new ConcurrentHashMap<>();
    private WaterClientState() {}

    /**
     * Amplitudes must lie in [0.1, 12] and origins must be finite, or the payload is ignored.
     */
    public static void receive(WaterEventsPayload payload) {
        if (payload.width() < 0 || payload.depth() < 0 ||
                payload.events().stream().anyMatch(e -> !Double.isFinite(e.originX()) || !Double.isFinite(e.originZ())
                        || !Double.isFinite(e.amplitude()) || e.amplitude() < .1 || e.amplitude() > 12)) return;
        LEVELS.put(payload.dimension(), payload);
    }

    public static List<WaterWaves.Tsunami> events(Identifier dimension) {
        WaterEventsPayload state = LEVELS.get(dimension);
        return state == null ? List.of() : state.events();
    }
    public static int width(Identifier dimension) { var s = LEVELS.get(dimension); return s == null ? 0 : s.width(); }
    public static int depth(Identifier dimension) { var s = LEVELS.get(dimension); return s == null ? 0 : s.depth(); }

    /**
     * Needs exactly SIDE*SIDE (81) cells, and each horizontal component must be within ±4.
     */
    public static void receive(WaterCurrentPayload payload) {
        if (payload.cells().size() != WaterCurrentPayload.SIDE * WaterCurrentPayload.SIDE || payload.cells().stream().anyMatch(c ->
                !Float.isFinite(c.x()) || !Float.isFinite(c.z()) || !Float.isFinite(c.surface())
                        || Math.abs(c.x()) > 4 || Math.abs(c.z()) > 4)) return;
        CURRENTS.put(payload.dimension(), payload);
    }
    public static WaterCurrentPayload.Current current(Identifier dimension, double x, double z, long now) {
        var field = CURRENTS.get(dimension);
        // A grid whose tick is more than 100 away from now, in either direction, counts as stale.
        if (field == null || Math.abs(now - field.tick()) > 100) return WaterCurrentPayload.Current.STILL;
        // World position becomes fractional grid coordinates, e.g. originX 0 and x 20 give gx 2.5
        // and ix 2.
        double gx = (x - field.originX()) / WaterCurrentPayload.SPACING, gz = (z - field.originZ()) / WaterCurrentPayload.SPACING;
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz), n = WaterCurrentPayload.SIDE;
        // ix must stay at or below n-2 so that ix+1 is still inside the 9-wide grid.
        if (ix < 0 || iz < 0 || ix >= n - 1 || iz >= n - 1) return WaterCurrentPayload.Current.STILL;
        double fx = gx - ix, fz = gz - iz, cx = 0, cz = 0, surface = 0;
        boolean tsunami = false;
        // Bilinear blend of the four surrounding grid cells.
        for (int k = 0; k < 4; k++) {
            // The two low bits of k pick the corner: 0 is (0,0), 1 is (1,0), 2 is (0,1) and 3 is
            // (1,1).
            int dx = k & 1, dz = k >> 1;
            double weight = (dx == 0 ? 1 - fx : fx) * (dz == 0 ? 1 - fz : fz);
            // Cells are stored row-major by z, so the index is row times SIDE plus column.
            var c = field.cells().get((iz + dz) * n + ix + dx);
            cx += c.x() * weight; cz += c.z() * weight; surface += c.surface() * weight;
            // A tsunami cell counts only with a weight above 0.125, so a corner that barely
            // touches the point cannot mark it; at fx = fz = 0.5 each weight is 0.25.
            tsunami |= weight > .125 && c.tsunami();
        }
        return new WaterCurrentPayload.Current((float) cx, (float) cz, (float) surface, tsunami);
    }
    public static boolean tsunami(Identifier dimension, double x, double z, long now) {
        return current(dimension, x, z, now).tsunami();
    }
    public static void clear() { LEVELS.clear(); CURRENTS.clear(); }
}
