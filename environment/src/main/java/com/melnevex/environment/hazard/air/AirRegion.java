package com.melnevex.environment.hazard.air;

import com.melnevex.core.environment.GasMix;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.function.LongConsumer;

import net.minecraft.core.BlockPos;

/**
 * A connected pocket of air treated as one well-mixed volume of {@link GasMix}, with a roof layer
 * and a floor pool when it is not stirred.
 */
public final class AirRegion {

    /** Enrichment factor of the roof layer over the well-mixed air. */
    public static final double ROOF_LAYER = 1.6;
    /** Enrichment factor of the floor pool over the well-mixed air. */
    public static final double FLOOR_POOL = 1.5;

    /** Half-life of the mix toward fresh air when open to the sky / capped. */
    public static final double SKY_HALF_LIFE_S = 15.0;
    public static final double CAPPED_HALF_LIFE_S = 60.0;
    /** Ventilation per block at or above which the pocket counts as stirred and is not layered. */
    public static final double STIRRED_CHANGES_PER_S = 1.0 / 60.0;
    /** Most flames a region keeps when absorbing another. */
    static final int FLAMES = 16;

    /**
     * Positions are stored as packed BlockPos longs. The bounding box below only grows and is
     * never shrunk by remove.
     */
    final LongOpenHashSet blocks = new LongOpenHashSet();
    /**
     * The bounds start inverted, so the first add sets every one of them.
     */
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
    GasMix mix = GasMix.AIR;
    boolean sky;
    boolean capped;
    double ventilation;
    double lastVentilation;
    int roof;
    int floor;
    /**
     * A dirty flag means roof and floor are stale. recount() rebuilds them the next time they are
     * needed.
     */
    boolean dirty = true;
    /** Flame positions inside the region. */
    final LongArrayList flames = new LongArrayList();
    int scan;
    long touched;

    public int volume() {
        return blocks.size();
    }

    public GasMix mix() {
        return mix;
    }

    public boolean sky() {
        return sky;
    }

    public boolean capped() {
        return capped;
    }

    public boolean contains(int x, int y, int z) {
        // The bounding box check lets most positions skip the hash lookup. It still holds after
        // removals because the box only ever grows.
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ
                && blocks.contains(BlockPos.asLong(x, y, z));
    }

    public boolean contains(BlockPos pos) {
        return contains(pos.getX(), pos.getY(), pos.getZ());
    }

    boolean contains(long pos) {
        return contains(BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos));
    }

    void add(long pos) {
        // Adding a duplicate leaves the bounds and the dirty flag alone.
        if (!blocks.add(pos)) {
            return;
        }
        int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        minZ = Math.min(minZ, z);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
        maxZ = Math.max(maxZ, z);
        dirty = true;
    }

    void remove(long pos) {
        if (blocks.remove(pos)) {
            dirty = true;
        }
    }

    /** Absorbs another region, volume-weighting the mixes. */
    void absorb(AirRegion other) {
        int v0 = volume(), v1 = other.volume();
        if (v1 > 0) {
            // The mix is weighted by volume. For example, a 30-block region absorbing a 10-block
            // one takes 10/40 = 0.25 of the other's mix. An empty region simply takes the other's
            // mix over.
            mix = v0 <= 0 ? other.mix : mix.mixedWith(other.mix, (double) v1 / (v0 + v1));
        }
        LongIterator it = other.blocks.iterator();
        while (it.hasNext()) {
            add(it.nextLong());
        }
        sky |= other.sky;
        capped |= other.capped;
        ventilation += other.ventilation;
        // At most FLAMES are kept, and duplicates are skipped. Once the cap is reached, the rest
        // of the other region's flames are dropped.
        for (int i = 0; i < other.flames.size() && flames.size() < FLAMES; i++) {
            if (!flames.contains(other.flames.getLong(i))) {
                flames.add(other.flames.getLong(i));
            }
        }
        // The later touch wins.
        touched = Math.max(touched, other.touched);
    }

    /** Releases {@code m3} of gas into the pocket, volume-weighted. */
    public void release(GasMix gas, double m3) {
        if (m3 <= 0) {
            return;
        }
        // The volume is clamped to at least 1, so an empty region is not divided by zero. The
        // release fraction is not clamped, though.
        mix = mix.mixedWith(gas, m3 / Math.max(1, volume()));
    }

    /** Dilutes the mix toward fresh air over {@code seconds}, then resets the ventilation. */
    void breathe(double seconds) {
        double k = 0;
        if (sky) {
            // Being open to the sky takes priority over being capped; the two rates never add up.
            k += Math.log(2) / SKY_HALF_LIFE_S;
        } else if (capped) {
            k += Math.log(2) / CAPPED_HALF_LIFE_S;
        }
        // Ventilation counts as added changes per block per second.
        k += ventilation / Math.max(1, volume());
        if (k > 0 && !mix.equals(GasMix.AIR)) {
            // This is exponential decay, so the fraction replaced is 1-e^(-kt). For example, with
            // the sky half-life over 15 s, k = ln2/15 and half the mix is replaced by air.
            mix = mix.mixedWith(GasMix.AIR, 1 - Math.exp(-k * seconds));
        }
        // A mix that reads as ordinary snaps to exactly AIR, so the equality checks elsewhere can
        // short-circuit.
        if (mix.ordinary()) {
            mix = GasMix.AIR;
        }
        lastVentilation = ventilation;
        ventilation = 0;
    }

    boolean stirred() {
        // Both the last interval's ventilation and the current one count, so a pocket stays
        // stirred for about one interval after the fans stop.
        return lastVentilation + ventilation >= STIRRED_CHANGES_PER_S * volume();
    }

    /** The mix as a player at this position breathes it (layer-weighted). */
    public GasMix at(BlockPos pos) {
        if (mix.equals(GasMix.AIR) || stirred()) {
            return mix;
        }
        recount();
        int v = volume();
        if (v <= 0) {
            return mix;
        }
        // A position with no region block above it lies in the roof layer, and one with no block
        // below it lies in the floor pool.
        boolean ceiling = !contains(pos.getX(), pos.getY() + 1, pos.getZ());
        boolean floor = !contains(pos.getX(), pos.getY() - 1, pos.getZ());
        return mix.layered(
                layer(ceiling, (double) roof / v, ROOF_LAYER),
                layer(floor, (double) AirRegion.this.floor / v, FLOOR_POOL));
    }

    /**
     * The factor for a position in or outside a layer holding {@code share} of the volume, capped so
     * the gas stays mass-conserving; 1 when the layer is empty or the whole pocket.
     */
    static double layer(boolean inLayer, double share, double factor) {
        if (share <= 0.0 || share >= 1.0) return 1.0;
        // The factor is capped at 1/share, so the layer never holds more than all of the gas. The
        // outside factor then keeps the total fixed. For example, with share 0.5 and factor 1.6,
        // the cap is 1.6, inside gives 1.6 and outside gives (1-0.8)/0.5 = 0.4.
        double cap = Math.min(factor, 1.0 / share);
        return inLayer ? cap : (1.0 - share * cap) / (1.0 - share);
    }

    void recount() {
        if (!dirty) {
            return;
        }
        int roofCount = 0, floorCount = 0;
        LongIterator it = blocks.iterator();
        while (it.hasNext()) {
            long pos = it.nextLong();
            // A roof block is one whose upper neighbour lies outside the region, and a floor block
            // is one whose lower neighbour does. In a region one block tall, the same block counts
            // as both.
            if (!blocks.contains(BlockPos.offset(pos, 0, 1, 0))) {
                roofCount++;
            }
            if (!blocks.contains(BlockPos.offset(pos, 0, -1, 0))) {
                floorCount++;
            }
        }
        roof = roofCount;
        floor = floorCount;
        dirty = false;
    }

    /**
     * Burns the methane and returns the m³ burned: with {@code whole} all of the pocket's, otherwise
     * only the roof layer's enriched share.
     */
    public double burn(boolean whole) {
        recount();
        int v = volume();
        if (v <= 0) {
            return 0;
        }
        if (whole) {
            double fuel = v * mix.methane();
            mix = mix.burned();
            return fuel;
        }
        // Only the roof share burns. The methane there is enriched, and the rest of the pocket's
        // mix is taken down by that same share.
        double contact = (double) roof / v;
        double enrichment = mix.layered(layer(true, contact, ROOF_LAYER), 1.0).methane();
        double fuel = roof * enrichment;
        mix = mix.mixedWith(mix.burned(), contact);
        return fuel;
    }

    public void forEachBlock(LongConsumer action) {
        LongIterator it = blocks.iterator();
        while (it.hasNext()) {
            action.accept(it.nextLong());
        }
    }

    public LongArrayList flames() {
        return flames;
    }

    public BlockPos centre() {
        // The centre is the midpoint of the bounding box. After removals it may not be a block of
        // the region at all.
        return new BlockPos((minX + maxX) >> 1, (minY + maxY) >> 1, (minZ + maxZ) >> 1);
    }

    @Override
    public String toString() {
        return "AirRegion[" + volume() + " m3, " + (sky ? "open to the sky, " : "")
                + (capped ? "capped, " : "") + mix + "]";
    }
}
