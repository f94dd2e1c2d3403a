package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Concentrated ore deposits deep underground: at most one site per chunk, each
 * with its own jittered centre, a kind picked by province and depth, and a shape
 * filled by a per-block hash.
 *
 * <p>Position and kind depend only on the seed and the chunk; the per-block fill
 * depends only on the block position, so overlapping callers agree to the
 * block.</p>
 */
final class DeepDeposits {

    /** One chunk in this many holds a deposit site. */
    static final int ONE_IN = 6;
    /** Chunks searched around a chunk in each direction. */
    static final int REACH_CHUNKS = 2;
    /** Highest deposit ceiling. */
    static final int TOP = -66;
    /** Lowest deposit extent. */
    static final int BOTTOM = -1528;
    /** Blocks of rock kept between a deposit's ceiling and the local ground. */
    static final int COVER = 24;

    /** Deposit shapes: base radius and spread in xz, base half height and spread
     *  in y, and fill fraction. */
    enum Shape {
        /** Rounded blob. */
        BLOB(7, 5, 4, 4, 0.25),
        /** Small pocket. */
        POCKET(4, 3, 3, 2, 0.3),
        /** Wide, thin horizontal seam. */
        SEAM(14, 8, 2, 1, 0.5),
        /** Narrow, tall vertical pipe. */
        PIPE(3, 1, 30, 30, 0.035);

        final int radius;
        final int radiusSpread;
        final int halfHeight;
        final int halfHeightSpread;
        /** Fraction of the blocks inside the shape that hold ore. */
        final double fill;

        Shape(int radius, int radiusSpread, int halfHeight, int halfHeightSpread, double fill) {
            this.radius = radius;
            this.radiusSpread = radiusSpread;
            this.halfHeight = halfHeight;
            this.halfHeightSpread = halfHeightSpread;
            this.fill = fill;
        }
    }

    /** Ore kinds and the shape each forms. */
    enum Kind {
        COAL(Blocks.DEEPSLATE_COAL_ORE.defaultBlockState(), Shape.SEAM),
        IRON(Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(), Shape.BLOB),
        BANDED_IRON(Blocks.DEEPSLATE_IRON_ORE.defaultBlockState(), Shape.SEAM),
        COPPER(Blocks.DEEPSLATE_COPPER_ORE.defaultBlockState(), Shape.BLOB),
        GOLD(Blocks.DEEPSLATE_GOLD_ORE.defaultBlockState(), Shape.POCKET),
        REDSTONE(Blocks.DEEPSLATE_REDSTONE_ORE.defaultBlockState(), Shape.BLOB),
        LAPIS(Blocks.DEEPSLATE_LAPIS_ORE.defaultBlockState(), Shape.POCKET),
        EMERALD(Blocks.DEEPSLATE_EMERALD_ORE.defaultBlockState(), Shape.POCKET),
        DIAMOND(Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState(), Shape.PIPE);

        final BlockState ore;
        final Shape shape;

        Kind(BlockState ore, Shape shape) {
            this.ore = ore;
            this.shape = shape;
        }
    }

    /** One deposit: a centre, per-axis radii and its kind. */
    record Deposit(int x, int y, int z, int rx, int ry, int rz, Kind kind) {

        /** Whether a block lies inside the deposit's shape: pipes are vertical
         *  cylinders, the other shapes ellipsoids. */
        boolean inShape(int x, int y, int z) {
            // Radii are always at least 1 (base radius is at least 3 and half height at least 2),
            // so these divisions never divide by zero.
            double dx = (x - this.x) / (double) rx, dz = (z - this.z) / (double) rz;
            // A pipe tests height as a straight band |y - centre| <= ry, not as an ellipsoid axis,
            // so its ends are flat.
            if (kind.shape == Shape.PIPE) return dx * dx + dz * dz <= 1.0 && Math.abs(y - this.y) <= ry;
            double dy = (y - this.y) / (double) ry;
            return dx * dx + dy * dy + dz * dz <= 1.0;
        }

        /** Whether this deposit's column footprint meets the column window. */
        boolean meetsColumns(int minX, int minZ, int maxX, int maxZ) {
            return x + rx >= minX && x - rx <= maxX && z + rz >= minZ && z - rz <= maxZ;
        }

        /** Whether this deposit's height footprint meets a block-y window. */
        boolean meetsHeights(int y0, int y1) {
            return y + ry >= y0 && y - ry <= y1;
        }
    }

    private final PlanetModel model;
    private final PeriodicNoise noise;
    private final int chunksX, chunksZ;
    private final int wx, wz; // block-image dims, for the fill hash

    DeepDeposits(PlanetModel model) {
        this.model = model;
        var s = model.settings();
        this.noise = new PeriodicNoise(PeriodicNoise.mix(s.seed() + 3733999989L));
        this.chunksX = s.sizeX();
        this.chunksZ = s.sizeZ();
        this.wx = s.blocksX();
        this.wz = s.blocksZ();
    }

    /** Deposits of the chunks within ±{@link #REACH_CHUNKS} whose column
     *  footprint meets the given chunk. */
    List<Deposit> near(int chunkX, int chunkZ) {
        List<Deposit> out = new ArrayList<>(4);
        // The chunk's block window is [minX, minX + 15] by [minZ, minZ + 15]. Checking two chunks
        // out covers deposits as wide as the SEAM's largest radius, 14 + 8 = 22 blocks.
        int minX = chunkX << 4, minZ = chunkZ << 4;
        for (int cx = chunkX - REACH_CHUNKS; cx <= chunkX + REACH_CHUNKS; cx++)
            for (int cz = chunkZ - REACH_CHUNKS; cz <= chunkZ + REACH_CHUNKS; cz++) {
                Deposit d = site(cx, cz);
                if (d != null && d.meetsColumns(minX, minZ, minX + 15, minZ + 15)) out.add(d);
            }
        return out;
    }

    /** Whether the deposit places ore at a block: inside its shape and passing
     *  the per-block fill hash, which depends only on the block position. */
    boolean has(Deposit d, int x, int y, int z) {
        if (!d.inShape(x, y, z)) return false;
        // x and z wrap into the periodic block image, so positions one world width apart get the
        // same fill. The xor separates the y input from the hash inputs used elsewhere.
        long h = noise.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y ^ 0x5a17);
        // The top 53 bits of the hash are scaled to a uniform value in [0, 1), which is compared
        // against the fill fraction.
        return (h >>> 11) * 0x1.0p-53 < d.kind.shape.fill;
    }

    /** The deposit this chunk holds, if it holds one. */
    @Nullable Deposit site(int cx, int cz) {
        // Chunk coordinates wrap, so sites repeat with the world period. The unwrapped cx and cz
        // still place the centre, so a copy of a deposit lands at the copy's blocks.
        int tx = Math.floorMod(cx, chunksX), tz = Math.floorMod(cz, chunksZ);
        long h = noise.hash(tx, tz, 3561);
        // Keeps roughly 1 chunk in 6: the site survives only when the 16-bit roll is below 1/6.
        if (unit(h, 0) * ONE_IN >= 1.0) return null;
        // Offsets fall in 2..13, which keeps each centre at least 2 blocks inside its chunk. Bits
        // 16 and 20 are disjoint from the 16 bits used for the roll.
        int x = (cx << 4) + 2 + (int) ((h >>> 16) & 0xfL) % 12;
        int z = (cz << 4) + 2 + (int) ((h >>> 20) & 0xfL) % 12;
        TallColumn c = model.tallColumn(x, z);
        // Stay below TOP and at least COVER blocks under the local ground.
        int ceiling = Math.min(TOP, c.ground() - COVER);
        // If there are fewer than 40 blocks between the ceiling and BOTTOM, the site is dropped.
        if (ceiling - BOTTOM < 40) return null;
        int y = BOTTOM + (int) (unit(h, 24) * (ceiling - BOTTOM));
        Kind kind = pick(c.province(), y, unit(h, 40));
        if (kind == null) return null;
        long g = noise.hash(tx, tz, 3562);
        Shape shape = kind.shape;
        // The pipe is a vertical cylinder, so its z radius is its x radius;
        // the other shapes are ellipsoids.
        int r = shape.radius + (int) (unit(g, 0) * (shape.radiusSpread + 1));
        // Reusing r keeps the pipe's cross-section circular, which inShape assumes.
        int rz = shape == Shape.PIPE ? r
                : shape.radius + (int) (unit(g, 16) * (shape.radiusSpread + 1));
        int ry = shape.halfHeight + (int) (unit(g, 32) * (shape.halfHeightSpread + 1));
        // The shape needs ry blocks above and below its centre. If ceiling - BOTTOM < 2ry, no
        // centre fits.
        if (ceiling - ry < BOTTOM + ry) return null; // no room for the shape's height
        // The centre is pulled so the full height stays within [BOTTOM, ceiling]. For example,
        // with ry = 4, a centre at -1527 moves to -1524.
        y = Math.clamp(y, BOTTOM + ry, ceiling - ry);
        return new Deposit(x, y, z, r, ry, rz, kind);
    }

    /** Depth tiers: above -450, down to -950, and below. */
    private static int tier(int y) {
        return y > -450 ? 0 : y > -950 ? 1 : 2;
    }

    /** Picks a kind from the province's weighted row (kind, percent pairs) for the
     *  depth tier; a null kind in a row leaves that share without a deposit. */
    static @Nullable Kind pick(TallColumn.Province province, int y, double roll) {
        int t = tier(y);
        Object[] row = switch (province) {
            case INTERIOR -> switch (t) {
                case 0 -> new Object[]{Kind.BANDED_IRON, 45, Kind.REDSTONE, 20, Kind.LAPIS, 15, Kind.IRON, 20};
                case 1 -> new Object[]{Kind.IRON, 35, Kind.GOLD, 20, Kind.REDSTONE, 20, Kind.LAPIS, 10,
                        Kind.DIAMOND, 15};
                default -> new Object[]{Kind.DIAMOND, 30, Kind.GOLD, 30, Kind.IRON, 40};
            };
            case BASIN -> switch (t) {
                case 0 -> new Object[]{Kind.COAL, 60, Kind.IRON, 25, Kind.REDSTONE, 15};
                case 1 -> new Object[]{Kind.COAL, 30, Kind.IRON, 40, Kind.REDSTONE, 30};
                default -> new Object[]{Kind.IRON, 60, Kind.GOLD, 40};
            };
            case PASSIVE_MARGIN -> switch (t) {
                case 0 -> new Object[]{Kind.IRON, 40, Kind.COAL, 30, Kind.LAPIS, 30};
                case 1 -> new Object[]{Kind.IRON, 50, Kind.REDSTONE, 30, Kind.LAPIS, 20};
                default -> new Object[]{Kind.IRON, 60, Kind.GOLD, 40};
            };
            case ACTIVE_MARGIN -> switch (t) {
                case 0 -> new Object[]{Kind.COPPER, 50, Kind.GOLD, 20, Kind.LAPIS, 30};
                case 1 -> new Object[]{Kind.COPPER, 40, Kind.GOLD, 40, Kind.LAPIS, 20};
                default -> new Object[]{Kind.GOLD, 50, Kind.COPPER, 50};
            };
            case ARC -> switch (t) {
                case 0 -> new Object[]{Kind.COPPER, 50, Kind.GOLD, 30, Kind.EMERALD, 20};
                case 1 -> new Object[]{Kind.COPPER, 40, Kind.GOLD, 45, Kind.EMERALD, 15};
                default -> new Object[]{Kind.GOLD, 60, Kind.COPPER, 40};
            };
            case RIDGE -> new Object[]{Kind.COPPER, 70, Kind.GOLD, 20, Kind.IRON, 10};
            case HOTSPOT -> new Object[]{Kind.IRON, 50, Kind.COPPER, 50};
            case OCEAN_BASIN -> new Object[]{Kind.IRON, 30, Kind.COPPER, 20, null, 50};
        };
        // The weights in each row add up to 100, so roll in [0, 1) spends down the percentages and
        // picks the first kind that drives the remainder below 0. For example, roll 0.5 on a row
        // of 60, 25, 15 gives the first kind.
        double left = roll * 100.0;
        for (int i = 0; i < row.length; i += 2) {
            left -= (Integer) row[i + 1];
            if (left < 0.0) return (Kind) row[i];
        }
        // Reached only when the weights sum below 100 and the roll reaches past them; the last
        // kind in the row is then taken.
        return (Kind) row[row.length - 2];
    }

    private static double unit(long hash, int shift) {
        // Returns values in [0, 65535/65536], never 1.0, so multiplying by a count gives an index
        // below that count.
        return ((hash >>> shift) & 0xffff) / 65536.0;
    }
}
