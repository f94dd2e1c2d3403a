/*
 * Builds a planet level and counts blocks in generated chunks. coreOres creates a square Classic
 * planet, runs its generator's terrain step on chunk (0, 0), and counts metal ore blocks.
 * tallForestLogs creates a Tall planet and samples positions on a grid until three dense-forest
 * chunks are found. It counts logs in the columns of those chunks, then deletes the planet. Both
 * return a plain long so a caller in another loader can read the result.
 */
package com.melnevex.example;

import java.util.Set;

import com.melnevex.core.material.Metal;
import com.melnevex.core.material.Metals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;
import com.melnevex.portals.dim.planet.flora.Groves;
import com.melnevex.portals.dim.planet.flora.TallForest;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Builds one chunk of a new Classic planet through its generator, as the game's chunk pipeline would (the
 * stand-in generates no chunks itself); loaded through the game loader, with only Java types crossing back.
 */
public final class PortalsPlanetChunk {
    private PortalsPlanetChunk() {
    }

    /** How many core metal ore blocks chunk (0, 0) of a new Classic planet holds once its terrain is built. */
    public static long coreOres() {
        // The planet is created on the running server under the name "orefield". orElseThrow fails
        // the count outright if the planet cannot be made, rather than counting an empty level.
        ServerLevel level = PlanetWorlds.create(ServerLifecycleHooks.getCurrentServer(), "orefield", PlanetSettings.square(
                29015L, 16, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45)).orElseThrow();
        LevelChunk chunk = level.getChunk(0, 0);
        // buildTerrain runs on the chunk that getChunk returned. join blocks until the returned
        // future completes, so the scan below sees the built terrain and not the chunk as it was.
        PlanetWorlds.generator(level).orElseThrow().buildTerrain(chunk, Blender.empty(),
                level.getChunkSource().randomState(), level.structureManager(), null, null, Set.of()).join();
        long ores = 0;
        // Every section is scanned at section-local coordinates 0 to 15 on each axis, 4096
        // positions per section. A block counts when it is the ORE or DEEPSLATE_ORE form of a
        // metal. The has(ORE) check comes first, and the && short-circuits, so block(...) is never
        // asked for a metal that has no ore form.
        for (LevelChunkSection section : chunk.getSections()) {
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                var block = section.getBlockState(x, y, z).getBlock();
                for (Metal metal : Metals.all()) {
                    if (metal.has(Metal.Form.ORE) && (block == metal.block(Metal.Form.ORE).get()
                            || block == metal.block(Metal.Form.DEEPSLATE_ORE).get())) ores++;
                }
            }
        }
        return ores;
    }

    /**
     * How many logs the first three chunks of a new Tall planet hold, of those whose ground the level gives a dense
     * grove's biome and the forest a full stand, once the level has made them; the planet is removed after.
     */
    public static long tallForestLogs() {
        var server = ServerLifecycleHooks.getCurrentServer();
        // The planet is named "forest" and is created with the tall settings. orElseThrow makes
        // creation failure end the call.
        ServerLevel level = PlanetWorlds.create(server, "forest", PlanetSettings.tall(
                310333555784L, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 70)).orElseThrow();
        PlanetModel model = PlanetWorlds.generator(level).orElseThrow().model();
        long logs = 0;
        int chunks = 0;
        // Samples run from 136 to below 8000 on both axes, 48 blocks apart, and stop after three
        // qualifying chunks. Because 48 is larger than a chunk's 16, each sample falls in a
        // different chunk: x = 136 is chunk 8 (136 >> 4), and the next sample, x = 184, is chunk
        // 11.
        for (int z = 136; z < 8000 && chunks < 3; z += 48) {
            for (int x = 136; x < 8000 && chunks < 3; x += 48) {
                TallColumn column = model.tallColumn(x, z);
                // The biome is read one block above the model's ground height, so it is the biome
                // at the surface rather than below it.
                var biome = level.getBiome(new BlockPos(x, column.ground() + 1, z)).unwrapKey();
                Groves.Grove grove = biome.map(key -> Groves.of(key.identifier())).orElse(null);
                // A sample is skipped if its column is water, if the biome has no grove, if the
                // grove's perChunk is under 6, or if the forest stand there is under 0.8. Only
                // samples that pass all four tests count toward the three chunks.
                if (column.water() || grove == null || grove.perChunk() < 6 || TallForest.standAt(model, x, z) < 0.8) continue;
                chunks++;
                // getChunk on the ServerLevel brings the chunk to a full state through the level's
                // own pipeline, so features such as trees are placed before the logs are counted.
                var chunk = level.getChunk(x >> 4, z >> 4).getPos();
                for (int bx = chunk.getMinBlockX(); bx <= chunk.getMaxBlockX(); bx++) {
                    for (int bz = chunk.getMinBlockZ(); bz <= chunk.getMaxBlockZ(); bz++) {
                        int ground = model.tallColumn(bx, bz).ground();
                        // Each column is scanned from 4 blocks below its own model ground to 48
                        // above it, so logs outside that band are not counted.
                        for (int y = ground - 4; y <= ground + 48; y++) {
                            if (level.getBlockState(new BlockPos(bx, y, bz)).is(BlockTags.LOGS)) logs++;
                        }
                    }
                }
            }
        }
        // The planet is deleted only after counting finishes, and the total is returned after the
        // deletion.
        PortalCommandHooks.manager().delete(server, level.dimension().identifier());
        return logs;
    }
}
