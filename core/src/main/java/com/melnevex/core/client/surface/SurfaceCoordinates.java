package com.melnevex.core.client.surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure mapping from a world-space block face to texture coordinates.
 *
 * <p>Every choice is a hash of stable face coordinates, so independently
 * generated meshes agree at chunk borders.
 */
public final class SurfaceCoordinates {
    public static final int TEXELS = 32;
    public static final int END_TILES = 16;

    private SurfaceCoordinates() {
    }

    /** Canonical coordinates of one unit face. */
    public record Frame(int face, int u, int v, int plane) {
    }

    /**
     * One intersection of a lengthwise atlas cell with a board.
     *
     * @param localU x within the lengthwise cell
     * @param localV y within the lengthwise cell
     * @param width always at least one texel
     * @param boardLength stable, globally generated board length in texels
     * @param grain variant selected from the stable global board coordinate
     */
    public record Segment(
            int localU,
            int localV,
            int width,
            int boardLength,
            int grain,
            int tone,
            int cropU
    ) {
        /** Rows {@code 32 + 8k..} by three tones by three grains. */
        public int atlasRow() {
            // Example: a 48-texel board, tone 1, grain 2 sits in row 2*9+3+2=23.
            return (boardLength - 32) / 8 * 9 + tone * 3 + grain;
        }
    }

    public static Frame frame(int face, int x, int y, int z) {
        return switch (face) {
            // u and v grow in the same world direction on both faces of a shared edge, so
            // neighbouring cells hash continuous coordinates; plane separates parallel planes.
            case 0 -> new Frame(face, x, -z - 1, y); // down
            case 1 -> new Frame(face, x, z, y + 1);  // up
            case 2 -> new Frame(face, -x - 1, -y - 1, z); // north
            case 3 -> new Frame(face, x, -y - 1, z + 1); // south
            case 4 -> new Frame(face, z, -y - 1, x); // west
            case 5 -> new Frame(face, -z - 1, -y - 1, x + 1); // east
            default -> throw new IllegalArgumentException("Unknown face " + face);
        };
    }

    public static int hash(int seed, int... values) {
        int h = seed;
        for (int value : values) {
            // Each value is mixed in before the next rotation, so argument order matters; the tail
            // is a fixed avalanche finalizer.
            h ^= value * 0x9E3779B9;
            h = Integer.rotateLeft(h, 13) * 0x85EBCA6B;
        }
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        return h ^ h >>> 16;
    }

    public static int choice(int hash, int count) {
        // Unsigned remainder keeps the result in 0..count-1 even for negative hashes.
        return Integer.remainderUnsigned(hash, count);
    }

    /**
     * Position of joint {@code k} on a board row: a 64-texel rail shifted by
     * the row's phase and jittered by up to two 8-texel steps either way.
     */
    public static int joint(int seed, Frame f, int row, int k) {
        int phase = choice(hash(seed, f.face, f.plane, row, 0x303), 8) * 8;
        return jointWithPhase(seed, f, row, k, phase);
    }

    private static int jointWithPhase(int seed, Frame f, int row, int k, int phase) {
        // Jitter is -16..16 in 8-texel steps, so neighbouring joints stay at least 32 texels apart
        // and a board is 32 to 96 texels long.
        int jitter = (choice(hash(seed, f.face, f.plane, row, k, 0x13), 5) - 2) * 8;
        return k * 64 + phase + jitter;
    }

    /**
     * The boards overlapping one 32-texel cell, in four rows of 8 texels, each
     * row in order of increasing {@code u}. Boards crossing the cell edge are
     * clipped to it.
     */
    public static List<Segment> boards(int seed, Frame f) {
        List<Segment> result = new ArrayList<>(8);
        int start = f.u * TEXELS;
        for (int localRow = 0; localRow < 4; localRow++) {
            int row = f.v * 4 + localRow;
            int phase = choice(hash(seed, f.face, f.plane, row, 0x303), 8) * 8;
            // Starting one joint early guarantees the board crossing the cell's left edge is
            // included even after negative jitter.
            int first = Math.floorDiv(start - phase, 64) - 1;
            int left = jointWithPhase(seed, f, row, first, phase);
            // Four boards of at least 32 texels always cover a 32-texel cell starting from that
            // joint.
            for (int k = first; k <= first + 3; k++) {
                int right = jointWithPhase(seed, f, row, k + 1, phase);
                // Clip the board to this cell's texels.
                int clippedLeft = Math.max(start, left);
                int clippedRight = Math.min(start + TEXELS, right);
                if (clippedLeft < clippedRight) {
                    result.add(new Segment(
                            clippedLeft - start,
                            localRow * 8,
                            clippedRight - clippedLeft,
                            right - left,
                            choice(hash(seed, f.face, f.plane, row, k, 0x1F), 3),
                            choice(hash(seed, f.face, f.plane, row, k, 0x2F), 3),
                            clippedLeft - left));
                }
                // Once a board starts past the cell, later ones cannot overlap it.
                if (left >= start + TEXELS) {
                    break;
                }
                left = right;
            }
        }
        return List.copyOf(result);
    }

    /**
     * The four edge bits of a cell (N=1, E=2, S=4, W=8). Each bit is hashed
     * from the edge itself, so the two cells sharing an edge agree on it.
     */
    public static int edgeMask(int seed, Frame f) {
        // Horizontal edges hash the row above each cell and vertical edges the column, so both
        // neighbours compute the same bit.
        int north = choice(hash(seed, f.face, f.plane, f.u, f.v, 0x65), 2);
        int south = choice(hash(seed, f.face, f.plane, f.u, f.v + 1, 0x65), 2);
        int west = choice(hash(seed, f.face, f.plane, f.u, f.v, 0x67), 2);
        int east = choice(hash(seed, f.face, f.plane, f.u + 1, f.v, 0x67), 2);
        return north | east << 1 | south << 2 | west << 3;
    }

    /** Stone tile: smoothness band, one of four variants, then the edge mask. */
    public static int stoneIndex(int seed, Frame f, int y, double groundY, double temperatureC) {
        // Three bands of 64 tiles, each four variants of sixteen edge masks, fill tiles 0..191.
        return smoothness(seed, f, y, groundY, temperatureC) * 64
                + choice(hash(seed, f.face, f.plane, f.u, f.v, 0x97), 4) * 16 + edgeMask(seed, f);
    }

    /** Foliage tile: density from broad noise, one of four variants, then the edge mask. */
    public static int foliageIndex(int seed, Frame f) {
        double noise = broadNoise(seed, f);
        // Noise between -4 and 4 is the middle density.
        int density = noise < -4.0 ? 0 : noise < 4.0 ? 1 : 2;
        return density * 64 + choice(hash(seed, f.face, f.plane, f.u, f.v, 0x97), 4) * 16 + edgeMask(seed, f);
    }

    public record Strip(
            int faceU,
            int faceV,
            int width,
            int height,
            int length,
            int grain,
            int tone,
            int crop,
            boolean alongU
    ) {
    }

    /** Cube faces whose axis is the column's, in canonical frame order. */
    private static final int[] FACE_AXIS = {1, 1, 2, 2, 0, 0};

    public static boolean isEnd(int face, int axis) {
        // Axis ordinals x, y, z are 0, 1, 2; down and up share axis 1.
        return FACE_AXIS[face] == axis;
    }

    /**
     * Runs follow {@code along} by default; {@code across} swaps the side
     * atlas so the same logs run into the face.
     */
    public static boolean alongU(int face, int axis, boolean across) {
        // Side faces run along u when the column axis is horizontal in that face's u; across flips
        // it.
        return axis == (face < 4 ? 0 : 2) != across;
    }

    public static int columnEnd(int seed, Frame f) {
        return choice(hash(seed, f.face, f.plane, f.u, f.v, 0x371), 16) << 2
                | choice(hash(seed, f.face, f.plane, f.u, f.v, 0x373), 4);
    }

    /**
     * Side strips of a column, cut from the board layout; when the strips
     * do not run along {@code u} the frame is transposed.
     */
    public static List<Strip> columnSides(int seed, Frame f, int axis, boolean across) {
        boolean alongU = alongU(f.face, axis, across);
        // Swapping u and v lets the same board layout produce strips running along v.
        List<Segment> segments = boards(seed, alongU ? f : new Frame(f.face, f.v, f.u, f.plane));
        List<Strip> result = new ArrayList<>(segments.size());
        for (Segment s : segments) {
            result.add(alongU
                    ? new Strip(s.localU(), s.localV(), s.width(), TEXELS / 4,
                    s.boardLength(), s.grain(), s.tone(), s.cropU(), true)
                    : new Strip(s.localV(), s.localU(), TEXELS / 4, s.width(),
                    s.boardLength(), s.grain(), s.tone(), s.cropU(), false));
        }
        return List.copyOf(result);
    }

    /** Smoothness band 0..2 from depth below ground, broad noise and rock heat. */
    public static int smoothness(int seed, Frame f, int y, double groundY, double temperatureC) {
        double ground = Double.isFinite(groundY) ? groundY : 64;
        double heat = Double.isFinite(temperatureC)
                ? Math.clamp((temperatureC - 60.0) / 40.0, 0, 1) * 8
                : 0;
        double depth = Math.max(0, ground - y)
                + broadNoise(seed, f)
                + heat;
        // Example: 40 blocks below ground with noise 0 and no heat gives band 1.
        return depth < 32 ? 0 : depth < 96 ? 1 : 2;
    }

    /**
     * Value noise over 8x8-cell regions, blended by smoothstep; ranges from
     * -12 to 12.
     */
    private static double broadNoise(int seed, Frame f) {
        final int cell = 8;
        int u = Math.floorDiv(f.u, cell), v = Math.floorDiv(f.v, cell);
        double x = Math.floorMod(f.u, cell) / (double) cell;
        double y = Math.floorMod(f.v, cell) / (double) cell;
        // Smoothstep makes the blend flat at node boundaries so regions meet without creases.
        x = x * x * (3 - 2 * x);
        y = y * y * (3 - 2 * y);
        double a = noiseNode(seed, f, u, v), b = noiseNode(seed, f, u + 1, v);
        double c = noiseNode(seed, f, u, v + 1), d = noiseNode(seed, f, u + 1, v + 1);
        return (a + (b - a) * x) * (1 - y) + (c + (d - c) * x) * y;
    }

    private static double noiseNode(int seed, Frame f, int u, int v) {
        // Nodes are integers -12..12, which bounds the blended noise to the same range.
        return choice(hash(seed, f.face, f.plane, u, v, 0xD3), 25) - 12;
    }
}
