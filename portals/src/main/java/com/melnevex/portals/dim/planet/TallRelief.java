/*
 * Generates terrain for a world that wraps in both axes. The constructor samples a continent
 * layout on a coarse grid of cells about 16 blocks wide and turns it into grids for signed shore
 * distance, active-margin strength, spreading-axis distance and basin width, plus plate-boundary
 * uplift and heat when tectonics are enabled. It then places volcanic cones, seamounts and hotspot
 * chains, and builds climate, water and canyon models from the ground before rivers are cut.
 * columnRaw evaluates one block column from these grids: land altitude or sea depth, layout
 * scaling, river cuts, water level, temperatures, geological province, heat, and sea, land, floor
 * and cave biomes. Construction order matters because each step reads fields set by earlier ones,
 * and geology and seaFloor come last because they read columns.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.Physics;
import com.melnevex.core.space.celestial.SurfaceLayout;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/** Bounded-hypsometry terrain generator for Tall. */
final class TallRelief {
    /** Sea level in Tall's local coordinates. */
    private static final int SEA = 63;
    static final int TOP = 1400;
    static final int BOTTOM = -1450;

    /**
     * Target coarse-cell size in blocks. The real cell size is recomputed as wx / nx, so for wx =
     * 1000 it becomes 1000 / 62 ≈ 16.13 blocks.
     */
    private static final int CELL = 16;
    // Passive margins are shallow over continental crust, then steepen into the abyss.
    private static final double SHELF_WIDTH = 210.0;
    /**
     * Shelf width varies with the shelf noise by ±SHELF_WIDTH_SPREAD, and passiveDepth multiplies
     * both values by scale. The shelf-break depth constants stay in absolute blocks.
     */
    private static final double SHELF_WIDTH_SPREAD = 90.0;
    private static final double SHELF_DEPTH = 175.0;
    private static final double SHELF_DEPTH_SPREAD = 25.0;
    /**
     * Upper bound, before scale, on the distance over which the passive slope drops from the shelf
     * break to the plain.
     */
    private static final double SLOPE_WIDTH = 1100.0;
    /** Steepest allowed continental-slope and forearc gradients. */
    private static final double SLOPE_MAX_GRADIENT = 1.25;
    /**
     * activeDepth makes the forearc at least (trench − ACTIVE_SHELF_DEPTH) / 2.4 blocks wide,
     * unless FOREARC_WIDTH·scale caps it.
     */
    private static final double FOREARC_MAX_GRADIENT = 2.4;
    /** Basin widths over which the plain deepens from half to full abyss depth. */
    private static final double BASIN_NARROW = 400.0;
    private static final double BASIN_FULL = 1200.0;
    /**
     * Abyssal depth in blocks before scale. abyssDepthAt varies it by ±ABYSS_SPREAD through the
     * abyss noise, which gives 1213 to 1413 at scale 1.
     */
    private static final double ABYSS_DEPTH = 1313.0;
    private static final double ABYSS_SPREAD = 100.0;
    /** Active margins bypass the shelf and expose the trench immediately beyond the beach. */
    private static final double ACTIVE_SHELF_WIDTH = 50.0;
    /**
     * Unlike most widths here, the active shelf width and depth are not multiplied by scale.
     */
    private static final double ACTIVE_SHELF_DEPTH = 100.0;
    private static final double FOREARC_WIDTH = 850.0;
    /** Smooth rise beyond the trench up to the abyssal plain. */
    private static final double OUTER_WALL = 380.0;
    /**
     * Trench depth before scale. trenchDepth also caps it at TRENCH_BELOW (±30 from noise) below
     * the local plain, so a shallow plain gets a shallower trench.
     */
    private static final double TRENCH_DEPTH = 1483.0;
    private static final double TRENCH_SPREAD = 20.0;
    private static final double TRENCH_BELOW = 190.0;
    /**
     * Trench floor width in unscaled blocks. It is varied by ±TRENCH_FLOOR_SPREAD using shelf
     * noise sampled at a shifted position.
     */
    private static final double TRENCH_FLOOR = 105.0;
    private static final double TRENCH_FLOOR_SPREAD = 45.0;
    /** Depth of a mid-ocean-ridge crest below sea level. */
    private static final double RIDGE_CREST_DEPTH = 713.0;
    /**
     * Half width, before scale, of the ridge swell. RIFT_FLOOR and RIFT_WALL are unscaled
     * distances from the axis for the central rift trough, while RIFT_DEPTH is scaled.
     */
    private static final double RIDGE_HALF_WIDTH = 560.0;
    private static final double RIFT_DEPTH = 70.0;
    private static final double RIFT_FLOOR = 22.0;
    private static final double RIFT_WALL = 30.0;
    /**
     * Ridges and open-basin lifting start OPEN_START·scale blocks offshore and reach full strength
     * at OPEN_FULL·scale; openness() multiplies this ramp by a basin-width ramp.
     */
    private static final double OPEN_START = 800.0;
    private static final double OPEN_FULL = 1400.0;
    /** Distance inland of the volcanic arc crest, warped by the crest noise. */
    private static final double ARC_CREST_AT = 600.0;
    private static final double ARC_CREST_AT_SPREAD = 120.0;
    /**
     * Arc crest and plateau heights above sea level before scale, each varied by its spread
     * through noise. arcProfile drops ARC_CREST_DROP from the crest to the plateau, holds it for
     * ARC_PLATEAU_WIDTH, then descends over ARC_DESCENT.
     */
    private static final double ARC_CREST = 820.0;
    private static final double ARC_CREST_SPREAD = 150.0;
    private static final double ARC_PLATEAU = 470.0;
    private static final double ARC_PLATEAU_SPREAD = 120.0;
    private static final double ARC_CREST_DROP = 200.0;
    private static final double ARC_PLATEAU_WIDTH = 350.0;
    private static final double ARC_DESCENT = 500.0;
    // Candidate cone sites every ~700 blocks.
    private static final double CONE_SPACING = 700.0;
    /**
     * Cone radius before scale. Cones.place may clamp it further so that a cone never reaches
     * beyond the neighbouring site cells.
     */
    private static final double CONE_RADIUS = 560.0;
    /**
     * Spacing, before scale, of the jittered seamount candidate grid.
     */
    private static final double SEAMOUNT_SPACING = 1000.0;
    private static final double MAX_HEAT_FLOW = 1000.0;
    /**
     * Facing value at which active() starts an active margin; it reaches full strength ACTIVE_RAMP
     * later, at 0.75. ACTIVE_RAMP is also the activity threshold for ACTIVE_MARGIN provinces in
     * columnRaw.
     */
    private static final double ACTIVE_FACING = 0.30;
    private static final double ACTIVE_RAMP = 0.45;
    /**
     * Distance in blocks, times scale, over which tectonic uplift and heat fade in away from the
     * coastline.
     */
    private static final double BOUNDARY_FADE = 100.0;
    private static final double BOUNDARY_FULL = 350.0;

    private final PlanetSettings settings;
    /**
     * World size in blocks. Every lookup wraps with floorMod, so the world repeats in both axes.
     */
    private final int wx;
    private final int wz;
    /**
     * Coarse grid size in cells. The layout-derived arrays hold nx·nz values indexed as j·nx + i.
     */
    private final int nx;
    private final int nz;
    /**
     * Block size of one coarse cell, taken from the X extent and used for sample positions on both
     * axes.
     */
    private final double cell;
    /**
     * Relief factor from ReliefBudget for the smaller world size. Most widths and heights below
     * are multiplied by it.
     */
    private final double scale;
    /**
     * Terrain-type multipliers. mountains scales ranges, noise arcs and land-side tectonic uplift,
     * and a value of zero blocks volcanoes; hilliness scales the small hills in landAlt.
     */
    private final double mountains;
    private final double hilliness;
    private final ContinentModel layout;
    private final @Nullable TectonicModel tectonics;
    private final @Nullable PeriodicGrid tectonicHeight;
    private final @Nullable PeriodicGrid tectonicHeat;
    private final List<PlanetModel.Continent> continents;
    /**
     * Signed distance to the coast in blocks, positive on land and negative at sea. It is ±100000
     * when the world has no coast.
     */
    private final PeriodicGrid shoreGrid;
    /**
     * Active-margin strength from 0 to 1: the blurred active() mask without tectonics, or the
     * larger of the arc and trench Gaussians with them.
     */
    private final PeriodicGrid activeGrid;
    /**
     * Distance in blocks to a plate edge without tectonics, or to a divergent boundary with them.
     * Large sentinel values mark cells that have none.
     */
    private final PeriodicGrid axisGrid;
    /**
     * Offshore distance dilated over about 64-block cells. It is read as the width of the ocean
     * basin around a point.
     */
    private final PeriodicGrid basinGrid;
    /**
     * Raw layout values at[1] and at[3] per coarse cell. columnRaw reads them by nearest lookup.
     */
    private final PeriodicGrid bestGrid;
    private final PeriodicGrid plateGrid;
    private final PeriodicField coastDetail;
    private final PeriodicField hills;
    private final PeriodicField roughness;
    private final PeriodicField upland;
    private final PeriodicField ranges;
    private final PeriodicField rangeMask;
    private final PeriodicField crest;
    private final PeriodicField shelf;
    private final PeriodicField abyss;
    private final PeriodicField abyssHills;
    private final PeriodicField margin;
    private final PeriodicField vents;
    /**
     * Three octaves of noise that ridged() combines into ridge-shaped roughness.
     */
    private final PeriodicField rugA;
    private final PeriodicField rugB;
    private final PeriodicField rugC;
    /**
     * Volcanoes are placed along arcs; seamounts are placed in wide ocean basins.
     */
    private final Cones volcanoes;
    private final Cones seamounts;
    private final HotspotChains chains;
    private final TallClimate climate;
    private final @Nullable TallWater water;
    private final @Nullable SubmarineCanyons canyons;
    /**
     * Pre-river ground clamped between sea level and 363, then blurred. It serves as the smoothed
     * rock-top height of each column.
     */
    private final PeriodicGrid smoothed;
    /**
     * Built last, because both read columns through methods that need every other field.
     */
    private final TallGeology geology;
    private final TallSeaFloor seaFloor;

    /**
     * Builds every grid and model in dependency order: layout, coarse samples, shore, active and
     * axis grids, basin, cones, hotspot chains, climate, water, canyons, smoothed ground, then
     * geology and seaFloor. Later steps call landAlt, seaDepth or groundBeforeRivers, which read
     * the earlier final fields, so moving a step earlier can hit a null field.
     */
    TallRelief(PlanetSettings settings) {
        this.settings = settings;
        wx = settings.blocksX();
        wz = settings.blocksZ();
        // At least one cell per axis, so worlds narrower than CELL still get a grid.
        nx = Math.max(1, wx / CELL);
        nz = Math.max(1, wz / CELL);
        cell = (double) wx / nx;
        scale = ReliefBudget.of(Math.min(settings.sizeX(), settings.sizeZ())).factor();
        // FLAT sets mountains to zero. That makes active() return an all-zero mask, rejects every
        // volcano, and removes interior ranges and noise arcs.
        mountains = switch (settings.terrain()) {
            case FLAT -> 0.0;
            case PLAINS -> 0.45;
            case HILLS -> 1.0;
            case MOUNTAINS -> 1.15;
            case ISLANDS -> 0.8;
        };
        hilliness = switch (settings.terrain()) {
            case FLAT -> 0.25;
            case PLAINS -> 0.6;
            case HILLS, ISLANDS -> 1.0;
            case MOUNTAINS -> 1.25;
        };
        // The layout model is built with rivers disabled.
        layout = new ContinentModel(settings.withRivers(false));
        // The tectonic model receives the layout's land field at[0] and shoreAt. shoreAt reads
        // shoreGrid, which is assigned further down, so calling it before that point would hit a
        // null grid.
        tectonics = settings.tectonics().enabled()
            ? new TectonicModel(settings, (x, z) -> layout.layout(x, z)[0], this::shoreAt)
            : null;
        // Continent centres are truncated to whole blocks.
        continents = layout.continents().stream()
            .map(c -> new PlanetModel.Continent(c.index(), c.name(), (int) c.x(), (int) c.z()))
            .toList();

        long seed = settings.seed();
        // Each noise field gets its own salt, so no two fields share a seed. The fourth argument
        // grows from 56 for coast detail to 3000 for the range mask.
        coastDetail = new PeriodicField(salt(seed, 101), wx, wz, 56.0, 2, 0.5);
        hills = new PeriodicField(salt(seed, 102), wx, wz, 220.0, 3, 0.5);
        roughness = new PeriodicField(salt(seed, 103), wx, wz, 1500.0, 2, 0.5);
        upland = new PeriodicField(salt(seed, 104), wx, wz, 2600.0, 2, 0.5);
        ranges = new PeriodicField(salt(seed, 105), wx, wz, 1700.0, 2, 0.5);
        rangeMask = new PeriodicField(salt(seed, 106), wx, wz, 3000.0, 2, 0.5);
        rugA = new PeriodicField(salt(seed, 107), wx, wz, 520.0, 1, 0.5);
        rugB = new PeriodicField(salt(seed, 112), wx, wz, 260.0, 1, 0.5);
        rugC = new PeriodicField(salt(seed, 113), wx, wz, 130.0, 1, 0.5);
        margin = new PeriodicField(salt(seed, 114), wx, wz, 320.0, 2, 0.5);
        vents = new PeriodicField(salt(seed, 115), wx, wz, 90.0, 2, 0.5);
        crest = new PeriodicField(salt(seed, 108), wx, wz, 1400.0, 2, 0.5);
        shelf = new PeriodicField(salt(seed, 109), wx, wz, 900.0, 2, 0.5);
        abyss = new PeriodicField(salt(seed, 110), wx, wz, 2200.0, 2, 0.5);
        abyssHills = new PeriodicField(salt(seed, 111), wx, wz, 160.0, 2, 0.5);

        // Sample the continent layout once per coarse cell centre and derive every layer from it.
        int n = nx * nz;
        float[] field = new float[n];
        float[] best = new float[n];
        float[] gap = new float[n];
        float[] facing = new float[n];
        float[] plate = new float[n];
        // Rows are filled in parallel. Each task writes only the indices of its own row, so the
        // shared arrays need no locking.
        IntStream.range(0, nz).parallel().forEach(j -> {
            for (int i = 0; i < nx; i++) {
                double[] at = layout.layout((i + 0.5) * cell, (j + 0.5) * cell);
                int cellIndex = j * nx + i;
                // With tectonics, the layout field is shifted by the model's land bias before land
                // and sea are decided.
                field[cellIndex] = (float) (at[0] + (tectonics == null
                    ? 0.0
                    : tectonics.landBias((i + 0.5) * cell, (j + 0.5) * cell)));
                best[cellIndex] = (float) at[1];
                gap[cellIndex] = (float) (at[1] - at[2]);
                plate[cellIndex] = (float) at[3];
                facing[cellIndex] = (float) at[4];
            }
        });
        if (tectonics != null) {
            // Map the requested ocean percentage to a field quantile so the biased land
            // fraction still matches it.
            float[] sorted = field.clone();
            Arrays.sort(sorted);
            // Example: with n = 4096 and ocean = 70 the index is 2867, and after the subtraction
            // sorted positions 0 to 2866 are negative (sea), which is 70%. Ocean 0 puts the
            // threshold below every value, so all cells become land. Ocean 100 uses the largest
            // value, so only that cell and its ties stay land.
            double threshold = settings.ocean() == 0
                ? sorted[0] - 1.0F
                : sorted[Math.min(n - 1, n * settings.ocean() / 100)];
            for (int k = 0; k < n; k++) {
                field[k] -= (float) threshold;
            }
        }
        plateGrid = new PeriodicGrid(nx, nz, wx, wz, plate);
        bestGrid = new PeriodicGrid(nx, nz, wx, wz, best);
        // basin() reads shoreGrid, so shoreGrid has to be built before it.
        shoreGrid = new PeriodicGrid(nx, nz, wx, wz, shore(field));
        if (tectonics == null) {
            // Without plate tectonics, spreading axes and active margins come from the layout's plate gaps.
            axisGrid = new PeriodicGrid(nx, nz, wx, wz, axis(gap, plate));
            // Here axisGrid holds the distance to any plate edge. active() uses it to fade margins
            // out within about 350·scale blocks of an edge.
            activeGrid = new PeriodicGrid(nx, nz, wx, wz, active(facing, axisGrid.values, field));
            // Soften the active-margin mask slightly.
            activeGrid.blur(1.5);
            tectonicHeight = null;
            tectonicHeat = null;
        } else {
            // Plate boundaries provide the orogens, volcanic belts, rifts and ridge axes.
            float[] axes = new float[n];
            float[] active = new float[n];
            float[] uplift = new float[n];
            float[] heat = new float[n];
            // For each coarse cell, the boundary type picks an elevation and a heat profile, both
            // driven by the distance to the nearest boundary.
            IntStream.range(0, nz).parallel().forEach(j -> {
                for (int i = 0; i < nx; i++) {
                    int cellIndex = j * nx + i;
                    double x = (i + 0.5) * cell;
                    double z = (j + 0.5) * cell;
                    TectonicModel.Sample sample = tectonics.sample(x, z);
                    double distance = sample.distance();
                    double shoreHere = shoreAt(x, z);
                    boolean land = shoreHere >= 0.0;
                    // Fade factor from 0 at the coastline to 1 at BOUNDARY_FADE·scale inland or
                    // offshore. At scale 1, a point 50 blocks from the coast gets smooth(0.5) =
                    // 0.5.
                    double coast = smooth(clamp(Math.abs(shoreHere) / (BOUNDARY_FADE * scale), 0.0, 1.0));
                    double elevation = 0.0;
                    double thermal = 0.0;
                    // Only divergent boundaries count as spreading axes. The 1,000,000 sentinel
                    // makes ridgeRise and the ridge heat term zero everywhere else.
                    axes[cellIndex] = sample.boundary() == TectonicModel.Boundary.DIVERGENT
                        ? (float) distance
                        : 1_000_000.0F;
                    switch (sample.boundary()) {
                        // Collision belts raise land only, by up to 760·scale blocks with a
                        // Gaussian falloff of width 650·scale.
                        case COLLISION -> elevation = land
                            ? 760.0 * scale * Math.exp(-sq(distance / (650.0 * scale)))
                            : 0.0;
                        case SUBDUCTION -> {
                            // The distance is negated on the subducting plate, so the arc Gaussian
                            // centred at +350·scale lies on the overriding plate while the trench
                            // Gaussian stays symmetric. At scale 1 on the seafloor at distance 0,
                            // arc = exp(−(350/230)²) ≈ 0.099 and trench = 1, giving 1200·0.099 −
                            // 420 ≈ −301 blocks.
                            double signed = sample.plate() == sample.subducting() ? -distance : distance;
                            double arc = Math.exp(-sq((signed - 350.0 * scale) / (230.0 * scale)));
                            double trench = Math.exp(-sq(distance / (100.0 * scale)));
                            elevation = (land ? 780 : 1200) * scale * arc
                                - (land ? 30 : 420) * scale * trench;
                            thermal = 300.0 * arc - 25.0 * trench;
                            // The active mask records whichever of the arc and trench profiles is
                            // stronger, as a 0 to 1 activity read later through activeGrid.
                            active[cellIndex] = (float) Math.max(arc, trench);
                        }
                        case DIVERGENT -> {
                            // On land, a divergent boundary makes raised shoulders peaking
                            // 240·scale from the axis and a 140·scale trough on the axis. Oceanic
                            // spreading ridges come instead from ridgeRise in seaDepth, which
                            // reads axisGrid.
                            elevation = land
                                ? scale * (80.0 * Math.exp(-sq((distance - 240.0 * scale) / (190.0 * scale)))
                                    - 140.0 * Math.exp(-sq(distance / (90.0 * scale))))
                                : 0.0;
                            thermal = 650.0 * Math.exp(-sq(distance / (100.0 * scale)));
                        }
                        case TRANSFORM -> elevation = -65.0 * scale
                            * Math.exp(-sq(distance / (65.0 * scale)));
                        default -> {
                        }
                    }
                    // Uplift is faded at the coast and, on land only, multiplied by the terrain's
                    // mountains factor.
                    uplift[cellIndex] = (float) (elevation * coast * (land ? mountains : 1.0));
                    heat[cellIndex] = (float) (thermal * coast);
                }
            });
            axisGrid = new PeriodicGrid(nx, nz, wx, wz, axes);
            activeGrid = new PeriodicGrid(nx, nz, wx, wz, active);
            tectonicHeight = new PeriodicGrid(nx, nz, wx, wz, uplift);
            tectonicHeat = new PeriodicGrid(nx, nz, wx, wz, heat);
            // Keep boundary belts as broad geological regions rather than cell-by-cell streaks.
            tectonicHeight.blur(Math.max(1.0, 64.0 * scale / cell));
            // The blur radius in cells equals 64·scale blocks, with a minimum of one cell.
            tectonicHeat.blur(Math.max(1.0, 64.0 * scale / cell));
        }
        // basin() needs shoreGrid, and seamount placement below needs basinGrid.
        basinGrid = basin();

        // Candidate cones sit on a grid spaced CONE_SPACING·scale apart with 30% jitter. Their
        // outlines are bent by the margin noise.
        volcanoes = new Cones(salt(seed, 120), wx, wz, CONE_SPACING * scale, 0.30, margin);
        // roll[0] and roll[1] arrive as hash-derived values between 0 and 1. The rule writes the
        // cone height into roll[2] and its radius into roll[3].
        volcanoes.place((x, z, roll) -> {
            double activity = activeGrid.smoothAt(x, z);
            double shoreValue = shoreGrid.smoothAt(x, z);
            double arcCrest = arcCrestAt(x, z);
            // Only some candidate sites become volcanoes, and only along an arc.
            if (mountains == 0.0 || roll[0] > 0.60) {
                return false;
            }
            if (tectonics == null) {
                // Without tectonics, a cone needs activity of at least 0.55 and must lie between
                // 45% of the arc-crest distance and 200·scale beyond it. At scale 1 with zero
                // crest noise, that is 270 to 800 blocks inland.
                if (activity < 0.55
                    || shoreValue < 0.45 * arcCrest
                    || shoreValue > arcCrest + 200.0 * scale) {
                    return false;
                }
            } else {
                TectonicModel.Sample sample = tectonics.sample(x, z);
                // With tectonics, only the overriding plate of a subduction boundary qualifies,
                // 180·scale to 520·scale from the boundary and at least 100·scale inland.
                if (sample.boundary() != TectonicModel.Boundary.SUBDUCTION
                    || sample.plate() == sample.subducting()
                    || sample.distance() < 180.0 * scale
                    || sample.distance() > 520.0 * scale
                    || shoreValue < 100.0 * scale) {
                    return false;
                }
            }
            // Summit altitude above sea level, capped at 1277. landAlt runs without cones here
            // because the volcano arrays are still being filled. At scale 1 with roll[1] = 0.5 the
            // summit is 1228.5, so over a base of 400 the cone is 828.5 tall, and never less than
            // 120·scale.
            double summit = Math.min(1277.0, scale * (1120.0 + 217.0 * roll[1]));
            double base = landAlt(x, z, shoreValue, activity, false);
            roll[2] = Math.max(120.0 * scale, summit - base);
            roll[3] = CONE_RADIUS * scale;
            return true;
        });

        // Seamounts use a 1000·scale grid with 35% jitter.
        seamounts = new Cones(salt(seed, 121), wx, wz, SEAMOUNT_SPACING * scale, 0.35, margin);
        seamounts.place((x, z, roll) -> {
            double dist = -shoreGrid.smoothAt(x, z);
            // At most 28% of rolls are accepted, and only at least 700·scale offshore in a basin
            // at least 900·scale wide.
            if (roll[0] > 0.28 || dist < 700.0 * scale || basinGrid.smoothAt(x, z) < 900.0 * scale) {
                return false;
            }
            // Depth below sea level without seamounts, because the seamount arrays are still being
            // filled.
            double base = seaDepth(x, z, dist, activeGrid.smoothAt(x, z), false);
            // The top is kept at least 150 blocks under sea level, and a site whose allowed height
            // falls below 150·scale is dropped. At scale 1 with roll[1] = 0.5 and a base of 600,
            // the height is min(675, 450) = 450.
            double height = Math.min(scale * (450.0 + 450.0 * roll[1]), base - 150.0);
            if (height < 150.0 * scale) {
                return false;
            }
            roll[2] = height;
            // roll[2] already holds the height here, so taller seamounts are wider. At scale 1 a
            // 450-block seamount gets radius 380 + 110 = 490 before Cones clamps it.
            roll[3] = scale * (380.0 + 220.0 * roll[2] / (900.0 * scale));
            return true;
        });
        // Hotspot chains query the terrain through these callbacks: offshore distance, floor
        // elevation (SEA on land), sea-surface temperature and activity. All of them read smoothed
        // grids and leave out seamounts.
        chains = new HotspotChains(salt(seed, 122), wx, wz, scale, new HotspotChains.Site() {
            @Override public double offshore(double x, double z) {
                return -shoreGrid.smoothAt(x, z);
            }

            @Override public double floor(double x, double z) {
                double shore = shoreGrid.smoothAt(x, z);
                return shore >= 0.0
                    ? SEA
                    : SEA - seaDepth(x, z, -shore, activeGrid.smoothAt(x, z), false);
            }

            @Override public double seaC(double x, double z) {
                return seaSurfaceC(x, z, TallRelief.this.fromEquator(z), -shoreGrid.smoothAt(x, z));
            }

            @Override public double active(double x, double z) {
                return activeGrid.smoothAt(x, z);
            }
        });
        // The climate needs ground heights that include cones, seamounts and hotspot chains, so
        // this sampling must come after their placement.
        int sx = TallClimate.cells(wx);
        int sz = TallClimate.cells(wz);
        float[] ground = new float[sx * sz];
        double gx = (double) wx / sx;
        double gz = (double) wz / sz;
        IntStream.range(0, sz).parallel().forEach(j -> {
            for (int i = 0; i < sx; i++) {
                ground[j * sx + i] = (float) groundBeforeRivers((i + 0.5) * gx, (j + 0.5) * gz);
            }
        });
        climate = new TallClimate(wx, wz, sx, sz, ground, SEA, scale);
        // Airless or very small worlds get no hydrology graph, so no rivers or canyons.
        if (settings.profile().airless() || Math.min(wx, wz) < 256) {
            water = null;
            canyons = null;
        } else {
            // TallWater receives the pre-river ground function and climate callbacks. Its humidity
            // callback reads the climate field, which is already assigned at this point.
            water = new TallWater(
                wx, wz, SEA, salt(seed, 137), scale, this::groundBeforeRivers,
                new TallWater.Climate() {
                    @Override public double seaLevelC(double x, double z) {
                        return TallRelief.this.seaLevelC(x, z, fromEquator(z));
                    }

                    @Override public double humidity(double x, double z) {
                        return TallRelief.this.humidity(x, z, shoreAt(x, z), fromEquator(z));
                    }

                    @Override public double fromEquator(double z) {
                        return TallRelief.this.fromEquator(z);
                    }
                },
                settings.rivers(), settings.hydrologyVersion()
            );
            // Canyons start at the mouths reported by TallWater and read the smoothed shore
            // distance.
            canyons = new SubmarineCanyons(
                wx, wz, scale, salt(seed, 138), water.mouths(), shoreGrid::smoothAt,
                1400.0 * scale
            );
        }
        // Ground is clamped between sea level and 363 before blurring, so the blur only averages
        // heights within that band.
        float[] capped = new float[sx * sz];
        for (int k = 0; k < capped.length; k++) {
            capped[k] = (float) clamp(ground[k], SEA, 363.0);
        }
        smoothed = new PeriodicGrid(sx, sz, wx, wz, capped);
        // The blur radius in climate cells equals 16 coarse cells, or 256 blocks.
        smoothed.blur(16 * CELL / gx);
        // Geology takes columnRaw and seaFloor takes column. column() reads geology, so geology
        // has to be assigned first.
        geology = new TallGeology(settings, this, this::columnRaw);
        seaFloor = new TallSeaFloor(settings, this::column);
    }

    /**
     * Multiplies the field id by a large odd constant before PeriodicNoise.mix, so consecutive ids
     * start far apart.
     */
    private static long salt(long seed, int field) {
        return PeriodicNoise.mix(seed + field * -7046029254386353131L);
    }

    @Nullable TectonicModel tectonics() {
        return tectonics;
    }

    List<PlanetModel.Continent> continents() {
        return continents;
    }

    /**
     * Converts the layout field into a signed shore distance in blocks. Far from the coast it uses
     * the cell distance to the nearest cell of the other kind. Within a cell or two it uses field
     * / |gradient|, a linear estimate of the distance to the zero contour, which follows the
     * coastline between cell centres. A world that is all land or all sea gets ±100000.
     */
    private float[] shore(float[] field) {
        int n = nx * nz;
        boolean[] land = new boolean[n];
        boolean[] sea = new boolean[n];
        for (int k = 0; k < n; k++) {
            land[k] = field[k] >= 0.0F;
            sea[k] = !land[k];
        }
        float[] toSea = PeriodicGrid.distance(sea, nx, nz);
        float[] toLand = PeriodicGrid.distance(land, nx, nz);
        float[] out = new float[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                double cells = land[k] ? toSea[k] : toLand[k];
                if (Float.isInfinite((float) cells)) {
                    out[k] = land[k] ? 100_000.0F : -100_000.0F;
                    continue;
                }
                // Preserve the exact cell distance far inland/offshore, but use local coastline
                // orientation near the shore so the field remains continuous along the meander.
                double coarse = (land[k] ? 1 : -1) * (cells - 0.5) * cell;
                // Central differences with wrapping give the gradient of the field per block.
                double gx = (field[wrapIndex(i + 1, j)] - field[wrapIndex(i - 1, j)]) / (2.0 * cell);
                double gz = (field[wrapIndex(i, j + 1)] - field[wrapIndex(i, j - 1)]) / (2.0 * cell);
                double slope = Math.sqrt(gx * gx + gz * gz);
                // The linear estimate is clamped to three cells, and a flat field falls back to
                // the coarse value.
                double fine = slope > 1e-9
                    ? clamp(field[k] / slope, -3.0 * cell, 3.0 * cell)
                    : coarse;
                // At one cell the fine value is used, at two or more cells the coarse one; at 1.5
                // cells each contributes half.
                double blend = smooth(clamp(cells - 1.0, 0.0, 1.0));
                out[k] = (float) (fine + (coarse - fine) * blend);
            }
        }
        // A blurred copy replaces values only away from the coast. blend is 0 within 80 blocks and
        // 1 beyond 240, and at 160 blocks it is 0.5. Sentinel values are skipped so they stay
        // exact.
        PeriodicGrid blurred = new PeriodicGrid(nx, nz, wx, wz, out.clone());
        blurred.blur(3.0);
        for (int k = 0; k < n; k++) {
            // Blur away from the contour, keeping the exact distance near the coast.
            double blend = smooth(clamp((Math.abs(out[k]) - 80.0F) / 160.0F, 0.0, 1.0));
            if (Math.abs(out[k]) < 10_000.0) {
                out[k] += (float) ((blurred.values[k] - out[k]) * blend);
            }
        }
        return out;
    }

    /**
     * Computes active-margin strength per cell from the layout's facing value. Land cells map
     * facing 0.30 to 0.75 onto 0 to 1, so facing 0.525 gives 0.5. Sea cells copy the value of
     * their nearest coastal land cell, so the margin reaches offshore. Both are then faded to zero
     * within 100·scale of a plate edge and reach full strength at 350·scale.
     */
    private float[] active(float[] facing, float[] axis, float[] field) {
        int n = nx * nz;
        float[] out = new float[n];
        if (mountains == 0.0) {
            return out;
        }
        float[] landness = new float[n];
        boolean[] coast = new boolean[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                if (field[k] < 0.0F) {
                    continue;
                }
                landness[k] = (float) smooth(clamp((facing[k] - ACTIVE_FACING) / ACTIVE_RAMP, 0.0, 1.0));
                // A land cell is coastal when any of its four wrapped neighbours is sea.
                coast[k] = field[wrapIndex(i + 1, j)] < 0.0F
                    || field[wrapIndex(i - 1, j)] < 0.0F
                    || field[wrapIndex(i, j + 1)] < 0.0F
                    || field[wrapIndex(i, j - 1)] < 0.0F;
            }
        }
        int[] nearest = PeriodicGrid.nearestSite(coast, nx, nz);
        for (int k = 0; k < n; k++) {
            double own = smooth(clamp((axis[k] - 100.0 * scale) / (250.0 * scale), 0.0, 1.0));
            // A negative nearest index means no coastal cell exists. The cell then keeps its own
            // landness, which is zero at sea.
            double character = field[k] >= 0.0F || nearest[k] < 0 ? landness[k] : landness[nearest[k]];
            out[k] = (float) (character * own);
        }
        return out;
    }

    /**
     * Computes the distance in blocks from each cell to a plate edge. Both cells of every east or
     * south pair with different plates are marked. Near the edge, the cell distance is refined to
     * gap / gradient, using the larger one-sided difference per axis and capped at three cells. A
     * world with a single plate gets 100000 everywhere.
     */
    private float[] axis(float[] gap, float[] plate) {
        int n = nx * nz;
        boolean[] edge = new boolean[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                int east = wrapIndex(i + 1, j);
                int south = wrapIndex(i, j + 1);
                if (plate[k] != plate[east]) {
                    edge[east] = true;
                    edge[k] = true;
                }
                if (plate[k] != plate[south]) {
                    edge[south] = true;
                    edge[k] = true;
                }
            }
        }
        float[] cells = PeriodicGrid.distance(edge, nx, nz);
        float[] out = new float[n];
        for (int j = 0; j < nz; j++) {
            for (int i = 0; i < nx; i++) {
                int k = j * nx + i;
                if (Float.isInfinite(cells[k])) {
                    out[k] = 100_000.0F;
                    continue;
                }
                double gx = Math.max(Math.abs(gap[wrapIndex(i + 1, j)] - gap[k]),
                    Math.abs(gap[k] - gap[wrapIndex(i - 1, j)])) / cell;
                double gz = Math.max(Math.abs(gap[wrapIndex(i, j + 1)] - gap[k]),
                    Math.abs(gap[k] - gap[wrapIndex(i, j - 1)])) / cell;
                double slope = Math.sqrt(gx * gx + gz * gz);
                double coarse = cells[k] * cell;
                double fine = slope > 1e-9 ? Math.min(gap[k] / slope, 3.0 * cell) : coarse;
                // Uses the same one-to-two-cell blend as shore().
                double blend = smooth(clamp(cells[k] - 1.0F, 0.0, 1.0));
                out[k] = (float) (fine + (coarse - fine) * blend);
            }
        }
        return out;
    }

    /**
     * Builds the basin-width grid. It takes the largest offshore distance per cell of about 64
     * blocks (land counts as 0 and sentinels are ignored), dilates it with a wrapping square max
     * filter of 1300·scale blocks, then blurs it by 250·scale blocks. For wx = 4096 at scale 1
     * that is 64 cells with a 21-cell radius, so each point takes the largest offshore distance
     * within a 43-cell window.
     */
    private PeriodicGrid basin() {
        int sx = Math.max(1, (int) Math.round(wx / 64.0));
        int sz = Math.max(1, (int) Math.round(wz / 64.0));
        double gx = (double) wx / sx;
        double gz = (double) wz / sz;
        float[] coarse = new float[sx * sz];
        for (int j = 0; j < nz; j++) {
            // Each coarse layout cell is mapped to the basin cell containing its centre. The min
            // keeps rounding inside the grid.
            int cj = Math.min(sz - 1, (int) (((j + 0.5) * cell) / gz));
            for (int i = 0; i < nx; i++) {
                int ci = Math.min(sx - 1, (int) (((i + 0.5) * cell) / gx));
                float offshore = Math.max(0.0F, -shoreGrid.values[j * nx + i]);
                if (offshore < 10_000.0) {
                    coarse[cj * sx + ci] = Math.max(coarse[cj * sx + ci], offshore);
                }
            }
        }
        // Dilate the seaward distance so an enclosed basin does not taper to zero in its middle.
        int rx = (int) Math.ceil(1300.0 * scale / gx);
        int rz = (int) Math.ceil(1300.0 * scale / gz);
        float[] rows = new float[sx * sz];
        float[] out = new float[sx * sz];
        // The max filter is separable: rows first, then columns, both wrapping.
        for (int j = 0; j < sz; j++) {
            for (int i = 0; i < sx; i++) {
                float maximum = 0.0F;
                for (int offset = -rx; offset <= rx; offset++) {
                    maximum = Math.max(maximum, coarse[j * sx + Math.floorMod(i + offset, sx)]);
                }
                rows[j * sx + i] = maximum;
            }
        }
        for (int j = 0; j < sz; j++) {
            for (int i = 0; i < sx; i++) {
                float maximum = 0.0F;
                for (int offset = -rz; offset <= rz; offset++) {
                    maximum = Math.max(maximum, rows[Math.floorMod(j + offset, sz) * sx + i]);
                }
                out[j * sx + i] = maximum;
            }
        }
        PeriodicGrid grid = new PeriodicGrid(sx, sz, wx, wz, out);
        grid.blur(250.0 * scale / gx);
        return grid;
    }

    /** Two-dimensional array wrapping for the fixed-size layout arrays. */
    private int wrapIndex(int i, int j) {
        // floorMod wraps negative indices, so i = −1 maps to nx − 1.
        return Math.floorMod(j, nz) * nx + Math.floorMod(i, nx);
    }

    /** Signed shore distance with a small coastline perturbation. */
    private double shoreAt(double x, double z) {
        return shoreGrid.smoothAt(x, z) + 7.0 * coastDetail.at(x, z);
    }

    private double arcCrestAt(double x, double z) {
        // The crest distance ranges from 480·scale to 720·scale with the crest noise.
        return scale * (ARC_CREST_AT + ARC_CREST_AT_SPREAD * spread(crest.at(x, z)));
    }

    /**
     * Terrain height before river and canyon carving: land altitude with cones, or sea depth with
     * seamounts raised by any hotspot hit, mapped through layoutHeight. Climate sampling and
     * TallWater take this as their ground input.
     */
    private double groundBeforeRivers(double x, double z) {
        double shore = shoreAt(x, z);
        double activity = activeGrid.smoothAt(x, z);
        if (shore >= 0.0) {
            return layoutHeight(SEA + landAlt(x, z, shore, activity, true));
        }
        double floor = SEA - seaDepth(x, z, -shore, activity, true);
        HotspotChains.Hit hit = chains.at(x, z, floor);
        // A hotspot hit can only raise the floor, never lower it.
        return layoutHeight(hit == null ? floor : Math.max(floor, hit.y()));
    }

    /** Other layouts scale relief about sea level and clamp it to their height range. */
    private double layoutHeight(double y) {
        // TALL keeps heights unchanged. Other layouts scale around sea level, so reliefScale 0.5
        // turns y = 263 into 163 before the clamp.
        if (settings.layout() == SurfaceLayout.TALL) {
            return y;
        }
        return clamp(SEA + (y - SEA) * settings.layout().reliefScale(), bottom(), top());
    }

    private int bottom() {
        // Every column stays at least 86 blocks above the layout's minimum.
        return settings.layout().minY() + 86;
    }

    private int top() {
        // Every column stays at least 135 blocks below the layout's maximum.
        return settings.layout().maxY() - 135;
    }

    /**
     * Returns land altitude in blocks above sea level, never below 1. It sums a coastal rise of up
     * to 70·scale (about 44 at 600·scale inland), upland swells, hills, and a smooth maximum of
     * interior ranges and noise arcs. It then adds ridged roughness, cone heights, a crater dip
     * and tectonic uplift, and softTop caps the total.
     */
    private double landAlt(double x, double z, double shore, double activity, boolean withCones) {
        // Hills fade in over the first 120 blocks inland; this distance is not scaled.
        double coastRamp = smooth(clamp(shore / 120.0, 0.0, 1.0));
        double rough = smooth(clamp(0.5 + 1.3 * roughness.at(x, z), 0.0, 1.0));
        double uplandNoise = upland.at(x, z);
        double alt = 1.0 + 70.0 * scale * (1.0 - Math.exp(-shore / (600.0 * scale)))
            + 120.0 * scale * Math.max(0.0, uplandNoise)
                * smooth(clamp(shore / (400.0 * scale), 0.0, 1.0))
            + hilliness * scale * (10.0 + 55.0 * rough) * hills.at(x, z) * coastRamp;
        double rangeNoise = ranges.at(x, z);
        // Ranges follow the zero lines of the range noise: |n| near 0 gives 1, and |n| above about
        // 0.45 gives 0. The 0.0004 term rounds the crest so it has no sharp crease.
        double ridge = smooth(clamp(1.0 - Math.sqrt(rangeNoise * rangeNoise + 0.0004) * 2.2,
            0.0, 1.0));
        // Ranges appear only where rangeMask exceeds 0.05, and at full strength from about 0.38.
        double mask = clamp((rangeMask.at(x, z) - 0.05) * 3.0, 0.0, 1.0);
        // Interior ranges are 300 to 600 blocks times mountains·scale. They start 150·scale inland
        // and reach full strength at 600·scale.
        double interior = mountains * scale * (300.0 + 300.0 * clamp(uplandNoise + 0.5, 0.0, 1.0))
            * ridge * mask * smooth(clamp((shore - 150.0 * scale) / (450.0 * scale), 0.0, 1.0));
        // Noise-driven arcs apply only without plate tectonics.
        double arc = tectonics == null && activity > 0.0 && mountains > 0.0
            ? activity * mountains * arcProfile(x, z, shore) : 0.0;
        // smoothMax blends ranges and arcs over a band of 60·scale blocks instead of taking a hard
        // maximum, so where they cross they join without a kink.
        alt += smoothMax(interior, arc, 60.0 * scale);
        double cone = withCones ? volcanoes.shape(x, z, 1.9) : 0.0;
        // The roughness term grows with height above 100·scale and lowers the surface wherever
        // ridged() is under 0.4. It is faded out on cones and is gone once the cone shape reaches
        // 2/3.
        alt += 0.34 * Math.max(0.0, alt - 100.0 * scale) * (ridged(x, z) - 0.4)
            * (1.0 - Math.min(1.0, cone * 1.5));
        if (cone > 0.0) {
            alt += volcanoes.height(x, z, 1.9);
            // Above shape 0.72, a crater of up to 55·scale blocks is cut into the summit.
            if (cone > 0.72) {
                alt -= 55.0 * scale * smooth((cone - 0.72) / 0.28);
            }
        }
        // Tectonic uplift is added after the roughness term, so it is not multiplied by the ridged
        // noise.
        if (tectonicHeight != null) {
            alt += tectonicHeight.smoothAt(x, z);
        }
        return Math.max(1.0, softTop(alt));
    }

    private double ridged(double x, double z) {
        // Three octaves of ridge noise, each computed as (1 − |n|)². Each finer octave is weighted
        // by 0.4 + 0.6 times the coarser one, so detail gathers on ridges. Dividing by 1.75 maps
        // all-zero noise, where every octave is 1, to exactly 1.
        double s1 = 1.0 - Math.abs(rugA.at(x, z));
        s1 *= s1;
        double s2 = 1.0 - Math.abs(rugB.at(x, z));
        s2 *= s2 * (0.4 + 0.6 * s1);
        double s3 = 1.0 - Math.abs(rugC.at(x, z));
        s3 *= s3 * (0.4 + 0.6 * s2);
        return (s1 + 0.5 * s2 + 0.25 * s3) / 1.75;
    }

    private static double softTop(double alt) {
        // Returns the altitude unchanged up to 1187, then follows a tanh curve approaching 1337.
        // An altitude of 1337 becomes 1187 + 150·tanh(1) ≈ 1301.
        double knee = 1187.0;
        return alt <= knee ? alt : knee + 150.0 * Math.tanh((alt - knee) / 150.0);
    }

    /**
     * Gives noise-arc height against shore distance. The height eases up from the coast to the
     * crest, drops smoothly to the plateau, stays flat, then descends smoothly to zero. Crest and
     * plateau heights are sampled at half-world offsets from the point. At scale 1 with zero noise
     * (crest at 600, height 820), shore 300 gives 820·ease(0.5, 0.55) ≈ 529.
     */
    private double arcProfile(double x, double z, double shore) {
        double arcCrest = arcCrestAt(x, z);
        double crestHeight = scale * (ARC_CREST + ARC_CREST_SPREAD
            * spread(crest.at(x + wx * 0.5, z + wz * 0.5)));
        double plateau = scale * (ARC_PLATEAU + ARC_PLATEAU_SPREAD
            * spread(upland.at(x + wx * 0.5, z)));
        if (shore < arcCrest) {
            return crestHeight * ease(shore / arcCrest, 0.55);
        }
        double past = shore - arcCrest;
        double drop = ARC_CREST_DROP * scale;
        if (past < drop) {
            return crestHeight - (crestHeight - plateau) * smooth(past / drop);
        }
        // past now counts from the far edge of the plateau, so a negative value is still on the
        // plateau.
        past -= drop + ARC_PLATEAU_WIDTH * scale;
        if (past < 0.0) {
            return plateau;
        }
        double descent = ARC_DESCENT * scale;
        return past < descent ? plateau * (1.0 - smooth(past / descent)) : 0.0;
    }

    /**
     * Returns sea depth in blocks below sea level for a point dist blocks offshore. The passive
     * profile is the base, and without tectonics it blends toward the active profile as activity
     * goes from 0.15 to 0.70. Open, wide oceans are then lifted toward the ridge profile,
     * seamounts and tectonic uplift are subtracted, noise hills are added, and the depth
     * approaches 1509 without reaching it.
     */
    private double seaDepth(double x, double z, double dist, double activity, boolean withSeamounts) {
        double abyssDepth = abyssDepthAt(x, z);
        // Margin noise shifts the distance by up to 55 times the noise, fading in over the first
        // 120 blocks so the shoreline itself does not move.
        dist = Math.max(0.0, dist + 55.0 * margin.at(x, z) * clamp(dist / 120.0, 0.0, 1.0));
        // The basin is never narrower than the point's own offshore distance.
        double basin = Math.max(basinGrid.smoothAt(x, z), dist);
        double plainBase = plainDepth(abyssDepth, basin);
        double depth = passiveDepth(x, z, dist, basin, plainBase);
        if (tectonics == null && activity > 0.0) {
            depth += smooth(clamp((activity - 0.15) / 0.55, 0.0, 1.0))
                * (activeDepth(x, z, dist, basin, plainBase) - depth);
        }
        double openFactor = openness(dist, basin);
        if (openFactor > 0.0) {
            // Only the part of the depth below the ridge-lifted level is removed, weighted by
            // openness. Points already shallower than that level keep their depth.
            double lifted = plainBase - ridgeRise(axisGrid.smoothAt(x, z), plainBase);
            depth -= openFactor * Math.max(0.0, Math.min(depth, plainBase) - lifted);
        }
        if (withSeamounts) {
            depth -= seamounts.height(x, z, 1.6);
        }
        if (tectonicHeight != null) {
            depth -= tectonicHeight.smoothAt(x, z);
        }
        // plainWeight is 0 at 250·scale shallower than the plain depth and 1 at 100·scale
        // shallower. Where it applies, abyssal-hill noise of up to 42·scale is added; shallower
        // floors instead get hill noise of 3.5% of their depth.
        double plainWeight = smooth(clamp((depth - (plainBase - 250.0 * scale)) / (150.0 * scale), 0.0, 1.0));
        depth += 42.0 * scale * abyssHills.at(x, z) * plainWeight;
        depth += 0.035 * depth * hills.at(x, z) * (1.0 - plainWeight);
        double deepest = 1509.0;
        // Depths beyond 1479 approach 1509 without reaching it: a depth of 1509 becomes 1509 −
        // 30/e ≈ 1498.
        return depth <= deepest - 30 ? depth
            : deepest - 30 * Math.exp(-(depth - deepest + 30) / 30);
    }

    private double abyssDepthAt(double x, double z) {
        return scale * (ABYSS_DEPTH + ABYSS_SPREAD * spread(abyss.at(x, z)));
    }

    private double openness(double dist, double basin) {
        // Multiplies two ramps: offshore distance from 800·scale to 1400·scale, and basin width
        // from 900·scale to 1300·scale. Either value below its start gives 0.
        return smooth(clamp((dist - OPEN_START * scale) / ((OPEN_FULL - OPEN_START) * scale), 0.0, 1.0))
            * smooth(clamp((basin - 900.0 * scale) / (400.0 * scale), 0.0, 1.0));
    }

    private double plainDepth(double abyssDepth, double basin) {
        // The plain depth is half the abyss in basins narrower than 400·scale and the full abyss
        // beyond 1200·scale. At scale 1, a basin 800 wide gets 0.75.
        return abyssDepth * (0.5 + 0.5 * smooth(
            clamp((basin - BASIN_NARROW * scale) / ((BASIN_FULL - BASIN_NARROW) * scale), 0.0, 1.0)));
    }

    private double passiveDepth(double x, double z, double dist, double basin, double plainBase) {
        // The shelf is at most 40% of the basin width but at least 40 blocks, and the shelf break
        // is at most 60% of the plain depth, so narrow seas still leave room for a slope.
        double width = Math.min(scale * (SHELF_WIDTH + SHELF_WIDTH_SPREAD * spread(shelf.at(x, z))),
            Math.max(40.0, 0.4 * basin));
        double depth = Math.min(SHELF_DEPTH + SHELF_DEPTH_SPREAD * spread(shelf.at(x + wx * 0.5, z + wz * 0.5)),
            0.6 * plainBase);
        if (dist < width) {
            return shelfProfile(dist / width, depth);
        }
        // The slope is long enough to keep the gradient at or under 1.25, or 85% of the remaining
        // basin if that is longer, but never more than 1100·scale. At scale 1, (1313 − 175) / 1.25
        // ≈ 910.
        double slope = Math.min(SLOPE_WIDTH * scale,
            Math.max(0.85 * (basin - width), (plainBase - depth) / SLOPE_MAX_GRADIENT));
        double fraction = (dist - width) / slope;
        // Depth grows linearly for the first 40% of the slope, then flattens onto the plain.
        return fraction >= 1.0 ? plainBase : depth + (plainBase - depth) * ease(fraction, 0.4);
    }

    /**
     * Builds active-margin depth: a 50-block shelf down to 100, a forearc eased down to the
     * trench, a trench floor, and an outer wall rising smoothly back to the plain.
     */
    private double activeDepth(double x, double z, double dist, double basin, double plainBase) {
        if (dist < ACTIVE_SHELF_WIDTH) {
            return shelfProfile(dist / ACTIVE_SHELF_WIDTH, ACTIVE_SHELF_DEPTH);
        }
        double trench = trenchDepth(x, z, plainBase);
        // Forearc width follows the passive-slope rule: wide enough for FOREARC_MAX_GRADIENT, or
        // 60% of the basin if larger, capped at FOREARC_WIDTH·scale.
        double foreWidth = Math.min(FOREARC_WIDTH * scale,
            Math.max(0.6 * (basin - ACTIVE_SHELF_WIDTH),
                (trench - ACTIVE_SHELF_DEPTH) / FOREARC_MAX_GRADIENT));
        double past = dist - ACTIVE_SHELF_WIDTH;
        if (past < foreWidth) {
            return ACTIVE_SHELF_DEPTH + (trench - ACTIVE_SHELF_DEPTH)
                * ease(past / foreWidth, 0.5);
        }
        past -= foreWidth;
        // Trench floor with a slight central rise, then the outer wall up to the plain.
        double floorWidth = TRENCH_FLOOR
            + TRENCH_FLOOR_SPREAD * spread(shelf.at(x + wx * 0.25, z + wz * 0.75));
        if (past < floorWidth) {
            // Depth is increased by up to 8 blocks at the floor's midpoint, falling linearly to
            // zero at both edges.
            return trench + 8.0 * (1.0 - Math.abs(2.0 * past / floorWidth - 1.0));
        }
        past -= floorWidth;
        // The outer wall uses whatever basin width is left, at least 60 blocks and at most
        // OUTER_WALL·scale.
        double outerWidth = Math.min(OUTER_WALL * scale, Math.max(60.0,
            basin - ACTIVE_SHELF_WIDTH - foreWidth - floorWidth));
        return past < outerWidth ? trench + (plainBase - trench) * smooth(past / outerWidth) : plainBase;
    }

    private double trenchDepth(double x, double z, double plainBase) {
        double spreadValue = spread(crest.at(x, z));
        // At scale 1 with zero noise, a plain 1313 deep gives min(1483, 1503) = 1483, and a plain
        // 900 deep gives min(1483, 1090) = 1090.
        return Math.min(
            scale * (TRENCH_DEPTH + TRENCH_SPREAD * spreadValue),
            plainBase + scale * (TRENCH_BELOW + 30.0 * spreadValue)
        );
    }

    private static double shelfProfile(double s, double breakDepth) {
        // Gives depth 1 at s = 0 and breakDepth at s = 1, mostly cubic so the outer shelf
        // steepens. s = 0.5 with a break at 175 gives 1 + 174·0.275 ≈ 48.9.
        return 1.0 + (breakDepth - 1.0) * (0.4 * s + 0.6 * s * s * s);
    }

    /**
     * Returns the uplift above the given plain depth near a spreading axis: a smoothstep swell
     * toward the crest depth within RIDGE_HALF_WIDTH·scale, minus a rift trough. At scale 1 with a
     * plain 1313 deep, a point on the axis gets a rise of 600 minus a rift of 70, which lifts the
     * floor to 783.
     */
    private double ridgeRise(double axis, double abyssDepth) {
        double half = RIDGE_HALF_WIDTH * scale;
        if (axis >= half) {
            return 0.0;
        }
        double rise = Math.max(0.0, abyssDepth - RIDGE_CREST_DEPTH * scale)
            * smooth(1.0 - axis / half);
        // The rift is at full depth within 22 blocks of the axis and fades to nothing by 52
        // blocks.
        double rift = RIFT_DEPTH * scale * (1.0 - smooth(clamp((axis - RIFT_FLOOR) / RIFT_WALL, 0.0, 1.0)));
        return rise - rift;
    }

    TallColumn column(int blockX, int blockZ) {
        return geology.withSpring(columnRaw(blockX, blockZ), blockX, blockZ);
    }

    /** Hydrology sample for the column at the given block. */
    HydrologySample hydrology(int blockX, int blockZ) {
        // Without a water model, the sample is built from the column alone. The first value is 3
        // for water at or below sea level, 2 for water above it and 0 for dry ground. The three
        // values after ground are zero, and the last is waterLevel + 2 when wet or ground + 1 when
        // dry.
        int x = Math.floorMod(blockX, wx);
        int z = Math.floorMod(blockZ, wz);
        TallColumn column = column(x, z);
        if (water != null) {
            return water.sample(x, z, column.ground(), column.waterLevel(), column.water());
        }
        return new HydrologySample(
            column.water() ? (column.waterLevel() <= SEA ? 3 : 2) : 0,
            column.waterLevel(), column.ground(), 0.0, 0.0, 0.0,
            column.water() ? column.waterLevel() + 2 : column.ground() + 1
        );
    }

    /**
     * Computes one column before geology: elevation, water, temperatures, province, heat and
     * biomes. Coordinates are wrapped into the world first, so any integer block position is
     * valid.
     */
    TallColumn columnRaw(int blockX, int blockZ) {
        int x = Math.floorMod(blockX, wx);
        int z = Math.floorMod(blockZ, wz);
        double fromEquator = fromEquator(z);
        double shore = shoreAt(x, z);
        double activity = activeGrid.smoothAt(x, z);
        boolean continent = shore >= 0.0;
        double y;
        HotspotChains.Hit volcano = null;
        double depthBase = 0.0;
        double plainBase = 0.0;
        if (continent) {
            y = SEA + landAlt(x, z, shore, activity, true);
        } else {
            double dist = -shore;
            // An ocean column may be raised by a hotspot chain volcano; if it is not, submarine
            // canyons can cut into the floor. The hit is kept for the heat and province rules
            // below even when it does not raise the floor.
            depthBase = seaDepth(x, z, dist, activity, true);
            y = SEA - depthBase;
            volcano = chains.at(x, z, y);
            if (volcano != null && volcano.y() > y) {
                y = volcano.y();
            } else if (canyons != null) {
                double basin = Math.max(basinGrid.smoothAt(x, z), dist);
                plainBase = plainDepth(abyssDepthAt(x, z), basin);
                y -= canyons.incision(x, z, depthBase, plainBase);
            }
        }
        // Layout scaling is applied before the land test, so land and sea are decided on the final
        // height.
        y = layoutHeight(y);
        boolean land = y >= SEA;
        // River and lake cuts apply only to land. The tectonics flag is passed through to the
        // water model.
        TallWater.Cut cut = land && water != null ? water.cut(x, z, y, tectonics != null) : null;
        if (cut != null) {
            y = cut.ground();
        }
        int ground = (int) Math.floor(clamp(y, bottom(), top()));
        // waterLevel is one block above the top water block. Without a cut, submerged ground gets
        // SEA and dry ground gets ground + 1. A cut's level is used unless it is the MIN_VALUE
        // marker, and it is kept at least one above ground.
        int waterLevel = cut != null && cut.waterLevel() != Integer.MIN_VALUE
            ? Math.max(cut.waterLevel(), ground + 1)
            : (ground < SEA ? SEA : ground + 1);
        // With plate tectonics, ground below sea level holds sea-level water unless a river
        // sets its own level.
        if (tectonics != null && ground < SEA - 1 && (settings.hydrologyVersion() <= 0
            || cut == null || cut.kind() != TallWater.Kind.RIVER)) {
            waterLevel = SEA;
        }
        // Example: ground 40 with waterLevel 63 is wet, with floorDepth 63 − 1 − 40 = 22 and
        // surfaceY 62.
        boolean wet = ground < SEA || waterLevel - 1 > ground;
        double floorDepth = wet ? (waterLevel - 1 - ground) : 0.0;
        int surfaceY = wet ? Math.max(ground, waterLevel - 1) : ground;
        // The altitude used for air temperature counts from the surface, which is the water top
        // when wet, and never goes below 0.
        int alt = Math.max(0, surfaceY - SEA);
        int ice = cut != null ? cut.ice() : 0;
        TallWater.Kind kind = cut != null ? cut.kind() : null;

        double seaLevelC = seaLevelC(x, z, fromEquator);
        double airC = Physics.airTemperatureC(seaLevelC, alt);
        // Land columns pass distance 0, so they get no upwelling cooling.
        double seaC = seaSurfaceC(x, z, fromEquator, land ? 0.0 : -shore);
        double humidity = humidity(x, z, shore, fromEquator);
        double variety = layout.varietyAt(x, z);
        double best = bestGrid.nearest(x, z);
        // Only continental columns with best above −0.4 get a plate index; all others get −1.
        int plate = continent && best > -0.4 ? (int) plateGrid.nearest(x, z) : -1;

        PlanetBiome biome;
        PlanetBiome floor = null;
        double localVolcanicHeat;
        double heat;
        TallColumn.Province province;
        int floating = 0;
        if (continent) {
            double arcCrest = arcCrestAt(x, z);
            // Continental heat starts at 95, adds up to 15 over low uplands inland, arc heat from
            // a trapezoid on shore distance and up to 250 from cones, and subtracts up to 25 near
            // active coasts. With arcCrest 600, the arc bump rises from 300 to 510, stays at 1
            // until 800, and falls to 0 at 1150.
            double cone = volcanoes.shape(x, z, 1.9);
            double arcHeat = activity * bump(shore,
                0.50 * arcCrest, 0.85 * arcCrest, arcCrest + 200.0 * scale, arcCrest + 550.0 * scale);
            double uplandNoise = upland.at(x, z);
            localVolcanicHeat = 250.0 * cone;
            heat = 95.0
                + 15.0 * clamp(-uplandNoise, 0.0, 1.0) * smooth(clamp(shore / 300.0, 0.0, 1.0))
                + arcHeat * (180.0 + 120.0 * spread(crest.at(x + wx * 0.25, z)))
                + localVolcanicHeat
                - 25.0 * activity * (1.0 - smooth(clamp(shore / (0.45 * arcCrest), 0.0, 1.0)));
            // The province tests run in order, and the first match wins.
            if (cone > 0.20 || arcHeat >= 0.40) {
                province = TallColumn.Province.ARC;
            } else if (activity >= ACTIVE_RAMP && shore < 0.45 * arcCrest) {
                province = TallColumn.Province.ACTIVE_MARGIN;
            } else if (shore < 250.0 * scale) {
                province = TallColumn.Province.PASSIVE_MARGIN;
            } else if (uplandNoise < -0.05 && ground - SEA < 180.0 * scale) {
                province = TallColumn.Province.BASIN;
            } else {
                province = TallColumn.Province.INTERIOR;
            }
        } else {
            double dist = -shore;
            // Oceanic heat and province use the same basin, plain and openness values as seaDepth.
            double basin = Math.max(basinGrid.smoothAt(x, z), dist);
            double abyssBase = plainDepth(abyssDepthAt(x, z), basin);
            double openFactor = openness(dist, basin);
            double axis = axisGrid.smoothAt(x, z);
            // Ridge strength is openness times a smoothstep falloff over RIDGE_HALF_WIDTH·scale
            // from the axis.
            double ridge = openFactor * (axis < RIDGE_HALF_WIDTH * scale
                ? smooth(1.0 - axis / (RIDGE_HALF_WIDTH * scale)) : 0.0);
            double seamount = Math.max(seamounts.shape(x, z, 1.6),
                volcano == null ? 0.0 : volcano.share());
            // A chain volcano counts as young in proportion to its share, falling linearly to
            // nothing by age 0.40.
            double young = volcano == null ? 0.0
                : volcano.share() * clamp(1.0 - volcano.volcano().age() / 0.40, 0.0, 1.0);
            localVolcanicHeat = 150.0 * seamount + 250.0 * young;
            // Offshore distance at which the active profile reaches the plain when every part has
            // full width. At scale 1 it is 50 + 850 + 105 + 45 + 380 = 1430.
            double trenchEnd = ACTIVE_SHELF_WIDTH + FOREARC_WIDTH * scale
                + TRENCH_FLOOR + TRENCH_FLOOR_SPREAD + OUTER_WALL * scale;
            // Ridge heat peaks at 900 on the axis and falls off over about 150 unscaled blocks.
            // Trench cooling is full until 200 blocks before trenchEnd and gone at trenchEnd.
            heat = 95.0 - 15.0 * smooth(clamp(dist / (1500.0 * scale), 0.0, 1.0))
                + openFactor * 900.0 * Math.exp(-sq(axis / 150.0))
                + localVolcanicHeat
                - 25.0 * activity * (1.0 - smooth(clamp((dist - trenchEnd + 200.0) / 200.0, 0.0, 1.0)));
            if (seamount > 0.03) {
                province = TallColumn.Province.HOTSPOT;
            } else if (ridge > 0.35) {
                province = TallColumn.Province.RIDGE;
            } else if (activity >= ACTIVE_RAMP && dist < trenchEnd) {
                province = TallColumn.Province.ACTIVE_MARGIN;
            } else if (dist < OPEN_FULL * scale && depth(ground) < abyssBase - 60.0 * scale) {
                province = TallColumn.Province.PASSIVE_MARGIN;
            } else {
                province = TallColumn.Province.OCEAN_BASIN;
            }
            double depth = depth(ground);
            // Floor biomes are assigned only under more than 200 blocks of water, and the order of
            // the tests decides overlaps.
            if (!land && floorDepth > 200.0) {
                if (province == TallColumn.Province.RIDGE
                    && axis < 32.0 && vents.at(x, z) > 0.10) {
                    floor = PlanetBiome.VENT_FIELD;
                } else if (province == TallColumn.Province.ACTIVE_MARGIN
                    && depth > abyssBase + 30.0
                    && depth > trenchDepth(x, z, abyssBase) - 100.0 * scale) {
                    floor = PlanetBiome.HADAL_TRENCH;
                } else if (depth >= abyssBase - 120.0 * scale || province == TallColumn.Province.OCEAN_BASIN
                    || province == TallColumn.Province.RIDGE || province == TallColumn.Province.HOTSPOT) {
                    floor = PlanetBiome.ABYSSAL_PLAIN;
                } else {
                    floor = PlanetBiome.CONTINENTAL_SLOPE;
                }
            }
        }
        if (tectonics != null) {
            // Plate boundaries replace the layout-driven arcs, margins and trenches.
            double boundaryHeat = tectonicHeat.smoothAt(x, z);
            // Heat is rebuilt from boundary heat and local volcanism, never below 25, replacing
            // the layout-based heat.
            heat = Math.max(25.0, 90.0 + boundaryHeat + localVolcanicHeat);
            TectonicModel.Sample boundary = tectonics.sample(x, z);
            // Layout-derived arcs, margins and trenches are cleared first, then set again from the
            // subduction sample.
            if (province == TallColumn.Province.ARC || province == TallColumn.Province.ACTIVE_MARGIN) {
                province = continent ? TallColumn.Province.INTERIOR : TallColumn.Province.OCEAN_BASIN;
            }
            if (floor == PlanetBiome.HADAL_TRENCH) {
                floor = PlanetBiome.ABYSSAL_PLAIN;
            }
            if (boundary.boundary() == TectonicModel.Boundary.SUBDUCTION
                && boundary.distance() < 650.0 * scale) {
                // On the overriding plate beyond 140·scale, a hot enough column becomes ARC. On
                // the subducting side, or closer than 140·scale, it becomes ACTIVE_MARGIN, and
                // deep water within 110·scale becomes a hadal trench.
                if (boundary.plate() != boundary.subducting() && boundary.distance() > 140.0 * scale) {
                    if (boundaryHeat >= 120.0 || localVolcanicHeat >= 100.0) {
                        province = TallColumn.Province.ARC;
                    }
                } else {
                    province = TallColumn.Province.ACTIVE_MARGIN;
                    if (!land && floorDepth > 200.0 && boundary.distance() < 110.0 * scale) {
                        floor = PlanetBiome.HADAL_TRENCH;
                    }
                }
            }
        }

        double treeline = TallClimate.treelineC(fromEquator);
        // A non-continental column standing above sea, such as one raised by a hotspot chain, gets
        // a shore distance of 2.5 per block of height from shoreOfIsland.
        TallZones.Input zone = new TallZones.Input(surfaceY, airC, seaLevelC, treeline,
            humidity, variety, continent ? shore : shoreOfIsland(y), activity, best,
            kind == TallWater.Kind.GLACIER, scale);
        // Airless worlds drop all water and ice. Air temperature there uses ground height relative
        // to sea, which can be negative, unlike alt.
        if (settings.profile().airless()) {
            biome = PlanetBiome.AIRLESS_REGOLITH;
            waterLevel = ground + 1;
            wet = false;
            floorDepth = 0.0;
            ice = 0;
            floating = 0;
            floor = null;
            humidity = -1.0;
            airC = Physics.airTemperatureC(seaLevelC, ground - SEA);
        } else if (land && !wet) {
            biome = TallZones.land(zone);
        } else if (land && kind != TallWater.Kind.FJORD) {
            biome = TallZones.inlandWater(zone, surfaceY);
        } else {
            biome = sea(seaC, floorDepth, airC);
            // Floating shelf ice, limited by the water depth; lobes thinner than six blocks are dropped.
            if (water != null && !land && floorDepth > 4.0) {
                // Shelf ice thickness is limited to the water depth plus freeboard minus 3 blocks.
                int shelf = (int) Math.min(water.shelfIce(x, z),
                    floorDepth + TallColumn.freeboard((int) water.shelfIce(x, z)) - 3.0);
                if (shelf >= 6) {
                    floating = shelf;
                }
            }
            // Detached sea ice on cold water where there is no shelf ice.
            if (floating == 0 && seaC < -1.0 && floorDepth > 2.0) {
                // Thin sea ice is 2 blocks below −1.6 °C and 1 block otherwise.
                floating = seaC < -1.6 ? 2 : 1;
            }
        }

        PlanetBiome cave = null;
        double caveKind = layout.caveKindAt(x, z);
        // Cave biomes need no ice from the water model. Humid columns with a positive cave kind
        // get lush caves, and dry ones with a negative kind get dripstone.
        if (!settings.profile().airless() && ice == 0) {
            if (humidity > 0.15 && caveKind > 0.12) {
                cave = PlanetBiome.LUSH_CAVES;
            } else if (humidity < -0.05 && caveKind < -0.12) {
                cave = PlanetBiome.DRIPSTONE_CAVES;
            }
        }
        boolean deepDark = !settings.profile().airless() && layout.deepDarkAt(x, z);
        double smoothHeight = smoothed.at(x, z);
        double rockTopY;
        double rockTopC;
        // For airless and ocean columns, the rock top is the lower of ground and smoothed height;
        // on continents it is the smoothed height itself. Its temperature is that of sea water at
        // the floor depth for submerged ocean columns, and air at that height otherwise.
        if (settings.profile().airless()) {
            rockTopY = Math.min(ground, smoothHeight);
            rockTopC = Physics.airTemperatureC(seaLevelC, rockTopY - SEA);
        } else if (!continent) {
            rockTopY = Math.min(ground, smoothHeight);
            rockTopC = ground < SEA
                ? Physics.seaTemperatureC(seaC, floorDepth)
                : Physics.airTemperatureC(seaLevelC, rockTopY - SEA);
        } else {
            rockTopY = smoothHeight;
            rockTopC = Physics.airTemperatureC(seaLevelC, smoothHeight - SEA);
        }
        // Heat is capped at 1000 here.
        return new TallColumn(ground, waterLevel, wet, floorDepth, shore, biome, floor,
            airC, seaC, humidity, plate, cave, deepDark, province, Math.min(heat, 1_000.0),
            smoothHeight, rockTopY, rockTopC, ice, floating)
            .withMinY(settings.layout().minY()).withProfile(settings.profile());
    }

    private static double shoreOfIsland(double y) {
        // Example: a column 20 blocks above sea gives 50.
        return (y - SEA) * 2.5;
    }

    private static double depth(int ground) {
        // Positive below sea level and negative above it.
        return SEA - ground;
    }

    private double seaLevelC(double x, double z, double fromEquator) {
        double warm = layout.warmthAt(x, z);
        PlanetSettings.Climate climate = settings.climate();
        // Takes the band or fixed temperature plus 0.28 times local warmth, in band units, and
        // converts it with celsius(). Ignoring warmth, a band value of 0.5 gives 19 °C.
        return TallRelief.celsius((climate.bands()
            ? ContinentModel.band(fromEquator) : climate.temperature) + 0.28 * warm);
    }

    private double seaSurfaceC(double x, double z, double fromEquator, double dist) {
        double warm = layout.warmthAt(x, z);
        PlanetSettings.Climate climate = settings.climate();
        // With climate bands, sea-surface temperature follows latitude plus 1.5 times warmth;
        // otherwise it is one degree below the sea-level air. The result is kept between −1.9 and
        // 31 °C.
        double seaC = climate.bands()
            ? Physics.seaSurfaceTemperatureC(fromEquator) + 1.5 * warm
            : seaLevelC(x, z, fromEquator) - 1.0;
        if (dist > 0.0) {
            seaC -= upwelling(x, z, dist, fromEquator);
        }
        return clamp(seaC, -1.9, 31.0);
    }

    private double humidity(double x, double z, double shore, double fromEquator) {
        // Rainfall plus 0.12, up to 0.15 drier far inland (full at 900·scale), plus the orographic
        // term, clamped to the range −1 to 1.
        return clamp(layout.rainfallAt(x, z, fromEquator) + 0.12
            - 0.15 * smooth(clamp(shore / (900.0 * scale), 0.0, 1.0))
            + climate.orographic(x, z), -1.0, 1.0);
    }

    private double upwelling(double x, double z, double dist, double fromEquator) {
        // Upwelling cooling applies only within 900 blocks offshore and between 0.12 and 0.44 from
        // the equator, fully between 0.20 and 0.36. east is the X-gradient of the shore field,
        // positive where land lies toward +X. With full belt and gradient, a point 350 blocks
        // offshore cools by 6/e ≈ 2.2 °C.
        if (dist > 900.0) {
            return 0.0;
        }
        double belt = bump(fromEquator, 0.12, 0.20, 0.36, 0.44);
        if (belt == 0.0) {
            return 0.0;
        }
        double east = (shoreGrid.smoothAt(x + cell, z)
            - shoreGrid.smoothAt(x - cell, z)) / (2.0 * cell);
        return 6.0 * belt * clamp(east, 0.0, 1.0) * Math.exp(-dist / 350.0);
    }

    private double fromEquator(double z) {
        // Gives 0 at the middle row z = wz/2 and 1 at z = 0. With wz = 4096, z = 1024 gives 0.5.
        return Math.abs((double) Math.floorMod((long) Math.floor(z), wz) / wz - 0.5) * 2.0;
    }

    static PlanetBiome sea(double seaC, double floorDepth) {
        // Deep means more than 50 blocks of water. Temperature bands split at −0.5, 8, 16 and 23
        // °C, and deep water of 23 °C or more maps to DEEP_LUKEWARM_OCEAN.
        boolean deep = floorDepth > 50.0;
        if (seaC < -0.5) {
            return deep ? PlanetBiome.DEEP_FROZEN_OCEAN : PlanetBiome.FROZEN_OCEAN;
        }
        if (seaC < 8.0) {
            return deep ? PlanetBiome.DEEP_COLD_OCEAN : PlanetBiome.COLD_OCEAN;
        }
        if (seaC < 16.0) {
            return deep ? PlanetBiome.DEEP_OCEAN : PlanetBiome.OCEAN;
        }
        if (seaC < 23.0) {
            return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.LUKEWARM_OCEAN;
        }
        return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.WARM_OCEAN;
    }

    /** Air below freezing makes the sea a frozen ocean regardless of water temperature. */
    static PlanetBiome sea(double seaC, double floorDepth, double airC) {
        return airC < 0.0 ? PlanetBiome.FROZEN_OCEAN : sea(seaC, floorDepth);
    }

    TallGeology geology() {
        return geology;
    }

    TallSeaFloor seaFloor() {
        return seaFloor;
    }

    double arcDrainage(double x, double z) {
        // Returns an arc-drainage weight on land from 0 to 1. With tectonics it is a Gaussian
        // centred 350·scale from a subduction boundary on the overriding plate, with width
        // 500·scale. Without them, activity ramps it up from 0.30 to 0.60, and it fades out over
        // 400·scale beyond 1050·scale past the arc crest.
        if (tectonics != null) {
            TectonicModel.Sample sample = tectonics.sample(x, z);
            if (sample.boundary() != TectonicModel.Boundary.SUBDUCTION
                || sample.plate() == sample.subducting() || shoreAt(x, z) < 0.0) {
                return 0.0;
            }
            return Math.exp(-sq((sample.distance() - 350.0 * scale) / (500.0 * scale)));
        }
        double activity = activeGrid.smoothAt(x, z);
        if (activity < 0.30) {
            return 0.0;
        }
        double shore = shoreAt(x, z);
        if (shore < 0.0) {
            return 0.0;
        }
        double reach = arcCrestAt(x, z) + 1050.0 * scale;
        return clamp((activity - 0.30) / 0.30, 0.0, 1.0)
            * (1.0 - smooth(clamp((shore - reach) / (400.0 * scale), 0.0, 1.0)));
    }

    TallClimate climate() {
        return climate;
    }

    @Nullable TallWater water() {
        return water;
    }

    HotspotChains chains() {
        return chains;
    }

    @Nullable SubmarineCanyons canyons() {
        return canyons;
    }

    /** Picks a dry, low, temperate arrival point from a coarse grid of columns. */
    int[] findArrival() {
        // Samples a 64 × 64 grid, skipping water and columns more than 60 blocks above sea.
        // Scoring gives 4 for band temperatures between −0.1 and 0.6 (about 7.4 to 20.8 °C) and 1
        // for a wider band, then adds biome bonuses, 2 for continent 0 and 1.5 for water 48 blocks
        // away along an axis. It subtracts 0.35 per block of height change to the 8-block
        // neighbours, and 1 above 25 blocks. Ties keep the first sample, and if every sample is
        // skipped the first plate's centre is used.
        int grid = 64;
        double bestScore = Double.NEGATIVE_INFINITY;
        int[] found = null;
        for (int gx = 0; gx < grid; gx++) {
            for (int gz = 0; gz < grid; gz++) {
                int x = (int) ((gx + 0.5) * wx / grid);
                int z = (int) ((gz + 0.5) * wz / grid);
                TallColumn c = column(x, z);
                if (c.water() || c.altitude() > 60) {
                    continue;
                }
                double t = band(c.airC());
                double score = t > -0.09999999999999999 && t < 0.60 ? 4.0
                    : t > -0.55 && t < 0.8500000000000001 ? 1.0 : 0.0;
                score += switch (c.biome()) {
                    case PLAINS, SUNFLOWER_PLAINS, MEADOW -> 3.0;
                    case FOREST, FLOWER_FOREST, BIRCH_FOREST, CHERRY_GROVE,
                        SAVANNA, TAIGA -> 2.0;
                    case BEACH -> 1.0;
                    default -> 0.0;
                };
                if (c.continent() == 0) {
                    score += 2.0;
                }
                TallColumn east = column(x + 8, z);
                TallColumn south = column(x, z + 8);
                score -= 0.35 * (Math.abs(east.ground() - c.ground())
                    + Math.abs(south.ground() - c.ground()));
                if (column(x + 48, z).water() || column(x - 48, z).water()
                    || column(x, z + 48).water() || column(x, z - 48).water()) {
                    score += 1.5;
                }
                if (c.altitude() > 25) {
                    score -= 1.0;
                }
                if (score > bestScore) {
                    bestScore = score;
                    // Returns x, the block just above the ground, and z.
                    found = new int[]{x, c.ground() + 1, z};
                }
            }
        }
        if (found != null) {
            return found;
        }
        ContinentModel.Plate home = layout.plates()[0];
        int x = Math.floorMod((int) home.x(), wx);
        int z = Math.floorMod((int) home.z(), wz);
        return new int[]{x, Math.max(column(x, z).ground(), SEA) + 1, z};
    }

    static double celsius(double t) {
        // Maps band units to °C piecewise: 0 gives 10, 1 gives 28 and −1 gives −16. band() is its
        // inverse.
        return t >= 0.0 ? 10.0 + 18.0 * t : 10.0 + 26.0 * t;
    }

    static double band(double celsius) {
        return celsius >= 10.0 ? (celsius - 10.0) / 18.0 : (celsius - 10.0) / 26.0;
    }

    /** Seeded volcanic cones placed from a jittered, screened site grid. */
    private static final class Cones {
        private final int wx;
        private final int wz;
        /**
         * Site grid size, at least one cell per axis. Each cell holds one candidate site.
         */
        private final int cx;
        private final int cz;
        private final double cellX;
        private final double cellZ;
        private final double jitter;
        private final PeriodicNoise random;
        private final PeriodicField warp;
        /**
         * Lowest possible distance bend. sum() skips sites beyond reach / MIN_BEND, since no bend
         * can bring them within reach.
         */
        private static final double MIN_BEND = 0.78;
        private final float[] x;
        private final float[] z;
        /**
         * Height and radius stay 0 for rejected sites, and sum() skips zero radii.
         */
        private final float[] height;
        private final float[] radius;

        Cones(long seed, int wx, int wz, double spacing, double jitter, PeriodicField warp) {
            this.wx = wx;
            this.wz = wz;
            cx = Math.max(1, (int) Math.round(wx / spacing));
            cz = Math.max(1, (int) Math.round(wz / spacing));
            cellX = (double) wx / cx;
            cellZ = (double) wz / cz;
            this.jitter = jitter;
            random = new PeriodicNoise(seed);
            this.warp = warp;
            x = new float[cx * cz];
            z = new float[cx * cz];
            height = new float[cx * cz];
            radius = new float[cx * cz];
        }

        /**
         * Each cell's hash gives jittered site offsets (bits 0 and 16) and two roll values (bits
         * 32 and 48), so placement depends only on the seed. The radius cap 0.741·(1.5 −
         * jitter)·cell keeps reach / MIN_BEND at 0.95·(1.5 − jitter)·cell. That is under (1.5 −
         * jitter)·cell, the closest any site two cells away can be, so the 3 × 3 scan in sum()
         * sees every cone that can reach a point.
         */
        void place(Rule rule) {
            for (int j = 0; j < cz; j++) {
                for (int i = 0; i < cx; i++) {
                    long hash = random.hash(i, j, 0);
                    double px = (i + 0.5 + (unit(hash, 0) * 2.0 - 1.0) * jitter) * cellX;
                    double pz = (j + 0.5 + (unit(hash, 16) * 2.0 - 1.0) * jitter) * cellZ;
                    px = Math.floorMod((long) Math.floor(px), wx);
                    pz = Math.floorMod((long) Math.floor(pz), wz);
                    double[] roll = {unit(hash, 32), unit(hash, 48), 0.0, 0.0};
                    int k = j * cx + i;
                    x[k] = (float) px;
                    z[k] = (float) pz;
                    // A rule may accept a site yet leave its radius at 0; such sites are ignored.
                    if (rule.accept(px, pz, roll) && roll[3] > 0.0) {
                        height[k] = (float) roll[2];
                        radius[k] = (float) Math.min(roll[3],
                            0.741 * Math.min(cellX, cellZ) * (1.5 - jitter));
                    }
                }
            }
        }

        private static double unit(long hash, int shift) {
            // Scales a 16-bit slice of the hash to the inclusive range 0 to 1.
            return (hash >>> shift & 0xFFFFL) / 65_535.0;
        }

        double shape(double px, double pz, double power) {
            // Returns the 0 to 1 cone profile merged over nearby sites.
            return sum(px, pz, power, false);
        }

        double height(double px, double pz, double power) {
            // Returns the same profile times each cone's height in blocks.
            return sum(px, pz, power, true);
        }

        private double sum(double px, double pz, double power, boolean inBlocks) {
            // Scans the 3 × 3 site cells around the point using wrapped offsets. The warp noise is
            // read once per call, clamped to 0.78 to 1.25, and scales distances so that outlines
            // are irregular. Each cone contributes (1 − d/reach)^power, and overlapping cones
            // merge by smoothMax over 20% of the larger value.
            int i0 = (int) Math.floor(px / cellX);
            int j0 = (int) Math.floor(pz / cellZ);
            double out = 0.0;
            double bend = -1.0;
            for (int dj = -1; dj <= 1; dj++) {
                for (int di = -1; di <= 1; di++) {
                    int k = Math.floorMod(j0 + dj, cz) * cx + Math.floorMod(i0 + di, cx);
                    float reach = radius[k];
                    if (reach <= 0.0F) {
                        continue;
                    }
                    double dx = ContinentModel.wrap(px - x[k], wx);
                    double dz = ContinentModel.wrap(pz - z[k], wz);
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d >= reach / MIN_BEND) {
                        continue;
                    }
                    if (bend < 0.0) {
                        bend = clamp(1.0 + 0.25 * warp.at(px, pz), MIN_BEND, 1.25);
                    }
                    d *= bend;
                    if (d >= reach) {
                        continue;
                    }
                    double s = Math.pow(1.0 - d / reach, power);
                    double v = inBlocks ? s * height[k] : s;
                    out = smoothMax(out, v, 0.2 * Math.max(out, v));
                }
            }
            return out;
        }
        interface Rule {
            /**
             * roll[0] and roll[1] are inputs between 0 and 1. An accepting rule writes the height
             * to roll[2] and the radius to roll[3].
             */
            boolean accept(double x, double z, double[] roll);
        }
    }

    private static double spread(double noise) {
        // Multiplies the noise by 1.6 and clamps it to ±1: 0.5 gives 0.8, and any value past 0.625
        // gives 1.
        return clamp(noise * 1.6, -1.0, 1.0);
    }

    private static double ease(double t, double knee) {
        // Linear with slope 2/(1 + knee) up to the knee, then decelerating so it reaches 1 with
        // zero slope at t = 1. With knee 0.5, t = 0.75 gives 1 − 0.083 ≈ 0.917.
        double slope = 2.0 / (1.0 + knee);
        if (t <= knee) {
            return slope * t;
        }
        double past = t - knee;
        return Math.min(1.0, slope * t - slope * past * past / (2.0 * (1.0 - knee)));
    }

    private static double smoothMax(double left, double right, double width) {
        // Polynomial smooth maximum. The band is capped at the larger input, so a zero input
        // leaves the other one unchanged. Two inputs of 10 with width 60 give 12.5.
        double high = Math.max(left, right);
        double band = Math.min(width, high);
        if (band <= 0.0) {
            return high;
        }
        double h = Math.max(band - Math.abs(left - right), 0.0) / band;
        return high + h * h * band * 0.25;
    }

    private static double bump(double v, double start, double peakStart, double peakEnd,
                               double end) {
        // Trapezoid: 0 outside start to end, smoothstep ramps up to peakStart and down after
        // peakEnd, and 1 in between.
        if (v <= start || v >= end) {
            return 0.0;
        }
        if (v < peakStart) {
            return smooth((v - start) / (peakStart - start));
        }
        if (v > peakEnd) {
            return smooth((end - v) / (end - peakEnd));
        }
        return 1.0;
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(v, hi);
    }

    private static double smooth(double t) {
        // Smoothstep; every caller keeps t between 0 and 1.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double sq(double v) {
        return v * v;
    }
}
