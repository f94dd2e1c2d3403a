package com.melnevex.portals.dim.planet.flora;

import java.util.Arrays;

/**
 * A grown tree as a fixed cube of cells around the trunk base: x and z within
 * +/-{@value #REACH}, y from -{@value #BELOW} to {@value #ABOVE}. Cells outside the cube read as
 * empty.
 */
public final class TreeVoxels {

    /** Horizontal reach either side of the centre, blocks. */
    public static final int REACH = 14;
    /** Depth below the base, blocks. */
    public static final int BELOW = 12;
    /** Height above the base, blocks. */
    public static final int ABOVE = 44;

    public static final byte EMPTY = 0;
    public static final byte LOG_X = 1;
    public static final byte LOG_Y = 2;
    public static final byte LOG_Z = 3;
    /** All-sided wood. */
    public static final byte WOOD = 4;
    public static final byte LEAF = 5;
    /** Vine cells, one per facing. */
    public static final byte VINE_N = 6;
    public static final byte VINE_E = 7;
    public static final byte VINE_S = 8;
    public static final byte VINE_W = 9;

    static final int[][] SIDES = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    private static final int SIDE = 2 * REACH + 1;
    private static final int HEIGHT = BELOW + 1 + ABOVE;
    private static final int VOLUME = SIDE * SIDE * HEIGHT;

    private final byte[] cells = new byte[VOLUME];
    /** Per cell: the wood rank in the low bits and the root flag. */
    private final byte[] birth = new byte[VOLUME];
    private static final int BIRTH_MASK = 0x0f;
    /** Set on wood cells written as root; see {@link #isRoot}. */
    private static final int ROOT_FLAG = 0x10;
    private final Species species;
    private final int variant;

    /** Occupied region, centre-relative; lo > hi while empty. */
    private int minX = REACH, maxX = -REACH, minY = ABOVE, maxY = -BELOW, minZ = REACH, maxZ = -REACH;

    TreeVoxels(Species species, int variant) {
        this.species = species;
        this.variant = variant;
    }

    public Species species() {
        return species;
    }

    public int variant() {
        return variant;
    }

    /** Whether {@code (x, y, z)} is inside the fixed-geometry cube. */
    public static boolean inside(int x, int y, int z) {
        return Math.abs(x) <= REACH && Math.abs(z) <= REACH && y >= -BELOW && y <= ABOVE;
    }

    private static int index(int x, int y, int z) {
        // Layout is y-major, then z, then x, so a row of x is contiguous; forEach relies on this.
        return ((y + BELOW) * SIDE + (z + REACH)) * SIDE + (x + REACH);
    }

    /** The cell at {@code (x, y, z)}, {@link #EMPTY} outside the cube. */
    public byte get(int x, int y, int z) {
        return inside(x, y, z) ? cells[index(x, y, z)] : EMPTY;
    }

    /** Any wood cell, log axis or bark. */
    public static boolean woody(byte cell) {
        return cell >= LOG_X && cell <= WOOD;
    }

    /** Any vine cell, whatever its facing. */
    public static boolean vine(byte cell) {
        return cell >= VINE_N && cell <= VINE_W;
    }

    /**
     * Whether {@code (x, y, z)} carries the root flag. The flag is kept only while root wood
     * writes the cell over non-wood or over wood that was already root.
     */
    public boolean isRoot(int x, int y, int z) {
        return inside(x, y, z) && (birth[index(x, y, z)] & ROOT_FLAG) != 0;
    }

    private void grow(int x, int y, int z) {
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        minZ = Math.min(minZ, z);
        maxZ = Math.max(maxZ, z);
    }

    /**
     * Writes a wood cell.
     *
     * @param order the wood's rank; wood of a higher rank keeps its cell
     * @return false outside the cube, true otherwise
     */
    boolean log(int x, int y, int z, byte axis, int order, boolean root) {
        if (!inside(x, y, z)) {
            return false;
        }
        int i = index(x, y, z);
        byte was = cells[i];
        int had = birth[i] & BIRTH_MASK;
        // Wood of a higher rank keeps the cell; at equal rank only all-sided wood replaces it.
        if (woody(was) && (had > order || (had == order && axis != WOOD))) {
            return true;
        }
        cells[i] = axis;
        boolean wasRoot = (birth[i] & ROOT_FLAG) != 0;
        // The rank only rises. Root wood that overwrites non-root wood does not gain the flag, and
        // writing non-root wood always clears it.
        birth[i] = (byte) (Math.max(had, order) | ((root && (!woody(was) || wasRoot)) ? ROOT_FLAG : 0));
        grow(x, y, z);
        return true;
    }

    /** Canopy cell; never overwrites an existing cell, so leaves yield to trunk. */
    void leaf(int x, int y, int z) {
        set(x, y, z, LEAF);
    }

    /** Vine cell; written only into empty cells. */
    void vine(int x, int y, int z, byte side) {
        set(x, y, z, side);
    }

    private void set(int x, int y, int z, byte cell) {
        if (!inside(x, y, z)) {
            return;
        }
        int i = index(x, y, z);
        if (cells[i] != EMPTY) {
            return;
        }
        cells[i] = cell;
        grow(x, y, z);
    }

    /** How a cell counts for leaf distance. */
    public enum Occupant {
        NONE, LEAF, LOG
    }

    /** Neighbour lookup for {@link #leafDistances(Occupancy)}. */
    @FunctionalInterface
    public interface Occupancy {
        Occupant at(int x, int y, int z);
    }

    /** Leaf distances read straight out of this tree's cells. */
    public Distances leafDistances() {
        return leafDistances((x, y, z) -> switch (get(x, y, z)) {
            case LOG_X, LOG_Y, LOG_Z, WOOD -> Occupant.LOG;
            case LEAF -> Occupant.LEAF;
            default -> Occupant.NONE;
        });
    }

    /**
     * Distance from each leaf cell to the nearest wood, walking through leaves. Only the
     * occupied cells are consulted, with occupancy as the caller reports it; leaves not reached
     * within {@link #FAR} steps keep {@link #FAR}.
     */
    public Distances leafDistances(Occupancy occupancy) {
        Distances d = new Distances(minX, minY, minZ, maxX, maxY, maxZ);
        Ints seeds = new Ints();
        // Vines and other cells the occupancy reports as NONE stay 0 and so are never entered by
        // the walk.
        forEach((x, y, z, c) -> {
            Occupant o = occupancy.at(x, y, z);
            int i = d.index(x, y, z);
            if (o == Occupant.LEAF) {
                d.values[i] = FAR;
            } else if (o == Occupant.LOG) {
                seeds.add(i);
            }
        });
        // Breadth-first outward from the wood, stopping at the region's edge.
        int[] step = { 1, -1, d.sx * d.sz, -(d.sx * d.sz), d.sx, -d.sx };
        int dist = 1;
        Ints ring = seeds;
        // The walk stops at FAR, leaving leaves six or more steps out... at FAR; distance six is
        // the farthest a leaf can be reached.
        while (dist < FAR && ring.size > 0) {
            Ints next = new Ints();
            for (int k = 0; k < ring.size; k++) {
                int i = ring.values[k];
                int y = i / (d.sx * d.sz);
                int r = i - y * d.sx * d.sz;
                int z = r / d.sx;
                int x = r - z * d.sx;
                for (int s = 0; s < 6; s++) {
                    boolean edge = switch (s) {
                        case 0 -> x == d.sx - 1;
                        case 1 -> x == 0;
                        case 2 -> y == d.sy - 1;
                        case 3 -> y == 0;
                        case 4 -> z == d.sz - 1;
                        default -> z == 0;
                    };
                    if (edge) {
                        continue;
                    }
                    int j = i + step[s];
                    // Only cells still holding FAR or a larger value are lowered, so wood (0) and
                    // already-reached leaves are never re-entered, and non-leaf empty cells at 0
                    // block the walk.
                    if (d.values[j] > dist) {
                        d.values[j] = (byte) dist;
                        next.add(j);
                    }
                }
            }
            ring = next;
            dist++;
        }
        return d;
    }

    /** Leaf distances over the occupied region: 0 for non-leaf cells, {@link #FAR} for unreached leaves. */
    public static final class Distances {

        private final int x0;
        private final int y0;
        private final int z0;
        private final int sx;
        private final int sy;
        private final int sz;
        private final byte[] values;

        private Distances(int x0, int y0, int z0, int x1, int y1, int z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            sx = Math.max(0, x1 - x0 + 1);
            sy = Math.max(0, y1 - y0 + 1);
            sz = Math.max(0, z1 - z0 + 1);
            values = new byte[sx * sy * sz];
        }

        private int index(int x, int y, int z) {
            return ((y - y0) * sz + (z - z0)) * sx + (x - x0);
        }

        /**
         * Distance at a cell; 0 outside the occupied region.
         */
        public int at(int x, int y, int z) {
            if (x < x0 || y < y0 || z < z0 || x >= x0 + sx || y >= y0 + sy || z >= z0 + sz) {
                return 0;
            }
            return values[index(x, y, z)];
        }
    }

    /** Growable index stack for the distance BFS. */
    private static final class Ints {
        int[] values = new int[64];
        int size;

        void add(int v) {
            if (size == values.length) {
                // Doubling keeps appends amortised constant.
                values = java.util.Arrays.copyOf(values, size * 2);
            }
            values[size++] = v;
        }
    }

    /** Leaf distance at which a leaf counts as unreached. */
    public static final byte FAR = 7;

    /** Removes leaves that no wood reaches within {@link #FAR} steps. */
    void pruneFarLeaves() {
        Distances d = leafDistances();
        forEach((x, y, z, c) -> {
            if (c == LEAF && d.at(x, y, z) >= FAR) {
                // Writes directly rather than through set; the occupied bounds are not shrunk, so
                // the region may include emptied cells.
                cells[index(x, y, z)] = EMPTY;
            }
        });
    }

    @FunctionalInterface
    public interface CellVisitor {
        void visit(int x, int y, int z, byte cell);
    }

    /** Visits every non-empty cell of the occupied region. */
    public void forEach(CellVisitor visitor) {
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                int row = index(0, y, z);
                for (int x = minX; x <= maxX; x++) {
                    byte c = cells[row + x];
                    if (c != EMPTY) {
                        visitor.visit(x, y, z, c);
                    }
                }
            }
        }
    }

    public int count(byte kind) {
        int[] n = { 0 };
        forEach((x, y, z, c) -> {
            if (c == kind) {
                n[0]++;
            }
        });
        return n[0];
    }

    @Override
    public boolean equals(Object o) {
        // The rank and root flags are not compared; two trees with equal cells but different birth
        // bytes count as equal.
        return o instanceof TreeVoxels t && t.species == species && t.variant == variant
                && java.util.Arrays.equals(t.cells, cells);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(cells);
    }
}
