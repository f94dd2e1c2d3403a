package com.melnevex.core.light;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LightLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The mod-facing door into MelneVex Light for one level, obtained with {@link #of}.
 *
 * <p>It offers:
 * <ul>
 *   <li>Light sources ({@link #setExternalSources}) and clear positions ({@link #setExternalClear}) kept per owner. Hand back an empty
 *       collection to take your positions back.
 *   <li>Watching a box to hear when its light changes ({@link #watch}).
 *   <li>Reads of block light, sky light and daylight ({@link #blockLight}, {@link #skyLight}, {@link #daylight}).
 * </ul>
 */
public final class LightAccess {

    /**
     * Set once, by the first setExternalSources call on any level, so the two bus listeners are
     * added once per run however many accesses are built.
     */
    private static final AtomicBoolean LOAD_HOOK = new AtomicBoolean();

    private final Level level;

    private LightAccess(Level level) {
        this.level = level;
    }

    /**
     * The access for a level. A new one is built per call.
     */
    public static LightAccess of(Level level) {
        // Holds no state beyond the level, so building one per call is cheap and two accesses for
        // one level see the same owners through ExternalLight.
        return new LightAccess(Objects.requireNonNull(level));
    }

    // ---- the account, by owner ---------------------------------------------------------------

    /**
     * Set everything an owner is lighting up to exactly these positions and levels. Every position whose light changed
     * is rechecked by the light engine.
     */
    public void setExternalSources(Object owner, Long2ByteMap positions) {
        // Newly loaded chunks need their external sources rechecked once any are set.
        installLoadHook();
        // Only positions whose value differs from before come back, so setting the same map twice
        // queues no engine work.
        LongList touched = ExternalLight.of(level).set(owner, positions);
        for (int i = 0; i < touched.size(); i++) {
            level.getLightEngine().checkBlock(BlockPos.of(touched.getLong(i)));
        }
    }

    /**
     * Take an owner's whole glow back.
     */
    public void clearExternalSources(Object owner) {
        // An empty map is the take-back signal, so clearing is just a set with nothing in it.
        setExternalSources(owner, new Long2ByteOpenHashMap());
    }

    /**
     * Stamp these positions as clear under an owner. An empty collection takes the stamps back.
     */
    public void setExternalClear(Object owner, Collection<BlockPos> positions) {
        // Clear stamps do not install the load hook; only external sources are rechecked on chunk
        // load.
        LongList touched = ExternalLight.of(level).setClear(owner, positions);
        for (int i = 0; i < touched.size(); i++) {
            level.getLightEngine().checkBlock(BlockPos.of(touched.getLong(i)));
        }
    }

    /**
     * Take an owner's clear stamps back.
     */
    public void clearExternalClear(Object owner) {
        setExternalClear(owner, List.of());
    }

    /**
     * Is this position stamped clear by someone?
     */
    public boolean externalClear(BlockPos pos) {
        return ExternalLight.clearAt(level, pos.asLong());
    }

    /**
     * Static form for callers that only hold a level.
     */
    public static boolean externalClear(Object level, long pos) {
        return ExternalLight.clearAt(level, pos);
    }

    /**
     * The external light level at one position, 0 if nothing.
     */
    public int externalSource(long packedPos) {
        return externalSource(level, packedPos);
    }

    /**
     * Static read for callers that only hold a level.
     */
    public static int externalSource(Level level, long packedPos) {
        // ifAny does not create the per-level store, so a read on a level nobody has lit stays
        // free and returns 0.
        ExternalLight light = ExternalLight.ifAny(level);
        return light == null ? 0 : light.at(packedPos);
    }

    // ---- watching -----------------------------------------------------------------------------

    /**
     * Hear when the light in a box changes. See {@link LightWatch}.
     */
    public LightWatch.Handle watch(LightWatch.Box box, LightWatch.Callback callback) {
        return LightWatch.watch(LightWatch.Scope.of(level), box, callback);
    }

    // ---- the vanilla face, for the curious ----------------------------------------------------

    public int blockLight(BlockPos pos) {
        return level.getBrightness(LightLayer.BLOCK, pos);
    }

    public int skyLight(BlockPos pos) {
        return level.getBrightness(LightLayer.SKY, pos);
    }

    public int daylight(BlockPos pos) {
        return SkyDarkness.daylight(level, pos);
    }

    /**
     * True when MelneVex Light is standing behind the engine here.
     */
    public boolean melneVexLight() {
        // Null means the engine is not MelneVex's; the load hook relies on the same test.
        return MelneVexLight.engineOf(level.getLightEngine()) != null;
    }

    // ---- the hook and the new load ------------------------------------------------------------

    private static void installLoadHook() {
        if (LOAD_HOOK.compareAndSet(false, true)) {
            // Only levels without the MelneVex engine and with some external light are recorded;
            // the MelneVex engine is left to handle its own loads.
            NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
                LevelAccessor lvl = event.getLevel();
                if (lvl instanceof Level level
                        && MelneVexLight.engineOf(level.getLightEngine()) == null
                        && ExternalLight.ifAny(level) != null) {
                    // Chunk loads and level ticks may run on different threads, so every touch of
                    // LOADED holds its lock.
                    synchronized (LOADED) {
                        LOADED.computeIfAbsent(level, l -> new LongArrayList())
                                .add(event.getChunk().getPos().pack());
                    }
                }
            });
            // On each level tick, the external sources in newly loaded chunks and their eight neighbours get a point check.
            NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event ->
                    recheckLoaded(event.getLevel().isClientSide()));
        }
    }

    /**
     * Weak keys let an unloaded level and its pending chunk list be collected without an explicit
     * remove.
     */
    private static final Map<Level, LongArrayList> LOADED = new WeakHashMap<>();

    private static void recheckLoaded(boolean client) {
        // Entries are copied out under the lock and the engine checks run after it is released, so
        // chunk loads are not blocked behind light work.
        List<Map.Entry<Level, LongArrayList>> due = new ArrayList<>();
        synchronized (LOADED) {
            if (LOADED.isEmpty()) {
                return;
            }
            Iterator<Map.Entry<Level, LongArrayList>> it = LOADED.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Level, LongArrayList> next = it.next();
                // A tick of any level drains every level on the same side. A client tick never
                // drains server levels, and a server tick never drains client levels.
                if (next.getKey().isClientSide() == client) {
                    due.add(Map.entry(next.getKey(), next.getValue()));
                    it.remove();
                }
            }
        }
        for (Map.Entry<Level, LongArrayList> entry : due) {
            Level level = entry.getKey();
            ExternalLight light = ExternalLight.ifAny(level);
            // The light may have gone away since the load was recorded; its chunks are then
            // dropped.
            if (light == null) {
                continue;
            }
            // A set, so a chunk next to several new loads is scanned once; one loaded chunk gives
            // nine chunks, the chunk itself and its eight neighbours.
            LongOpenHashSet chunks = new LongOpenHashSet();
            for (long chunk : entry.getValue()) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        chunks.add(ChunkPos.pack(ChunkPos.getX(chunk) + dx, ChunkPos.getZ(chunk) + dz));
                    }
                }
            }
            for (long chunk : chunks) {
                for (long pos : light.inChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) {
                    level.getLightEngine().checkBlock(BlockPos.of(pos));
                }
            }
        }
    }
}
