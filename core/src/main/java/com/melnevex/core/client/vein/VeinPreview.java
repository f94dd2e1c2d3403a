package com.melnevex.core.client.vein;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.vein.VeinHands;
import com.melnevex.core.vein.VeinOutline;
import com.melnevex.core.vein.VeinPlan;
import com.melnevex.core.vein.VeinPlanner;
import com.melnevex.core.vein.VeinRules;
import com.melnevex.core.vein.VeinSettings;
import com.melnevex.core.vein.VeinShape;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractBlockOutlineRenderStateEvent;

import org.jspecify.annotations.Nullable;

/** Client-side preview of the vein under the crosshair, re-planned when the target changes or every few ticks. */
final class VeinPreview {

    /** Reason for the current preview state. */
    enum Why { NONE, SHOWN, TOOL, SNEAK }

    /** Ticks between re-plans of an unchanged target. */
    private static final int REFRESH_TICKS = 10;

    /** Outline colour. */
    private static final int EDGE = 0xFFFFC34A;
    private static final int GHOST = Ui.withAlpha(EDGE, 112);
    private static final int WASH = Ui.withAlpha(EDGE, 38);
    private static final int BAND = Ui.withAlpha(0xFFFFF0C8, 70);
    /** Colour of blocks where the vein stops. */
    private static final int STOP = 0xFFFF4D4D;
    private static final int STOP_FILL = Ui.withAlpha(STOP, 64);

    private static final int FLUID = 0xFF5FB8FF;
    private static final int FLUID_FILL = Ui.withAlpha(FLUID, 64);

    /** Everything about a target that has to stay the same for the last plan to still hold. */
    private record Key(BlockPos pos, Direction face, Direction facing, BlockPos feet,
                       BlockState state, Item item, int parts,
                       VeinSettings settings, boolean sneaking) {}

    /**
     * Shared by the tick and the outline event on the client; tick replaces it whole, and draw
     * reads it once into a local so one frame never sees two different plans.
     */
    private static @Nullable Shown shown;
    /**
     * Last target that was planned; null forces the next tick to re-plan.
     */
    private static @Nullable Key key;
    /**
     * Ticks since the last plan of an unchanged key, reset to zero on every re-plan.
     */
    private static int age;
    private static Why why = Why.NONE;

    /** A planned vein ready to draw. */
    record Shown(ClientLevel level, VeinPlan plan, List<VeinOutline.Edge> edges,
                 List<VeinOutline.Face> faces, List<List<BlockPos>> waves,
                 boolean worn, boolean fall, long since) {}

    private VeinPreview() {}

    /** The current preview, or null. */
    static @Nullable Shown shown() {
        return shown;
    }

    /** Why the last tick did or did not show a preview. */
    static Why why() {
        return why;
    }

    /**
     * Drops the preview and the key, so the next valid target always re-plans at once.
     */
    static void clear() {
        shown = null;
        key = null;
        why = Why.NONE;
    }

    static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        VeinSettings settings = VeinConfig.current();

        if (player == null || level == null || !settings.enabled() || player.isSpectator()
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            clear();
            return;
        }
        ItemStack held = player.getMainHandItem();
        // Nothing to preview without a tool in the main hand or a mining hand.
        if (held.get(DataComponents.TOOL) == null && VeinHands.of(player) == null) {
            clear();
            return;
        }

        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // The item components go in as a hash, so a change of damage or enchantment on the same
        // item counts as a new target.
        Key now = new Key(pos, hit.getDirection(), player.getDirection(),
                player.blockPosition(), state,
                held.getItem(), held.getComponents().hashCode(), settings, player.isShiftKeyDown());
        // age only grows while the key holds; with REFRESH_TICKS 10 an unchanged target re-plans
        // on every tenth tick.
        if (now.equals(key) && ++age < REFRESH_TICKS) {
            return;
        }
        // Computed before key is overwritten; it decides below whether the animation restarts.
        boolean moved = !now.equals(key);
        key = now;
        age = 0;

        if (!VeinRules.canStart(player, level, pos, state, settings)) {
            // The key is kept, so a refused target is not rechecked until it changes or the
            // refresh timer runs out.
            shown = null;
            // Tell the screen why nothing is shown.
            why = settings.sneakSingle() && player.isShiftKeyDown() ? Why.SNEAK
                    : VeinRules.properTool(player, level, pos, state) ? Why.NONE : Why.TOOL;
            return;
        }
        VeinPlan plan = VeinRules.plan(player, level, pos, state, hit.getDirection(), settings);

        List<BlockPos> blocks = plan.blocks();
        List<List<BlockPos>> waves = new ArrayList<>();
        // One list per wave index up front, so each step's wave must lie in 0 to plan.waves()
        // minus 1.
        for (int w = 0; w < plan.waves(); w++) {
            waves.add(new ArrayList<>());
        }
        for (VeinPlan.Ray ray : plan.rays()) {
            for (VeinPlan.Step step : ray.steps()) {
                waves.get(step.wave()).addAll(step.blocks());
            }
        }
        // Worn: a tool budget below the planner's cap cut the vein short.
        int budget = VeinRules.budget(player, false, state);
        boolean worn = plan.limited()
                && budget < VeinPlanner.maxBlocks(VeinRules.reachScale(player))
                && plan.count() >= budget;

        // A downward vein right under the player's feet: mining it drops them.
        boolean fall = settings.shape() == VeinShape.DOWN && plan.count() > 2
                && standsOn(player, pos, settings.width());

        // Keep the animation's start when only the refresh timer re-planned.
        long since = !moved && shown != null ? shown.since() : System.nanoTime();
        // Edges and faces are built once here per plan, not once per frame in draw.
        shown = new Shown(level, plan, VeinOutline.edges(blocks), VeinOutline.faces(blocks), waves,
                worn, fall, since);
        why = Why.SHOWN;
    }

    static void draw(ExtractBlockOutlineRenderStateEvent event) {
        Shown s = shown;
        // Only drawn while the game outlines the plan's origin block, and only in the level it was
        // planned for.
        if (s == null || event.getLevel() != s.level() || !event.getBlockPos().equals(s.plan().origin())) {
            return;
        }
        boolean calm = ConditionConfig.reducedMotion();
        try {
            // Faces breathe between 75 % and 125 % of the wash alpha.
            float breathe = calm ? 0.5F : Ui.pulse(2.4F);
            // Example: breathe 0 gives 0.75 of WASH, breathe 1 gives 1.25; the reduced-motion
            // value 0.5 holds it at exactly WASH.
            int wash = Ui.alpha(WASH, 0.75F + 0.5F * breathe);
            for (VeinOutline.Face f : s.faces()) {
                rect(f, wash);
            }
            for (VeinOutline.Edge e : s.edges()) {
                // Each edge is drawn twice: a faint copy on top of everything shows through
                // blocks, then the full colour at normal depth.
                Gizmos.line(start(e), end(e), GHOST, 1.5F).setAlwaysOnTop();
            }
            for (VeinOutline.Edge e : s.edges()) {
                Gizmos.line(start(e), end(e), EDGE, 2.5F);
            }
            if (!calm && !s.waves().isEmpty()) {
                int n = s.waves().size();
                // One sweep through the waves, at most 0.09 s each and 1.5 s in all, then a 1.1 s pause.
                float step = Math.min(0.09F, 1.5F / n);
                // Example: 30 waves give step 0.05 s, a 1.5 s sweep and a 2.6 s loop; 10 waves
                // give 0.09 s each, 0.9 s and 2.0 s.
                float t = ((System.nanoTime() - s.since()) / 1.0e9F) % (n * step + 1.1F);
                // -1 marks the pause, when no wave is lit.
                int lit = t < n * step ? (int) (t / step) : -1;
                if (lit >= 0) {
                    for (BlockPos p : s.waves().get(lit)) {
                        // Inflated slightly so the band sits outside the block faces.
                        Gizmos.cuboid(new AABB(p).inflate(0.01), GizmoStyle.fill(BAND)).setAlwaysOnTop();
                    }
                }
            }
            // Stops get a frame and a fill: blue for fluids, red for everything else.
            for (VeinPlan.Stop stop : s.plan().stops()) {
                GizmoStyle style = stop.fluid()
                        ? GizmoStyle.strokeAndFill(FLUID, 2.5F, FLUID_FILL)
                        : GizmoStyle.strokeAndFill(STOP, 2.5F, STOP_FILL);
                // Inflated by less than the wave bands, so the two do not sit on the same surface.
                Gizmos.cuboid(new AABB(stop.pos()).inflate(0.006), style).setAlwaysOnTop();
            }
        } catch (IllegalStateException ignored) {
            // Drawing is not possible right now; skip this frame.
        }
    }

    private static Vec3 start(VeinOutline.Edge e) {
        return new Vec3(e.x(), e.y(), e.z());
    }

    private static Vec3 end(VeinOutline.Edge e) {
        return switch (e.axis()) {
            case X -> new Vec3(e.x() + e.length(), e.y(), e.z());
            case Y -> new Vec3(e.x(), e.y() + e.length(), e.z());
            case Z -> new Vec3(e.x(), e.y(), e.z() + e.length());
        };
    }

    /**
     * The face {@link VeinOutline} described, laid in the world on its side of
     * the block and raised a hair against z-fighting.
     */
    private static void rect(VeinOutline.Face f, int color) {
        Direction side = f.side();
        double lift = 0.004;
        // Faces on the positive side sit at the block's far boundary (coordinate plus 1); the lift
        // pushes both sides outward.
        double n = coord(f, side.getAxis()) + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 1 + lift : -lift);
        Direction.Axis run = f.run();
        Direction.Axis other = otherAxis(side.getAxis(), run);
        double r0 = coord(f, run);
        double r1 = r0 + f.length();
        double o0 = coord(f, other);
        // A face spans length blocks along its run and exactly one block across.
        double o1 = o0 + 1.0;
        // Corners in order around the perimeter.
        Vec3 c00 = point(side.getAxis(), n, run, r0, other, o0);
        Vec3 c10 = point(side.getAxis(), n, run, r1, other, o0);
        Vec3 c11 = point(side.getAxis(), n, run, r1, other, o1);
        Vec3 c01 = point(side.getAxis(), n, run, r0, other, o1);
        Gizmos.rect(c00, c10, c11, c01, GizmoStyle.fill(color));
    }

    private static double coord(VeinOutline.Face f, Direction.Axis axis) {
        return switch (axis) {
            case X -> f.x();
            case Y -> f.y();
            case Z -> f.z();
        };
    }

    /** The axis that is neither {@code a} nor {@code b}. */
    private static Direction.Axis otherAxis(Direction.Axis a, Direction.Axis b) {
        for (Direction.Axis axis : Direction.Axis.values()) {
            if (axis != a && axis != b) {
                return axis;
            }
        }
        // Reached only when a and b are the same axis.
        throw new IllegalArgumentException(a + " " + b);
    }

    /**
     * Builds a point from three axis and value pairs given in any order; each axis should appear
     * once.
     */
    private static Vec3 point(Direction.Axis a, double av, Direction.Axis b, double bv,
                              Direction.Axis c, double cv) {
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < 3; i++) {
            Direction.Axis axis = i == 0 ? a : i == 1 ? b : c;
            double v = i == 0 ? av : i == 1 ? bv : cv;
            switch (axis) {
                case X -> x = v;
                case Y -> y = v;
                case Z -> z = v;
            }
        }
        return new Vec3(x, y, z);
    }

    /** Whether the player stands right on the vein's top face. */
    private static boolean standsOn(LocalPlayer player, BlockPos top, int width) {
        // The feet must be exactly one block above the vein's top.
        if (player.getBlockY() != top.getY() + 1) {
            return false;
        }
        // Example: width 3 gives r 1, a test span from x minus 1 to x plus 2; width 1 gives just
        // the one block.
        int r = width / 2;
        AABB box = player.getBoundingBox();
        // Strict comparisons: a box only touching the span's edge does not count as standing on
        // it.
        return box.maxX > top.getX() - r && box.minX < top.getX() + r + 1
                && box.maxZ > top.getZ() - r && box.minZ < top.getZ() + r + 1;
    }
}
