package com.melnevex.example;

import java.util.Set;

import com.melnevex.core.material.Metal;
import com.melnevex.core.material.Metals;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;

import net.minecraft.server.level.ServerLevel;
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
        ServerLevel level = PlanetWorlds.create(ServerLifecycleHooks.getCurrentServer(), "orefield", PlanetSettings.square(
                29015L, 16, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45)).orElseThrow();
        LevelChunk chunk = level.getChunk(0, 0);
        PlanetWorlds.generator(level).orElseThrow().buildTerrain(chunk, Blender.empty(),
                level.getChunkSource().randomState(), level.structureManager(), null, null, Set.of()).join();
        long ores = 0;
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
}
