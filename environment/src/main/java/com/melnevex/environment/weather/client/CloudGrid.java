package com.melnevex.environment.weather.client;

import com.melnevex.environment.weather.model.AirModel;
import com.melnevex.environment.weather.model.Cell;
import com.melnevex.environment.weather.model.Periodic;
import com.melnevex.environment.weather.model.Sample;
import com.melnevex.environment.weather.model.WeatherState;
import com.melnevex.environment.weather.model.Winds;

import java.util.Arrays;

/**
 * Per-frame sampling layout for {@link StormCloudField}. Walks a quadtree over a
 * window of the wrapped weather tile around the camera, splitting cells near the
 * camera and storing one leaf per unsplit cell, then merges live storm cells into
 * the coarse leaves under them and eases neighbouring cloud bases together.
 */
final class CloudGrid {

    /** Level of the coarsest leaves; a leaf spans {@code 1 << level} cells. */
    static final int LEVELS = 3;
    /** The window is aligned to and sized in multiples of this many cells. */
    static final int BLOCK = 8;
    /** A level {@code L} cell nearer to the camera than {@code RINGS[L-1]} splits
        into four level {@code L-1} cells. */
    static final double[] RINGS = {1024, 2048, 4096};
    /** The model column's influence on a leaf's levels fades from this distance
        to {@link #MODEL_FAR}. */
    static final double MODEL_NEAR = 256.0;
    static final double MODEL_FAR  = 384.0;
    /** Cloud bases round to multiples of this step. */
    static final float BASE_STEP = 8;
    /** Largest base difference kept between neighbouring leaves. */
    static final float MAX_BASE_JUMP = BASE_STEP * 2;
    /** Least clearance between a fair-weather cloud base and the surface under it. */
    static final double MIN_CLEARANCE = 48;
    /** Bounds of the tower height above the base. */
    static final float MODEL_TOWER_MIN = 150;
    static final float MODEL_TOWER_MAX = 800;

    // --- layout ---

    final int tileWidth;
    final int tileDepth;
    /** Cells per tile on each axis. */
    final int tileCellsX;
    final int tileCellsZ;
    /** Cell side length in blocks. */
    final double cellX;
    final double cellZ;
    /** Window size in cells; multiples of {@link #BLOCK}. */
    final int windowX;
    final int windowZ;
    /** Whether the window spans all of the tile's cells on that axis; such axes
        wrap by modulo. */
    final boolean wrapX;
    final boolean wrapZ;
    /** World position of the window center. */
    final double originX;
    final double originZ;
    /** Camera position in blocks, relative to the window center. */
    final double cameraX;
    final double cameraZ;
    /** Horizontal reach of the sampled leaves around the camera. */
    final double radius;
    final float cloudHeight;
    final float ground;
    final Winds winds;
    final long clock;
    final double drift;
    /** Hash of the wind regime. */
    final long seed;
    /** The unwrapped camera coordinates. */
    private final double worldCameraX;
    private final double worldCameraZ;
    /** Scratch column for model lookups. */
    private final AirModel.Column column = new AirModel.Column();
    /** Levels used where the model column blend does not reach. */
    private Levels far = Levels.DEFAULT;

    // --- output: the leaf quadtree as parallel arrays ---

    /** Leaf index per window cell, or -1 where no leaf was stored. */
    final int[] leafAt;
    int leaves;
    int[] leafI = new int[256];
    int[] leafJ = new int[256];
    /** Quadtree level; the side length in cells is 1 << level. */
    int[] leafLevel = new int[256];
    float[] cloud = new float[256];
    float[] precip = new float[256];
    float[] thunder = new float[256];
    float[] windX = new float[256];
    float[] windZ = new float[256];
    float[] wind = new float[256];
    float[] convective = new float[256];
    float[] base = new float[256];
    float[] top = new float[256];
    float[] snow = new float[256];
    /** Blend weight of the model column in the leaf's levels: 0 far away, 1 near. */
    float[] topWeight = new float[256];

    private CloudGrid(WeatherState weather, double cameraX, double cameraZ,
            double radius, float cloudHeight, float ground) {
        this.tileWidth = weather.width;
        this.tileDepth = weather.depth;
        // Roughly one block of 8 cells per 256 blocks of tile, at least 8; a 600-wide tile gives
        // ceil(600/256)=3, so 24 cells of 25 blocks each.
        this.tileCellsX = 8 * Math.max(1, (int) Math.ceil(weather.width / 256.0));
        this.tileCellsZ = 8 * Math.max(1, (int) Math.ceil(weather.depth / 256.0));
        this.cellX = (double) weather.width / this.tileCellsX;
        this.cellZ = (double) weather.depth / this.tileCellsZ;
        this.radius = radius;
        this.worldCameraX = cameraX;
        this.worldCameraZ = cameraZ;
        this.cloudHeight = cloudHeight;
        this.ground = ground;
        this.winds = weather.winds;
        this.clock = weather.clock;
        this.drift = weather.drift;
        // Only feeds the seed field; two regimes with equal heading and periods get the same seed.
        this.seed = Double.doubleToLongBits(this.winds.heading()) * 31L
                + this.winds.period1() * 17L + this.winds.period2();

        double cx = Periodic.wrap(cameraX, weather.width) / this.cellX;
        double cz = Periodic.wrap(cameraZ, weather.depth) / this.cellZ;
        // Window edges round outward to BLOCK multiples so the sample loop can start a level-3
        // quadtree on every 8-cell block; floorDiv keeps negative edges rounding down, not toward
        // zero.
        int loX = Math.floorDiv((int) Math.floor(cx - radius / this.cellX), BLOCK) * BLOCK;
        int hiX = Math.floorDiv((int) Math.ceil(cx + radius / this.cellX) + BLOCK - 1, BLOCK) * BLOCK;
        int loZ = Math.floorDiv((int) Math.floor(cz - radius / this.cellZ), BLOCK) * BLOCK;
        int hiZ = Math.floorDiv((int) Math.ceil(cz + radius / this.cellZ) + BLOCK - 1, BLOCK) * BLOCK;
        // Once the reach covers the tile on an axis, wrapped cells would repeat, so the window
        // becomes exactly the tile and lookups wrap by modulo.
        this.wrapX = hiX - loX >= this.tileCellsX;
        this.wrapZ = hiZ - loZ >= this.tileCellsZ;
        // A window spanning the whole tile is centred on the camera instead.
        if (this.wrapX) {
            // tileCellsX is a multiple of BLOCK, so loX stays block-aligned and windowX stays a
            // multiple of BLOCK.
            loX = Math.floorDiv((int) Math.floor(cx) - this.tileCellsX / 2, BLOCK) * BLOCK;
        }
        if (this.wrapZ) {
            loZ = Math.floorDiv((int) Math.floor(cz) - this.tileCellsZ / 2, BLOCK) * BLOCK;
        }
        this.windowX = this.wrapX ? this.tileCellsX : hiX - loX;
        this.windowZ = this.wrapZ ? this.tileCellsZ : hiZ - loZ;
        this.originX = (loX + this.windowX / 2.0) * this.cellX;
        this.originZ = (loZ + this.windowZ / 2.0) * this.cellZ;
        // Camera in blocks from the window center; cx is in cells, so subtracting loX gives the
        // window cell coordinate before scaling.
        this.cameraX = (cx - loX) * this.cellX - this.windowX * this.cellX / 2;
        this.cameraZ = (cz - loZ) * this.cellZ - this.windowZ * this.cellZ / 2;

        this.leafAt = new int[this.windowX * this.windowZ];
        // Cells outside the radius are never visited and stay -1.
        Arrays.fill(this.leafAt, -1);
    }

    static CloudGrid sample(WeatherState weather, double cameraX, double cameraZ,
            double radius, float cloudHeight, float ground) {
        CloudGrid grid = new CloudGrid(weather, cameraX, cameraZ,
                radius, cloudHeight, ground);
        // Must run before any leaf is stored, since levels() blends against far and returns it
        // outside the model's reach.
        grid.far = grid.cameraLevels(weather);
        for (int j = 0; j < grid.windowZ; j += BLOCK) {
            for (int i = 0; i < grid.windowX; i += BLOCK) {
                grid.visit(weather, i, j, LEVELS);
            }
        }
        // Splatting runs after the full walk so every leaf it merges into already exists and
        // leafAt is final.
        grid.splatCells(weather);
        // Easing runs last, after splatting has rewritten some bases.
        grid.easeBases();
        return grid;
    }

    // --- geometry and the quadtree walk ---

    /** Leaf at wrapped window coordinates, or -1 where nothing was written. */
    int leaf(int i, int j) {
        if (i < 0 || i >= this.windowX) {
            if (!this.wrapX) return -1;
            // Only reached when the axis wraps; then windowX equals tileCellsX, so the modulo maps
            // onto the same tile cell.
            i = Math.floorMod(i, this.windowX);
        }
        if (j < 0 || j >= this.windowZ) {
            if (!this.wrapZ) return -1;
            j = Math.floorMod(j, this.windowZ);
        }
        return this.leafAt[i + j * this.windowX];
    }

    int size(int leaf) {
        return 1 << this.leafLevel[leaf];
    }

    /** Window cell coordinate to block offset from the window center. */
    double x(double i) {
        return i * this.cellX - this.windowX * this.cellX / 2;
    }

    double z(double j) {
        return j * this.cellZ - this.windowZ * this.cellZ / 2;
    }

    private double nearest(int i, int j, int size) {
        double x0 = x(i);
        double x1 = x(i + size);
        double z0 = z(j);
        double z1 = z(j + size);
        // Distance from the camera to the nearest point of the cell's box; zero when the camera is
        // inside it.
        double dx = Math.max(0, Math.max(x0 - this.cameraX, this.cameraX - x1));
        double dz = Math.max(0, Math.max(z0 - this.cameraZ, this.cameraZ - z1));
        return Math.hypot(dx, dz);
    }

    /** Skips cells beyond the radius, splits cells within their ring, and stores
        a sampled leaf for the rest. */
    private void visit(WeatherState weather, int i, int j, int level) {
        int size = 1 << level;
        double distance = nearest(i, j, size);
        // Cells wholly beyond the radius get no leaf, leaving their leafAt entries at -1.
        if (distance >= this.radius) return;
        // With RINGS {1024, 2048, 4096}, a level-3 cell splits within 4096 blocks and a level-1
        // cell within 1024; level 0 never splits.
        if (level > 0 && distance < RINGS[level - 1]) {
            int half = size / 2;
            visit(weather, i, j, level - 1);
            visit(weather, i + half, j, level - 1);
            visit(weather, i, j + half, level - 1);
            visit(weather, i + half, j + half, level - 1);
            return;
        }

        int leaf = add(i, j, level);
        double cx = x(i + size / 2.0);
        double cz = z(j + size / 2.0);
        // The leaf's single sample is taken at its center in world coordinates.
        store(weather, leaf, weather.sample(this.originX + cx, this.originZ + cz),
                this.originX + cx, this.originZ + cz, false);

        // Marks every window cell the leaf covers; a leaf is size by size cells starting at (i,
        // j).
        for (int b = 0; b < size; b++) {
            Arrays.fill(this.leafAt, i + (j + b) * this.windowX,
                    i + size + (j + b) * this.windowX, leaf);
        }
    }

    /** Merges each live storm cell's sample into the coarse leaf under it, so a
        cell is not lost to the leaf's single center sample. */
    private void splatCells(WeatherState weather) {
        for (Cell cell : weather.cells()) {
            if (cell.dead() || cell.ramp() <= 0) continue;
            double dx = Periodic.delta(cell.x - this.originX, this.tileWidth);
            double dz = Periodic.delta(cell.z - this.originZ, this.tileDepth);
            // Periodic.delta gives the wrapped offset from the window center, so a cell across the
            // tile seam lands in the right window cell.
            int i = (int) Math.floor((dx + this.windowX * this.cellX / 2) / this.cellX);
            int j = (int) Math.floor((dz + this.windowZ * this.cellZ / 2) / this.cellZ);
            int leaf = leaf(i, j);
            // Only leaves of level 2 or 3 (4 or 8 cells wide) take merges; finer leaves already
            // sample densely enough.
            if (leaf < 0 || this.leafLevel[leaf] < 2) continue;
            store(weather, leaf, weather.sample(cell.x, cell.z), cell.x, cell.z, true);
        }
    }

    // --- per-leaf masses, levels, and the base ease ---

    /** Lowers the higher of two neighbouring bases until no pair differs by more
        than {@link #MAX_BASE_JUMP}, within a bounded number of passes. */
    private void easeBases() {
        // Each pass can only lower bases, and any change can push a neighbour out of range, so
        // passes repeat; the 64-pass cap bounds the cost if they have not settled.
        for (int pass = 0; pass < 64; pass++) {
            boolean changed = false;
            for (int l = 0; l < this.leaves; l++) {
                int size = size(l);
                int i = this.leafI[l];
                int j = this.leafJ[l];
                for (int t = 0; t < size; t++) {
                    // Checks only the right and lower neighbours along the leaf's edges; the left
                    // and upper sides are covered when those leaves check theirs.
                    changed |= ease(l, leaf(i + size, j + t));
                    changed |= ease(l, leaf(i + t, j + size));
                }
            }
            if (!changed) return;
        }
    }

    private boolean ease(int a, int b) {
        if (b < 0 || b == a) return false;
        float d = this.base[a] - this.base[b];
        // Always the higher base drops, to 16 above the lower: bases 40 and 80 give d=-40, so 80
        // becomes 56.
        if (d > MAX_BASE_JUMP) {
            lower(a, this.base[b] + MAX_BASE_JUMP);
            return true;
        }
        if (d < -MAX_BASE_JUMP) {
            lower(b, this.base[a] + MAX_BASE_JUMP);
            return true;
        }
        return false;
    }

    private void lower(int leaf, float to) {
        // The top moves down by the same amount, so the tower height is kept.
        this.top[leaf] -= this.base[leaf] - to;
        this.base[leaf] = to;
    }

    private int add(int i, int j, int level) {
        if (this.leaves == this.leafI.length) {
            // Capacity doubles and every parallel array grows together so all indices stay valid.
            int n = this.leaves * 2;
            this.leafI = Arrays.copyOf(this.leafI, n);
            this.leafJ = Arrays.copyOf(this.leafJ, n);
            this.leafLevel = Arrays.copyOf(this.leafLevel, n);
            this.cloud = Arrays.copyOf(this.cloud, n);
            this.precip = Arrays.copyOf(this.precip, n);
            this.thunder = Arrays.copyOf(this.thunder, n);
            this.windX = Arrays.copyOf(this.windX, n);
            this.windZ = Arrays.copyOf(this.windZ, n);
            this.wind = Arrays.copyOf(this.wind, n);
            this.convective = Arrays.copyOf(this.convective, n);
            this.base = Arrays.copyOf(this.base, n);
            this.top = Arrays.copyOf(this.top, n);
            this.snow = Arrays.copyOf(this.snow, n);
            this.topWeight = Arrays.copyOf(this.topWeight, n);
        }
        this.leafI[this.leaves] = i;
        this.leafJ[this.leaves] = j;
        this.leafLevel[this.leaves] = level;
        return this.leaves++;
    }

    private void store(WeatherState weather, int leaf, Sample s,
            double worldX, double worldZ, boolean merge) {
        if (merge) {
            // A merged sample that beats the leaf in none of cloud, precipitation or thunder
            // changes nothing, levels included.
            if (StormCloudField.coverage(s) <= this.cloud[leaf]
                    && s.precipitation() <= this.precip[leaf]
                    && s.thunder() <= this.thunder[leaf]) return;
            // Merging keeps the stronger value per field, while wind and levels below are taken
            // wholly from the merged sample.
            this.cloud[leaf] = Math.max(this.cloud[leaf], StormCloudField.coverage(s));
            this.precip[leaf] = Math.max(this.precip[leaf], s.precipitation());
            this.thunder[leaf] = Math.max(this.thunder[leaf], s.thunder());
        } else {
            this.cloud[leaf] = StormCloudField.coverage(s);
            this.precip[leaf] = s.precipitation();
            this.thunder[leaf] = s.thunder();
        }
        this.windX[leaf] = s.windX();
        this.windZ[leaf] = s.windZ();
        this.wind[leaf] = s.wind();
        this.convective[leaf] = s.convective() ? 1 : 0;
        Levels levels = levels(weather, worldX, worldZ);
        this.base[leaf] = levels.base;
        this.top[leaf] = levels.top;
        this.snow[leaf] = levels.snow;
        this.topWeight[leaf] = levels.weight;
    }

    /** Cloud base and top offsets, snow share, and the model column's blend weight. */
    record Levels(float base, float top, float snow, float weight) {
        /**
         * NaN top marks that there is no tower.
         */
        static final Levels DEFAULT = new Levels(0, Float.NaN, 0, 0);
    }

    Levels levels(WeatherState weather, double x, double z) {
        double distance = Periodic.distance(x, z, this.worldCameraX, this.worldCameraZ,
                this.tileWidth, this.tileDepth);
        // Weight is 1 up to 256 blocks from the camera, 0 beyond 384, smooth in between; distance
        // is measured across the tile wrap.
        double weight = 1 - Periodic.smoothstep(MODEL_NEAR, MODEL_FAR, distance);
        // A failed column lookup falls back to the camera levels, like a far leaf.
        if (weight <= 0 || !weather.column(x, z, this.column)) return this.far;
        float base = baseOffset(this.column);
        float snow = (float) AirModel.snowShare(this.column.temperatureC);
        float tower = (float) Math.clamp(this.column.topY - this.column.condensationY,
                MODEL_TOWER_MIN, MODEL_TOWER_MAX);
        // The blended base rounds back to an 8-block step; e.g. far 40, model 64, weight 0.5 gives
        // 52, which rounds to 56.
        base = BASE_STEP * Math.round((this.far.base + (base - this.far.base) * (float) weight)
                / BASE_STEP);
        // The tower is added at full height regardless of weight, so a blended leaf always has a
        // finite top.
        return new Levels(base, base + tower,
                this.far.snow + (snow - this.far.snow) * (float) weight, (float) weight);
    }

    /** Levels of the column at the camera, without a tower. */
    private Levels cameraLevels(WeatherState weather) {
        if (!weather.column(this.worldCameraX, this.worldCameraZ, this.column)) {
            return Levels.DEFAULT;
        }
        return new Levels(baseOffset(this.column), Float.NaN,
                (float) AirModel.snowShare(this.column.temperatureC), 0);
    }

    private float baseOffset(AirModel.Column c) {
        // Keeps the fair base at least 48 above the surface and at most at 1135.
        double y = Math.clamp(c.fairBaseY, Math.min(c.surfaceY + MIN_CLEARANCE, 1151.0 - 16), 1151.0 - 16);
        // The result is an offset from cloudHeight, rounded to BASE_STEP.
        return BASE_STEP * Math.round((float) (y - this.cloudHeight) / BASE_STEP);
    }

}
