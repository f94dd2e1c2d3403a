package com.melnevex.portals.dim.planet;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Culls structure starts that don't fit the finished terrain of a tall planet.
 *
 * <p>Underground structures are kept only where the finished ground still
 * covers every piece, ocean monuments only where the ground under them stays
 * above {@link #MONUMENT_FLOOR}, and everything else is handed to
 * {@link TallSites} to be kept, replaced or dropped.
 */
final class TallStructures {

    /** Blocks of ground a buried structure's pieces must keep above their tops. */
    static final int COVER = 4;

    /** Lowest ground under an ocean monument's footprint that still keeps it. */
    static final int MONUMENT_FLOOR = -40;

    /** Grid spacing used when sampling the ground under a box. */
    private static final int STEP = 4;

    /** Underground structures, kept only where the finished ground covers them. */
    static final Set<ResourceKey<Structure>> BURIED = Set.of(
            BuiltinStructures.TRIAL_CHAMBERS,
            BuiltinStructures.STRONGHOLD,
            BuiltinStructures.ANCIENT_CITY);

    private TallStructures() {
    }

    /**
     * Removes or replaces the chunk's structure starts that don't fit the
     * finished terrain; starts that are kept unchanged stay as they are.
     */
    static void veto(PlanetModel model, RegistryAccess registries, ChunkAccess chunk) {
        // The map is copied only once a start actually changes, so a chunk whose starts all
        // survive untouched is never rewritten.
        Map<Structure, StructureStart> starts = chunk.getAllStarts();
        if (starts.isEmpty()) {
            return;
        }
        Registry<Structure> registry = registries.lookupOrThrow(Registries.STRUCTURE);
        Map<Structure, StructureStart> kept = null;
        for (Map.Entry<Structure, StructureStart> e : starts.entrySet()) {
            StructureStart start = e.getValue();
            if (!start.isValid()) {
                continue;
            }
            Optional<ResourceKey<Structure>> key = registry.getResourceKey(e.getKey());
            if (key.isEmpty()) {
                continue;
            }
            // Identity matters here: TallSites returning the same start means keep it, another
            // start means replace, null means drop.
            StructureStart judged = keeps(model, key.get(), start) ? TallSites.judge(model, key.get(), start) : null;
            if (judged == start) {
                continue;
            }
            if (kept == null) {
                kept = new HashMap<>(starts);
            }
            if (judged == null) {
                kept.remove(e.getKey());
            } else {
                kept.put(e.getKey(), judged);
            }
        }
        if (kept != null) {
            chunk.setAllStarts(kept);
        }
    }

    static boolean keeps(PlanetModel model, ResourceKey<Structure> key, StructureStart start) {
        if (BURIED.contains(key)) {
            return buried(new Grounds(model), start);
        }
        if (key.equals(BuiltinStructures.OCEAN_MONUMENT)) {
            return lowestGround(new Grounds(model), start.getBoundingBox()) >= MONUMENT_FLOOR;
        }
        return true;
    }

    /** True when every piece's top still has {@link #COVER} ground above it. */
    static boolean buried(Grounds grounds, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            // A piece fails when ground anywhere under its footprint comes within COVER of its
            // top, e.g. top at 10 needs ground at 14 or higher.
            if (box.maxY() + COVER > lowestGround(grounds, box)) {
                return false;
            }
        }
        return true;
    }

    /** The deepest finished ground inside the box footprint on a coarse grid. */
    static int lowestGround(Grounds grounds, BoundingBox box) {
        int lowest = Integer.MAX_VALUE;
        // The step is clamped to the far edge so the last row and column are always sampled, even
        // when the width isn't a multiple of STEP; a one-block box samples once.
        for (int x = box.minX(); ; x = Math.min(x + STEP, box.maxX())) {
            for (int z = box.minZ(); ; z = Math.min(z + STEP, box.maxZ())) {
                lowest = Math.min(lowest, grounds.at(x, z));
                if (z == box.maxZ()) {
                    break;
                }
            }
            if (x == box.maxX()) {
                break;
            }
        }
        return lowest;
    }

    /** Memoised finished ground per column. */
    static final class Grounds {
        private final PlanetModel model;
        private final Long2IntOpenHashMap known = new Long2IntOpenHashMap();

        Grounds(PlanetModel model) {
            this.model = model;
            // MIN_VALUE marks an unknown column, so a real ground height of MIN_VALUE would be
            // recomputed on every call.
            known.defaultReturnValue(Integer.MIN_VALUE);
        }

        int at(int x, int z) {
            // Packs x into the high and z into the low 32 bits; masking z keeps a negative z from
            // flipping the high bits.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            int ground = known.get(key);
            if (ground == Integer.MIN_VALUE) {
                ground = model.tallColumn(x, z).ground();
                known.put(key, ground);
            }
            return ground;
        }
    }
}
