package com.melnevex.adventure.pack;

/**
 * The Adventure Pack's size model: the vanilla main inventory ({@link #SHARED} cells) followed by
 * the Deep Pack ({@link #DEEP} cells) as one grid, opened by Adventure level and backpack size.
 */
public final class PackLayout {
// Geometry
    /**
     * Pack cells each Adventure level opens.
     */
    public static final int SLOTS_PER_LEVEL = 3;

    /**
     * Cells of the vanilla main inventory at the start of the grid.
     */
    public static final int SHARED = 27;

    /**
     * The vanilla inventory index of the first main-inventory slot (right after the hotbar).
     */
    public static final int FIRST_INVENTORY_SLOT = 9;

    /**
     * The largest backpack size.
     */
    public static final int MAX_BACKPACK = 27;

    /**
     * The whole grid: vanilla main inventory plus Deep Pack.
     */
    public static final int MAX = 327;

    /**
     * The Deep Pack behind the vanilla main inventory.
     */
    public static final int DEEP = 300;

    /**
     * Cells per grid row.
     */
    public static final int ROW = 9;


// Levels
    /**
     * The open cell count for an Adventure level and backpack size: {@link #SLOTS_PER_LEVEL} per
     * level (levels past 100 count as 100) plus the backpack size, at most {@link #MAX}.
     */
    public static int capacity(int level, int backpackSlots) {
        // Computed in long and levels clamped to 0..100, so extreme inputs cannot overflow; e.g.
        // level 10 with a 9-slot backpack opens 39 cells.
        long open = (java.lang.Math.clamp(level, 0, 100) * 3L) + java.lang.Math.clamp(backpackSlots, 0, PackLayout.MAX_BACKPACK);
        // The result never exceeds 327, the whole grid.
        return (int) java.lang.Math.min(open, PackLayout.MAX);
    }


// Menu
    /**
     * The Adventure level at which grid cell {@code index} opens with the given backpack size:
     * 0 if the backpack already opens it, -1 if no level does.
     */
    public static int levelToOpen(int index, int backpackSlots) {
        int free = java.lang.Math.clamp(backpackSlots, 0, PackLayout.MAX_BACKPACK);
        if (index < free) {
            return 0;
        }

        // Cells beyond the backpack open three per level; e.g. index 5 with no backpack opens at
        // level 2.
        int level = (index - free) / 3 + 1;
        return level <= 100 ? level : -1; // beyond the highest counted level
    }


// UI processing
    /**
     * The number of cells the menu shows for a capacity: the open cells rounded up to include the
     * next row, at most {@link #MAX}.
     */
    public static int shown(int capacity) {
        // clamped to 0..327
        int open = java.lang.Math.clamp(capacity, 0, PackLayout.MAX);
        if (open >= PackLayout.MAX) {
            return PackLayout.MAX;
        }

        // Always one row past the last partly or fully open row, e.g. capacity 9 shows 18 and
        // capacity 10 shows 18; 0 shows 9.
        return java.lang.Math.min(PackLayout.MAX, (open / 9 + 1) * 9);
    }

    private PackLayout() {
    }
}
