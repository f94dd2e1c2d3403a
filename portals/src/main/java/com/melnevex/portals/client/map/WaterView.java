/*
 * Renders and describes water on the world map from two WaterMap grids: a static atlas with each
 * point's water kind, ground, surface and flood levels, and an optional live map adding observed
 * currents, waves, flooding and tsunami flags. color ranks one sample pair into a color, colors
 * applies it over the planet grid with hillshade, paint draws current arrows and wave crests on a
 * screen-space grid, and lines builds the hover readout. Active tsunami events are summarised by
 * alert and marked by paintEvents.
 */
package com.melnevex.portals.client.map;

import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.map.WaterMap;
import com.melnevex.portals.water.WaterWaves;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Water map drawing and descriptions. */
public final class WaterView {
    public static final int RIVER = 0xFF38B7D0;
    public static final int LAKE = 0xFF3D88BE;
    public static final int OCEAN = 0xFF25496A;
    public static final int RISK = 0xFFBA9957;
    public static final int FLOOD = 0xFFE68B38;
    public static final int TSUNAMI = 0xFFEC465C;

    private WaterView() {}

    public static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.world_map.water." + key, args);
    }

    /** Count of active events plus the newest one's origin and age. */
    public record Alert(int events, double originX, double originZ, long ageSeconds) {}

    /**
     * Counts active events and keeps the latest start; age is ticks / 20, so a start at 600 seen
     * at 1200 is 30 s old. Returns null when none is active.
     */
    public static @Nullable Alert alert(List<WaterWaves.Tsunami> events, long now) {
        WaterWaves.Tsunami newest = null; int active = 0;
        for (var event : events) {
            if (!event.active(now)) continue;
            active++;
            if (newest == null || event.startTick() > newest.startTick()) newest = event;
        }
        return newest == null ? null : new Alert(active, newest.originX(), newest.originZ(), (now - newest.startTick()) / 20);
    }

    /** Diamond markers at the origin of every active event. */
    public static void paintEvents(Paint p, MapView v, List<WaterWaves.Tsunami> events, long now) {
        for (var event : events) {
            if (!event.active(now)) continue;
            // Each wrapped copy of the origin gets a diamond reaching 9 px from centre around a
            // white exclamation mark.
            LayerPainter.eachCopy(v, event.originX(), event.originZ(), (sx, sy) -> {
                p.line(sx, sy - 9, sx + 9, sy, TSUNAMI); p.line(sx + 9, sy, sx, sy + 9, TSUNAMI);
                p.line(sx, sy + 9, sx - 9, sy, TSUNAMI); p.line(sx - 9, sy, sx, sy - 9, TSUNAMI);
                p.text("!", sx - p.width("!") / 2, sy - 4, 0xFFFFFFFF);
            });
        }
    }

    /**
     * Priority: live tsunami, then observed flooding over 0.05 deep, then atlas kind (1 river, 2
     * lake, 3 ocean), then floodplain or dry. Live cases need water more than 1 above ground,
     * except a tsunami over atlas water.
     */
    public static int color(WaterMap.Sample base, WaterMap.@Nullable Sample live) {
        if (live != null && live.tsunami() && (base.wet() || live.surface() > base.ground() + 1)) return TSUNAMI;
        if (live != null && live.observed() && live.floodDepth() > .05 && live.surface() > base.ground() + 1) return FLOOD;
        if (base.kind() == 1) return RIVER;
        if (base.kind() == 2) return LAKE;
        if (base.kind() == 3) return OCEAN;
        return base.floodplain() ? RISK : 0xFF646B55;
    }

    /** Per-cell water colors shaded by the map's hillshade. */
    public static int[] colors(PlanetMap map, WaterMap atlas, @Nullable WaterMap live) {
        int[] out = new int[map.width * map.height];
        float[] shade = Overlays.hillshade(map);
        for (int y = 0; y < map.height; y++) for (int x = 0; x < map.width; x++) {
            // Samples each cell centre in blocks: width 512 and blocksX 8192 put cell 10 at bx =
            // 10.5 * 16 = 168.
            double bx = (x + .5) * map.blocksX / map.width, bz = (y + .5) * map.blocksZ / map.height;
            int color = color(atlas.at(bx, bz), live == null ? null : live.at(bx, bz));
            // Alpha is stripped before hillshade scaling and restored after.
            out[y * map.width + x] = 0xFF000000 | Palette.scale(color & 0xFFFFFF, shade[y * map.width + x]);
        }
        return out;
    }

    /** Current arrows and live wave crests on a screen-space grid. */
    public static void paint(Paint p, MapView v, WaterMap atlas, @Nullable WaterMap live) {
        // Aims at about 650 points, never under 42 px apart: 1920 x 1080 gives ceil(sqrt(3190)) =
        // 57 px, while 800 x 600 gives 28, raised to 42.
        int spacing = Math.max(42, (int) Math.ceil(Math.sqrt((double) v.width() * v.height() / 650.0)));
        for (int sy = v.top() + spacing / 2; sy < v.bottom(); sy += spacing)
        for (int sx = v.left() + spacing / 2; sx < v.right(); sx += spacing) {
            double bx = v.blockX(sx), bz = v.blockZ(sy);
            var base = atlas.at(bx, bz); var overlay = live == null ? null : live.at(bx, bz);
            // Dry atlas points are skipped unless live flooding stands more than 1 above ground.
            if (!base.wet() && (overlay == null || overlay.floodDepth() <= 0 || overlay.surface() <= base.ground() + 1)) continue;
            // Live currents are used only where the live kind agrees with the atlas.
            var current = overlay == null || overlay.kind() != base.kind() ? base : overlay;
            double speed = Math.hypot(current.currentX(), current.currentZ());
            if (speed > .001) {
                // Fixed 0.55 length without live data; otherwise speed * 4 clamped to 0.2..1.
                double length = live == null ? .55 : Math.clamp(speed * 4, .2, 1);
                LayerPainter.arrow(p, sx, sy, current.currentX() / speed * length, current.currentZ() / speed * length, 0xFFE5F5F6);
            }
            if (overlay != null && base.wet() && overlay.kind() == base.kind() && Math.abs(overlay.waveHeight()) >= .1) {
                // One zigzag per unit of wave height, rounded up and capped at 3, stacked 3 px
                // apart: height 1.4 gives 2 crests.
                int crests = Math.clamp((int) Math.ceil(Math.abs(overlay.waveHeight())), 1, 3);
                for (int i = 0; i < crests; i++) {
                    int y = sy + 10 + i * 3, ink = overlay.tsunami() ? TSUNAMI : 0xFFACDBE4;
                    p.line(sx - 6, y + 1, sx - 3, y - 1, ink); p.line(sx - 3, y - 1, sx + 1, y + 1, ink); p.line(sx + 1, y + 1, sx + 5, y - 1, ink);
                }
            }
        }
    }

    public static List<Readout.Line> lines(@Nullable WaterMap atlas, @Nullable WaterMap live, double x, double z, long age) {
        List<Readout.Line> out = new ArrayList<>(); int accent = MapLayer.WATER.accent();
        if (atlas == null) { out.add(new Readout.Line(tr("waiting"), accent)); return out; }
        var base = atlas.at(x, z);
        String kind = base.kind() == 1 ? "river" : base.kind() == 2 ? "lake" : base.kind() == 3 ? "ocean" : base.floodplain() ? "floodplain" : "dry";
        out.add(new Readout.Line(tr(kind), accent));
        // Depth is surface minus ground minus 1, floored at 0.
        if (base.wet()) out.add(new Readout.Line(tr("depth", one(Math.max(0.0, base.surface() - base.ground() - 1.0))), accent));
        if (base.floodplain()) out.add(new Readout.Line(tr("risk", Math.max(0, base.floodLevel() - base.ground() - 1)), RISK));
        if (live == null) { out.add(new Readout.Line(tr("waiting_live"), accent)); return out; }
        var sample = live.at(x, z);
        out.add(new Readout.Line(tr("sampled", Math.round((double) live.blocksX / live.width), Math.max(0L, age / 20)), 0));
        if (!sample.observed()) out.add(new Readout.Line(tr("unobserved"), 0));
        // When live and atlas kinds disagree the readout stops before current, wave and flood
        // lines.
        if (sample.kind() != base.kind()) { out.add(new Readout.Line(tr("coarse"), 0)); return out; }
        double speed = Math.hypot(sample.currentX(), sample.currentZ());
        if (sample.wet()) {
            // 0 degrees points toward -Z and 90 toward +X; adding 360 before the modulo maps
            // atan2's negatives into 0..360, so a current of (-1, 0) reads 270.
            double angle = (Math.toDegrees(Math.atan2(sample.currentX(), -sample.currentZ())) + 360) % 360;
            out.add(new Readout.Line(tr("current", one(speed * 20), Math.round(angle)), accent));
            out.add(new Readout.Line(tr("waves", one(sample.waveHeight())), accent));
        }
        if (sample.observed() && sample.floodDepth() > .05) out.add(new Readout.Line(tr("flood", one(sample.floodDepth())), FLOOD));
        if (sample.tsunami()) out.add(new Readout.Line(tr("tsunami"), TSUNAMI));
        return out;
    }

    /**
     * Locale.ROOT keeps a period as the decimal mark whatever the default locale.
     */
    private static String one(double value) { return String.format(Locale.ROOT, "%.1f", value); }
}
