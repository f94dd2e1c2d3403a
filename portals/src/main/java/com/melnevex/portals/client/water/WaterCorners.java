package com.melnevex.portals.client.water;

/**
 * Averages a corner height over the cell, its two side neighbours and, when reachable through a side,
 * the diagonal; negative heights are skipped, no contributions give zero and any full height makes the corner full.
 */
public final class WaterCorners {
    private WaterCorners() {}

    public static float corner(float self, float first, float second, float diagonal) {
        // Any full side neighbour or the cell itself fills the corner without averaging.
        if (self >= 1 || first >= 1 || second >= 1) return 1;
        // The diagonal counts only when a side neighbour has positive height, so it cannot leak in
        // around two dry sides.
        boolean throughSide = first > 0 || second > 0;
        if (throughSide && diagonal >= 1) return 1;
        double sum = 0; int count = 0;
        if (self >= 0) { sum += self; count++; }
        if (first >= 0) { sum += first; count++; }
        if (second >= 0) { sum += second; count++; }
        if (throughSide && diagonal >= 0) { sum += diagonal; count++; }
        return count == 0 ? 0 : (float) (sum / count);
    }
}
