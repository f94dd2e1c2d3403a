/*
 * Builds a wrapping planet's terrain and climate from a seed. The constructor places randomly
 * sized plates with one SplittableRandom and names them with the same generator. It then creates
 * seeded noise fields and fixes a land line, so that the chosen ocean percentage of a sample grid
 * falls below it. Each column query samples the warped plates for a continentality value,
 * subtracts the land line and turns the result into a ground height, which the drainage network
 * may carve. It then picks surface and cave biomes from latitude temperature, rainfall noise and
 * altitude. Spawn search, continent names and the noise probes all read this state, which is fixed
 * once construction ends.
 */
package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SplittableRandom;

import org.jspecify.annotations.Nullable;

/**
 * The continent-model topography: warped landmasses on a seabed, with named
 * continents, cave biomes, coastal mountains, optional rivers and a
 * latitude-banded climate.
 *
 * <p>The land/sea shape comes from continent plates sampled through a domain
 * warp: the warp displaces the lookup position into plate space, so each plate
 * keeps its own falloff while its outline gets bays and necks. Everything
 * horizontal wraps around the world.</p>
 */
final class ContinentModel {

    // Strait pinch between neighbouring plates: strength and width of the pinch zone.
    private static final double STRAIT = 0.55;
    private static final double STRAIT_WIDTH = 0.22;
    /**
     * PLATE_LAT_MIN and PLATE_LAT_MAX bound plate centres as fractions of the world depth, and
     * apply only when there is more than one plate.
     */
    private static final double PLATE_LAT_MIN = 0.2, PLATE_LAT_MAX = 0.8;

    /** A continental seed plate: a blob with a random frame, stretch and lobes. */
    record Plate(double x, double z, double radius, double cos, double sin,
                 double stretch, double margin, double[] lobes) {}

    /** One land mass with a name. */
    record Continent(int index, String name, double x, double z, double radius) {}

    /** Per-terrain shape amplitudes. */
    private record Amplitude(double land, double hills, double mountains, double depth,
                         double coast, double islandCut, double islandCover) {
        /**
         * Columns are land rise inland, hill amplitude, mountain amplitude, maximum ocean drop
         * below 62, coast-noise strength, island noise cut-off and island patch cover. The switch
         * covers every terrain, so a new terrain constant will not compile until it gets a row
         * here. ISLANDS pairs the lowest cut with the highest cover and the strongest coast noise.
         */
        static Amplitude of(PlanetSettings.Terrain t) {
            return switch (t) {
                case FLAT -> new Amplitude(3, 2.5, 0, 14, 0.22, 0.58, 0.25);
                case PLAINS -> new Amplitude(7, 7, 34, 26, 0.26, 0.55, 0.30);
                case HILLS -> new Amplitude(12, 16, 100, 32, 0.28, 0.52, 0.35);
                case MOUNTAINS -> new Amplitude(18, 24, 165, 36, 0.30, 0.52, 0.35);
                case ISLANDS -> new Amplitude(9, 12, 55, 30, 0.50, 0.32, 0.70);
            };
        }
    }

    // Latitude climate bands: fraction from equator -> temperature on -1 (pole) .. 1 (equator).
    private static final double[] BAND_AT = {0.0, 0.22, 0.40, 0.66, 0.84, 1.0};
    /**
     * Parallel to BAND_AT: entry i is the temperature at BAND_AT[i], and band interpolates
     * linearly between neighbours. Both arrays must keep the same length, and BAND_AT must stay
     * ascending.
     */
    private static final double[] BAND_TEMPERATURE = {1.0, 0.66, 0.36, -0.14, -0.56, -0.95};

    private final PlanetSettings settings;
    private final int wx, wz;
    /**
     * Plates are kept in placement order. Index 0 is the enlarged first continent, and indices
     * match Continent.index and the continent ids in columns.
     */
    private final Plate[] plates;
    private final List<Continent> continents;
    private final Amplitude amp;
    // Domain warp applied to plate lookups.
    private final double warp;
    private final PeriodicField warpX, warpZ, coast;
    private final PeriodicField islands, islandPatches, hills, roughness, ridges, rangeMask, lakes;
    private final PeriodicField warmth, wetness, variety, caveKind, dark;
    /**
     * Quantile of sampled continentality used as sea level in plate space; subtracting it gives
     * the signed land distance c used everywhere below.
     */
    private final double landLine;
    /**
     * Null when rivers are off or the world is narrower than 256 blocks in either direction; every
     * use checks for null.
     */
    private final @Nullable Drainage drainage;

    /** Continentality at a point: best plate coverage plus margin relief. */
    private record Sample(double c, double best, double second, int plate, double px, double pz) {}

    ContinentModel(PlanetSettings settings) {
        this.settings = settings;
        this.wx = settings.blocksX();
        this.wz = settings.blocksZ();
        this.amp = Amplitude.of(settings.terrain());

        long seed = settings.seed();
        // The plate generator comes from the seed mixed with a fixed constant, and placePlates
        // then name draw from it in that order. Reordering or adding draws changes every plate and
        // name for a given seed.
        SplittableRandom rng = new SplittableRandom(PeriodicNoise.mix(seed ^ 0x636f6e74696e656eL));
        // ocean is a percentage, so ocean 30 gives a land share of 0.7.
        this.plates = placePlates(rng, settings.continents(), 1.0 - settings.ocean() / 100.0);
        this.continents = name(rng);
        // The average falls back to a quarter of the world width only when there are no plates.
        double meanRadius = Arrays.stream(plates).mapToDouble(Plate::radius).average().orElse(wx / 4.0);
        // The biome scale setting stretches only the warmth, wetness, variety and cave-kind fields
        // below.
        double b = settings.biomes().scale;

        // Warp scales with the mean plate radius; coast noise is finer than that.
        this.warp = 0.55 * meanRadius;
        // Each field uses a distinct salt index, so changing one index reshuffles only that field.
        this.warpX = new PeriodicField(salt(seed, 21), wx, wz, meanRadius * 1.4, 2, 0.5);
        this.warpZ = new PeriodicField(salt(seed, 22), wx, wz, meanRadius * 1.4, 2, 0.5);
        this.coast = new PeriodicField(salt(seed, 23), wx, wz, Math.max(64, meanRadius * 0.5), 5, 0.58);
        this.islands = new PeriodicField(salt(seed, 24), wx, wz, 256, 3, 0.5);
        this.islandPatches = new PeriodicField(salt(seed, 25), wx, wz, 1400, 2, 0.5);
        this.hills = new PeriodicField(salt(seed, 26), wx, wz, 170, 4, 0.5);
        this.roughness = new PeriodicField(salt(seed, 27), wx, wz, 1100, 2, 0.5);
        this.ridges = new PeriodicField(salt(seed, 28), wx, wz, 420, 3, 0.5);
        this.rangeMask = new PeriodicField(salt(seed, 29), wx, wz, 900, 2, 0.5);
        this.lakes = new PeriodicField(salt(seed, 31), wx, wz, 420, 2, 0.5);
        this.warmth = new PeriodicField(salt(seed, 32), wx, wz, 700 * b, 3, 0.5);
        this.wetness = new PeriodicField(salt(seed, 33), wx, wz, 800 * b, 3, 0.5);
        this.variety = new PeriodicField(salt(seed, 34), wx, wz, 300 * b, 2, 0.5);
        this.caveKind = new PeriodicField(salt(seed, 35), wx, wz, 360 * b, 2, 0.5);
        this.dark = new PeriodicField(salt(seed, 36), wx, wz, 520, 2, 0.5);

        // This must run after every noise field is built, because sample reads them. It must also
        // run before drainage, whose height callback ground(x, z) subtracts landLine.
        this.landLine = computeLandLine();
        // Drainage receives the uncarved ground height and a rainfall weight. The lambda
        // recomputes the distance from the equator out of z and maps rainfall into 0.2..1.0; for
        // example, rainfall 0 gives 0.55.
        this.drainage = settings.rivers() && Math.min(wx, wz) >= 256
                ? new Drainage(wx, wz, 63, salt(seed, 37), this::ground,
                // Rainfall weighting for the drainage network.
                (x, z) -> {
                    double from = Math.abs(z / wz - 0.5) * 2.0;
                    return clamp(0.55 + 0.45 * rainfall(x, z, from), 0.2, 1.0);
                })
                : null;
    }

    private static long salt(long seed, int field) {
        // Multiplying the field index by the 64-bit golden-ratio constant spreads neighbouring
        // indices far apart before mixing.
        return PeriodicNoise.mix(seed + 0x9e3779b97f4a7c15L * field);
    }

    // ---- plates --------------------------------------------------------------------

    private Plate[] placePlates(SplittableRandom rng, int count, double landShare) {
        // Per-plate share of the land, some lopsidedness so not every seed looks alike.
        // The first (spawn) continent is a deliberate big one.
        double[] weight = new double[count];
        // Weights run from 0.45 to 1.55, and the first plate's weight is scaled by 1.6, so it is
        // usually, but not always, the largest.
        double sum = 0;
        for (int i = 0; i < count; i++) {
            weight[i] = (0.45 + 1.10 * rng.nextDouble()) * (i == 0 ? 1.6 : 1.0);
            sum += weight[i];
        }
        // Land share is floored at 0.04, so even a full-ocean setting still gives plates some
        // area. For example, a 1000 by 1000 world at ocean 60 has 400000 land blocks to split.
        double land = Math.max(0.04, landShare) * wx * wz;
        Plate[] out = new Plate[count];
        for (int i = 0; i < count; i++) {
            double area = land * weight[i] / sum;
            // The radius treats each share as a disc: a single plate with 400000 blocks gets
            // radius sqrt(400000 / pi), about 357.
            double radius = Math.sqrt(area / Math.PI);
            // Farthest-point placement so plates never pile on top of each other.
            double bx = 0, bz = 0, bestScore = -1;
            // A single plate gets one try. Otherwise 30 candidates are drawn for every plate, the
            // first included, so each plate consumes the same number of random draws.
            int tries = count == 1 ? 1 : 30;
            for (int t = 0; t < tries; t++) {
                double x = rng.nextDouble() * wx;
                // One continent sits at middle latitude; more spread between PLATE_LAT_MIN and PLATE_LAT_MAX.
                double z = (count == 1 ? 0.35 + 0.30 * rng.nextDouble()
                        : PLATE_LAT_MIN + (PLATE_LAT_MAX - PLATE_LAT_MIN) * rng.nextDouble()) * wz;
                // A candidate's score is its nearest wrapped distance to an earlier plate,
                // measured in summed radii, and the largest score wins. The first plate has no
                // earlier plates, so its first candidate scores Double.MAX_VALUE and is kept.
                double score = Double.MAX_VALUE;
                for (int j = 0; j < i; j++) {
                    double dx = wrap(x - out[j].x, wx), dz = wrap(z - out[j].z, wz);
                    score = Math.min(score, Math.sqrt(dx * dx + dz * dz) / (radius + out[j].radius));
                }
                if (score > bestScore) { bestScore = score; bx = x; bz = z; }
            }
            // An angle in 0..pi is enough because a stretched ellipse turned by pi looks the same.
            // stretch lies in 1..about 1.38 and widens the u axis while narrowing v.
            double angle = rng.nextDouble() * Math.PI;
            double stretch = Math.sqrt(1.0 + rng.nextDouble() * 0.9);
            // Lobe 0 is the core; the rest add bays, capes and peninsulas.
            int shapes = 1 + rng.nextInt(3);
            // lobes holds triples of u offset, v offset and size, in plate radii. Lobe 0 stays at
            // the centre with size 0.85, while 1 to 3 extra lobes sit 0.45 to 0.8 radii out with
            // sizes 0.4 to 0.7, so the array has length 6 to 12.
            double[] lobes = new double[3 * (shapes + 1)];
            lobes[2] = 0.85; // core strength
            for (int k = 1; k <= shapes; k++) {
                double a = rng.nextDouble() * Math.PI * 2.0;
                double offset = 0.45 + 0.35 * rng.nextDouble();
                lobes[3 * k] = Math.cos(a) * offset;
                lobes[3 * k + 1] = Math.sin(a) * offset;
                lobes[3 * k + 2] = 0.4 + 0.3 * rng.nextDouble();
            }
            // margin is a random direction in radians; ground uses it to choose which side of the
            // plate gets the coastal mountain belt.
            out[i] = new Plate(bx, bz, radius, Math.cos(angle), Math.sin(angle), stretch,
                    rng.nextDouble() * Math.PI * 2.0, lobes);
        }
        return out;
    }

    static double wrap(double a, int width) {
        // Maps a difference onto its nearest wrapped equivalent, from -width/2 up to width/2. With
        // width 1000, 900 becomes -100 and -600 becomes 400.
        return a - width * Math.floor(a / width + 0.5);
    }

    /** Distance from the warped plate's edge (+1 deep inside, -1 far away). */
    private Sample sample(double x, double z) {
        // Plates are looked up at a warped position, which bends and stretches each outline.
        double px = x + this.warp * warpX.at(x, z); // warp magnitude in blocks
        double pz = z + this.warp * warpZ.at(x, z);
        // -9 marks no value yet. best and second track the two highest plate values, and px2, pz2
        // keep the wrapped warped offset from the best plate's centre, which ground uses for the
        // coastal belt.
        double best = -9, second = -9, px2 = 0, pz2 = 0;
        int bestIndex = -1;
        for (int i = 0; i < plates.length; i++) {
            Plate p = plates[i];
            double dx = wrap(px - p.x, wx), dz = wrap(pz - p.z, wz);
            // Rotating the offset into the plate frame and dividing by the radius puts u and v in
            // plate radii.
            double u = (dx * p.cos + dz * p.sin) / p.radius;
            double v = (-dx * p.sin + dz * p.cos) / p.radius;
            double f = -9;
            for (int k = 0; k < p.lobes.length; k += 3) {
                double du = (u - p.lobes[k]) / (p.lobes[k + 2] * p.stretch);
                double dv = (v - p.lobes[k + 1]) * p.stretch / p.lobes[k + 2];
                // Each lobe gives 1 at its centre, falling to 0 at its elliptical rim. The plate
                // value is the maximum over lobes, which makes the plate the union of its blobs.
                f = Math.max(f, 1.0 - Math.sqrt(du * du + dv * dv));
            }
            // bestIndex stays -1 when no plate's value exceeds -9, for example far from small
            // plates in a large world.
            if (f > best) { second = best; best = f; bestIndex = i; px2 = dx; pz2 = dz; }
            else if (f > second) { second = f; }
        }
        // Where two plates meet, pinch the land into a strait.
        double c = Math.max(best, -1.5);
        if (second > -1.0) {
            // The pinch is full where the two plates are equally strong and is gone once best
            // leads by STRAIT_WIDTH. It also fades in as second rises from -1 to -0.8. For best
            // 0.3 and second 0.25, near is about 0.87 and c drops by about 0.48.
            double near = 1.0 - smooth(clamp((best - second) / STRAIT_WIDTH, 0, 1));
            c -= STRAIT * near * clamp((second + 1.0) / 0.2, 0, 1);
        }
        c += 1.15 * amp.coast * coast.at(x, z); // shoreline weather
        // Island patches add independent archipelagos on top of the plates.
        double patch = clamp((islandPatches.at(x, z) + amp.islandCover - 0.5) * 3.0, 0, 1);
        // patch ramps from 0 to 1 as patch noise plus cover rises from 0.5 to about 0.83. island
        // is positive only where island noise exceeds the cut by more than about 0.008.
        if (patch > 0) {
            double island = (islands.at(x, z) - amp.islandCut) * 2.4 - 0.02;
            // With a partial patch, the -(1 - patch) * 3 term drags the island value far down, so
            // islands rise clearly only where patch is near 1. The max means islands add land but
            // never remove it.
            c = Math.max(c, patch * island - (1.0 - patch) * 3.0);
        }
        return new Sample(c, best, second, bestIndex, px2, pz2);
    }

    private double computeLandLine() {
        // At most a 128 by 128 grid of cell centres is sampled, so this cost does not grow with
        // world size.
        int gridX = Math.min(wx, 128), gridZ = Math.min(wz, 128);
        double[] values = new double[gridX * gridZ];
        int i = 0;
        for (int gx = 0; gx < gridX; gx++) {
            for (int gz = 0; gz < gridZ; gz++) {
                values[i++] = sample((gx + 0.5) * wx / gridX, (gz + 0.5) * wz / gridZ).c;
            }
        }
        Arrays.sort(values);
        // Ocean 0 puts the line just under the lowest sample, so every sampled point counts as
        // land.
        if (settings.ocean() == 0) return values[0] - 0.05; // no ocean: everything is land
        // The ocean percentage picks the matching quantile: a 128 by 128 grid at ocean 60 uses
        // index floor(16384 * 0.6) = 9830. At 100 the index is clamped to the last, highest value,
        // and column still treats c equal to it as land.
        int idx = Math.min(values.length - 1, (int) Math.floor(values.length * settings.ocean() / 100.0));
        return values[idx];
    }

    // ---- column ----------------------------------------------------------------------

    PlanetModel.Column column(int x, int z) {
        // Coordinates are wrapped first, so plate distances and noise lookups use canonical
        // coordinates and the result repeats every wx and wz blocks.
        x = Math.floorMod(x, wx);
        z = Math.floorMod(z, wz);
        Sample s = sample(x, z);
        double c = s.c - landLine;                  // signed distance from the land line
        double t = smooth(clamp(c / 0.4, 0, 1));    // 0 at the shore, 1 once deep inland
        boolean land = c >= 0;
        double h = ground(x, z, s, c, t);
        // Only land is carved. The carved height can fall below 63, which turns a land column into
        // a river biome further down.
        if (drainage != null && land) {
            h = drainage.carve(x, z, h);
        }
        // Heights are clamped to -56..296 before being floored to an int.
        int height = (int) Math.floor(PlanetModel.clamp(h, -56.0, 296.0));

        double lat = (double) Math.floorMod(z, wz) / wz;
        // fromEquator is 0 at the middle of the z range and 1 at both z edges, so the edges act as
        // poles.
        double fromEquator = Math.abs(lat - 0.5) * 2.0;
        // Band mode uses the latitude band table; warmth noise and altitude shift it.
        double temperatureBase = settings.climate().bands() ? band(fromEquator)
                : settings.climate().temperature;
        // Cooling starts 20 blocks above 63: a column at height 193 loses (193 - 83) / 110 = 1.0.
        double temperature = temperatureBase + 0.28 * warmth.at(x, z)
                - Math.max(0, height - 63 - 20) / 110.0;
        // Deep inland columns lose up to 0.30 humidity through t, while +0.12 lifts every column.
        double humidity = clamp(rainfall(x, z, fromEquator) + 0.12 - 0.30 * t, -1, 1);

        // Land columns below 63 come from lake basins or carving and get river biomes. Sea columns
        // pick an ocean by temperature and depth.
        boolean underwater = height < 63;
        double V = variety.at(x, z) * 1.6; // stretched for extremes
        PlanetBiome biome;
        if (underwater) {
            biome = land
                    ? (temperature < -0.45000000000000007 ? PlanetBiome.FROZEN_RIVER : PlanetBiome.RIVER)
                    : sea(temperature, height);
        } else {
            // Remote, low land far from any plate can grow mushroom fields.
            boolean remote = s.best < -0.55 && height < 93;
            // s.best below -0.55 means the land here was raised by coast or island noise well
            // outside every plate.
            biome = (remote && V > 0.55 && temperature > -0.15) ? PlanetBiome.MUSHROOM_FIELDS
                    : major(height, c, temperature, humidity, V, s);
        }

        // Caves: humid regions get lush caves, dry ones dripstone caves.
        PlanetBiome cave = null;
        double kind = caveKind.at(x, z);
        // Columns matching neither rule get no cave biome, and cave stays null.
        if (humidity > 0.15 && kind > 0.12) cave = PlanetBiome.LUSH_CAVES;
        else if (humidity < -0.05 && kind < -0.12) cave = PlanetBiome.DRIPSTONE_CAVES;

        boolean dense = dark.at(x, z) > 0.33;
        // The continent id is the best plate only for land reasonably inside it; sea, and land far
        // from plates, get -1.
        int continent = land && s.best > -0.4 ? s.plate : -1;
        return new PlanetModel.Column(height, biome, temperature, humidity, underwater, continent, cave, dense);
    }

    /** Rainfall: humidity noise plus, in band mode, wet and dry latitude bands. */
    private double rainfall(double x, double z, double fromEquator) {
        // In band mode, cos(3 pi fromEquator) adds 0.25 at the equator and at two thirds of the
        // way to a pole. It subtracts 0.25 at one third of the way and at the poles.
        return wetness.at(x, z) * 1.6
                + (settings.climate().bands() ? 0.25 * Math.cos(3 * Math.PI * fromEquator) : 0);
    }

    // ---- ground ----------------------------------------------------------------------

    private double ground(double x, double z, Sample s, double c, double t) {
        double hillNoise = hills.at(x, z);
        double h;
        // c >= 0 is land. That branch never returns below 64 except through lake basins.
        if (c >= 0) {
            double shelf = clamp(c * 7.0, 0, 1);                    // quick shelf just off shore
            // lakeMod runs 0 to 1 from roughness noise and scales both the hill term and the
            // mountain field.
            double lakeMod = smooth(clamp(0.5 + 1.3 * roughness.at(x, z), 0, 1));
            // Ridge bands: crests along the noise zero crossings.
            double r = ridges.at(x, z);
            // At r = 0, crest is 1 - sqrt(0.004) * 1.7, about 0.89, or about 0.71 once cubed. It
            // reaches 0 once |r| exceeds about 0.585.
            double crest = 1.0 - Math.sqrt(r * r + 0.004) * 1.7;
            crest = crest <= 0 ? 0 : crest * crest * crest;          // cubed for sharp crests
            // The mountain field also needs range mask noise above 0.02, and it fades in over the
            // first 0.2 of c inland.
            double mountainField = crest * clamp((rangeMask.at(x, z) - 0.02) * 3.0, 0, 1)
                    * (0.35 + 0.65 * lakeMod) * smooth(clamp(c / 0.2, 0, 1)); // range mask keeps land between ranges
            // Coastal peaks: a belt of summits along the plate margin the point faces.
            double coastal = 0;
            if (s.plate >= 0 && amp.mountains > 0) {
                Plate p = plates[s.plate];
                // facing is the cosine between the plate margin angle and the direction from the
                // best plate's centre to the warped point. Only the half of the plate facing its
                // margin gets the belt.
                double facing = Math.cos(Math.atan2(s.pz, s.px) - p.margin);
                // own falls to 0 where the second plate is within 0.15 of the best, or where the
                // best value is below -0.3. This keeps the belt off straits and off island land
                // outside plates.
                double own = smooth(clamp((s.best - s.second) / 0.15, 0, 1))
                        * clamp((s.best + 0.3) / 0.2, 0, 1);
                if (facing > 0 && own > 0) {
                    // The belt's position and width shrink as the plate grows.
                    double inland = Math.min(0.5, Math.max(0.16, 100.0 / p.radius));
                    double width = Math.min(0.30, Math.max(0.09, 60.0 / p.radius));
                    // spine is a Gaussian bump that peaks at 1 where c equals inland. The 0.5 +
                    // 0.5 * (1 - |r|) factor lifts summits near ridge crests.
                    double spine = Math.exp(-sq((c - inland) / width));
                    coastal = spine * facing * facing * own * (0.5 + 0.5 * (1.0 - Math.abs(r)));
                }
            }
            // Hills and mountains are multiplied by shelf, so both vanish right at the shore.
            // Mountains take the larger of range and coastal peaks, not their sum.
            h = 64.0 + amp.land * t
                    + amp.hills * hillNoise * (0.25 + lakeMod) * shelf
                    + amp.mountains * Math.max(mountainField, coastal) * shelf;
            // Land is floored at 64, one above the water line, before lakes are cut.
            h = Math.max(h, 64.0);
            // Lakes: noise-selected inland basins below a height ceiling.
            // The floor is 61 - (lake - 0.5) * 50.
            double lakes = this.lakes.at(x, z);
            if (lakes > 0.5 && t > 0.25 && h < 108.0) {
                // s1 blends toward the lake level. It fades in over lakes noise 0.5..0.6, t
                // 0.25..0.45, and heights from 108 down to 93.
                double s1 = smooth(clamp((lakes - 0.5) / 0.1, 0, 1))
                        * smooth(clamp((t - 0.25) / 0.2, 0, 1))
                        * clamp((108.0 - h) / 15.0, 0, 1);
                // For lakes noise 0.6 the floor is 61 - 5 = 56, and min leaves columns that are
                // already lower unchanged.
                double level = 61.0 - (lakes - 0.5) * 50;
                h = h + (Math.min(h, level) - h) * s1;
            }
        } else {
            // Ocean floor: two-slope shelf down to the terrain's maximum depth.
            double depth = -c;
            // drop is 2 + 85 * depth up to depth 0.07, where it reaches about 7.95, then rises
            // from 8 at slope 75, capped by amp.depth. At depth 0.3 it is 8 + 0.23 * 75 = 25.25,
            // which puts a plains ocean floor near 36.75 plus noise.
            double drop = depth < 0.07 ? 2 + 85 * depth : 8 + (depth - 0.07) * 75;
            // Floor noise fades in over depth 0..0.2, so the water just off the shore keeps its
            // shelf value.
            h = 62.0 - Math.min(drop, amp.depth)
                    + hillNoise * 2.5 * clamp(depth * 5, 0, 1);
        }
        return h;
    }

    /**
     * Returns the uncarved height at a point, recomputing the sample. It is the height callback
     * passed to Drainage, so it must not depend on drainage itself.
     */
    private double ground(double x, double z) {
        Sample s = sample(x, z);
        double c = s.c - landLine;
        return ground(x, z, s, c, smooth(clamp(c / 0.4, 0, 1)));
    }

    // ---- biomes ----------------------------------------------------------------------

    static double band(double fromEquator) {
        // Interpolates linearly between table entries. fromEquator 0.5 lies between 0.40 and 0.66
        // with t = 0.385, giving 0.36 - 0.385 * 0.50, about 0.17. Values past 1.0 return the polar
        // temperature.
        for (int i = 1; i < BAND_AT.length; i++) {
            if (fromEquator <= BAND_AT[i]) {
                double t = (fromEquator - BAND_AT[i - 1]) / (BAND_AT[i] - BAND_AT[i - 1]);
                return BAND_TEMPERATURE[i - 1] + t * (BAND_TEMPERATURE[i] - BAND_TEMPERATURE[i - 1]);
            }
        }
        return BAND_TEMPERATURE[BAND_TEMPERATURE.length - 1];
    }

    private static PlanetBiome sea(double temperature, int height) {
        // Columns below 45 take the deep variant. The hottest band has no deep warm variant and
        // uses deep lukewarm instead.
        boolean deep = height < 45;
        if (temperature < -0.55) return deep ? PlanetBiome.DEEP_FROZEN_OCEAN : PlanetBiome.FROZEN_OCEAN;
        if (temperature < -0.15) return deep ? PlanetBiome.DEEP_COLD_OCEAN : PlanetBiome.COLD_OCEAN;
        if (temperature < 0.35) return deep ? PlanetBiome.DEEP_OCEAN : PlanetBiome.OCEAN;
        if (temperature < 0.65) return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.LUKEWARM_OCEAN;
        return deep ? PlanetBiome.DEEP_LUKEWARM_OCEAN : PlanetBiome.WARM_OCEAN;
    }

    private PlanetBiome major(int height, double c, double t, double h, double V, Sample s) {
        // t and h here are temperature and humidity, not the t and h used in ground. Checks run in
        // order: shore, peaks, high slopes, then temperature zones, and the first match wins.
        int alt = height - 63;
        if (c < 0.03 && alt <= 3) { // close to the land line and low: shore
            if (t < -0.45000000000000007) return PlanetBiome.SNOWY_BEACH;
            return alt >= 2 && V > 0.75 ? PlanetBiome.STONY_SHORE : PlanetBiome.BEACH;
        }
        // alt above 100 means a height of 164 or more.
        if (alt > 100) {
            if (t < -0.10) return PlanetBiome.FROZEN_PEAKS;
            if (t < 0.44999999999999996) return PlanetBiome.JAGGED_PEAKS;
            return PlanetBiome.STONY_PEAKS;
        }
        if (alt > 62) { // above the tree line
            if (t < -0.25) return PlanetBiome.SNOWY_SLOPES;
            if (t < 0.10) return PlanetBiome.GROVE;
            if (t < 0.44999999999999996) return h > 0.2 ? PlanetBiome.WINDSWEPT_FOREST
                    : (V > 0.5 ? PlanetBiome.WINDSWEPT_GRAVELLY_HILLS : PlanetBiome.WINDSWEPT_HILLS);
            return h < -0.25 ? (V > 0 ? PlanetBiome.ERODED_BADLANDS : PlanetBiome.WOODED_BADLANDS)
                    : PlanetBiome.WINDSWEPT_SAVANNA;
        }
        if (t < -0.55) { // arctic
            if (V > 0.55 && h > 0.0) return PlanetBiome.ICE_SPIKES;
            return h > 0.05 ? PlanetBiome.SNOWY_TAIGA : PlanetBiome.SNOWY_PLAINS;
        }
        if (t < -0.15) { // boreal
            if (h > 0.35) return V > 0 ? PlanetBiome.OLD_GROWTH_SPRUCE_TAIGA : PlanetBiome.OLD_GROWTH_PINE_TAIGA;
            if (h > -0.1) return PlanetBiome.TAIGA;
            return V > 0.25 ? PlanetBiome.DAPPLED_FOREST : PlanetBiome.PLAINS;
        }
        if (t < 0.35) { // temperate
            if (h > 0.55) {
                if (alt <= 4) return PlanetBiome.SWAMP;
                return V > 0.7 ? PlanetBiome.PALE_GARDEN : PlanetBiome.DARK_FOREST;
            }
            if (h > 0.25) {
                if (V > 0.8) return PlanetBiome.OLD_GROWTH_BIRCH_FOREST;
                if (V > 0.45) return PlanetBiome.BIRCH_FOREST;
                return V < -0.5 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.FOREST;
            }
            if (h > -0.1 && alt > 28) return V > 0.3 ? PlanetBiome.CHERRY_GROVE : PlanetBiome.MEADOW;
            if (V > 0.6) return PlanetBiome.SUNFLOWER_PLAINS;
            return V < -0.7 ? PlanetBiome.FLOWER_FOREST : PlanetBiome.PLAINS;
        }
        if (t < 0.65) { // warm
            if (h > 0.35) return PlanetBiome.SPARSE_JUNGLE;
            if (h > -0.05) return V > 0.2 ? PlanetBiome.FOREST : PlanetBiome.PLAINS;
            return alt > 25 ? PlanetBiome.SAVANNA_PLATEAU : PlanetBiome.SAVANNA;
        }
        // hot
        if (h > 0.40) {
            if (alt <= 3) return PlanetBiome.MANGROVE_SWAMP;
            return V > 0.45 ? PlanetBiome.BAMBOO_JUNGLE : PlanetBiome.JUNGLE;
        }
        if (h > 0.05) return PlanetBiome.SPARSE_JUNGLE;
        if (h > -0.30) return PlanetBiome.SAVANNA;
        if (alt > 22) {
            return V > 0.4 ? PlanetBiome.ERODED_BADLANDS
                    : (V > -0.2 ? PlanetBiome.WOODED_BADLANDS : PlanetBiome.BADLANDS);
        }
        return PlanetBiome.DESERT;
    }

    // ---- spawn, names, geography queries ------------------------------------------

    /** Spawn search: score a grid of dry, low columns and keep the best. */
    int[] findArrival() {
        // Scans a 64 by 64 grid of cell centres, 4096 candidate columns in all, each needing two
        // extra neighbour columns for the slope check.
        final int grid = 64;
        double bestScore = Double.NEGATIVE_INFINITY;
        int[] best = null;
        // The neighbour step grows with world size but stays at least 4 blocks; a 960-block world
        // uses 10.
        int step = Math.max(4, Math.min(wx, wz) / 96);
        for (int gx = 0; gx < grid; gx++) {
            for (int gz = 0; gz < grid; gz++) {
                int x = (int) ((gx + 0.5) * wx / grid);
                int z = (int) ((gz + 0.5) * wz / grid);
                PlanetModel.Column col = column(x, z);
                // Water columns and columns above 103 are skipped.
                if (col.water() || col.height() > 103) continue;
                double score = 0;
                // For example, temperature 0.2, plains, continent 0 and neighbour height
                // differences of 1 and 2 score 4 + 3 + 2 - 1.05 = 7.95.
                score += (col.temperature() > -0.09999999999999999 && col.temperature() < 0.60) ? 4
                        : (col.temperature() > -0.55 && col.temperature() < 0.8500000000000001) ? 1 : 0;
                score += switch (col.biome()) {
                    case PLAINS, SUNFLOWER_PLAINS, MEADOW -> 3;
                    case FOREST, FLOWER_FOREST, BIRCH_FOREST, CHERRY_GROVE, TAIGA, SAVANNA -> 2;
                    case BEACH -> 1;
                    default -> 0;
                };
                if (col.continent() == 0) score += 2; // the deliberate big continent
                int flat = 0;
                PlanetModel.Column ax = column(x + step, z);
                PlanetModel.Column az = column(x, z + step);
                flat += Math.abs(ax.height() - col.height()) + Math.abs(az.height() - col.height());
                score -= flat * 0.35;
                if (ax.water() || az.water()) score += 1.5; // near a shore
                if (col.height() > 83) score -= 1.0; // not on a cliff top
                // The strict comparison keeps the earliest grid cell on ties. The returned y is
                // one above the surface.
                if (score > bestScore) {
                    bestScore = score;
                    best = new int[]{x, col.height() + 1, z};
                }
            }
        }
        if (best != null) return best;
        // No suitable column found: fall back to the centre of the first continent.
        Plate p = plates[0];
        int x = Math.floorMod((int) p.x, wx), z = Math.floorMod((int) p.z, wz);
        return new int[]{x, Math.max(column(x, z).height(), 63) + 1, z};
    }

    List<Continent> continents() {
        // Returns the immutable list built by name, in plate order.
        return continents;
    }

    private static final String[] FIRST = {"Var", "Kel", "Thal", "Or", "Bren", "Ask", "Mor",
            "Ys", "Dun", "Hal", "Tor", "Ul", "Fen", "Gar", "Cal", "Rho", "Sel", "Ven",
            "Ard", "Esk", "Horn", "Capr", "Brak", "Lum", "Nor", "Sab", "Tam", "Whit"};
    private static final String[] MIDDLE = {"", "", "a", "e", "i", "o", "an", "en", "ar", "or", "is", "el"};
    private static final String[] LAST = {"ia", "mark", "moor", "land", "heim", "reach", "vale",
            "garde", "holt", "ora", "dor", "wyn", "ith", "stead", "fell", "mere", "ada", "rim", "ea", "on"};

    private List<Continent> name(SplittableRandom rng) {
        List<Continent> out = new ArrayList<>();
        List<String> used = new ArrayList<>();
        for (int i = 0; i < plates.length; i++) {
            String name;
            int attempts = 0;
            do {
                // Up to 40 candidates are drawn. A name that is already used or longer than 13
                // characters is redrawn, but the 40th candidate is kept regardless.
                name = FIRST[rng.nextInt(FIRST.length)]
                        + MIDDLE[rng.nextInt(MIDDLE.length)]
                        + LAST[rng.nextInt(LAST.length)];
            } while ((used.contains(name) || name.length() > 13) && ++attempts < 40);
            used.add(name);
            Plate p = plates[i];
            // Continent centres are stored as floored whole-block coordinates wrapped into the
            // world range.
            out.add(new Continent(i, name, Math.floorMod((long) Math.floor(p.x), wx),
                    Math.floorMod((long) Math.floor(p.z), wz), p.radius));
        }
        return List.copyOf(out);
    }

    Plate[] plates() {
        // Returns the internal array itself, so callers must not modify it.
        return plates;
    }

    /** Debug probe: {distance from land line, best-plate, second-plate, plate-id, margin-facing}. */
    double[] layout(double x, double z) {
        Sample s = sample(x, z);
        // Uses the same facing formula as the coastal belt in ground, and 0 when no plate beat -9.
        double facing = s.plate < 0 ? 0 : Math.cos(Math.atan2(s.pz, s.px) - plates[s.plate].margin);
        return new double[]{s.c - landLine, s.best, s.second, s.plate, facing};
    }

    double warmthAt(double x, double z) {
        return warmth.at(x, z);
    }

    double rainfallAt(double x, double z, double fromEquator) {
        return rainfall(x, z, fromEquator);
    }

    double varietyAt(double x, double z) {
        // Applies the same 1.6 stretch as V in column, so callers see identical values.
        return variety.at(x, z) * 1.6;
    }

    double caveKindAt(double x, double z) {
        return caveKind.at(x, z);
    }

    boolean deepDarkAt(double x, double z) {
        // Uses the same 0.33 threshold as the dense flag in column.
        return dark.at(x, z) > 0.33;
    }

    // ---- small math helpers ---------------------------------------------------------

    private static double clamp(double v, double lo, double hi) {
        // Returns lo below the range, otherwise the smaller of v and hi.
        return v < lo ? lo : Math.min(v, hi);
    }

    private static double smooth(double t) {
        // Smoothstep on 0..1: 0.5 maps to 0.5 and 0.25 maps to about 0.156.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double sq(double v) {
        return v * v;
    }
}
