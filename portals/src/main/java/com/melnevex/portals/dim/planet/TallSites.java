/*
 * Decides which structure starts on a Tall world are settlements to grade, and reads their
 * building footprints and path meeting points from the pieces' bounding boxes. Pieces are split by
 * height: a piece at most PATH_HEIGHT tall yields a junction, and a taller one yields a footing.
 * judge checks footings against the terrain through a per-call Columns cache, and drops sites that
 * are too wet or stand too far from their ground.
 */
package com.melnevex.portals.dim.planet;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Settlement sites on a Tall planet. A settlement (a jigsaw structure) stands on footings -- the
 * footprints of its buildings, each with the level of its floor -- and its paths meet at
 * junctions. {@link TallGrading} levels the ground to both; this class says which starts are
 * graded, where their footings and junctions lie, and whether a site is fit to keep at all.
 */
final class TallSites {
    /** A piece no taller than this is a path, not a building. */
    static final int PATH_HEIGHT = 2;
    /** The most the ground under a building may lie below or above its floor before the site is dropped. */
    static final int MAX_STEP = 24;
    /** The share of a site's footings that may stand over water before it is dropped. */
    static final double MAX_WET = 0.25;

    private TallSites() {
    }

    /** A building's footprint and the level of its floor. */
    record Footing(int minX, int minZ, int maxX, int maxZ, int level) {
    }

    /** Where paths meet, and the level they meet at. */
    record Junction(int x, int z, int level) {
    }

    /** The finished ground and water of Tall columns, read once each. */
    static final class Columns {
        private final PlanetModel model;
        /**
         * The cache is keyed by packed x and z and lives only as long as its Columns object, so
         * each judge call starts empty.
         */
        private final Long2ObjectOpenHashMap<TallColumn> known = new Long2ObjectOpenHashMap<>();

        Columns(PlanetModel model) {
            this.model = model;
        }

        TallColumn at(int x, int z) {
            // x fills the high 32 bits and z the low 32, masked to unsigned. This stops a negative
            // z spilling into x's half, so every (x, z) pair gets its own key.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            TallColumn column = known.get(key);
            if (column == null) {
                column = model.tallColumn(x, z);
                known.put(key, column);
            }
            return column;
        }

        int ground(int x, int z) {
            return at(x, z).ground();
        }

        boolean water(int x, int z) {
            return at(x, z).water();
        }
    }

    /** Whether the start is a settlement whose ground is graded: a jigsaw structure. */
    static boolean graded(StructureStart start) {
        return start.isValid() && start.getStructure().type() == StructureType.JIGSAW;
    }

    /** The footings of a settlement's buildings; paths have none. Empty for a start that is not graded. */
    static List<Footing> footings(Columns columns, StructureStart start) {
        List<Footing> out = new ArrayList<>();
        if (!graded(start)) {
            return out;
        }
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            // A box spanning PATH_HEIGHT layers or fewer counts as a path and gets no footing.
            if (box.getYSpan() <= PATH_HEIGHT) {
                continue;
            }
            // The floor level is the box's lowest y.
            out.add(new Footing(box.minX(), box.minZ(), box.maxX(), box.maxZ(), box.minY()));
        }
        return out;
    }

    /** Where a settlement's paths meet: the middle of each path piece, at the path's level. */
    static List<Junction> junctions(StructureStart start) {
        List<Junction> out = new ArrayList<>();
        if (!graded(start)) {
            return out;
        }
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            if (box.getYSpan() > PATH_HEIGHT) {
                continue;
            }
            // The midpoint uses an arithmetic shift, which rounds down: minX -5 and maxX 0 give
            // -3. The path's top y becomes the junction's level.
            out.add(new Junction((box.minX() + box.maxX()) >> 1, (box.minZ() + box.maxZ()) >> 1, box.maxY()));
        }
        return out;
    }

    /**
     * Keeps, replaces or drops a start: the same start is kept, null drops it. A settlement is
     * dropped when too many of its buildings stand over water or its ground runs too far from its
     * floors for grading to mend; everything else is kept.
     */
    static StructureStart judge(PlanetModel model, ResourceKey<Structure> key, StructureStart start) {
        if (!graded(start)) {
            return start;
        }
        Columns columns = new Columns(model);
        List<Footing> footings = footings(columns, start);
        if (footings.isEmpty()) {
            return start;
        }
        int wet = 0;
        int[] steps = new int[footings.size()];
        for (int i = 0; i < footings.size(); i++) {
            Footing f = footings.get(i);
            // Each footing is sampled at its centre column only.
            int x = (f.minX() + f.maxX()) >> 1;
            int z = (f.minZ() + f.maxZ()) >> 1;
            if (columns.water(x, z)) {
                wet++;
            }
            // This is the gap between the first block above the ground and the floor; ground 63
            // under a floor at 70 gives 6.
            steps[i] = Math.abs(columns.ground(x, z) + 1 - f.level());
        }
        // With MAX_WET at 0.25, four footings allow one wet footing, five allow one (the limit is
        // 1.25), and eight allow two.
        if (wet > footings.size() * MAX_WET) {
            return null;
        }
        // Sorting makes the middle entry the median. For an even count it is the upper of the two
        // middle steps, so index 2 of 4.
        Arrays.sort(steps);
        // The median building decides: a few outliers are graded, a site mostly off its ground is not.
        return steps[steps.length / 2] > MAX_STEP ? null : start;
    }
}
