// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jspecify.annotations.Nullable;

/** A server level's chunks and their tickets; every chunk of the stand-in is loaded. */
public class ServerChunkCache extends ChunkSource {
    /** The ticket level of a full chunk; a ticket of radius r sits r levels below it. */
    static final int FULL = 33;

    public final ChunkMap chunkMap;
    private final ServerLevel serverLevel;
    /** The level these chunks belong to. */
    public final ServerLevel level = (ServerLevel) super.level;
    private final TicketStorage ticketStorage;

    public ServerChunkCache(ServerLevel level) {
        super(level);
        this.serverLevel = level;
        // The level answers with this cache while its chunk map is built, as the chunk map's light asks after the level.
        level.serverChunks = this;
        this.ticketStorage = level.getDataStorage().computeIfAbsent(TicketStorage.TYPE);
        this.chunkMap = new ChunkMap(level, this);
    }

    /** The light engine the chunk map built. */
    @Override
    public ThreadedLevelLightEngine getLightEngine() {
        return chunkMap.getLightEngine();
    }

    /** The generator of the level, or null for a level built without one. */
    public @Nullable ChunkGenerator getGenerator() {
        return serverLevel.generator();
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        // A new state is made on each call from the seed alone; Minecraft keeps one per level,
        // built from its generator and structure sets.
        return new ChunkGeneratorStructureState(serverLevel.getSeed());
    }

    /** Sends the block's change to the chunk's watchers, if the chunk is loaded. */
    public void blockChanged(net.minecraft.core.BlockPos pos) {
        ChunkHolder holder = chunkMap.getVisibleChunkIfPresent(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (holder != null) holder.blockChanged(pos);
    }

    public @Nullable LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return load ? (LevelChunk) getChunk(chunkX, chunkZ, null, true) : getChunkNow(chunkX, chunkZ);
    }

    /**
     * Chunks a ticket, a force or (in a level that makes its chunks) a player's view has held: they leave sight
     * (above the full level) and unload (above the last level, when the tick has time) as the game's do. The
     * stand-in keeps every other chunk loaded.
     */
    private final it.unimi.dsi.fastutil.longs.LongSet held = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /** Held chunks unloaded, with their block entities as the chunk saved them. */
    private final it.unimi.dsi.fastutil.longs.Long2ObjectMap<java.util.List<net.minecraft.nbt.CompoundTag>> unloaded =
            new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

    void hold(long chunk) {
        held.add(chunk);
    }

    /** Chunks whose blocks changed after their own generation: they keep their blocks when they unload. */
    private final it.unimi.dsi.fastutil.longs.LongSet changed = it.unimi.dsi.fastutil.longs.LongSets.synchronize(
            new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
    /** Chunks unloaded with their blocks dropped: made again when next needed, without their first mobs. */
    private final it.unimi.dsi.fastutil.longs.LongSet dropped = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    /** A block of the chunk was set: unless a chunk is being made (its features reach into the chunks around), it is changed. */
    void changed(int chunkX, int chunkZ) {
        if (generating == 0) changed.add(ChunkPos.pack(chunkX, chunkZ));
    }

    /** Chunks whose generation has run (or is running), in a level that makes its chunks. */
    private final it.unimi.dsi.fastutil.longs.LongSet generated = it.unimi.dsi.fastutil.longs.LongSets.synchronize(
            new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
    private int generating;

    /** Whether a chunk is being made: its blocks go in without their placement step. */
    public boolean generating() {
        return generating > 0;
    }

    /** Whether the level makes its chunks with its generator: any level with one (not the host's pen, which has none). */
    private boolean generates() {
        return serverLevel.generator() != null;
    }

    /**
     * Makes a chunk the first time it is needed, with the level's generator in the game's order: structure
     * starts, terrain (biomes, noise, surface, carvers), features, first mobs. Chunks a generator reads
     * around its own while it runs are not made in turn.
     */
    void generate(int chunkX, int chunkZ) {
        // Chunks are made in one synchronous pass on the calling thread; Minecraft runs each
        // generation status as its own step, often off the main thread, with the chunks around at
        // earlier statuses.
        if (generating > 0 || !generates() || !generated.add(ChunkPos.pack(chunkX, chunkZ))) return;
        boolean again = dropped.remove(ChunkPos.pack(chunkX, chunkZ));
        ChunkGenerator generator = serverLevel.generator();
        LevelChunk chunk = serverLevel.getChunk(chunkX, chunkZ);
        WorldGenRegion region = new WorldGenRegion(serverLevel);
        generating++;
        try {
            generator.createStructures(serverLevel.registryAccess(), getGeneratorState(), serverLevel.structureManager(), chunk,
                    serverLevel.getServer().getStructureTemplateManager(), serverLevel.dimension());
            generator.buildTerrain(chunk, net.minecraft.world.level.levelgen.blending.Blender.empty(), randomState(),
                    serverLevel.structureManager(), new net.minecraft.world.level.biome.BiomeManager(serverLevel.getSeed()),
                    region, java.util.Set.of()).join();
            chunk.placeSections();
            generator.applyBiomeDecoration(region, chunk, serverLevel.structureManager());
            if (!again) generator.spawnOriginalMobs(region);
        } finally {
            generating--;
        }
        chunk.postProcessGeneration(serverLevel);
        if (again) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(serverLevel, chunk));
    }

    /** Whether the chunk is made, loaded and in sight (at the full level or below). */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        long chunk = ChunkPos.pack(chunkX, chunkZ);
        if (generates() && !generated.contains(chunk)) return false;
        return !held.contains(chunk) || !unloaded.containsKey(chunk)
                && chunkMap.getDistanceManager().getChunkLevel(chunk, false) <= FULL;
    }

    @Override
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return hasChunk(chunkX, chunkZ) ? super.getChunkNow(chunkX, chunkZ) : null;
    }

    /** Loads an unloaded chunk back, its block entities made again from what it saved. */
    void load(int chunkX, int chunkZ) {
        java.util.List<net.minecraft.nbt.CompoundTag> saved = unloaded.remove(ChunkPos.pack(chunkX, chunkZ));
        if (saved != null) serverLevel.loadChunk(chunkX, chunkZ, saved);
    }

    /** The holder of a loaded chunk, or null when the chunk is not loaded. */
    private @Nullable ChunkHolder getVisibleChunkIfPresent(long chunkPos) {
        return chunkMap.getVisibleChunkIfPresent(chunkPos);
    }

    /** The chunk at that status: a loaded one as it is, else loaded (made) only when {@code load} asks for it. */
    @Override
    public net.minecraft.world.level.chunk.@Nullable ChunkAccess getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status, boolean load) {
        ChunkHolder holder = getVisibleChunkIfPresent(ChunkPos.pack(chunkX, chunkZ));
        // For a loaded chunk the requested status is ignored and the chunk is given only while in
        // sight; Minecraft gives it once it has reached at least that status.
        if (holder != null) return getChunkNow(chunkX, chunkZ);
        return super.getChunk(chunkX, chunkZ, status, load);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        if (type.doesLoad()) hold(pos.pack());
        // A loading ticket brings the chunks it holds at the full level up at once, loaded again or made first if need be.
        if (type.doesLoad()) {
            // The chunks load at once here; in Minecraft a ticket only takes effect when the
            // distance manager next runs, and its chunks load over later ticks.
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    load(pos.x() + dx, pos.z() + dz);
                    generate(pos.x() + dx, pos.z() + dz);
                }
        }
        ticketStorage.addTicket(pos.pack(), new Ticket(type, FULL - radius));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        ticketStorage.removeTicket(pos.pack(), new Ticket(type, FULL - radius));
    }

    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        // This completes at once with the centre chunk, or null; Minecraft's future completes only
        // when every chunk in the radius has reached the full status.
        return CompletableFuture.completedFuture(getChunkNow(pos.x(), pos.z()));
    }

    /** How many chunks are loaded: the made ones in sight, or in a level that makes none, those that hold any block. */
    public int getLoadedChunksCount() {
        if (!generates()) return serverLevel.loadedChunkCount();
        int count = 0;
        for (long chunk : generated.toLongArray()) if (hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) count++;
        return count;
    }

    public void deactivateTicketsOnClosing() {
        ticketStorage.deactivateTicketsOnClosing();
    }

    /**
     * Runs the light engine's queued updates, brings chunk levels in line with the tickets (the stand-in's
     * follow them at once) and unloads the held chunks nothing holds any more while {@code hasTimeLeft} says yes.
     * A made chunk that holds only what its generation put there (no changed block, block entity or entity)
     * is dropped from memory, to be made again when needed; any other keeps its blocks.
     */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        // tickChunks is ignored, and the chunk map's tracking tick is not run from here;
        // Minecraft, when tickChunks is true, ticks the chunks and runs entity tracking in this
        // call.
        getLightEngine().tryScheduleUpdate();
        for (long chunk : held.toLongArray()) {
            if (unloaded.containsKey(chunk) || generates() && !generated.contains(chunk)
                    || chunkMap.getDistanceManager().getChunkLevel(chunk, false) <= ChunkLevel.MAX_LEVEL) continue;
            if (!hasTimeLeft.getAsBoolean()) return;
            int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
            java.util.List<net.minecraft.nbt.CompoundTag> saved = serverLevel.unloadChunk(x, z);
            if (generates() && saved.isEmpty() && !changed.contains(chunk) && serverLevel.dropBlocks(x, z)) {
                generated.remove(chunk);
                dropped.add(chunk);
                held.remove(chunk);
            } else {
                unloaded.put(chunk, saved);
            }
        }
    }

    /** Where a chunk stands (its ticket level and whether it is loaded), for messages. */
    public String getChunkDebugData(ChunkPos pos) {
        return "level " + ticketStorage.getTicketLevelAt(pos.pack(), false)
                + (hasChunk(pos.x(), pos.z()) ? " loaded" : " not loaded");
    }

    /** The level's chunk tickets. */
    public TicketStorage tickets() {
        return ticketStorage;
    }

    /** Chunks a level that makes its chunks makes for the players' views in one tick, at most, as the game spreads the work. */
    private static final int VIEW_CHUNKS_A_TICK = 4;
    /**
     * Follows a player that moved: the chunks within the view distance around them are loaded, nearest first (in a
     * level that makes its chunks, a few new ones a tick), and kept loaded.
     */
    public void move(ServerPlayer player) {
        net.minecraft.world.level.ChunkPos at = player.chunkPosition();
        // Only the server's view distance is used; Minecraft caps it by the distance the client
        // asked for.
        int view = serverLevel.getServer().getPlayerList().getViewDistance();
        player.setChunkTrackingView(ChunkTrackingView.of(at, view));
        int made = 0;
        for (int d = 0; d <= view; d++) {
            for (int dx = -d; dx <= d; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    int x = at.x() + dx, z = at.z() + dz;
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != d || !ChunkTrackingView.isInViewDistance(at.x(), at.z(), view, x, z)) continue;
                    if (generates() && !generated.contains(ChunkPos.pack(x, z)) && made++ == VIEW_CHUNKS_A_TICK) return;
                    if (generates()) hold(ChunkPos.pack(x, z));
                    serverLevel.getChunk(x, z);
                }
            }
        }
    }

    /** Whether any ticket keeps chunks of this level loaded. */
    public boolean hasActiveTickets() {
        return ticketStorage.anyTicket(type -> true);
    }

    /** Writes every changed chunk out; the stand-in's chunks live in memory only. */
    public void save(boolean flush) {
        serverLevel.saveChunks(flush);
    }

    /** Reads saved chunks for scanning; the stand-in keeps no chunk files, so scans find nothing. */
    public net.minecraft.world.level.chunk.storage.ChunkScanAccess chunkScanner() {
        return (pos, visitor) -> chunkMap.read(pos).thenAccept(saved -> saved.ifPresent(visitor::visit));
    }

    /** Chunk loads and generation steps still queued; the stand-in runs them at once. */
    public int getPendingTasksCount() {
        return 0;
    }

    private net.minecraft.world.level.levelgen.@org.jspecify.annotations.Nullable RandomState randomState;

    /** The noise state the level's generator samples with, made from the level seed. */
    public net.minecraft.world.level.levelgen.RandomState randomState() {
        // Made from the seed alone; Minecraft also builds it from the generator's noise settings
        // and noise parameters.
        if (randomState == null) randomState = new net.minecraft.world.level.levelgen.RandomState(serverLevel.getSeed());
        return randomState;
    }
}
