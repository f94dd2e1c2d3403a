/*
 * Turns a planet map's tectonic model into map visuals and text: per-cell plate colors with inked
 * boundaries, plate labels, motion arrows, subduction barbs, legend swatches, hover readout lines
 * and a small cross-section sketch. Plate colors come from plate type and index, and most drawing
 * goes through a Paint, so the same strokes serve map and panel. Two static caches, the subduction
 * barb sites and the plate adjacency table, are rebuilt only when a different PlanetMap instance
 * is passed, so repeated calls with one map scan the full grid once. On-screen marks repeat for
 * every wrapped copy of the world visible in the MapView.
 */
package com.melnevex.portals.client.map;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.TectonicModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Tectonic map drawing and descriptions. */
public final class TectonicView {
    private TectonicView() {}

    public static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.tectonics." + key, args);
    }

    public static Component name(TectonicModel.Plate plate) {
        // Plate labels are 1-based, so index 0 reads as plate 1.
        return tr("plate", plate.index() + 1);
    }

    /**
     * Shifts the type's base color toward white for even indices and toward a dark blue-gray for
     * odd ones, by (index % 5) * 0.065: plate 3 takes 0.195 of the dark accent, while plates 0 and
     * 5 keep the base. The result is plain RGB, so callers add alpha.
     */
    public static int color(TectonicModel.Plate plate) {
        int base = switch (plate.type()) {
            case CONTINENTAL -> 0xBEA46E;
            case OCEANIC -> 0x497FAE;
            case MIXED -> 0x7AA88B;
        };
        int accent = (plate.index() & 1) == 0 ? 0xFFFFFF : 0x182233;
        return Palette.mix(base, accent, (plate.index() % 5) * 0.065);
    }

    /**
     * Unlike color(Plate), these values already carry full alpha.
     */
    public static int boundaryColor(TectonicModel.Boundary boundary) {
        return switch (boundary) {
            case COLLISION -> 0xFFEDC75A;
            case SUBDUCTION -> 0xFFF07861;
            case DIVERGENT -> 0xFF72E8EA;
            case TRANSFORM -> 0xFFD2A0EE;
            case NONE -> 0xFF53606A;
        };
    }

    /** One opaque color per map cell, with plate boundaries inked over the plate fill. */
    public static int[] colors(PlanetMap map, int modeOrdinal) {
        // Starts from the map's regular colors, so cells without a plate, and every cell when
        // there is no tectonic model, keep them.
        int[] out = map.colors();
        if (map.tectonics == null) return out;
        for (int y = 0; y < map.height; y++) {
            for (int x = 0; x < map.width; x++) {
                int i = y * map.width + x;
                var plate = map.plateAt(x, y);
                if (plate == null) continue;
                // Mode 0 shows pure plate colors, mode 1 tints the existing color 24% toward the
                // plate, and any other ordinal uses plate colors without the sea darkening below.
                int color = switch (modeOrdinal) {
                    case 0 -> color(plate);
                    case 1 -> Palette.mix(out[i], color(plate), 0.24);
                    default -> color(plate);
                };
                if (modeOrdinal == 0 && map.biomeAt(x, y).isSea()) color = Palette.scale(color, 0.70);
                // Only east and south neighbours are compared, so each plate edge is inked once,
                // on the cell west or north of it; a null neighbour never counts as a boundary.
                var east = map.plateAt(x + 1, y);
                var south = map.plateAt(x, y + 1);
                if ((east != null && east.index() != plate.index())
                        || (south != null && south.index() != plate.index())) {
                    var boundary = map.boundaryAt(x, y);
                    boolean divergentGap = boundary == TectonicModel.Boundary.DIVERGENT
                            && (x + y) % 6 >= 4;
                    boolean transformGap = boundary == TectonicModel.Boundary.TRANSFORM
                            && (x + y) % 3 == 0;
                    color = divergentGap || transformGap ? 0x202630 : boundaryColor(boundary);
                }
                out[i] = 0xFF000000 | color;
            }
        }
        return out;
    }

    /** Draw plate names and motion arrows, repeated for every wrapped copy in view. */
    public static void paint(Paint p, PlanetMap map, MapView v) {
        if (map.tectonics == null) return;
        // Barbs go first so names and arrows are drawn over them.
        teeth(p, map, v); // under ink and labels
        for (var plate : map.tectonics.plates()) {
            // Picks the first position at or past the view's left edge that matches the plate
            // centre modulo the world width: with blocksX 1000, plate.x 200 and left edge -1500,
            // ceil(-1.7) = -1 gives -800, then 200, 1200 and on to the right edge.
            double firstX = plate.x() + map.blocksX * Math.ceil((v.blockX(v.left()) - plate.x()) / map.blocksX);
            double firstZ = plate.z() + map.blocksZ * Math.ceil((v.blockZ(v.top()) - plate.z()) / map.blocksZ);
            for (double x0 = firstX; x0 <= v.blockX(v.right()); x0 += map.blocksX) {
                for (double z0 = firstZ; z0 <= v.blockZ(v.bottom()); z0 += map.blocksZ) {
                    int x = (int) Math.round(v.screenX(x0));
                    int y = (int) Math.round(v.screenY(z0));
                    String text = name(plate).getString();
                    // The name is centred 7 px below the plate centre, leaving the centre for the
                    // arrow.
                    p.text(text, x - p.width(text) / 2, y + 7, 0xFFF1E6D0);
                    double len = Math.hypot(plate.motionX(), plate.motionZ());
                    // Motion is normalised so every arrow is 14 px long and shows direction only;
                    // zero motion draws no arrow.
                    if (len > 0) arrow(p, x, y, plate.motionX() / len * 14, plate.motionZ() / len * 14, 0xFFF1E6D0);
                }
            }
        }
    }

    /** Barbs along subduction fronts; capped per frame. */
    private record Tooth(double x, double z, double nx, double nz) {}
    /**
     * Barb sites in block coordinates with unit normals, valid for the map in teethFor; the check
     * is by reference, so a new PlanetMap instance rebuilds them.
     */
    private static List<Tooth> toothSites = List.of();
    private static PlanetMap teethFor;

    private static void teeth(Paint p, PlanetMap map, MapView v) {
        if (teethFor != map) {
            var sites = new ArrayList<Tooth>();
            for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) {
                if (map.boundaryAt(x, y) != TectonicModel.Boundary.SUBDUCTION) continue;
                var upper = map.plateAt(x, y);
                var lower = map.subductingAt(x, y);
                if (upper == null || lower == null || upper.index() == lower.index()) continue;
                int id = upper.index();
                // Each component is which side neighbours belong to the upper plate: upper plate
                // east only gives nx = 1; on both or neither side it cancels to 0, and a cell
                // where both cancel is skipped.
                double nx = (map.plateAt(x + 1, y).index() == id ? 1 : 0) - (map.plateAt(x - 1, y).index() == id ? 1 : 0);
                double nz = (map.plateAt(x, y + 1).index() == id ? 1 : 0) - (map.plateAt(x, y - 1).index() == id ? 1 : 0);
                double len = Math.hypot(nx, nz);
                if (len == 0) continue;
                nx /= len; nz /= len; // unit normal pointing into the upper plate
                // The site sits half a cell back against the normal, on the edge facing the
                // subducting plate, and cell indices become blocks via blocksX / width.
                sites.add(new Tooth((x + .5 - nx * .5) * map.blocksX / map.width, (y + .5 - nz * .5) * map.blocksZ / map.height, nx, nz));
            }
            toothSites = List.copyOf(sites); teethFor = map;
        }
        Set<Long> seen = new HashSet<>(); int drawn = 0;
        // Stride is ceil(size / 1024), so about 1024 sites at most are visited: 3000 sites give
        // stride 3.
        int stride = Math.max(1, (toothSites.size() + 1023) / 1024);
        for (int i = 0; i < toothSites.size(); i += stride) {
            var site = toothSites.get(i);
            double firstX = site.x + map.blocksX * Math.ceil((v.blockX(v.left()) - site.x) / map.blocksX);
            double firstZ = site.z + map.blocksZ * Math.ceil((v.blockZ(v.top()) - site.z) / map.blocksZ);
            for (double x0 = firstX; x0 <= v.blockX(v.right()); x0 += map.blocksX)
            for (double z0 = firstZ; z0 <= v.blockZ(v.bottom()); z0 += map.blocksZ) {
                double sx = v.screenX(x0), sy = v.screenY(z0);
                // Packs the 14 px screen column into the high 32 bits and the row into the low 32,
                // so at most one barb lands in each 14 x 14 px square.
                long key = (((long) Math.floor(sx / 14)) << 32) ^ ((long) Math.floor(sy / 14) & 0xffff_ffffL);
                if (!seen.add(key)) continue;
                tooth(p, sx, sy, site.nx, site.nz, boundaryColor(TectonicModel.Boundary.SUBDUCTION));
                // Caps barbs at 120 per call to bound per-frame cost.
                if (++drawn >= 120) return;
            }
        }
    }

    /** Triangular barb whose point lies along (nx, nz). */
    private static void tooth(Paint p, double x, double y, double nx, double nz, int color) {
        // The base runs 2 px to either side along the perpendicular (-nz, nx); both sides meet at
        // the apex 4 px along the normal.
        p.line(x - nz * 2, y + nx * 2, x + nz * 2, y - nx * 2, color);
        p.line(x - nz * 2, y + nx * 2, x + nx * 4, y + nz * 4, color);
        p.line(x + nz * 2, y - nx * 2, x + nx * 4, y + nz * 4, color);
    }

    /**
     * Draws a 12 x 1 px swatch at y + 4 that mimics how the boundary looks on the map.
     */
    public static void boundaryKey(Paint p, TectonicModel.Boundary boundary, int x, int y) {
        int color = boundaryColor(boundary);
        if (boundary == TectonicModel.Boundary.DIVERGENT) {
            p.fill(x, y + 4, x + 4, y + 5, color);
            p.fill(x + 7, y + 4, x + 11, y + 5, color); // separated opposing arrow bodies
        } else if (boundary == TectonicModel.Boundary.TRANSFORM) {
            // Dotted transform key: 1 px marks at offsets 0, 3, 6 and 9.
            for (int d = 0; d < 12; d += 3) p.fill(x + d, y + 4, x + d + 1, y + 5, color);
        } else {
            p.fill(x, y + 4, x + 12, y + 5, color);
            if (boundary == TectonicModel.Boundary.SUBDUCTION) tooth(p, x + 6, y + 4, 0, -1, color);
        }
    }

    /** Boundary legend in two ticker-backed columns. */
    public static void compactLegend(GuiGraphicsExtractor g, Font font, int x, int y, int width) {
        // NONE is left out of the legend.
        var kinds = List.of(TectonicModel.Boundary.COLLISION, TectonicModel.Boundary.SUBDUCTION,
                TectonicModel.Boundary.DIVERGENT, TectonicModel.Boundary.TRANSFORM);
        Paint p = new GuiPaint(g, font);
        for (int i = 0; i < kinds.size(); i++) {
            var boundary = kinds.get(i);
            // Kinds fill a 2 x 2 grid, even i left and odd i right, rows 10 px apart; labels start
            // 16 px past the swatch and scroll within half the width less 18 px.
            int column = x + (i % 2) * (width / 2), row = y + (i / 2) * 10;
            boundaryKey(p, boundary, column, row);
            Ui.ticker(g, font, tr("boundary." + id(boundary)).getString(), column + 16, row, width / 2 - 18, 0xFFCDBFA5);
        }
    }

    /**
     * Head strokes run from the tip back to 65% of the shaft and out 25% of its length to each
     * side, so the head scales with the arrow.
     */
    private static void arrow(Paint p, double x, double y, double dx, double dy, int color) {
        p.line(x, y, x + dx, y + dy, color);
        p.line(x + dx, y + dy, x + dx * .65 - dy * .25, y + dy * .65 + dx * .25, color);
        p.line(x + dx, y + dy, x + dx * .65 + dy * .25, y + dy * .65 - dx * .25, color);
    }

    /** Hover readout lines for one map cell. */
    public static List<Readout.Line> lines(PlanetMap map, int x, int y) {
        TectonicModel.Plate plate = map.plateAt(x, y);
        if (plate == null) return List.of(new Readout.Line(tr("unavailable"), 0));
        List<Readout.Line> out = new ArrayList<>();
        out.add(new Readout.Line(tr("plate_type", name(plate), tr("type." + id(plate.type()))), MapLayer.TECTONICS.accent()));
        // A boundary cell names its one neighbour; an interior cell lists every plate adjacent to
        // its plate instead.
        var other = map.neighborAt(x, y);
        var kind = map.boundaryAt(x, y);
        if (other != null) out.add(new Readout.Line(tr("neighbor", name(other), tr("type." + id(other.type()))), 0));
        if (other == null) {
            var named = neighbors(map, plate.index());
            if (!named.isEmpty()) {
                MutableComponent names = Component.empty();
                for (var neighbor : named) {
                    if (!names.getString().isEmpty()) names.append(", ");
                    names.append(name(neighbor));
                }
                out.add(new Readout.Line(tr("neighbors", names), 0));
            }
        }
        out.add(new Readout.Line(tr("boundary." + id(kind)), boundaryColor(kind)));
        var lower = map.subductingAt(x, y);
        if (kind == TectonicModel.Boundary.SUBDUCTION && lower != null && other != null) {
            // The overriding plate is whichever of the two is not subducting.
            var upper = lower.index() == plate.index() ? other : plate;
            out.add(new Readout.Line(tr("subducts", name(lower), name(upper)), boundaryColor(kind)));
        }
        out.add(new Readout.Line(tr("effect." + id(kind)), 0));
        return out;
    }

    /**
     * Adjacency per plate index, valid for neighborsFor; each row holds plates in index order.
     */
    private static List<List<TectonicModel.Plate>> adjacency = List.of(); private static PlanetMap neighborsFor;
    private static List<TectonicModel.Plate> neighbors(PlanetMap map, int plate) {
        if (map.tectonics == null) return List.of();
        if (neighborsFor != map) { // compact adjacency, built once per map instead of per pointer move
            int count = map.tectonics.plates().size(); boolean[][] seen = new boolean[count][count];
            for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) {
                // Plate indices must lie in 0..count-1, as they index the matrix and the list;
                // pairs are marked both ways so the table stays symmetric.
                int a = map.plateAt(x, y).index(), b = map.plateAt(x + 1, y).index(), c = map.plateAt(x, y + 1).index();
                if (a != b) seen[a][b] = seen[b][a] = true; if (a != c) seen[a][c] = seen[c][a] = true;
            }
            var out = new ArrayList<List<TectonicModel.Plate>>();
            for (int a = 0; a < count; a++) { var row = new ArrayList<TectonicModel.Plate>(); for (int b = 0; b < count; b++) if (seen[a][b]) row.add(map.tectonics.plates().get(b)); out.add(List.copyOf(row)); }
            adjacency = List.copyOf(out); neighborsFor = map;
        }
        return adjacency.get(plate);
    }
    /**
     * Locale.ROOT keeps translation keys independent of the default locale's lowercasing rules.
     */
    private static String id(Enum<?> value) { return value.name().toLowerCase(Locale.ROOT); }

    /** Small cross-section sketch of the boundary; arrows make divergence distinct from transform slip. */
    public static void section(GuiGraphicsExtractor g, Font font, PlanetMap map, int i, int j, int x, int y, int w) {
        var kind = map.boundaryAt(i, j);
        // Non-boundary cells get no panel; other cells get a 57 px panel with a title.
        if (kind == TectonicModel.Boundary.NONE) return;
        Ui.plate(g, x, y, w, 57, 0xFF231F1B, true);
        Ui.ticker(g, font, tr("section").getString(), x + 5, y + 4, w - 10, 0xFFA0937D);
        Paint p = new GuiPaint(g, font);
        var a = map.plateAt(i, j); var b = map.neighborAt(i, j); var lower = map.subductingAt(i, j);
        // Panel and title are already drawn, so a missing plate leaves an empty panel.
        if (a == null || b == null) return; // nothing to draw without both plates
        // Swaps so the subducting plate, when known, is a and is drawn on the left.
        if (lower != null && lower.index() == b.index()) { var t = a; a = b; b = t; }
        int cx = x + w / 2, cy = y + 29, aColor = 0xFF000000 | color(a), bColor = 0xFF000000 | color(b);
        p.fill(x + 8, cy, cx - 3, cy + 5, aColor); p.fill(cx + 3, cy, x + w - 8, cy + 5, bColor);
        if (kind == TectonicModel.Boundary.SUBDUCTION) { // slab under the overriding leading edge
            // 21 overlapping 2 x 5 px steps drop half a pixel each, showing the left plate's slab
            // sinking under the centre, with both plates' arrows converging on it.
            for (int d = 0; d < 21; d++) p.fill(cx - 4 + d, cy + d / 2, cx - 2 + d, cy + d / 2 + 5, aColor);
            arrow(p, x + 15, cy - 5, 14, 0, aColor); arrow(p, x + w - 15, cy - 5, -14, 0, bColor);
        } else if (kind == TectonicModel.Boundary.COLLISION) { p.line(cx - 13, cy, cx, cy - 12, aColor); p.line(cx, cy - 12, cx + 13, cy, bColor); }
        else if (kind == TectonicModel.Boundary.DIVERGENT) { arrow(p, cx - 8, cy - 6, -14, 0, aColor); arrow(p, cx + 8, cy - 6, 14, 0, bColor); arrow(p, cx, cy + 17, 0, -14, boundaryColor(kind)); }
        else { arrow(p, cx - 8, cy + 12, 0, -18, aColor); arrow(p, cx + 8, cy - 6, 0, 18, bColor); }
        p.text(name(a).getString(), x + 8, y + 46, 0xFFF1E6D0); String right = name(b).getString(); p.text(right, x + w - 8 - p.width(right), y + 46, 0xFFF1E6D0);
    }
}
