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
 * Removes structure starts a tall world cannot host:
 *
 * <ul>
 *   <li>Trial chambers, strongholds and ancient cities must lie at least
 *       {@link #COVER} blocks below the ground over every piece.</li>
 *   <li>Ocean monuments need the ground under them no lower than
 *       {@link #MONUMENT_FLOOR}.</li>
 * </ul>
 */
final class TallStructures {

    /** Structures that must lie fully underground. */
    static final Set<ResourceKey<Structure>> BURIED = Set.of(
            BuiltinStructures.TRIAL_CHAMBERS,
            BuiltinStructures.STRONGHOLD,
            BuiltinStructures.ANCIENT_CITY);

    /** Blocks of ground a buried piece needs above its top. */
    static final int COVER = 4;

    /** Lowest ground an ocean monument may stand over. */
    static final int MONUMENT_FLOOR = -40;

    /** Spacing of ground samples under a box, blocks. */
    private static final int STEP = 4;

    private TallStructures() {}

    /** Removes the starts of structures this chunk cannot keep. */
    static void veto(PlanetModel model, RegistryAccess access, ChunkAccess chunk) {
        Map<Structure, StructureStart> starts = chunk.getAllStarts();
        if (starts.isEmpty()) return;
        Registry<Structure> registry = access.lookupOrThrow(Registries.STRUCTURE);
        Map<Structure, StructureStart> kept = null;
        for (Map.Entry<Structure, StructureStart> e : starts.entrySet()) {
            // Invalid starts are skipped rather than removed.
            if (!e.getValue().isValid()) continue; // nothing there
            Optional<ResourceKey<Structure>> key = registry.getResourceKey(e.getKey());
            // Structures not in the registry are kept.
            if (key.isEmpty() || keeps(model, key.get(), e.getValue())) continue;
            // Copied only on the first removal, so a chunk losing nothing keeps its original map.
            if (kept == null) kept = new HashMap<>(starts);
            kept.remove(e.getKey());
        }
        if (kept != null) chunk.setAllStarts(kept);
    }

    static boolean keeps(PlanetModel model, ResourceKey<Structure> key, StructureStart start) {
        if (BURIED.contains(key)) {
            // A fresh Grounds per start; memoised heights are shared only across that one
            // structure's pieces.
            return buried(new Grounds(model), start);
        }
        if (key.equals(BuiltinStructures.OCEAN_MONUMENT)) {
            return lowestGround(new Grounds(model), start.getBoundingBox()) >= MONUMENT_FLOOR;
        }
        return true;
    }

    /** True when every piece's top lies at least {@link #COVER} blocks below the lowest ground over it. */
    static boolean buried(Grounds grounds, StructureStart start) {
        for (StructurePiece piece : start.getPieces()) {
            BoundingBox box = piece.getBoundingBox();
            // A piece top at y 20 needs every sampled ground at 24 or higher.
            if (box.maxY() + COVER > lowestGround(grounds, box)) return false;
        }
        return true;
    }

    /** The lowest ground over a box's footprint, sampled every {@link #STEP} blocks and along its far edges. */
    static int lowestGround(Grounds grounds, BoundingBox box) {
        int lowest = Integer.MAX_VALUE;
        // Steps by STEP but stops on maxX, so the far edge is always sampled even when the width
        // is not a multiple of 4.
        for (int x = box.minX(); ; x = Math.min(x + STEP, box.maxX())) {
            for (int z = box.minZ(); ; z = Math.min(z + STEP, box.maxZ())) {
                lowest = Math.min(lowest, grounds.at(x, z));
                if (z == box.maxZ()) break;
            }
            if (x == box.maxX()) break;
        }
        return lowest;
    }

    /** Ground heights from the model, memoised per column. */
    static final class Grounds {
        private final PlanetModel model;
        private final Long2IntOpenHashMap known = new Long2IntOpenHashMap();

        Grounds(PlanetModel model) {
            this.model = model;
            // MIN_VALUE marks a missing entry; a real ground of MIN_VALUE would be looked up again
            // each time.
            known.defaultReturnValue(Integer.MIN_VALUE);
        }

        int at(int x, int z) {
            // Packs x into the high and z into the low 32 bits; masking z keeps its sign from
            // flipping the x half.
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
