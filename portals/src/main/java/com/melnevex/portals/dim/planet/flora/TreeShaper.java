package com.melnevex.portals.dim.planet.flora;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

/**
 * Deterministic tree synthesis into a {@link TreeVoxels} buffer.
 *
 * Given a species, its ground (solid shape, standing water and {@link Land}
 * morphology) and the local climate, grows a tree shaped by its site: it
 * leans off ledges and cliff lips, reaches toward open light and water, is
 * flagged by the wind, and roots along the slope.
 *
 * All randomness comes from the seed, either through the seeded stream or
 * through the position hash {@link #noise}, so the same inputs always grow
 * the same tree.
 *
 * Branches are drawn as voxel-stepped polylines that stop at the first cell
 * that is solid, outside {@link TreeVoxels} bounds or submerged.
 */
public final class TreeShaper {

    /** Golden angle — successive points spread with no clumping. */
    static final double GOLDEN = Math.PI * (3.0 - Math.sqrt(5.0));

    /** The grown tree: its voxels, trunk centreline, height, and whether it grew as krummholz. */
    public record Tree(TreeVoxels voxels, List<double[]> trunk, int height, boolean krummholz) {}

    /** Log ranks for twigs, limbs and the trunk. */
    private static final int TWIG = 1;
    private static final int LIMB = 2;
    private static final int TRUNK = 3;

    private final Species sp;
    private final Ground g;
    private final Land land;
    private final Climate climate;
    private final long seed;
    private final SplittableRandom rnd;
    private final TreeVoxels out;

    /** Tree height, crown radius, horizontal trunk centre offset, and crown base height. */
    private int height;
    private double radius;
    private double centre;
    private double crownBase;

    /** 1 for a single stem, 2 for a 2×2 trunk. */
    private int girth;

    /** Toward the light and away from the wind, each a unit vector. */
    private double lightX, lightZ, light;
    private double leeX, leeZ;

    /** Wind flagging, 0..1. */
    private double flag;

    /** 0.25..1 growth scale from warmth. */
    private double vigour;

    /** Size scale on height. */
    private final double size;
    /**
     * Whether any column near the tree holds standing water; when not, the
     * per-voxel water checks are skipped.
     */
    private final boolean water;

    private final List<double[]> trunk = new ArrayList<>();

    private TreeShaper(Species sp, Ground g, Climate climate, double size, long seed) {
        this.sp = sp;
        this.size = size;
        this.g = g;
        this.land = Land.read(g);
        this.climate = climate;
        this.seed = seed;
        this.rnd = new SplittableRandom(seed);
        // Only poplar picks a leaf variant; the others take variant 0 without
        // drawing from the stream.
        int variant = sp.wood() == Species.Wood.POPLAR ? rnd.nextInt(3) : 0;
        this.out = new TreeVoxels(sp, variant);
        // Column tops only: open water anywhere within 14 columns.
        boolean any = false;
        // This scan reads only column tops over a 29×29 area; if it finds no water, wet() never
        // calls g.wet for this tree.
        for (int z = -14; z <= 14 && !any; z++)
            for (int x = -14; x <= 14 && !any; x++)
                any = g.waterTop(x, z) > g.top(x, z);
        this.water = any;
    }

    /** Standing water for placement purposes, but only where this tree runs. */
    private boolean wet(int x, int y, int z) {
        return water && g.wet(x, y, z);
    }

    public static Tree grow(Species species, Ground ground, Climate climate, long seed) {
        return grow(species, ground, climate, 1.0, seed);
    }

    public static Tree grow(Species species, Ground ground, Climate climate, double size, long seed) {
        TreeShaper s = new TreeShaper(species, ground, climate, size, seed);
        boolean krummholz = s.build();
        return new Tree(s.out, List.copyOf(s.trunk), s.height, krummholz);
    }

    /** Returns true when the tree went krummholz. */
    private boolean build() {
        // cold is 1 at warmth ≤ 0 and 0 at warmth ≥ 3; for example warmth 1.5 gives 0.5.
        double warm = climate.warmth(), cold = Math.clamp((3.0 - warm) / 3.0, 0, 1);

        // Vigour rises linearly from 0.25 at warmth 0 to 1 at warmth 3 and stays at 1 above;
        // warmth below 0 still gives at least 0.25.
        vigour = warm >= 3.0 ? 1.0 : Math.max(0.25, 0.25 + 0.75 * warm / 3.0);
        double hMul = vigour * size;
        // A ledge tree stands much shorter, a cliff-lip tree a little shorter;
        // elsewhere relief and steep slopes cut the height.
        if (land.ledge()) hMul *= 0.45 + 0.2 * rnd.nextDouble();
        else if (land.lip()) hMul *= 0.85;
        else {
            hMul *= 1.0 - 0.25 * land.relief();
            // Slopes below about 30° leave height alone; steep slopes take off up to 30%, assuming
            // Land.smooth maps ≤0 to 0 and ≥1 to 1.
            hMul *= 1.0 - 0.3 * Land.smooth((land.slopeDeg() - 30.0) / 30.0);
        }
        double slope = Math.toRadians(land.slopeDeg());
        // Slopes open the light toward the downhill side.
        double open = Math.min(1.0, Math.sin(slope) * 1.6);
        double lx = land.downX() * open, lz = land.downZ() * open;
        // A cliff lip and nearby water add light from their direction.
        if (land.lip()) { lx += land.cliffX(); lz += land.cliffZ(); }
        if (land.waterDist() < 7.0) {
            // Water closer than 7 blocks adds light weighted 1 - dist/8, so 0 blocks gives 1 and
            // just under 7 gives about 0.125.
            double w = 1.0 - land.waterDist() / 8.0;
            lx += land.waterX() * w; lz += land.waterZ() * w;
        }
        light = Math.min(1.0, Math.hypot(lx, lz));
        // The unit vector is taken from the unclamped length while light itself is capped at 1;
        // with no net pull, +x is a placeholder weighted by light ≈ 0.
        lightX = light > 1e-6 ? lx / Math.hypot(lx, lz) : 1;
        lightZ = light > 1e-6 ? lz / Math.hypot(lx, lz) : 0;

        double speed = climate.windSpeed();
        // With no wind the lee direction defaults to +x; flag is then 0, so it only steers the
        // krummholz mat and root-free lee branches.
        leeX = speed > 1e-6 ? climate.windX() / speed : 1;
        leeZ = speed > 1e-6 ? climate.windZ() / speed : 0;
        double exposed = Math.max(0, land.relief()) * (land.lip() ? 0.5 : 1.0);
        // Wind speed is capped at 1 before weighting, so flag reaches 1 only with strong wind plus
        // exposure or cold.
        flag = Math.clamp(Math.min(1.0, speed) * (0.7 * exposed + 0.8 * cold), 0, 1);

        // Hardy species in the cold grow as krummholz.
        if (warm < 0.4 && sp.hardy()) { krummholz(warm); out.pruneFarLeaves(); return true; }

        // The 0.8 power skews the draw slightly toward taller trees within the species range.
        double u = Math.pow(rnd.nextDouble(), 0.8);
        height = (int) Math.round((sp.minHeight() + (sp.maxHeight() - sp.minHeight()) * u)
                * hMul * (0.92 + 0.16 * rnd.nextDouble()));
        // Every normal tree is at least 3 tall, which conifer and leader loops need for a crown
        // above base 1.
        height = Math.max(3, height);
        // Tall enough trees of species that allow it get a 2×2 trunk.
        girth = sp.thickFrom() > 0 && height >= sp.thickFrom() ? 2 : 1;
        centre = girth == 2 ? 1.0 : 0.5;
        radius = Math.min(7.5, Math.max(1.5, height * sp.width() / 2.0));

        growTrunk();
        switch (sp.form()) {
            case CONIFER -> conifer();
            case LEADER -> leader();
            case SPREADING -> spreading();
            case UMBRELLA -> umbrella();
        }
        roots();
        vines();
        out.pruneFarLeaves();
        return false;
    }

    // ------------------------------------------------------------------
    // Trunk.
    // ------------------------------------------------------------------

    private int trunkTop() {
        return switch (sp.form()) {
            case CONIFER, LEADER -> height - 1;          // central leader to the tip
            // Spreading and umbrella forms end the trunk at the clear height, at least 2, and fork
            // there; conifer and leader run the trunk to height - 1.
            case SPREADING -> Math.max(2, (int) Math.round(height * sp.clear() * (0.9 + 0.3 * rnd.nextDouble())));
            case UMBRELLA -> Math.max(2, (int) Math.round(height * (sp.clear() + 0.15 * rnd.nextDouble())));
        };
    }

    private void growTrunk() {
        int top = trunkTop();

        double p = land.sweep() * sp.sweep();
        double kickX = land.downX(), kickZ = land.downZ();
        double kick, sweepLen;
        if (land.ledge()) {
            // Lean off the edge and keep leaning: arc a few blocks out so
            // the crown has somewhere to grow.
            kickX = land.cliffX(); kickZ = land.cliffZ();
            kick = 3.0 + 2.0 * rnd.nextDouble();
            sweepLen = 2.5;
        } else if (land.lip()) {
            // Lean out over the cliff lip.
            kickX = land.cliffX(); kickZ = land.cliffZ();
            kick = 1.5 + 1.5 * rnd.nextDouble() + p;
            sweepLen = 3.0;
        } else {
            kick = p * (1.0 + 2.0 * rnd.nextDouble());
            sweepLen = Math.max(2.0, height * (0.08 + 0.12 * p) * (sp.conifer() ? 1.5 : 1.0));
        }

        // Deliberate tilt, in a random direction.
        double la = Math.toRadians(sp.lean() * rnd.nextDouble()), az = rnd.nextDouble() * 2 * Math.PI;
        double leanX = Math.tan(la) * Math.cos(az), leanZ = Math.tan(la) * Math.sin(az);
        // Exposed trees lean downwind.
        double windLean = Math.tan(Math.toRadians(14 * flag));
        leanX += leeX * windLean; leanZ += leeZ * windLean;
        // Trees near water lean out over it; swamp oaks lean further.
        if (land.waterDist() < 5.0 && !land.ledge()) {
            double w = Math.tan(Math.toRadians((sp == Species.SWAMP_OAK ? 18 : 10) + 8 * rnd.nextDouble()))
                    * (1.0 - land.waterDist() / 6.0);
            leanX += land.waterX() * w;
            leanZ += land.waterZ() * w;
        }
        double f1 = 0.35 + 0.25 * rnd.nextDouble(), f2 = 0.3 + 0.25 * rnd.nextDouble();
        double p1 = rnd.nextDouble() * 6.3, p2 = rnd.nextDouble() * 6.3;

        double[] prev = null;
        // A 2×2 trunk narrows to one log above 72% of its top. Spreading trunks stay 2×2 up to the
        // fork.
        int thinFrom = girth == 2
            ? (int) Math.round(top * (sp.form() == Species.Form.SPREADING ? 1.0 : 0.72)) : 0;
        for (int h = 0; h <= top; h++) {
            double t = Math.min(1.0, h / sweepLen);
            // The kick eases out quadratically and reaches its full offset after sweepLen blocks,
            // then stays constant. With sweepLen 2.5 the trunk sits 36% out at h = 1.
            double s = kick * (1.0 - (1.0 - t) * (1.0 - t));
            // Lean grows with height but is damped near the top; at h = height the bend is 0.65·h.
            double bend = h * (1.0 - 0.35 * Math.pow((double) h / height, 2));
            // Gnarl wobble ramps in over the first three blocks so the base stays at the stamped
            // root cell.
            double ramp = Land.smooth(h / 3.0);
            double x = centre + kickX * s + leanX * bend + sp.gnarl() * ramp * Math.sin(h * f1 + p1);
            double z = centre + kickZ * s + leanZ * bend + sp.gnarl() * ramp * Math.sin(h * f2 + p2);
            double[] pt = {x, h, z};
            trunk.add(pt);
            if (prev != null) line(prev, pt, TRUNK, girth == 2 && h <= thinFrom ? 2 : 1, false);
            else stamp(x, 0, z, (byte) 2, TRUNK, girth);
            prev = pt;
        }

        // Where the ground drops away under the base, grow every trunk
        // column down until it reaches solid ground, at most eleven blocks.
        double[] b = trunk.getFirst();
        // For girth 2 the base is shifted by 0.5 so the 2×2 block covers the two columns around
        // the centre of 1.0.
        int x0 = (int) Math.floor(b[0] - (girth - 1) * 0.5), z0 = (int) Math.floor(b[2] - (girth - 1) * 0.5);
        for (int dx = 0; dx < girth; dx++) for (int dz = 0; dz < girth; dz++)
            for (int y = -1; y >= -11 && !g.solid(x0 + dx, y + 1, z0 + dz); y--) {
                out.log(x0 + dx, y, z0 + dz, (byte) 2, TRUNK, true);
                // Stop once the log sits in solid ground.
                if (g.solid(x0 + dx, y, z0 + dz)) break;
            }

        // Where one of the lowest leaning trunk points sits one or two blocks
        // above the ground, fill the gap below it.
        for (int h = 1; h < Math.min(trunk.size(), 3); h++) {
            double[] pt = trunk.get(h);
            int x = (int) Math.floor(pt[0]), z = (int) Math.floor(pt[2]);
            // gap counts the air cells between the ground top and the point's lower block; only
            // gaps of 1 or 2 are filled, so larger overhangs are left open.
            int gap = h - 1 - g.top(x, z);
            if (gap < 1 || gap > 2 || wet(x, h - 1, z)) continue;
            for (int y = h - 1; y > g.top(x, z); y--)
                out.log(x, y, z, (byte) 4, TRUNK, true);
        }
    }

    private double[] trunkAt(double h) {
        // Heights outside the trunk clamp to its ends; between two points x and z are interpolated
        // linearly, while y is returned exactly as asked.
        int i = (int) Math.clamp(Math.floor(h), 0, trunk.size() - 1);
        int j = Math.min(i + 1, trunk.size() - 1);
        double f = Math.clamp(h - i, 0, 1);
        double[] a = trunk.get(i), b = trunk.get(j);
        return new double[] {a[0] + (b[0] - a[0]) * f, h, a[2] + (b[2] - a[2]) * f};
    }

    // ------------------------------------------------------------------
    // Crown forms.
    // ------------------------------------------------------------------

    /** Tiered whorls: branches ring the trunk at every level, shorter going up. */
    private void conifer() {
        int top = trunk.size() - 1;
        int base = Math.max(1, (int) Math.round(height * sp.clear()));
        double phase = rnd.nextDouble() * 2 * Math.PI;
        for (int h = base; h <= top - 1; h++) {
            double rel = (double) (top - h) / Math.max(1, top - base);
            double env = 0.12 + 0.88 * Math.pow(rel, sp == Species.FIR ? 0.9 : 0.8);
            // Whorls alternate three and four branches by level; the seed's low bit picks which
            // levels get four.
            int n = 3 + ((h + (int) (seed & 1)) % 2);
            phase += GOLDEN;
            double[] c = trunkAt(h);
            for (int k = 0; k < n; k++) {
                double phi = bias(phase + k * 2 * Math.PI / n + (rnd.nextDouble() - 0.5) * 0.8);
                double len = radius * env * reach(phi) * (0.8 + 0.35 * rnd.nextDouble());
                double decl = Math.toRadians(sp.branchAngle() - 25.0 * (1.0 - rel)
                        + 8.0 * (rnd.nextDouble() - 0.5));
                double[] d = {Math.sin(decl) * Math.cos(phi), Math.cos(decl), Math.sin(decl) * Math.sin(phi)};
                double[] from = {c[0], h + 0.5, c[2]};
                // Branches shorter than 1.2 get a single leaf blob and no wood.
                if (len < 1.2) {
                    blob(from[0] + d[0] * len, from[1], from[2] + d[2] * len,
                            sp.leafRadius(), sp.leafHeight() * 0.8, 1.0);
                } else {
                    sleeve(from, d, len, rel);
                }
            }
            // A small cluster at the trunk for each whorl.
            blob(c[0], h + 0.5, c[2], 1.1, 0.6, 1.0);
        }
        // Spire at the top of the leader.
        double[] t = trunk.getLast();
        blob(t[0], top + 0.5, t[2], 1.0, 0.9, 1.0);
        out.leaf((int) Math.floor(t[0]), top + 1, (int) Math.floor(t[2]));
        out.leaf((int) Math.floor(t[0]), top + 2, (int) Math.floor(t[2]));
    }

    /** A conifer branch: wood along most of its length, needles along all of it. */
    private void sleeve(double[] from, double[] dir, double len, double rel) {
        double[] pos = from.clone(), d = dir.clone();
        int steps = (int) Math.ceil(len);
        for (int s = 1; s <= steps; s++) {
            // The last step takes up the fractional remainder, so the branch reaches exactly len.
            double step = Math.min(1.0, len - (s - 1));
            // Bend the tip by the species' curve, then renormalise so the
            // step length holds.
            d[1] += sp.tipCurve() * (1.0 - Math.abs(d[1]));
            norm(d);
            double[] next = {pos[0] + d[0] * step, pos[1] + d[1] * step, pos[2] + d[2] * step};
            if (blocked(next)) break;
            // Wood over the first 60% of the branch.
            if (s <= Math.max(1.0, steps * 0.6)) line(pos, next, TWIG, 1, false);
            pos = next;
            // Needle blobs hang slightly under the branch.
            double r = sp.leafRadius() * (0.95 + 0.45 * (1.0 - (double) s / steps)) * (0.75 + 0.25 * rel);
            blob(pos[0], pos[1] - 0.3, pos[2], r, sp.leafHeight() * 0.95, 1.0);
        }
        // Cap the branch end with foliage.
        blob(pos[0], pos[1] + 0.2, pos[2], 0.9, 0.7, 1.0);
    }

    /** A central leader with single or paired side limbs up the crown. */
    private void leader() {
        int top = trunk.size() - 1;
        int base = Math.max(1, (int) Math.round(height * sp.clear()));
        crownBase = base;
        double spacing = sp == Species.PINE ? 1.1 : sp == Species.POPLAR ? 0.9 : 0.95;

        // Pine: occasional short bare stubs on the clear trunk below the crown.
        if (sp == Species.PINE) {
            double stubAt = rnd.nextDouble() * 2 * Math.PI;
            for (int h = 3; h < base - 1; h++) {
                stubAt += GOLDEN;
                // About 22% of the clear-trunk levels from 3 to base - 2 get a stub.
                if (rnd.nextDouble() > 0.22) continue;
                double[] c = trunkAt(h);
                double[] tip = {c[0] + Math.cos(stubAt) * 1.2, h + 0.7, c[2] + Math.sin(stubAt) * 1.2};
                if (blocked(tip)) continue;
                line(new double[] {c[0], h + 0.5, c[2]}, tip, TWIG, 1, false);
            }
        }

        double phase = rnd.nextDouble() * 2 * Math.PI;
        // The step between limbs is spacing scaled by 0.8–1.2, so the count of limbs varies with
        // the draws.
        for (double h = base; h <= top - 0.5; h += spacing * (0.8 + 0.4 * rnd.nextDouble())) {
            double rel = (top - h) / Math.max(1, top - base);
            // This switch goes by sp.name(), not by the Species constants used elsewhere, so a
            // species renamed would fall to the default envelope.
            double env = switch (sp.name()) {
                case "pine" -> 0.55 + 0.45 * Math.sin(Math.PI / 2 * Math.min(1.0, rel * 1.6));
                case "poplar" -> 0.35 + 0.65 * Math.sin(Math.PI * Math.pow(rel, 0.7));
                default -> 0.4 + 0.6 * Math.sin(Math.PI * Math.pow(rel, 0.8));
            };
            phase += GOLDEN;
            int n = sp == Species.PINE && rnd.nextDouble() < 0.5 ? 2 : 1;
            for (int k = 0; k < n; k++) {
                double phi = bias(phase + k * Math.PI);
                double len = radius * env * reach(phi) * (0.75 + 0.4 * rnd.nextDouble());
                double decl = Math.toRadians(sp.branchAngle() + 10.0 * (rnd.nextDouble() - 0.5)
                        - 10.0 * (1.0 - rel));
                double[] c = trunkAt(h);
                double[] d = {Math.sin(decl) * Math.cos(phi), Math.cos(decl), Math.sin(decl) * Math.sin(phi)};
                limb(new double[] {c[0], h + 0.5, c[2]}, d,
                        Math.max(1.2, len), sp.depth() - 1, LIMB, Math.max(0.5, len));
            }
        }
        // A leaf tuft at the top of the leader.
        double[] t = trunk.getLast();
        double r = sp == Species.PINE ? sp.leafRadius() * 0.9 : sp.leafRadius() * 0.8;
        blob(t[0], top + 0.3, t[2], r, sp.leafHeight() * 0.9, 1.0);
    }

    /** The trunk forks into several spreading limbs. */
    private void spreading() {
        int top = trunk.size() - 1;
        double[] fork = trunk.getLast();
        crownBase = top;
        int limbs = switch (sp.name()) {
            case "dark_oak" -> 3 + rnd.nextInt(3);
            case "jungle" -> 3 + rnd.nextInt(3);
            case "cherry" -> 3 + rnd.nextInt(2);
            default -> 2 + rnd.nextInt(3);
        };
        // crownH is the height left above the fork, and it drives both the leader extension and
        // limb length.
        double crownH = height - top;
        double phase = rnd.nextDouble() * 2 * Math.PI;

        // Jungle trees, and half of the oaks, carry the leader on up through the crown.
        if ((sp == Species.OAK && rnd.nextDouble() < 0.5) || sp == Species.JUNGLE) {
            double[] up = {0.1 * lightX * light, 1.0, 0.1 * lightZ * light};
            norm(up);
            limb(new double[] {fork[0], top + 0.5, fork[2]}, up,
                    crownH * 0.85, sp.depth(), TRUNK, crownH * 0.85);
        }

        for (int k = 0; k < limbs; k++) {
            double phi = bias(phase + k * 2 * Math.PI / limbs + (rnd.nextDouble() - 0.5) * 0.9);
            double decl = Math.toRadians(sp.branchAngle() * (0.8 + 0.4 * rnd.nextDouble()));
            double[] d = {Math.sin(decl) * Math.cos(phi), Math.cos(decl), Math.sin(decl) * Math.sin(phi)};
            double len = Math.hypot(radius * reach(phi) * 0.75, crownH * 0.55) * (0.85 + 0.3 * rnd.nextDouble());
            // Limbs after the first may start one block below the fork, except in jungle trees.
            double at = top + 0.5 - (k > 0 && sp != Species.JUNGLE ? rnd.nextInt(2) : 0);
            double[] c = trunkAt(at);
            limb(new double[] {c[0], at, c[2]}, d, len, sp.depth(), LIMB, len);
        }

        // The fork itself.
        out.log((int) Math.floor(fork[0]), top, (int) Math.floor(fork[2]), (byte) 4, 4, false);
    }

    /**
     * Two or three rising limbs, each possibly splitting once, every one
     * ending in a flat leaf pad.
     */
    private void umbrella() {
        int top = trunk.size() - 1;
        double[] fork = trunk.getLast();
        crownBase = top;

        int limbs = 2 + (rnd.nextDouble() < 0.4 ? 1 : 0);
        double phase = rnd.nextDouble() * 2 * Math.PI;
        for (int k = 0; k < limbs; k++) {
            double phi = bias(phase + k * 2 * Math.PI / limbs + (rnd.nextDouble() - 0.5) * 0.7);
            double decl = Math.toRadians(sp.branchAngle() + 15.0 * rnd.nextDouble());
            double[] d = {Math.sin(decl) * Math.cos(phi), Math.cos(decl), Math.sin(decl) * Math.sin(phi)};
            // Each limb rises to just under the tree height before its pad.
            double padY = height - 1 - rnd.nextInt(2);
            double[] pos = {fork[0], top + 0.5, fork[2]};
            boolean forked = false;
            // Each limb climbs at most 12 steps, and a split at most 8, or stops on reaching its
            // pad height.
            for (int s = 0; s < 12 && pos[1] < padY; s++) {
                double[] next = {pos[0] + d[0], pos[1] + d[1], pos[2] + d[2]};
                if (blocked(next) || horizontal(next) > radius * reach(phi)) break;
                line(pos, next, LIMB, 1, false);
                pos = next;
                // At most one split per limb, after its first step.
                if (!forked && s >= 1 && rnd.nextDouble() < 0.5) {
                    forked = true;
                    double phi2 = phi + (rnd.nextBoolean() ? 1 : -1) * (0.6 + 0.5 * rnd.nextDouble());
                    double[] d2 = {Math.sin(decl) * Math.cos(phi2), Math.cos(decl), Math.sin(decl) * Math.sin(phi2)};
                    double[] p2 = pos.clone();
                    double pad2 = padY - rnd.nextInt(2);
                    for (int s2 = 0; s2 < 8 && p2[1] < pad2; s2++) {
                        double[] n2 = {p2[0] + d2[0], p2[1] + d2[1], p2[2] + d2[2]};
                        if (blocked(n2) || horizontal(n2) > radius * reach(phi2)) break;
                        // The split is drawn at rank 1, twig rank, while the main limb is LIMB.
                        line(p2, n2, 1, 1, false);
                        p2 = n2;
                    }
                    pad(p2);
                }
            }
            pad(pos);
        }
    }

    /** A flat plate of canopy: a wide disc with a narrower one on top. */
    private void pad(double[] at) {
        double r = sp.leafRadius() * leafScale() * (0.85 + 0.3 * rnd.nextDouble());
        int y = (int) Math.floor(at[1]);
        disc(at[0], y + 1, at[2], r);
        // The top disc is 1.2 narrower and is skipped by disc() when its radius drops below 0.6.
        disc(at[0], y + 2, at[2], r - 1.2);
    }

    /** Leaf cluster scale from vigour. */
    private double leafScale() { return 0.6 + 0.4 * vigour; }

    // ------------------------------------------------------------------
    // Limbs.
    // ------------------------------------------------------------------

    /**
     * Grow one limb by voxel steps, forking as it goes: each fork starts a
     * new {@link #limb} from the current position.
     *
     * @param total the length used to size child limbs and the leaf clusters along this one
     */
    private void limb(double[] from, double[] dir, double len, int depth, int rank, double total) {
        double[] pos = from.clone(), d = dir.clone();
        int steps = Math.max(1, (int) Math.ceil(len));

        // Forks strung along the limb, not bunched at a cluster near its tip.
        int children = depth > 0 ? childCount() : 0;
        double[] childAt = new double[children];
        for (int i = 0; i < children; i++)
            childAt[i] = (0.35 + 0.6 * (i + 0.5) / children + 0.1 * (rnd.nextDouble() - 0.5)) * len;
        double spin = rnd.nextDouble() * 2 * Math.PI;
        int next = 0;
        double grown = 0;

        for (int s = 1; s <= steps; s++) {
            double step = Math.min(1.0, len - (s - 1));
            bendLimb(d, pos);
            double[] to = {pos[0] + d[0] * step, pos[1] + d[1] * step, pos[2] + d[2] * step};
            // Growth stops at the first step that is blocked, goes higher than height + 0.5, or
            // leaves the crown envelope; what was drawn before stays.
            if (blocked(to) || to[1] > height + 0.5 || horizontal(to) > envelope(to)) break;
            line(pos, to, rank, 1, false);
            pos = to;
            grown += step;

            // Several forks can fire on one step when their positions fall within it; next only
            // moves forward, so each fork fires at most once.
            for (; next < children && childAt[next] <= grown; next++) {
                spin += GOLDEN;
                double[] cd = child(d, spin);
                // A child gets 55–80% of the parent's remaining length plus 0.8, and at least 1.2,
                // so deep recursion still yields visible stubs.
                double rest = Math.max(1.2, (total - grown) * (0.55 + 0.25 * rnd.nextDouble()) + 0.8);
                // Child rank drops by one but never below 1, twig rank.
                limb(pos, cd, rest, depth - 1, Math.max(1, rank - 1), rest);
            }
            // Only leaf-level limbs get clusters along their length: every second step past 35% of
            // total, and never on the last step, which the end cluster covers.
            if (depth <= 1 && s % 2 == 0 && s < steps && grown > total * 0.35) {
                double f = sp.form() == Species.Form.SPREADING ? 0.65 : 0.8;
                blob(pos[0], pos[1] + 0.3, pos[2], sp.leafRadius() * f * leafScale(), sp.leafHeight() * f, 0.85);
            }
        }
        // A limb ends in a full leaf cluster when it is a leaf-level limb, had no forks, or was
        // cut off before half its length, so blocked limbs still carry foliage.
        if (depth == 0 || children == 0 || grown < len * 0.5)
            blob(pos[0], pos[1] + 0.3, pos[2], sp.leafRadius() * leafScale(), sp.leafHeight() * leafScale(), 1.0);
    }

    private int childCount() {
        return switch (sp.form()) {
            case SPREADING -> 2 + rnd.nextInt(2);
            case LEADER -> 1 + rnd.nextInt(2);
            default -> 1;
        };
    }

    /** A side fork: the limb direction swung a species-branching-angle toward a rotated perpendicular. */
    private double[] child(double[] d, double spin) {
        // The helper axis is switched to +x when the limb is nearly vertical, since a cross
        // product with a near-parallel +y would be almost zero.
        double[] u = Math.abs(d[1]) < 0.9 ? cross(d, new double[] {0, 1, 0}) : cross(d, new double[] {1, 0, 0});
        norm(u);
        // d and u are unit and perpendicular, so v is unit without normalising; u and v span the
        // plane the spin angle rotates in.
        double[] v = cross(d, u);
        double a = Math.toRadians(sp.branchAngle() * (0.7 + 0.5 * rnd.nextDouble()));
        double[] c = new double[3];
        for (int i = 0; i < 3; i++)
            c[i] = Math.cos(a) * d[i] + Math.sin(a) * (Math.cos(spin) * u[i] + Math.sin(spin) * v[i]);
        // A child pointing more than slightly downward is folded back toward -0.15: c[1] = -0.5
        // becomes -0.15 - 0.3 × (-0.35) = -0.045, so forks droop at most a little.
        if (c[1] < -0.15) { c[1] = -0.15 - 0.3 * (c[1] + 0.15); }
        norm(c);
        return c;
    }

    /** Phototropism and sag, applied as the limb grows rather than baked into the parent direction. */
    private void bendLimb(double[] d, double[] pos) {
        // The species tip curve acts more on near-level limbs; light and wind pull sideways.
        double level = 1.0 - Math.abs(d[1]);
        d[1] += sp.tipCurve() * (0.5 + level);
        d[0] += 0.07 * light * lightX + 0.1 * flag * leeX;
        d[2] += 0.07 * light * lightZ + 0.1 * flag * leeZ;
        // Near the top, limbs are kept from climbing steeply.
        if (pos[1] > height - 1.5 && d[1] > 0.2) d[1] = 0.2;
        norm(d);
    }

    // ------------------------------------------------------------------
    // Krummholz.
    // ------------------------------------------------------------------

    private void krummholz(double warm) {
        // The base height of 1–2 stands unless an upright stem later raises it.
        height = 1 + rnd.nextInt(2);
        girth = 1;
        centre = 0.5;
        trunk.add(new double[] {0.5, 0, 0.5});
        out.log(0, 0, 0, (byte) 2, TRUNK, false);

        // The mat grows downwind along the ground.
        int stems = 2 + rnd.nextInt(2);
        double leeAng = Math.atan2(leeZ, leeX);
        for (int k = 0; k < stems; k++) {
            double phi = leeAng + (rnd.nextDouble() - 0.5) * 2 * Math.toRadians(55);
            double len = 2.0 + rnd.nextDouble() * 2.5;
            // Each stem follows the ground surface, one block of rise or fall at a time.
            int px = 0, py = 0, pz = 0;
            // A stem stops at water or where the ground rises or falls more than one block from
            // the last cell.
            for (int s = 1; s <= len; s++) {
                int x = (int) Math.floor(0.5 + Math.cos(phi) * s);
                int z = (int) Math.floor(0.5 + Math.sin(phi) * s);
                int y = g.top(x, z) + 1;
                if (wet(x, y, z) || Math.abs(y - py) > 1) break;     // water and sheer walls stop it
                byte axis = Math.abs(Math.cos(phi)) > Math.abs(Math.sin(phi)) ? (byte) 1 : (byte) 3;
                // A one-block step gets an upright log at the higher level, so the mat stays
                // connected over the rise.
                if (y != py) out.log(x, Math.max(y, py), z, (byte) 4, 2, false);
                // On a diagonal step a log at (x, py, pz) keeps the run face-connected.
                if (x != px && z != pz) out.log(x, py, pz, axis, 2, false);   // fill the diagonal corner
                out.log(x, y, z, axis, 2, false);
                px = x; py = y; pz = z;
                matLeaves(x, y, z);
            }
        }
        matLeaves(0, 0, 0);

        // Sometimes a short upright stem rises above the mat, with branches toward the lee.
        if (warm > -1.5 && rnd.nextDouble() < 0.55) {
            int stem = 3 + rnd.nextInt(3);
            for (int y = 1; y <= stem; y++) {
                out.log(0, y, 0, (byte) 2, 3, false);
                trunk.add(new double[] {0.5, y, 0.5});
                if (y >= 2) {
                    int reach = y == stem ? 1 : 1 + rnd.nextInt(2);
                    for (int r = 1; r <= reach; r++) {
                        int x = (int) Math.round(leeX * r), z = (int) Math.round(leeZ * r);
                        out.log(x, y, z, Math.abs(leeX) > Math.abs(leeZ)
                            ? (byte) 1 : (byte) 3, 1, false);
                        leeLeaves(x, y, z);
                    }
                }
                leeLeaves(0, y, 0);
            }
            out.leaf(0, stem + 1, 0);
            height = stem + 1;
        }
    }

    /** Leaves around a mat position, thinned on the windward side. */
    private void matLeaves(int x, int y, int z) {
        for (int dy = 0; dy <= 1; dy++) for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if (dy == 1 && Math.abs(dx) + Math.abs(dz) > 1) continue;
            double windward = -(dx * leeX + dz * leeZ);
            if (windward > 0.5 && noise(x + dx, y + dy, z + dz) < 0.7) continue;
            if (g.solid(x + dx, y + dy, z + dz) || wet(x + dx, y + dy, z + dz)) continue;
            out.leaf(x + dx, y + dy, z + dz);
        }
    }

    private void leeLeaves(int x, int y, int z) {
        for (int[] s : TreeVoxels.SIDES) {
            if (s[0] * leeX + s[2] * leeZ < -0.3) continue;
            if (g.solid(x + s[0], y + s[1], z + s[2])) continue;
            out.leaf(x + s[0], y + s[1], z + s[2]);
        }
    }

    // ------------------------------------------------------------------
    // Roots, vines, trail growth.
    // ------------------------------------------------------------------

    private void roots() {
        // The size factor runs from 0.3 at height 7 and below up to 1 at height 14; roots are
        // halved on a ledge.
        double size = Math.clamp((height - 4) / 10.0, 0.3, 1.0);
        int n = (int) Math.round(sp.roots() * size * (land.ledge() ? 0.5 : 1.0));
        if (n == 0) return;
        // On steep ground roots run up- and downhill rather than all around.
        double upAng = Math.atan2(-land.downZ(), -land.downX());
        boolean steep = land.slopeDeg() > 25.0;
        double phase = rnd.nextDouble() * 2 * Math.PI;
        double[] b = trunk.getFirst();
        for (int k = 0; k < n; k++) {
            boolean downhill = false;
            double phi;
            if (steep) {
                // On steep ground the first third of roots (at least one) go downhill with a
                // narrower spread; the others go uphill.
                downhill = k < Math.max(1, n / 3);               // about a third go downhill
                double spread = downhill ? 0.7 : 1.1;
                phi = (downhill ? upAng + Math.PI : upAng) + (rnd.nextDouble() - 0.5) * 2 * spread;
            } else {
                phase += GOLDEN;
                phi = phase;
            }
            double len = (1.0 + 2.0 * rnd.nextDouble()) * (0.6 + size) * (1.0 + 0.5 * sp.buttress());
            root(b, phi, len, downhill, size);
        }
    }

    /**
     * Lay a root outward from the trunk base along the ground surface, with
     * a buttress fin above its exposed part.
     */
    private void root(double[] base, double phi, double len, boolean downhill, double size) {
        double cx = Math.cos(phi), cz = Math.sin(phi);
        byte axis = Math.abs(cx) > Math.abs(cz) ? (byte) 1 : (byte) 3;
        // Start at the trunk's rim.
        double r0 = girth * 0.5;
        int px = (int) Math.floor(base[0] + cx * (r0 - 0.5)), pz = (int) Math.floor(base[2] + cz * (r0 - 0.5));
        int py = 0;
        double fin = sp.buttress() * size * 3.2 * (downhill ? 1.4 : 1.0);
        int steps = (int) Math.ceil(len);
        // How many steps stay above ground: only the first on gentle ground
        // for species with small buttresses, otherwise all but the last.
        int exposedLen = land.slopeDeg() < 15.0 && sp.buttress() < 0.5 ? 1 : steps - 1;

        for (int s = 1; s <= steps; s++) {
            int x = (int) Math.floor(base[0] + cx * (r0 + s - 0.3)),
                z = (int) Math.floor(base[2] + cz * (r0 + s - 0.3));
            // Short steps that stay in the same column are skipped, so each column is entered
            // once.
            if (x == px && z == pz) continue;                    // still in the same column
            if (!TreeVoxels.inside(x, 0, z)) return;

            // Standing water stops a root, except for a swamp oak.
            int top = g.top(x, z);
            // Integer.MIN_VALUE marks a column with no water; a water surface above the ground top
            // stops a root unless it belongs to a swamp oak.
            if (g.waterTop(x, z) != Integer.MIN_VALUE && g.waterTop(x, z) > top
                    && sp != Species.SWAMP_OAK) return;

            if (x != px && z != pz) {
                // Diagonal step: fill one corner, on the side with the higher ground.
                boolean viaX = g.top(x, pz) >= g.top(px, z);
                int cx2 = viaX ? x : px, cz2 = viaX ? pz : z;
                if (g.solid(cx2, py, cz2) && !g.surface(cx2, cz2).soft()) return;
                out.log(cx2, py, cz2, axis, 2, true);
                for (int yy = py - 1; yy > g.top(cx2, cz2) && yy >= py - 3; yy--)
                    out.log(cx2, yy, cz2, (byte) 4, 2, true);
            }

            boolean soft = g.surface(x, z).soft();
            // Hard surfaces always keep the root on top; soft ground lets it sink after the
            // exposed part.
            boolean exposed = s <= exposedLen || !soft;
            int y = exposed ? top + 1 : top;
            if (y > py) {
                if (!soft && g.solid(x, py, z)) return;          // a hard face blocks it
                y = Math.min(y, py + 1);                         // rise one block at a time
                out.log(x, py, z, axis, 2, true);
            } else if (y < py) {
                // The ground drops: run down at most three blocks; a deeper
                // drop ends the root.
                out.log(x, py, z, axis, 2, true);
                // The descent is at most three blocks; a deeper drop lays logs to that depth and
                // ends the root.
                int bottom = Math.max(y, py - 3);
                for (int yy = py - 1; yy > bottom; yy--) out.log(x, yy, z, (byte) 2, 2, true);
                if (bottom > y) {
                    out.log(x, bottom, z, (byte) 2, 2, true);
                    return;
                }
            }
            out.log(x, y, z, y == py ? axis : (byte) 2, 2, true);

            // Buttress fin above the root, shrinking toward its tip.
            if (y > top) {
                int h = (int) Math.round(fin * (1.0 - (double) (s - 1) / steps));
                // The fin shrinks linearly along the root and never reaches height - 1.
                for (int yy = y + 1; yy <= y + h && yy < height - 1; yy++)
                    out.log(x, yy, z, (byte) 4, 2, true);
            }
            px = x;
            pz = z;
            py = y;
        }
        // An exposed tip on soft ground gets a block reaching down into it.
        if (py > g.top(px, pz) && g.surface(px, pz).soft())
            out.log(px, py - 1, pz, (byte) 2, 2, true);
    }

    /** Vines hanging from the crown and climbing the trunk. */
    private void vines() {
        if (sp.vines() <= 0.0) return;
        List<int[]> hang = new ArrayList<>();
        out.forEach((x, y, z, c) -> {
            // Only cells with code 5 seed hanging vines, one chance per flat side.
            if (c != 5) return;
            for (int k = 0; k < 4; k++) {
                int[] s = FLAT[k];
                // Side k is folded into the x argument so each of a cell's four sides gets its own
                // noise draw.
                if (noise(x * 4 + k, y, z) < sp.vines() * 0.35)
                    hang.add(new int[] {x + s[0], y, z + s[1], k});
            }
        });
        for (int[] h : hang)
            trail(h[0], h[1], h[2], VINE_TOWARD[h[3]], 1 + (int) (noise(h[0], h[1] * 7, h[2]) * 4));

        // Trunk vines skip the base and the top two trunk points.
        for (int i = 1; i < trunk.size() - 2; i++) {
            double[] p = trunk.get(i);
            boolean thick = girth == 2 && i <= (int) Math.round((trunk.size() - 1)
                    * (sp.form() == Species.Form.SPREADING ? 1.0 : 0.72));
            double off = thick ? 0.5 : 0.0;
            int x = (int) Math.floor(p[0] - off), z = (int) Math.floor(p[2] - off);
            for (int k = 0; k < 4; k++) {
                int[] s = FLAT[k];
                // Where the trunk is still 2×2 the +x and +z faces are two columns out from the
                // floored, shifted centreline point.
                int vx = x + s[0] * (thick && s[0] > 0 ? 2 : 1),
                    vz = z + s[1] * (thick && s[1] > 0 ? 2 : 1);
                if (noise(vx, i * 3 + k, vz) >= sp.vines() * 0.5) continue;
                if (out.get(vx, i, vz) != 0 || g.solid(vx, i, vz)) continue;
                // The cell behind the vine, back toward the trunk, must be wood so the vine has
                // bark to cling to.
                if (!TreeVoxels.woody(out.get(vx - s[0], i, vz - s[1]))) continue;  // on the bark, not the air
                out.vine(vx, i, vz, VINE_TOWARD[k]);
            }
        }
    }

    /** +x, -x, +z, -z neighbours, and the vine facing for each. */
    private static final int[][] FLAT = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final byte[] VINE_TOWARD = {9, 7, 6, 8};

    private void trail(int x, int y, int z, byte side, int len) {
        for (int i = 0; i < len; i++) {
            int yy = y - i;
            // A trail ends at the first cell that is occupied, solid or wet.
            if (out.get(x, yy, z) != 0 || g.solid(x, yy, z) || wet(x, yy, z)) return;
            out.vine(x, yy, z, side);
        }
    }

    // ------------------------------------------------------------------
    // Leaf shapes.
    // ------------------------------------------------------------------

    /** A noisy ellipsoid of leaves; {@code fill} thins its outer shell. */
    private void blob(double cx, double cy, double cz, double rx, double ry, double fill) {
        rx = Math.max(0.6, rx);
        ry = Math.max(0.5, ry);
        int x0 = (int) Math.floor(cx - rx - 1.0), x1 = (int) Math.floor(cx + rx + 1.0);
        int y0 = (int) Math.floor(cy - ry - 1.0), y1 = (int) Math.floor(cy + ry + 1.0);
        int z0 = (int) Math.floor(cz - rx - 1.0), z1 = (int) Math.floor(cz + rx + 1.0);
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
            double ex = (x + 0.5 - cx) / rx, ey = (y + 0.5 - cy) / ry, ez = (z + 0.5 - cz) / rx;
            double d2 = ex * ex + ey * ey + ez * ez;
            // Cells past √1.5 of the radius are never filled; the core inside 0.7 is always full,
            // ground aside.
            if (d2 > 1.5) continue;
            if (d2 > 0.49) {
                double d = Math.sqrt(d2), n = noise(x, y, z);
                // The edge moves ±0.225 with noise, so the outline is ragged, not spherical.
                if (d > 1.0 + (n - 0.5) * 0.45) continue;          // ragged edge
                if (noise(z, x, y) > fill - 0.12) continue;        // thinned shell
                // Flagged crowns lose leaves on their windward side.
                if (flag > 0.3 && (x + 0.5 - cx) * leeX + (z + 0.5 - cz) * leeZ < -0.4 * rx && n < flag) continue;
            }
            if (g.solid(x, y, z) || wet(x, y, z)) continue;
            out.leaf(x, y, z);
        }
    }

    /** A single-layer noisy disc of leaves. */
    private void disc(double cx, int y, double cz, double r) {
        if (r < 0.6) return;
        for (int z = (int) Math.floor(cz - r - 1.0); z <= cz + r + 1.0; z++)
            for (int x = (int) Math.floor(cx - r - 1.0); x <= cx + r + 1.0; x++) {
                double d = Math.hypot(x + 0.5 - cx, z + 0.5 - cz) / r;
                if (d > 1.0 + (noise(x, y, z) - 0.5) * 0.4) continue;
                if (d > 0.75 && noise(z, y, x) < 0.15) continue;
                if (g.solid(x, y, z) || wet(x, y, z)) continue;
                out.leaf(x, y, z);
            }
    }

    private double bias(double phi) {
        double toward = Math.atan2(lightZ, lightX);
        // The angle is pulled toward the light by up to 0.45 radians, strongest at right angles to
        // it and zero when already facing it or facing away.
        return phi + 0.45 * light * Math.sin(toward - phi);
    }

    /**
     * Crown reach at a compass angle: longer toward the light, longer on the
     * lee side and shorter on the windward side when flagged.
     */
    private double reach(double phi) {
        double c = Math.cos(phi - Math.atan2(lightZ, lightX));
        double w = Math.cos(phi - Math.atan2(leeZ, leeX));
        // Full light stretches reach by up to 55% toward it and shortens it by 55% away.
        double r = 1.0 + 0.55 * light * c;
        // The windward side shrinks more than the lee side grows: at flag 1, lee reach is ×1.35
        // and windward reach ×0.15, then floored at 0.12.
        r *= w >= 0 ? 1.0 + 0.35 * flag * w : 1.0 + 0.85 * flag * w;
        return Math.max(0.12, r);
    }

    /** The envelope around the trunk centreline beyond which limbs do not grow. */
    private double envelope(double[] p) {
        // The height is clamped to the last trunk point, since limbs above the trunk top would
        // otherwise read past the centreline.
        double[] c = trunkAt(Math.min(p[1], trunk.size() - 1));
        double r = radius * reach(Math.atan2(p[2] - c[2], p[0] - c[0])) * 1.1 + 0.6;
        // Above the crown midpoint the envelope narrows along an ellipse. sqrt is floored at 0.04
        // (a factor of 0.2) so the radius never reaches zero inside the crown.
        double mid = (crownBase + height) / 2.0, half = (height - crownBase) / 2.0 + 0.8;
        if (p[1] <= mid) return r;
        double t = (p[1] - mid) / half;
        return r * Math.sqrt(Math.max(0.04, 1.0 - t * t));
    }

    private double horizontal(double[] p) {
        double[] c = trunkAt(Math.min(p[1], trunk.size() - 1));
        return Math.hypot(p[0] - c[0], p[2] - c[2]);
    }

    private boolean blocked(double[] p) {
        int x = (int) Math.floor(p[0]), y = (int) Math.floor(p[1]), z = (int) Math.floor(p[2]);
        return !TreeVoxels.inside(x, y, z) || g.solid(x, y, z) || wet(x, y, z);
    }

    // ------------------------------------------------------------------
    // Rasterizing.
    // ------------------------------------------------------------------

    /**
     * Draw the segment from a to b as a face-connected run of logs. Cells are
     * found by a DDA walk, with ties moving X, then Y, then Z.
     */
    private void line(double[] a, double[] b, int rank, int thick, boolean isRoot) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // The log axis follows the dominant direction of the segment.
        byte axis = ay >= ax && ay >= az ? (byte) 2
            : ax >= az ? (byte) 1 : (byte) 3;
        double off = (thick - 1) * 0.5;
        // For a thick run both ends shift by (thick-1)/2 so the thick×thick stamp, which grows
        // toward +x and +z, straddles the segment; thick 2 shifts by 0.5.
        double sx = a[0] - off, sz = a[2] - off, ex = b[0] - off, ez = b[2] - off;
        // Offset so a thick run is centred on the segment.
        int x = (int) Math.floor(sx), y = (int) Math.floor(a[1]), z = (int) Math.floor(sz);
        int tx = (int) Math.floor(ex), ty = (int) Math.floor(b[1]), tz = (int) Math.floor(ez);
        int stepX = Integer.signum(tx - x), stepY = Integer.signum(ty - y), stepZ = Integer.signum(tz - z);
        double tMaxX = boundary(sx, dx), tMaxY = boundary(a[1], dy), tMaxZ = boundary(sz, dz);
        double tdx = ax > 1e-9 ? 1 / ax : Double.POSITIVE_INFINITY;
        double tdy = ay > 1e-9 ? 1 / ay : Double.POSITIVE_INFINITY;
        double tdz = az > 1e-9 ? 1 / az : Double.POSITIVE_INFINITY;

        stamp(x, y, z, axis, rank, thick, isRoot);
        // The walk takes exactly one step per unit of Manhattan distance between the end cells, so
        // it always finishes on the target cell.
        int n = Math.abs(tx - x) + Math.abs(ty - y) + Math.abs(tz - z);
        for (int i = 0; i < n; i++) {
            // An axis already at its target cell is masked to infinity so floating error in tMax
            // can never step past the end.
            boolean canX = x != tx, canY = y != ty, canZ = z != tz;
            double mx = canX ? tMaxX : Double.POSITIVE_INFINITY;
            double my = canY ? tMaxY : Double.POSITIVE_INFINITY;
            double mz = canZ ? tMaxZ : Double.POSITIVE_INFINITY;
            // On ties X moves first, then Y, then Z; moving one axis per step makes consecutive
            // cells share a face, never only an edge or corner.
            if (mx <= my && mx <= mz) { x += stepX; tMaxX += tdx; }
            else if (my <= mz) { y += stepY; tMaxY += tdy; }
            else { z += stepZ; tMaxZ += tdz; }
            stamp(x, y, z, axis, rank, thick, isRoot);
        }
    }

    /** Parameter distance along the walk to the next cell boundary on one axis; inf for a flat axis. */
    private static double boundary(double p, double d) {
        if (Math.abs(d) < 1e-9) return Double.POSITIVE_INFINITY;
        double f = p - Math.floor(p);
        // Example: p = 2.3 moving positive with |d| = 0.5 gives (1 - 0.3) / 0.5 = 1.4 to the next
        // boundary.
        return (d > 0 ? 1 - f : f) / Math.abs(d);
    }

    /** Stamp a cross-section centred on the given point. */
    private void stamp(double x, double y, double z, byte axis, int rank, int thick) {
        double off = (thick - 1) * 0.5;
        stamp((int) Math.floor(x - off), (int) Math.floor(y), (int) Math.floor(z - off), axis, rank, thick, false);
    }

    /** Place thick×thick logs; below trunk rank, logs in solid ground are skipped. */
    private void stamp(int x, int y, int z, byte axis, int rank, int thick, boolean isRoot) {
        for (int dx = 0; dx < thick; dx++) for (int dz = 0; dz < thick; dz++) {
            boolean buried = g.solid(x + dx, y, z + dz);
            // Trunk-rank logs and roots are placed even inside solid ground; twigs and limbs are
            // dropped there. Buried logs are flagged through the last argument.
            if (!buried || rank >= TRUNK || isRoot)
                out.log(x + dx, y, z + dz, axis, rank, isRoot || buried);
        }
    }

    // ------------------------------------------------------------------
    // Deterministic noise — a hashmix, so there is no state to replay.
    // ------------------------------------------------------------------

    /** A deterministic hash of the seed and a position, in [0, 1). */
    private double noise(int x, int y, int z) {
        // Each coordinate is multiplied by its own odd 64-bit constant before XOR with the seed,
        // so swapping arguments (noise(z, x, y) versus noise(x, y, z)) yields an independent
        // value; blob and disc rely on that for their second test.
        long h = seed ^ (x * -7046029254386353131L) ^ (y * -4417276706812531889L)
                ^ (z * 1609587929392839161L);
        h = (h ^ (h >>> 31)) * -4658895280553007687L;
        h = (h ^ (h >>> 29)) * -7723592293110705685L;
        // Top 53 bits of the mixed hash times 2^-53 give a double in [0, 1); the unsigned shift
        // keeps the result non-negative.
        h = h ^ (h >>> 32);
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static void norm(double[] v) {
        double l = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        // A zero-length vector becomes straight up instead of NaN, so a limb whose pulls cancel
        // keeps growing upward.
        if (l < 1e-9) { v[1] = 1; return; }
        v[0] /= l; v[1] /= l; v[2] /= l;
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
