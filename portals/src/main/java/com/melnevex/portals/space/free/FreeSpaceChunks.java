package com.melnevex.portals.space.free;

import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Free space holds no chunks: any chunk asked of it is answered with an empty one in the void biome.
 */
public final class FreeSpaceChunks {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<ServerLevel, Boolean> LOGGED = Collections.synchronizedMap(new WeakHashMap<>());

    private FreeSpaceChunks() {
    }

    /**
     * An empty chunk at the given position. The first request per level is logged with its caller; levels are held
     * weakly, so a level that is gone is forgotten.
     */
    public static LevelChunk empty(final ServerLevel level, final int x, final int z) {
        // put returns null only the first time a level is seen, so the log is written once per
        // level; the synchronized map keeps that true across threads.
        if (LOGGED.put(level, Boolean.TRUE) == null) {
            LOGGER.info("Hard Hoof: free space holds no chunks; chunk {}, {} was asked for and got an empty one "
                    + "(logged once, with the caller)", x, z, new Throwable("the caller"));
        }
        // Looked up on every call rather than cached, so the holder always comes from this level's
        // registries.
        final Holder<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.THE_VOID);
        return new EmptyLevelChunk(level, new ChunkPos(x, z), biome);
    }
}
