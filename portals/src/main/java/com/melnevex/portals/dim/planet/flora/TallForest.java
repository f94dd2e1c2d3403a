package com.melnevex.portals.dim.planet.flora;

import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetMap;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.TallColumn;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

import org.jspecify.annotations.Nullable;

/**
 * Places full-size trees over planet terrain.
 * <p> Placement works in 4-block grid cells. Each cell yields at most one candidate stem, chosen
 * from a hash of the seed and the cell, so the same tree comes out whichever chunk asks. Density
 * follows a value-noise stand field, thinned by slope and by warmth at the stem's height; a stem
 * gives way to a neighbour of higher priority that stands closer than their spacing.
 */
public record TallForest() implements Feature {
    public static final MapCodec<TallForest> CODEC = MapCodec.unit(TallForest::new);
    public static final TallForest INSTANCE = new TallForest();

    /** Side of a placement cell, blocks. */
    static final int CELL = 4;
    /** Salt mixed into the stand seed. */
    private static final long SALT = 0x7a117ee5f0e57L;

    @Override
    public MapCodec<TallForest> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        ChunkPos chunk = ChunkPos.containing(origin);
        Stand stand = new Stand(level, generator, chunk, seed(generator, level.getSeed()));
        boolean any = false;
        // Integer division truncates toward zero, but chunk corners are multiples of 16, so this
        // is exact and the chunk spans exactly four cells on each axis.
        int c0x = chunk.getMinBlockX() / CELL;
        int c0z = chunk.getMinBlockZ() / CELL;
        for (int j = 0; j < CELL; j++) {
            for (int i = 0; i < CELL; i++) {
                Candidate c = stand.candidate(c0x + i, c0z + j);
                if (c == null || stand.crowded(c)) {
                    continue;
                }
                any |= stand.grow(c, random);
            }
        }
        return any;
    }

    /**
     * The stand's seed: the planet's own seed under a planet generator, the level seed otherwise,
     * salted.
     */
    static long seed(ChunkGenerator generator, long levelSeed) {
        long world = generator instanceof PlanetChunkGenerator planet ? planet.model().settings().seed() : levelSeed;
        return world ^ SALT;
    }

    /**
     * The stand value at one position, for callers outside placement.
     */
    public static double standAt(PlanetModel model, int x, int z) {
        long seed = model.settings().seed() ^ SALT;
        return stand(seed, model.settings().blocksX(), model.settings().blocksZ(), x, z);
    }

    static double stand(long seed, int blocksX, int blocksZ, int x, int z) {
        double n = valueNoise(seed, blocksX, blocksZ, x, z);
        // Noise below 0.18 gives no stand, and full coverage is reached at 0.48; the trailing
        // factor then scales from 0.7 to 1.3. Example: n = 0.33 gives 0.5 * 0.898, about 0.449.
        return Math.clamp((n - 0.18) / 0.30, 0.0, 1.0) * (0.7 + 0.6 * n);
    }

    /**
     * Value noise in [0,1]: a hashed lattice, smoothstep blended. On a planet the lattice wraps
     * with the planet's block width so the field is seamless; otherwise it has a 48-block cell.
     */
    private static double valueNoise(long seed, int blocksX, int blocksZ, int x, int z) {
        // Roughly one lattice cell per 48 blocks, rounded to a whole count so the lattice divides
        // the planet's width exactly and wraps; never fewer than one.
        int nx = blocksX > 0 ? Math.max(1, Math.round(blocksX / 48.0F)) : 0;
        int nz = blocksZ > 0 ? Math.max(1, Math.round(blocksZ / 48.0F)) : 0;
        double gx = nx > 0 ? x * (double) nx / blocksX : x / 48.0;
        double gz = nz > 0 ? z * (double) nz / blocksZ : z / 48.0;
        int x0 = (int) Math.floor(gx);
        int z0 = (int) Math.floor(gz);
        double fx = gx - x0;
        double fz = gz - z0;
        // Smoothstep 3t^2 - 2t^3 removes the visible creases that plain linear blending would
        // leave at lattice lines.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = lattice(seed, x0, z0, nx, nz);
        double b = lattice(seed, x0 + 1, z0, nx, nz);
        double c = lattice(seed, x0, z0 + 1, nx, nz);
        double d = lattice(seed, x0 + 1, z0 + 1, nx, nz);
        return (a + (b - a) * fx) * (1.0 - fz) + (c + (d - c) * fx) * fz;
    }

    private static double lattice(long seed, int i, int j, int nx, int nz) {
        // Offsetting the seed keeps lattice values separate from the stem hashes that use the same
        // seed.
        return unit(mix(seed + 11, wrap(i, nx), wrap(j, nz)), 0);
    }

    /** A stem that could legally raise a tree here. */
    record Candidate(int x, int top, int z, Species species, double warmth, double priority, double size, double bees) {

        /** Minimum distance to a higher-priority neighbour; tight in the cold, wider for broad crowns. */
        double spacing() {
            if (warmth < 0.4) {
                return 2.0;
            }
            return switch (species.name()) {
                case "dark_oak", "jungle", "cherry", "acacia" -> 4.5;
                case "birch", "poplar", "fir" -> 2.8;
                default -> 3.4;
            };
        }
    }

    /** One stand's neighbourhood: the columns around the chunk and every verdict made in it. */
    static final class Stand {

        private final WorldGenLevel level;
        private final ChunkPos chunk;
        private final long seed;
        private final Columns columns;
        /** Verdicts keyed by grid cell. */
        private final Map<Long, @Nullable Candidate> seen = new HashMap<>();
        /** The climate reference and wind source. */
        private final ChunkGenerator generator;
        private final int tileX;
        private final int tileZ;
        private double warmthAtRef = Double.NaN;
        private double refY;
        private double windX;
        private double windZ;

        Stand(WorldGenLevel level, ChunkGenerator generator, ChunkPos chunk, long seed) {
            this.level = level;
            this.generator = generator;
            this.chunk = chunk;
            this.seed = seed;
            this.columns = new Columns(level, chunk);
            boolean planet = generator instanceof PlanetChunkGenerator;
            this.tileX = planet ? ((PlanetChunkGenerator) generator).settings().blocksX() : 0;
            this.tileZ = planet ? ((PlanetChunkGenerator) generator).settings().blocksZ() : 0;
        }

        /** Reads the reference warmth, height and prevailing wind once, at the chunk's centre. */
        private void climate() {
            // NaN marks climate as not yet read, so the planet lookup runs at most once per stand.
            if (!Double.isNaN(warmthAtRef)) {
                return;
            }
            int x = chunk.getMiddleBlockX();
            int z = chunk.getMiddleBlockZ();
            if (generator instanceof PlanetChunkGenerator planet && planet.model().isTall()) {
                PlanetModel model = planet.model();
                TallColumn column = model.tallColumn(x, z);
                double fromEquator = Math.abs(model.latitude(z) - 0.5) * 2.0;
                // The reference height never drops below 63, so warmth is not raised for ground
                // beneath that level.
                refY = Math.max(column.ground(), 63);
                warmthAtRef = column.airC() - PlanetMap.treelineC(fromEquator);
                double[] w = PlanetMap.prevailingWind(z, model.settings().blocksZ());
                windX = w[0];
                windZ = w[1];
            } else {
                refY = 63;
                warmthAtRef = Climate.MILD.warmth();
                windX = Climate.MILD.windX();
                windZ = Climate.MILD.windZ();
            }
        }

        /** Warmth at a stem's height in this stand. */
        double warmth(int y) {
            climate();
            // Lapse of 26 degrees per 1000 blocks. Example: a stem 100 blocks above the reference
            // is 2.6 colder.
            return warmthAtRef - 26.0 * (y - refY) / 1000.0;
        }

        @Nullable Candidate candidate(int i, int j) {
            // Packs the signed cell coordinates into one key; masking j keeps its sign bits from
            // clobbering i in the high word.
            long key = ((long) i << 32) ^ (j & 0xffffffffL);
            // containsKey is needed because a null verdict is cached too; get alone could not tell
            // "no stem" from "not yet asked".
            if (seen.containsKey(key)) {
                return seen.get(key);
            }
            Candidate c = evaluate(i, j);
            seen.put(key, c);
            return c;
        }

        private @Nullable Candidate evaluate(int i, int j) {
            // Cell indices wrap with the planet's width in cells, so the cell at the seam hashes
            // the same from either side and yields the same stem.
            long h = mix(seed, wrap(i, tileX / CELL), wrap(j, tileZ / CELL));
            // The stem lands at a hashed offset within its cell, 0 to 3 blocks from the cell's
            // corner on each axis.
            int x = i * CELL + (int) (unit(h, 1) * CELL);
            int z = j * CELL + (int) (unit(h, 2) * CELL);
            int top = columns.top(x, z);
            Holder<Biome> biome = level.getNoiseBiome(x >> 2, (top + 1) >> 2, z >> 2);
            Identifier id = biome.unwrapKey().map(k -> k.identifier()).orElse(null);
            Groves.Grove grove = id == null ? null : Groves.of(id);
            if (grove == null) {
                return null;
            }
            // Standing water rules out a stem, except a swamp oak in shallow water.
            int water = columns.water(x, z);
            Species species = grove.pick(unit(h, 3));
            // A swamp oak keeps its stem only while the water surface stands at most one block
            // above the ground top.
            if (water != Integer.MIN_VALUE && (species != Species.SWAMP_OAK || water - top > 1)) {
                return null;
            }
            double warmth = warmth(top + 1);
            // Example: a grove with perChunk 8 and a stand value of 0.5 on flat ground gives p = 8
            // / 16 * 0.5 = 0.25 per cell.
            double p = grove.perChunk() / 16.0 * stand(x, z);
            p *= slopeFactor(slope(x, z));
            // Towards the cold the stand thins and only hardy species remain.
            if (warmth < 0.4) {
                // Below 0.4 warmth a floor of 0.15 keeps a sparse stand even where the field is
                // thin; the factor reaches zero at warmth -2.5. Example: warmth 0 gives 0.15 * 0.6
                // * 0.862, about 0.078.
                p = Math.max(p, 0.15) * 0.6 * Math.clamp((warmth + 2.5) / 2.9, 0.0, 1.0);
                species = grove.hardy(unit(h, 4));
            } else if (warmth < 3.0) {
                // Between 0.4 and 3.0 warmth the density ramps linearly from 35% up to full.
                p *= 0.35 + 0.65 * (warmth - 0.4) / 2.6;
                if (!species.hardy() && warmth < 2.0) {
                    species = grove.hardy(unit(h, 4));
                }
            }
            // The hash draw is compared after every thinning step, so only cells whose draw falls
            // under the final p keep a stem.
            if (unit(h, 5) >= p) {
                return null;
            }
            Ground.Surface ground = columns.surface(x, z);
            // Loose ground carries trees only in the cold band.
            if (ground == Ground.Surface.LOOSE && warmth >= 0.4) {
                return null;
            }
            BlockState at = level.getBlockState(new BlockPos(x, top + 1, z));
            BlockState above = level.getBlockState(new BlockPos(x, top + 2, z));
            boolean wet = species == Species.SWAMP_OAK && at.is(Blocks.WATER);
            if (!TreeWriter.takes(at) && !wet) {
                return null;
            }
            // The cell above must take a block too.
            if (!TreeWriter.takes(above)) {
                return null;
            }
            // Priority is a fresh hash draw, independent of density, so which of two close stems
            // wins does not depend on evaluation order.
            return new Candidate(x, top, z, species, warmth, unit(h, 6), grove.size(), grove.bees());
        }

        /** True when a neighbouring stem of higher priority stands within the spacing. */
        boolean crowded(Candidate c) {
            int i = Math.floorDiv(c.x(), CELL);
            int j = Math.floorDiv(c.z(), CELL);
            // Scans two cells each way, 8 blocks, which covers the widest spacing of 4.5 even with
            // stems at opposite ends of their cells.
            for (int dj = -2; dj <= 2; dj++) {
                for (int di = -2; di <= 2; di++) {
                    if (di == 0 && dj == 0) {
                        continue;
                    }
                    Candidate o = candidate(i + di, j + dj);
                    // Strictly higher priority wins; at an exact tie neither stem yields to the
                    // other.
                    if (o == null || o.priority() <= c.priority()) {
                        continue;
                    }
                    // The larger of the two spacings applies, so a broad crown clears room around
                    // a narrow neighbour too.
                    if (Math.hypot(o.x() - c.x(), o.z() - c.z()) < Math.max(c.spacing(), o.spacing())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Shapes and writes one tree; returns what the writer reports.
         */
        boolean grow(Candidate c, RandomSource random) {
            Ground ground = columns.around(c.x(), c.top() + 1, c.z());
            Land land = Land.read(ground);
            // Too steep to stand on, unless the stem sits on a lip.
            if (land.slopeDeg() > 72.0 && !land.lip()) {
                return false;
            }
            boolean rock = columns.surface(c.x(), c.z()) == Ground.Surface.ROCK;
            if (rock && !land.lip()) {
                return false;
            }
            climate();
            // Prevailing wind, strengthened by the ground's relief.
            double gust = Math.max(0.0, land.relief());
            Climate climate = new Climate(c.warmth(), windX * (0.6 + 0.6 * gust), windZ * (0.6 + 0.6 * gust));
            TreeShaper.Tree tree = TreeShaper.grow(c.species(), ground, climate, c.size(),
                mix(seed, wrap(c.x(), tileX), wrap(c.z(), tileZ)));
            BlockPos base = new BlockPos(c.x(), c.top() + 1, c.z());
            if (rock) {
                // Flag 2 sends the change to clients without notifying neighbours.
                level.setBlock(base.below(), Blocks.COARSE_DIRT.defaultBlockState(), 2);
            }
            return TreeWriter.write(level, chunk, base, tree.voxels(),
                    c.species().form() == Species.Form.CONIFER ? 0.0 : c.bees(), random);
        }

        /** Stand signal at a column, with this stand's wrap. */
        double stand(int x, int z) {
            return TallForest.stand(seed, tileX, tileZ, x, z);
        }

        /** Terrain slope at the column in degrees, from heights 3 blocks away on each axis. */
        double slope(int x, int z) {
            double gx = (columns.top(x + 3, z) - columns.top(x - 3, z)) / 6.0;
            double gz = (columns.top(x, z + 3) - columns.top(x, z - 3)) / 6.0;
            return Math.toDegrees(Math.atan(Math.hypot(gx, gz)));
        }
    }

    /**
     * Density factor for a slope: full up to 45 degrees, falling to 0.3 at 70, then 0.12.
     */
    static double slopeFactor(double deg) {
        if (deg <= 45.0) {
            return 1.0;
        }
        if (deg <= 60.0) {
            // Falls 1.0 to 0.6 over 45 to 60 degrees, then to 0.3 at 70; past 70 it drops abruptly
            // to 0.12.
            return 1.0 - 0.4 * (deg - 45.0) / 15.0;
        }
        if (deg <= 70.0) {
            return 0.6 - 0.3 * (deg - 60.0) / 10.0;
        }
        return 0.12;
    }

    static int wrap(int v, int period) {
        return period > 0 ? Math.floorMod(v, period) : v;
    }

    /** Order-free hash of a position: the same tree whichever chunk computes it. */
    static long mix(long seed, long x, long z) {
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        // Finalising mixes so adjacent positions give unrelated bits.
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 29)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 32);
    }

    static double unit(long h, int k) {
        long v = mix(h, k, 0x51ed);
        // The top 53 bits scaled by 2^-53 give a double in [0, 1), never 1.
        return (v >>> 11) * 0x1.0p-53;
    }
}
