package com.melnevex.core.client.vein;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.vein.VeinPlan;
import com.melnevex.core.vein.VeinPlanner;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

// Every picture the Vein Miner draws: the pickaxe mark and the isometric shape models,
// which shapes to draw and in what colour.
final class VeinArt {
    static final int ORE = 0xFFFFC34A;
    static final int FIRST = 0xFFFFF0C8;
    static final int STOP = 0xFFFF4D4D;
    static final int DRAWN_REACH = 5;
    static final int FIRST_WAVE = -1;
    static final int ROCK = 0x80000000; // wave of the rock drawn under stairs
    private static final int STONE = 0xFF77716A;

    // A model is a shape's full picture: the reach it draws and the blocks it draws in.
    // cut marks it as the slice of a longer one.
    record Model(List<Cube> cubes, int waves, boolean cut) {}

    record Cube(int x, int y, int z, int wave) {} // wave -1 is the block struck

    private static final Map<String, Model> MODELS = new HashMap<>();
    private static final Set<BlockPos> VEIN = Set.of(
            new BlockPos(0, 0, 0), new BlockPos(1, 0, 0), new BlockPos(0, 1, 0),
            new BlockPos(1, 1, -1), new BlockPos(-1, 0, 1), new BlockPos(2, 1, -1),
            new BlockPos(0, -1, 1), new BlockPos(-1, -1, 2), new BlockPos(2, 2, -2),
            new BlockPos(1, -1, 0));
    private static final float COS30 = 0.866f;
    static final int STILL = 0x80000001; // no wave is breaking

    private VeinArt() {}

    // The pickaxe mark: a handle at 45°, a head, two chips.
    static void pickaxe(GuiGraphicsExtractor g, float cx, float cy, int c) {
        float hx = cx - 6.5f, hy = cy + 6.5f;
        double h = -Math.PI / 4;
        g.pose().pushMatrix();
        g.pose().translate(hx, hy);
        g.pose().rotate((float) h);
        Ui.fillF(g, 0, -1.1f, 13.2f, 1.1f, c);
        g.pose().popMatrix();
        Ui.arc(g, hx, hy, 12.2f, 15.2f, h - 0.66, h + 0.66, c);
        Ui.fillF(g, cx + 5.5f, cy - 7.5f, cx + 7.0f, cy - 6.0f, c);
        Ui.fillF(g, cx + 7.5f, cy - 4.5f, cx + 8.5f, cy - 3.5f, c);
    }

    // The shape as the real planner lays it out against a fixed sample vein, so the
    // picture follows the rules. Distance shapes draw at most DRAWN_REACH blocks.
    static Model model(VeinShape shape, int reach, int width) {
        boolean line = shape.reach == VeinShape.Reach.DISTANCE;
        // Only distance shapes carry a drawn reach; every other shape shares the key value 0, so
        // reach changes never rebuild their model.
        int shown = line ? Math.min(reach, DRAWN_REACH) : 0;
        // A reach of 9 draws 5 blocks and marks the model cut; a reach of 3 draws 3 and is not
        // cut.
        boolean cut = line && reach > shown;
        // Models are cached per shape, drawn reach, width and cut, and built once per key; callers
        // share the returned model.
        return MODELS.computeIfAbsent(shape.id() + "/" + shown + "/" + width + "/" + cut,
                key -> build(shape, shown, width, cut));
    }

    private static Model build(VeinShape shape, int reach, int width, boolean cut) {
        BlockPos origin = BlockPos.ZERO;
        Direction face = switch (shape) {
            case DOWN -> Direction.UP;
            case UP -> Direction.DOWN;
            default -> Direction.SOUTH;
        };
        VeinPlanner.Site rock = new VeinPlanner.Site() {
            public VeinPlanner.Cell cell(BlockPos p) { return VeinPlanner.Cell.MINE; }
            public boolean fluid(BlockPos p) { return false; }
            public boolean sameVein(BlockPos p) { return VEIN.contains(p); }
        };
        // The shapeless shape counts blocks, so its reach is the sample vein's size and it draws
        // the whole vein.
        int drawnReach = shape == VeinShape.SHAPELESS ? VEIN.size() : reach; // it draws the one vein
        // Every cell reads as minable rock with no fluid, so the plan is limited only by the
        // settings, the sample vein and the 1024 cap.
        VeinPlan plan = VeinPlanner.plan(rock, origin, face, Direction.NORTH, 0,
                new VeinSettings(true, shape, drawnReach, width, true), 1024);
        List<Cube> cubes = new ArrayList<>();
        cubes.add(new Cube(0, 0, 0, FIRST_WAVE));
        for (VeinPlan.Ray ray : plan.rays())
            for (VeinPlan.Step step : ray.steps())
                for (BlockPos p : step.blocks()) cubes.add(new Cube(p.getX(), p.getY(), p.getZ(), step.wave()));
        if (shape == VeinShape.STAIRS_DOWN || shape == VeinShape.STAIRS_UP) {
            int dy = shape == VeinShape.STAIRS_DOWN ? -1 : 1;
            // Stone under the stairs uses Integer.MIN_VALUE as its wave, so draw() paints it grey
            // and it never lights or ghosts.
            for (int i = 0; i < reach; i++) cubes.add(new Cube(0, dy * i - 1, -i, Integer.MIN_VALUE));
        }
        // Paint by depth, not by wave, so nothing behind nearer rock ever draws on top of it.
        cubes.sort(Comparator.comparingInt((Cube c) -> c.x + c.y + c.z).thenComparingInt(c -> c.y));
        // The list is copied unmodifiable because the model sits in a shared cache.
        return new Model(List.copyOf(cubes), plan.waves(), cut);
    }

    // Where a model's cubes reach on screen, ahead of offsetting it into a box.
    static float[] bounds(Model model) {
        // Starts at the float extremes so the first corner sets every bound; an empty model
        // returns them unchanged.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Cube c : model.cubes())
            for (int dx = 0; dx <= 1; dx++)
                for (int dy = 0; dy <= 1; dy++)
                    for (int dz = 0; dz <= 1; dz++) {
                        float sx = sx(c.x + dx, c.z + dz), sy = sy(c.x + dx, c.y + dy, c.z + dz);
                        x0 = Math.min(x0, sx); y0 = Math.min(y0, sy);
                        x1 = Math.max(x1, sx); y1 = Math.max(y1, sy);
                    }
        return new float[]{x0, y0, x1, y1};
    }

    /**
     * Isometric x: one block along x or z moves 0.866 sideways, in opposite directions.
     */
    private static float sx(float x, float z) { return (x - z) * COS30; }
    /**
     * Isometric y: x and z each fall half a unit, height rises a full unit.
     */
    private static float sy(float x, float y, float z) { return (x + z) * 0.5f - y; }

    static void draw(GuiGraphicsExtractor g, Model model, int x, int y, int w, int h,
            float maxScale, int breaking, float alpha) {
        float[] b = bounds(model);
        // The scale fits both box sides but never exceeds maxScale, so small models are not blown
        // up.
        float s = Math.min(maxScale, Math.min(w / (b[2] - b[0]), h / (b[3] - b[1])));
        // Centres the scaled bounds in the box, then shifts by the bounds' minimum so the leftmost
        // point lands on the margin.
        float ox = x + (w - (b[2] - b[0]) * s) / 2 - b[0] * s;
        float oy = y + (h - (b[3] - b[1]) * s) / 2 - b[1] * s;
        for (Cube c : model.cubes()) {
            if (c.wave == Integer.MIN_VALUE) { cube(g, ox, oy, s, c.x, c.y, c.z, STONE, false, alpha); continue; }
            int base = c.wave == FIRST_WAVE ? FIRST : ORE;
            // Only with a wave breaking does its layer turn white; STILL never matches a real
            // wave.
            if (breaking != STILL && c.wave == breaking) base = 0xFFFFFFFF;
            // Waves before the breaking one are already mined and draw as ghosts; the struck
            // block, wave -1, ghosts once any later wave breaks.
            boolean ghost = breaking != STILL && c.wave < breaking;
            cube(g, ox, oy, s, c.x, c.y, c.z, base, ghost, alpha);
        }
    }

    // One cube as its three visible faces, each an ink quad with the fill inset inside it.
    // Breaking blocks shine whole; broken ones fade to a ghost.
    static void cube(GuiGraphicsExtractor g, float ox, float oy, float s, int x, int y, int z,
            int color, boolean ghost, float alpha) {
        int ink = Ui.alpha(0xFF0E0C0A, alpha * (ghost ? 0.3f : 1));
        int top = Ui.alpha(ghost ? 0xFF3A342C : color, alpha * (ghost ? 0.35f : 1));
        int left = Ui.alpha(Ui.shade(ghost ? 0xFF3A342C : color, 0.62f), alpha * (ghost ? 0.35f : 1));
        int right = Ui.alpha(Ui.shade(ghost ? 0xFF3A342C : color, 0.8f), alpha * (ghost ? 0.35f : 1));
        // The inset is at most 0.14 of a face, shrinking on large scales so the ink edge stays
        // about 1.1 pixels wide.
        float inset = Math.min(0.14f, 1.1f / Math.max(1, s));
        // Top, left and right faces are the only three visible from this view, so hidden faces are
        // never drawn.
        face(g, ox, oy, s, x, y + 1, z, 1, 0, 0, 0, 0, 1, ink, top, inset);
        face(g, ox, oy, s, x, y + 1, z + 1, 1, 0, 0, 0, -1, 0, ink, left, inset);
        face(g, ox, oy, s, x + 1, y + 1, z + 1, 0, 0, -1, 0, -1, 0, ink, right, inset);
    }

    private static void face(GuiGraphicsExtractor g, float ox, float oy, float s,
            float x, float y, float z, float ax, float ay, float az, float bx, float by, float bz,
            int ink, int fill, float inset) {
        quad(g, ox, oy, s, x, y, z, ax, ay, az, bx, by, bz, 0, 1, ink);
        quad(g, ox, oy, s, x, y, z, ax, ay, az, bx, by, bz, inset, 1 - inset, fill);
    }

    // Stretches a 64x64 fill through an affine transform onto the projected face,
    // swapping the edges when needed so the basis keeps its orientation.
    private static void quad(GuiGraphicsExtractor g, float ox, float oy, float s,
            float x, float y, float z, float ax, float ay, float az, float bx, float by, float bz,
            float from, float to, int color) {
        // Fully transparent colours are skipped; a faded ghost at alpha 0 draws nothing.
        if (color >>> 24 == 0) return;
        float px = ox + sx(x, z) * s, py = oy + sy(x, y, z) * s;
        float ux = sx(ax, az) * s, uy = sy(ax, ay, az) * s;
        float vx = sx(bx, bz) * s, vy = sy(bx, by, bz) * s;
        // A negative cross product means a mirrored basis; swapping u and v keeps the face filling
        // the same area with the orientation fill needs.
        if (ux * vy - uy * vx < 0) { float t; t = ux; ux = vx; vx = t; t = uy; uy = vy; vy = t; }
        g.pose().pushMatrix();
        g.pose().mul(new Matrix3x2f(ux / 64f, uy / 64f, vx / 64f, vy / 64f, px, py));
        // Inset 0.14 maps to 9..55 of the 64-unit square the transform stretches.
        int a = Math.round(from * 64), b = Math.round(to * 64);
        g.fill(a, a, b, b, color);
        g.pose().popMatrix();
    }
}
