/*
 * Keeps per-section environment values for one dimension, limited to tracked chunk columns and a
 * vertical section range. accept filters incoming values by dimension, tracking, range, revision
 * order and size caps, and writes into the live maps. publish copies those maps into an immutable
 * View held in a volatile field, so view() readers see either a whole old snapshot or a whole new
 * one. The dirty set queues sections whose geology changed or that verticalRange purged, and
 * takeDirty drains it in insertion order.
 */
package com.melnevex.core.surface;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class SurfaceEnvironmentCache {
    public static final int MAX_SECTIONS = 8192;
    public static final int MAX_CHUNKS = 4096;
    /**
     * The chunk key ignores y, so every section of a column shares one key.
     */
    public record Section(int x, int y, int z) { public long chunk() { return chunkKey(x, z); } }
    public record Value(double groundY, double rockTemperatureC, double pressureAtm, long revision) {
        public Value {
            if (!Double.isFinite(groundY) || !Double.isFinite(rockTemperatureC)
                    || !Double.isFinite(pressureAtm) || pressureAtm < 0 || revision < 1)
                throw new IllegalArgumentException("invalid surface environment value");
        }
        /**
         * Pressure and revision are not compared. A null previous value counts as changed geology,
         * so a first value always marks its section dirty.
         */
        public boolean sameGeology(Value other) {
            return other != null && groundY == other.groundY
                    && rockTemperatureC == other.rockTemperatureC;
        }
    }
    public record View(String dimension, Map<Section, Value> values) {
        /**
         * Map.copyOf takes an immutable copy, so a published View does not follow later writes to
         * the live map.
         */
        public View { values = Map.copyOf(values); }
    }

    private final int sectionLimit;
    private final LinkedHashMap<Section, Value> values = new LinkedHashMap<>();
    private final LinkedHashSet<Long> tracked = new LinkedHashSet<>();
    private final LinkedHashSet<Section> dirty = new LinkedHashSet<>();
    private String dimension = "";
    /**
     * Both bounds start fully open, so no section is out of range until verticalRange sets a
     * range.
     */
    private int minSectionY = Integer.MIN_VALUE;
    private int maxSectionY = Integer.MAX_VALUE;
    private boolean changed;
    private volatile View view = new View("", Map.of());

    public SurfaceEnvironmentCache() { this(MAX_SECTIONS); }
    public SurfaceEnvironmentCache(int sectionLimit) {
        if (sectionLimit < 1 || sectionLimit > MAX_SECTIONS) throw new IllegalArgumentException("section limit");
        this.sectionLimit = sectionLimit;
    }

    public View view() { return view; }
    public void reset(String newDimension) {
        dimension = newDimension;
        values.clear();
        tracked.clear();
        dirty.clear();
        changed = false;
        minSectionY = Integer.MIN_VALUE;
        maxSectionY = Integer.MAX_VALUE;
        // The empty view is published at once, without waiting for publish.
        view = new View(dimension, Map.of());
    }

    public void track(int x, int z) {
        tracked.add(chunkKey(x, z));
        while (tracked.size() > MAX_CHUNKS) untrack(tracked.iterator().next());
    }
    public void untrack(int x, int z) { untrack(chunkKey(x, z)); }
    private void untrack(long chunk) {
        tracked.remove(chunk);
        // changed is raised only when a value was actually removed. Dropping dirty entries alone
        // needs no republish.
        changed |= values.keySet().removeIf(section -> section.chunk() == chunk);
        dirty.removeIf(section -> section.chunk() == chunk);
    }
    public void verticalRange(int minY, int maxY) {
        // An unchanged range returns early and skips the scan over all values.
        if (minY == minSectionY && maxY == maxSectionY) return;
        minSectionY = minY;
        maxSectionY = maxY;
        var purged = values.keySet().iterator();
        while (purged.hasNext()) {
            var section = purged.next();
            if (section.y < minY || section.y > maxY) {
                // Purged sections go into dirty even though they leave values, so dirty can hold
                // sections that have no stored value.
                dirty.add(section);
                purged.remove();
                changed = true;
            }
        }
    }

    public boolean accept(String packetDimension, Section section, Value value) {
        if (!dimension.equals(packetDimension) || !tracked.contains(section.chunk())
                || section.y < minSectionY || section.y > maxSectionY) return false;
        Value previous = values.get(section);
        // Revisions must strictly increase, so a duplicate or older packet for the same section is
        // ignored.
        if (previous != null && value.revision <= previous.revision) return false;
        // A full map rejects only new sections. Updates to sections already stored still pass this
        // check.
        if (previous == null && values.size() >= sectionLimit) return false;
        boolean geologyChanged = !value.sameGeology(previous);
        // added is how much values plus dirty would grow. For example, with a limit of 8192, 8000
        // values and 8384 dirty entries, a new section with changed geology adds 2. That gives
        // 16386, which is over 16384, so it is rejected.
        int added = (previous == null ? 1 : 0) + (geologyChanged && !dirty.contains(section) ? 1 : 0);
        if (values.size() + dirty.size() + added > sectionLimit * 2) return false;
        values.put(section, value);
        // changed is set even when only pressure or revision differ, so publish republishes the
        // view. Only geology changes mark the section dirty.
        changed = true;
        if (geologyChanged) dirty.add(section);
        return true;
    }

    public void publish() {
        // Readers keep the previous View until publish runs after a change.
        if (!changed) return;
        view = new View(dimension, values);
        changed = false;
    }

    /**
     * Removes up to budget sections in insertion order. A budget of 0 returns an empty set and
     * leaves dirty untouched.
     */
    public Set<Section> takeDirty(int budget) {
        if (budget < 0) throw new IllegalArgumentException("negative budget");
        var result = new LinkedHashSet<Section>();
        var iterator = dirty.iterator();
        while (iterator.hasNext() && result.size() < budget) {
            result.add(iterator.next());
            iterator.remove();
        }
        return result;
    }
    // Packs chunk x into the low 32 bits and chunk z into the high 32 bits.
    public static long chunkKey(int x, int z) { return (x & 0xffffffffL) | ((long) z << 32); }
}
