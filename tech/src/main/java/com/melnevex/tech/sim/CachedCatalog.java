package com.melnevex.tech.sim;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A cache over the lookups the tick asks most (maxStack, formerFuelTicks,
 * smelt), wrapping another Catalog.
 *
 * The item-keyed caches are a small table probed linearly and filled
 * round-robin; a miss evicts the oldest entry and asks the inner catalog.
 */
final class CachedCatalog implements Catalog {

    private static final int WAYS = 8;
    private final Catalog inner;
    /**
     * Each table holds at most WAYS items. A full table on a miss overwrites the slot at stackNext
     * or fuelNext, which cycles 0..7.
     */
    private final String[] stackKeys = new String[WAYS];
    private final String[] fuelKeys = new String[WAYS];
    private final int[] stackValues = new int[WAYS];
    private final int[] fuelValues = new int[WAYS];
    private int stackNext;
    private int fuelNext;
    private final Map<String, Smelt> smelting = new HashMap<>();
    // an item that does not smelt caches this marker, so a cached miss is
    // told apart from an item not asked yet; it unwraps back to null
    private static final Smelt NONE = new Smelt("", 0);

    private CachedCatalog(Catalog inner) {
        this.inner = inner;
    }

    static Catalog of(Catalog catalog) {
        // Never wraps twice, so nesting adds no second cache layer.
        return catalog instanceof CachedCatalog ? catalog : new CachedCatalog(catalog);
    }

    Catalog inner() {
        return inner;
    }

    @Override
    public int maxStack(String item) {
        for (int i = 0; i < WAYS; i++) {
            String k = stackKeys[i];
            // Checking identity first makes repeated lookups of the same interned string quick;
            // the null check lets an empty slot match only a null item.
            if (k == item || (k != null && k.equals(item))) {
                return stackValues[i];
            }
        }
        int v = inner.maxStack(item);
        // A miss overwrites the slot round-robin with no check for duplicates; an item only misses
        // when it is absent from all eight slots.
        stackKeys[stackNext] = item;
        stackValues[stackNext] = v;
        stackNext = (stackNext + 1) % WAYS;
        return v;
    }

    @Override
    public int formerFuelTicks(String item) {
        for (int i = 0; i < WAYS; i++) {
            String k = fuelKeys[i];
            if (k == item || (k != null && k.equals(item))) {
                return fuelValues[i];
            }
        }
        int v = inner.formerFuelTicks(item);
        fuelKeys[fuelNext] = item;
        fuelValues[fuelNext] = v;
        fuelNext = (fuelNext + 1) % WAYS;
        return v;
    }

    @Override
    public @Nullable Smelt smelt(String item) {
        // A null from the map means not asked yet, because a cached non-smelting item is stored as
        // NONE.
        Smelt s = smelting.get(item);
        if (s == null) {
            s = inner.smelt(item);
            // HashMap keeps every item ever asked, unlike the bounded tables above.
            smelting.put(item, s == null ? NONE : s);
            return s;
        }
        return s == NONE ? null : s;
    }

    // The queries below forward to the inner catalog uncached.
    @Override
    public boolean hasTag(String item, String tag) {
        return inner.hasTag(item, tag);
    }

    @Override
    public @Nullable FormerRecipe formerRecipe(String key) {
        return inner.formerRecipe(key);
    }

    @Override
    public int generatorFuelTicks(String item) {
        return inner.generatorFuelTicks(item);
    }

    @Override
    public int boilerFuelTicks(String item) {
        return inner.boilerFuelTicks(item);
    }

    @Override
    public @Nullable LabItems labItems() {
        return inner.labItems();
    }

    @Override
    public @Nullable LabBlueprint blueprint(String id) {
        return inner.blueprint(id);
    }

    @Override
    public @Nullable Map<String, Integer> salvage(String item) {
        return inner.salvage(item);
    }
}
