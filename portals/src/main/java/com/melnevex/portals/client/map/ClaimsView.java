package com.melnevex.portals.client.map;

import com.melnevex.core.claim.ClaimMath;
import com.melnevex.portals.map.MapClaims;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Client painting and reading of the claims overlay: a wash per claimed chunk in the
 * party colour at an alpha scaled by the protection percent, a rim ring for contested
 * chunks, and readout lines.
 */
public final class ClaimsView {
    private ClaimsView() {}

    private static final int ALPHA_MIN = 48;
    private static final int ALPHA_MAX = 160;

    public static Component tr(String key, Object... args) {
        return Component.translatable("melnevex_portals.world_map.claims." + key, args);
    }

    /** Solid party colour; the player's own non-team claims use a fixed colour. */
    public static int color(MapClaims.Holder h) {
        // Alpha is forced opaque on the party colour; only own non-team claims use the fixed gold.
        return h.mine() && !h.team() ? 0xFFFFB319 : 0xFF000000 | h.color();
    }

    /** Wash colour: the alpha scaled by the protection percent. */
    static int tint(MapClaims.Holder h, int percent) {
        int alpha = ALPHA_MIN
                + (ALPHA_MAX - ALPHA_MIN) * Math.clamp(percent, 0, 100) / 100;
        return (alpha << 24) | (color(h) & 0x00FFFFFF);
    }

    public static void paint(Paint p, MapView v, MapClaims.View view) {
        double size = 16.0 * v.scale();
        boolean tiny = size < 2;
        // The set is made only for tiny cells; elsewhere it stays null and is never read.
        Set<Long> drawn = tiny ? new HashSet<>() : null;
        // Cells repeat with the world, so every screen copy of each one within reach
        // is painted rather than only the copy the viewport centre falls in.
        double left = v.blockX(v.left()) - 16;
        double right = v.blockX(v.right());
        double top = v.blockZ(v.top()) - 16;
        double bottom = v.blockZ(v.bottom());
        for (MapClaims.Cell c : view.cells()) {
            MapClaims.Holder h = view.parties().get(c.holder());
            int fill = tint(h, c.percent());
            int outline = c.contested() && c.contender() >= 0
                    ? color(view.parties().get(c.contender())) : 0;
            // Where a cell is smaller than a pixel, each pixel is painted once.
            double bx = Math.floorMod(c.x() * 16L, (long) v.blocksX());
            double bz = Math.floorMod(c.z() * 16L, (long) v.blocksZ());
            double firstX = bx + v.blocksX() * Math.ceil((left - bx) / v.blocksX());
            double firstZ = bz + v.blocksZ() * Math.ceil((top - bz) / v.blocksZ());
            for (double x = firstX; x <= right; x += v.blocksX()) {
                for (double z = firstZ; z <= bottom; z += v.blocksZ()) {
                    int x0 = (int) Math.floor(v.screenX(x));
                    int z0 = (int) Math.floor(v.screenY(z));
                    // Each cell is at least one pixel wide and tall, even when the scale makes it
                    // narrower.
                    int x1 = Math.max(x0 + 1, (int) Math.floor(v.screenX(x + 16)));
                    int z1 = Math.max(z0 + 1, (int) Math.floor(v.screenY(z + 16)));
                    if (x1 <= v.left() || x0 >= v.right() || z1 <= v.top() || z0 >= v.bottom()) {
                        continue;
                    }
                    // x0 fills the high 32 bits and z0 the low 32, masked so a negative z0 does
                    // not spill into x0.
                    if (tiny && !drawn.add(((long) x0 << 32) | (z0 & 0xFFFFFFFFL))) {
                        continue;
                    }
                    p.fill(x0, z0, x1, z1, fill);
                    // The contender ring is a one-pixel frame just inside the border.
                    if (outline != 0 && size >= 4) {
                        p.fill(x0, z0, x1, z0 + 1, outline);
                        p.fill(x0, z1 - 1, x1, z1, outline);
                        p.fill(x0, z0 + 1, x0 + 1, z1 - 1, outline);
                        p.fill(x1 - 1, z0 + 1, x1, z1 - 1, outline);
                    }
                }
            }
        }
    }

    /** Index for the readout hit-test: made per snapshot, not per cursor move. */
    private static Map<Long, MapClaims.Cell> index = Map.of();
    private static MapClaims.@Nullable View indexed;
    private static int indexedW;
    private static int indexedH;

    /**
     * The cell under a block, with chunk coordinates wrapped to the tile so every
     * repeated copy finds the same cell.
     */
    private static MapClaims.@Nullable Cell at(MapClaims.View view, int tileChunksX, int tileChunksZ, double x, double z) {
        // Rebuilt only when the snapshot object or the tile size changes; identity, not equality,
        // is compared.
        if (view != indexed || tileChunksX != indexedW || tileChunksZ != indexedH) {
            Map<Long, MapClaims.Cell> made = new HashMap<>();
            for (MapClaims.Cell c : view.cells()) {
                // Cells landing on the same wrapped chunk overwrite one another; the last one
                // wins.
                made.put(ClaimMath.chunk(Math.floorMod(c.x(), tileChunksX),
                        Math.floorMod(c.z(), tileChunksZ)), c);
            }
            index = made;
            indexed = view;
            indexedW = tileChunksX;
            indexedH = tileChunksZ;
        }
        // Floor before the divide keeps negative blocks in the right chunk, then the result wraps
        // like the index keys.
        int cx = (int) Math.floorMod(Math.floorDiv((long) Math.floor(x), 16L), (long) tileChunksX);
        int cz = (int) Math.floorMod(Math.floorDiv((long) Math.floor(z), 16L), (long) tileChunksZ);
        return index.get(ClaimMath.chunk(cx, cz));
    }

    public static List<Readout.Line> lines(MapClaims.@Nullable View view, int blocksX, int blocksZ, double x, double z) {
        List<Readout.Line> out = new ArrayList<>();
        int accent = MapLayer.CLAIMS.accent();
        if (view == null) {
            out.add(new Readout.Line(tr("waiting"), accent));
            return out;
        }
        // Tile size in chunks is floored at 1 so floorMod never divides by zero.
        MapClaims.Cell c = at(view, Math.max(1, blocksX >> 4), Math.max(1, blocksZ >> 4), x, z);
        if (c == null) {
            out.add(new Readout.Line(tr("unclaimed"), 0));
            return out;
        }
        MapClaims.Holder h = view.parties().get(c.holder());
        out.add(new Readout.Line(tr("held", h.name(), c.percent()), 0));
        if (c.contender() >= 0) {
            MapClaims.Holder o = view.parties().get(c.contender());
            // A contender that has not contested yet is shown uncoloured.
            out.add(new Readout.Line(tr(c.contested() ? "contested" : "contender",
                    o.name(), c.contenderPct()), c.contested() ? color(o) : 0));
        }
        // Protected only while the holder is away and holds some percent.
        if (h.away() && c.percent() > 0) {
            out.add(new Readout.Line(tr("protected"), accent));
        } else {
            out.add(new Readout.Line(tr("owner_online"), 0));
        }
        return out;
    }
}
