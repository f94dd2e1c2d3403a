// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel
package net.minecraft.server.level;

import org.jspecify.annotations.Nullable;
import net.minecraft.world.entity.Entity;
import java.util.UUID;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

/** A level on the server. */
public class ServerLevel extends Level implements net.minecraft.world.level.ServerLevelAccessor {
    @Override
    public ServerLevel getLevel() { return this; }

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage(this);

    /**
     * A level made from a stem: its dimension type and generator come from it. First of the constructors: a
     * mixin that adds to "<init>" adds to the first, and this one has the generator by its end.
     */
    public ServerLevel(MinecraftServer server, java.util.concurrent.Executor executor,
            net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storage,
            net.minecraft.world.level.storage.DerivedLevelData levelData, ResourceKey<Level> dimension,
            net.minecraft.world.level.dimension.LevelStem stem, boolean debug, long biomeZoomSeed,
            List<?> customSpawners, boolean tickTime) {
        // Made whole here rather than through the two-argument constructor, so whatever runs at the end of
        // construction sees the stem's generator and type.
        super(dimension, false);
        this.server = server;
        this.generator = stem.generator();
        this.dimensionTypeHolder = stem.type();
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** Every dimension keeps the overworld's clock, the server's clock of the overworld's type. */
    @Override
    public long getDayTime() {
        return server.clockManager().getInstance(OVERWORLD_CLOCK).totalTicks();
    }

    private static final Holder<net.minecraft.world.clock.WorldClock> OVERWORLD_CLOCK =
            net.minecraft.world.level.dimension.DimensionType.OVERWORLD.defaultClock().orElseThrow();

    @Override
    public long getDefaultClockTime() {
        return getDayTime();
    }

    @Override
    public long getOverworldClockTime() {
        return getDayTime();
    }

    @Override
    public void setDayTime(long time) {
        server.clockManager().setTotalTicks(OVERWORLD_CLOCK, time);
    }

    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();

    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() { return weatherData; }

    /** Vanilla's weather cycle: how long clear and rainy spells and thunder last, in ticks. */
    public static final IntProvider RAIN_DELAY = UniformInt.of(12_000, 180_000);
    public static final IntProvider RAIN_DURATION = UniformInt.of(12_000, 24_000);
    public static final IntProvider THUNDER_DURATION = UniformInt.of(3_600, 15_600);

    /** The world seed, drawn once per run like a fresh world's. */
    private static final long SEED = new java.util.Random().nextLong();

    public long getSeed() { return SEED; }

    /** A world event (sound, particles) at a block, sent to the players within 64 blocks of it. */
    @Override
    public void levelEvent(int type, BlockPos pos, int data) {
        server.getPlayerList().broadcast(null, pos.getX(), pos.getY(), pos.getZ(), 64.0, dimension(),
                new net.minecraft.network.protocol.game.ClientboundLevelEventPacket(type, pos, data, false));
    }

    /** Sounds are not heard in the stand-in. */
    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }


    /** Particles are not drawn in the stand-in; no player is sent any, however far. */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                         double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // The game returns how many players it sent the particles to; here the count is always 0.
        return 0;
    }

    /** Particles are not drawn in the stand-in; no player is sent any. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return 0;
    }

    /**
     * One precipitation tick at a column, as the game's: still water under the top freezes where it is cold
     * enough; while it rains, snow settles or piles up to the accumulation rule, and the block under the top
     * takes what falls.
     */
    public void tickPrecipitation(BlockPos pos) {
        BlockPos top = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
        BlockPos below = top.below();
        Biome biome = getBiome(top).value();
        if (biome.shouldFreeze(this, below)) setBlockAndUpdate(below, Blocks.ICE.defaultBlockState());
        if (isRaining()) {
            int max = getGameRules().get(GameRules.MAX_SNOW_ACCUMULATION_HEIGHT);
            if (max > 0 && biome.shouldSnow(this, top)) {
                BlockState state = getBlockState(top);
                if (state.is(Blocks.SNOW)) {
                    int layers = state.getValue(SnowLayerBlock.LAYERS);
                    if (layers < Math.min(max, 8)) setBlockAndUpdate(top, state.setValue(SnowLayerBlock.LAYERS, layers + 1));
                } else {
                    setBlockAndUpdate(top, Blocks.SNOW.defaultBlockState());
                }
            }
            Biome.Precipitation precipitation = biome.getPrecipitationAt(below, getSeaLevel());
            if (precipitation != Biome.Precipitation.NONE) {
                BlockState state = getBlockState(below);
                state.getBlock().handlePrecipitation(state, this, below, precipitation);
            }
        }
    }

    /**
     * A loaded chunk's tick: natural spawning, thunder over it, precipitation at one random column one time in sixteen, then in
     * each section as many random block ticks as the rule says, each on a random block that takes them.
     */
    public void tickChunk(net.minecraft.world.level.chunk.LevelChunk chunk, int randomTickSpeed) {
        net.minecraft.world.level.NaturalSpawner.spawnForChunk(this, chunk);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // Sections that hold no block are passed over (nothing in them ticks, nothing falls on an empty column).
        boolean[] filled = new boolean[chunk.getSectionsCount()];
        boolean any = false;
        for (int i = 0; i < filled.length; i++) {
            any |= filled[i] = hasBlocksInSection(chunk.getPos().x(), chunk.getSectionYFromSectionIndex(i), chunk.getPos().z());
        }
        tickThunder(chunk);
        if (random.nextInt(16) == 0 && any) tickPrecipitation(getBlockRandomPos(minX, 0, minZ, 15));
        for (int i = 0; randomTickSpeed > 0 && i < chunk.getSectionsCount(); i++) {
            if (!filled[i]) continue;
            int minY = net.minecraft.core.SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(i));
            for (int k = 0; k < randomTickSpeed; k++) {
                BlockPos pos = getBlockRandomPos(minX, minY, minZ, 15);
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) state.randomTick(this, pos, random);
            }
        }
    }

    /** Thunder over a chunk: in a thunderstorm, one tick in 100,000 a bolt strikes the top of a random column where it rains. */
    private void tickThunder(net.minecraft.world.level.chunk.LevelChunk chunk) {
        if (!isRaining() || !isThundering() || random.nextInt(100_000) != 0) return;
        // Here the bolt always falls on the top block of the random column; the game first aims it
        // at a nearby lightning rod or exposed living entity, and may also spawn a skeleton-horse
        // trap there.
        BlockPos pos = getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                getBlockRandomPos(chunk.getPos().getMinBlockX(), 0, chunk.getPos().getMinBlockZ(), 15));
        if (!isRainingAt(pos)) return;
        net.minecraft.world.entity.LightningBolt bolt = net.minecraft.world.entity.EntityTypes.LIGHTNING_BOLT.create(this,
                net.minecraft.world.entity.EntitySpawnReason.EVENT);
        if (bolt == null) return;
        bolt.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(pos));
        addFreshEntity(bolt);
    }

    /**
     * The weather cycle, as the game's: while the rule lets the weather advance, clear, rainy and stormy
     * spells count down and turn; then the rain and thunder levels ease toward the weather by 0.01 a tick.
     */
    private void advanceWeatherCycle() {
        if (!dimensionType().hasSkyLight()) return;
        if (getGameRules().get(GameRules.ADVANCE_WEATHER)) {
            int clear = weatherData.getClearWeatherTime();
            int thunderTime = weatherData.getThunderTime();
            int rainTime = weatherData.getRainTime();
            boolean thundering = weatherData.isThundering();
            boolean raining = weatherData.isRaining();
            if (clear > 0) {
                clear--;
                thunderTime = thundering ? 0 : 1;
                rainTime = raining ? 0 : 1;
                thundering = false;
                raining = false;
            } else {
                if (thunderTime > 0) {
                    if (--thunderTime == 0) thundering = !thundering;
                } else {
                    // Storms wait as long as rain does.
                    thunderTime = (thundering ? THUNDER_DURATION : RAIN_DELAY).sample(random);
                }
                if (rainTime > 0) {
                    if (--rainTime == 0) raining = !raining;
                } else {
                    rainTime = (raining ? RAIN_DURATION : RAIN_DELAY).sample(random);
                }
            }
            weatherData.setClearWeatherTime(clear);
            weatherData.setThunderTime(thunderTime);
            weatherData.setRainTime(rainTime);
            weatherData.setThundering(thundering);
            weatherData.setRaining(raining);
        }
        // The game also tells the level's players when rain starts or stops and when the rain or
        // thunder level changes; no packet is sent here.
        this.oThunderLevel = this.thunderLevel;
        this.thunderLevel = Math.clamp(thunderLevel + (weatherData.isThundering() ? 0.01F : -0.01F), 0.0F, 1.0F);
        this.oRainLevel = this.rainLevel;
        this.rainLevel = Math.clamp(rainLevel + (weatherData.isRaining() ? 0.01F : -0.01F), 0.0F, 1.0F);
    }

    @Override
    public GameRules getGameRules() { return server.getGameRules(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** The players in this level, kept apart from its other entities as they enter and leave it. */
    private final List<ServerPlayer> players = new java.util.ArrayList<>();

    public List<ServerPlayer> players() {
        players.removeIf(Entity::isRemoved);
        return players;
    }

    /** Tells every player how many sleep: the night is skipped once all of them have lain down. */
    public void updateSleepingPlayerList() {
        long asleep = players().stream().filter(ServerPlayer::isSleeping).count();
        if (asleep == 0) return;
        // Here every player must sleep, and the count shown is of all players; the game follows
        // the playersSleepingPercentage rule, leaves spectators out and shows how many sleepers
        // are still needed.
        net.minecraft.network.chat.Component line = asleep == players().size()
                ? net.minecraft.network.chat.Component.translatable("sleep.skipping_night")
                : net.minecraft.network.chat.Component.translatable("sleep.players_sleeping", asleep, players().size());
        for (ServerPlayer player : players()) player.sendOverlayMessage(line);
    }

    /**
     * Once every player has slept long enough, the clock jumps to the next morning and all wake; listeners
     * of the sleep-finished event may keep the time, and the sleepers sleep on.
     */
    private void skipNightIfAllSleep() {
        List<ServerPlayer> players = players();
        // Here every player must have slept 100 ticks; the game needs only the share that
        // playersSleepingPercentage asks for, and when the weather cycle is on it also clears the
        // rain as the sleepers wake. This stub leaves the weather as it is.
        if (players.isEmpty() || !players.stream().allMatch(p -> p.isSleeping() && p.getSleepTimer() >= 100)) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.SleepFinishedTimeEvent()).isCanceled()) return;
        long time = getDayTime();
        setDayTime(time + 24000L - Math.floorMod(time, 24000L));
        for (ServerPlayer player : players) player.stopSleepInBed(false, false);
    }

    /** One game tick: the clocks advance and every entity ticks. */
    public void tick() {
        handlingTick = true;
        try {
            tickLevel();
        } finally {
            handlingTick = false;
        }
    }

    private void tickLevel() {
        advanceWeatherCycle();
        skipNightIfAllSleep();
        gameTime++;
        if (server.overworld() == this && getGameRules().get(GameRules.ADVANCE_TIME)) setDayTime(getDayTime() + 1);
        // Each loaded chunk whose blocks tick (near a player, held by a ticket or forced) ticks.
        int randomTickSpeed = getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        for (net.minecraft.world.level.chunk.LevelChunk chunk : List.copyOf(chunks.values())) {
            net.minecraft.world.level.ChunkPos at = chunk.getPos();
            if (hasChunk(at.x(), at.z()) && shouldTickBlocksAt(at.pack())) tickChunk(chunk, randomTickSpeed);
        }
        for (var entity : entities()) {
            if (entity.isRemoved()) continue;
            // A rider ticks after its vehicle, in tickNonPassenger; one whose vehicle is gone gets off.
            if (entity.getVehicle() != null) {
                if (!entity.getVehicle().isRemoved() && entity.getVehicle().hasPassenger(entity)) continue;
                entity.stopRiding();
            }
            guardEntityTick(this::tickNonPassenger, entity);
        }
        // Block ticks that are due run once, and only if their block still stands there.
        blockTicks.tick(gameTime, (pos, block) -> {
            BlockState state = getBlockState(pos);
            if (state.is(block)) state.tick(this, pos, getRandom());
        });
        // Fluid ticks that are due run once, and only if their fluid is still there.
        fluidTicks.tick(gameTime, (pos, fluid) -> {
            net.minecraft.world.level.material.FluidState state = getFluidState(pos);
            if (state.is(fluid)) state.tick(this, pos, getBlockState(pos));
        });
        // Each block entity runs through the ticker its block gives it.
        for (var be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved() || !(be.getBlockState().getBlock() instanceof net.minecraft.world.level.block.EntityBlock block)) continue;
            tickBlockEntity(block, be);
        }
        getChunkSource().chunkMap.tick();
        getChunkSource().tick(() -> true, true);
    }

    /** One entity's tick, for an entity that rides nothing. */
    public void tickNonPassenger(Entity entity) {
        // NeoForge wraps every entity tick in its tick events; a cancelled Pre skips the tick.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity)).isCanceled()) return;
        entity.setOldPosAndRot();
        entity.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
        for (Entity passenger : entity.getPassengers()) tickPassenger(entity, passenger);
    }

    /** A rider's tick: it rides on (riders of riders after it), or gets off a vehicle it left. */
    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.setOldPosAndRot();
            passenger.rideTick();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(passenger));
        for (Entity rider : passenger.getPassengers()) tickPassenger(passenger, rider);
    }

    /** The level's entities as saved by section. */
    private final net.minecraft.world.level.entity.PersistentEntitySectionManager<Entity> entityManager =
            new net.minecraft.world.level.entity.PersistentEntitySectionManager<>();

    /** A player joins through {@link #addPlayer}; any other entity as in every level. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
            return player.level() == this;
        }
        return super.addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        if (super.addFreshEntity(player)) players.add(player);
    }

    @Override
    public void removeEntityForTeleport(Entity entity) {
        super.removeEntityForTeleport(entity);
        players.remove(entity);
    }

    /** The entity with {@code id} in this level, or null. */
    public @Nullable Entity getEntity(UUID id) {
        for (Entity entity : entities()) {
            if (entity.getUUID().equals(id) && !entity.isRemoved()) return entity;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends net.minecraft.world.level.block.entity.BlockEntity> void tickBlockEntity(
            net.minecraft.world.level.block.EntityBlock block, T be) {
        var ticker = block.getTicker(this, be.getBlockState(),
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    // ---- a level built at run time from a level stem, and its chunk cache ----

    private net.minecraft.world.level.chunk.@Nullable ChunkGenerator generator;
    private net.minecraft.core.@Nullable Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeHolder;
    net.minecraft.server.level.@Nullable ServerChunkCache serverChunks;
    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet forcedChunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();


    /** The generator the level was made with, or null. */
    net.minecraft.world.level.chunk.@Nullable ChunkGenerator generator() {
        return generator;
    }

    @Override
    public synchronized net.minecraft.server.level.ServerChunkCache getChunkSource() {
        if (serverChunks == null) new net.minecraft.server.level.ServerChunkCache(this);
        return serverChunks;
    }

    /** The chunks that hold any block. */
    int loadedChunkCount() {
        it.unimi.dsi.fastutil.longs.LongOpenHashSet chunks = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        for (long pos : blocks.keySet()) {
            chunks.add(net.minecraft.world.level.ChunkPos.pack(BlockPos.getX(pos) >> 4, BlockPos.getZ(pos) >> 4));
        }
        return chunks.size();
    }

    /** The light engine of the level's chunks. */
    @Override
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    /** The traits of the level's dimension type. */
    @Override
    public net.minecraft.world.level.dimension.DimensionType dimensionType() {
        return dimensionTypeRegistration().value();
    }

    /** The dimension type, registered under the level's own name unless the stem gave one. */
    public net.minecraft.core.Holder<net.minecraft.world.level.dimension.DimensionType> dimensionTypeRegistration() {
        if (dimensionTypeHolder == null) {
            dimensionTypeHolder = new net.minecraft.core.Holder.Reference<>(ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION_TYPE, dimension().identifier()),
                    net.minecraft.world.level.dimension.DimensionType.OVERWORLD);
        }
        return dimensionTypeHolder;
    }

    /** Forces a chunk to stay loaded, or lets it go; whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = net.minecraft.world.level.ChunkPos.pack(chunkX, chunkZ);
        if (forced) getChunkSource().hold(key);
        if (forced) getChunkSource().load(chunkX, chunkZ);
        if (forced) getChunkSource().generate(chunkX, chunkZ);
        return forced ? forcedChunks.add(key) : forcedChunks.remove(key);
    }

    /** Whether the chunk is loaded and in sight. */
    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return getChunkSource().hasChunk(chunkX, chunkZ);
    }

    /** The chunk, loaded again first if it was unloaded (made first if never), as the game loads a chunk asked for. */
    @Override
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        getChunkSource().load(chunkX, chunkZ);
        if (generator != null) getChunkSource().generate(chunkX, chunkZ);
        return super.getChunk(chunkX, chunkZ);
    }

    /** A block read or set in a chunk never made makes the chunk first, as the game's level loads it. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (generator != null) getChunkSource().generate(pos.getX() >> 4, pos.getZ() >> 4);
        return super.getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (generator != null) getChunkSource().generate(pos.getX() >> 4, pos.getZ() >> 4);
        if (!super.setBlock(pos, state, flags, recursionLeft)) return false;
        if (generator != null) getChunkSource().changed(pos.getX() >> 4, pos.getZ() >> 4);
        // The light engine is asked to check each changed block; its updates run with the chunk cache's tick.
        getLightEngine().checkBlock(pos);
        return true;
    }

    /** The biome the generator's biome source gives, unless one was set over the chunk. */
    @Override
    protected Holder<Biome> sourceBiome(BlockPos pos) {
        return generator == null ? super.sourceBiome(pos) : generator.getBiomeSource().getNoiseBiome(pos.getX() >> 2,
                pos.getY() >> 2, pos.getZ() >> 2, getChunkSource().randomState().sampler());
    }

    /** Unloads a chunk: its block entities are saved, told and removed, and the unload announced; the saved tags. */
    List<net.minecraft.nbt.CompoundTag> unloadChunk(int chunkX, int chunkZ) {
        net.minecraft.world.level.chunk.LevelChunk chunk = super.getChunk(chunkX, chunkZ);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Unload(this, chunk));
        List<net.minecraft.nbt.CompoundTag> saved = new java.util.ArrayList<>();
        var gone = blockEntitiesInChunk(chunkX, chunkZ).values();
        for (var be : gone) saved.add(be.saveWithFullMetadata(registryAccess()));
        for (var be : gone) be.onChunkUnloaded();
        for (var be : gone) {
            be.setRemoved();
            blockEntities.remove(be.getBlockPos().asLong());
        }
        return saved;
    }

    /**
     * Drops the blocks of an unloaded chunk from memory, with the block and fluid ticks due in it, unless an entity stands
     * in it (it would read them); no block is told. Whether they were dropped.
     */
    boolean dropBlocks(int chunkX, int chunkZ) {
        for (var entity : entities()) {
            if (entity.chunkPosition().x() == chunkX && entity.chunkPosition().z() == chunkZ) return false;
        }
        for (int sy = getMinY() >> 4; sy <= getMaxY() >> 4; sy++) {
            if (!hasBlocksInSection(chunkX, sy, chunkZ)) continue;
            for (int y = sy << 4; y < (sy + 1) << 4; y++)
                for (int z = chunkZ << 4; z < (chunkZ + 1) << 4; z++)
                    for (int x = chunkX << 4; x < (chunkX + 1) << 4; x++)
                        if (blocks.remove(BlockPos.asLong(x, y, z)) != null) countBlock(new BlockPos(x, y, z), -1);
        }
        blockTicks.clearChunk(chunkX, chunkZ);
        fluidTicks.clearChunk(chunkX, chunkZ);
        return true;
    }

    /** Loads a chunk back: its block entities are made from the saved tags and join the level, and the load is announced. */
    void loadChunk(int chunkX, int chunkZ, List<net.minecraft.nbt.CompoundTag> saved) {
        for (net.minecraft.nbt.CompoundTag tag : saved) {
            BlockPos pos = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            var be = net.minecraft.world.level.block.entity.BlockEntity.loadStatic(pos, getBlockState(pos), tag, registryAccess());
            if (be == null) continue;
            be.setLevel(this);
            blockEntities.put(pos.asLong(), be);
            be.onLoad();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(this, super.getChunk(chunkX, chunkZ)));
    }

    public it.unimi.dsi.fastutil.longs.LongSet getForceLoadedChunks() {
        return it.unimi.dsi.fastutil.longs.LongSets.unmodifiable(forcedChunks);
    }

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** Whether this level's own tick is running. */
    public boolean isHandlingTick() {
        return handlingTick;
    }

    private boolean handlingTick;

    /** Saving with saving off does nothing; the stand-in keeps its levels in memory. */
    public boolean noSave() {
        // Always false here, whatever saving-off set; in the game this returns the level's own
        // flag, which the save-off command turns on.
        return false;
    }

    /** Announces the save, then writes the level's saved data out to its folder in the world's save; its blocks live in memory only. */
    public void save(@Nullable Object progress, boolean flush, boolean skip) {
        if (skip) return;
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Save(this));
        dataStorage.saveAndJoin();
    }

    /** Closes the level's storage. */
    public void close() throws java.io.IOException {
        // Only the forced-chunk set is cleared here; the game closes the level's entity storage
        // and its chunk source.
        forcedChunks.clear();
    }

    /** Whether the entities of the chunk are loaded and ticking: every loaded chunk's are. */
    public boolean areEntitiesActuallyLoadedAndTicking(net.minecraft.world.level.ChunkPos pos) {
        // Any loaded chunk counts here; in the game the chunk's entities must also be loaded and
        // the chunk must be within entity-ticking range.
        return getChunkSource().getChunk(pos.x(), pos.z(), false) != null;
    }

    /** Whether the entities of chunk {@code packed} are loaded. */
    public boolean areEntitiesLoaded(long packed) {
        return areEntitiesActuallyLoadedAndTicking(net.minecraft.world.level.ChunkPos.unpack(packed));
    }


    /** Particles sent to one player only; none are drawn in the stand-in. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
            boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // The game returns true when the player was near enough to be sent the particles; this
        // stub always returns false.
        return false;
    }


    @Override
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        // On the server every level reads the server's recipes.
        return server != null ? server.getRecipeManager() : (net.minecraft.world.item.crafting.RecipeManager) super.recipeAccess();
    }

    /** Whether entities at the position tick: its chunk must be near enough a player or a ticket. */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return getChunkSource().chunkMap.getDistanceManager()
                .getChunkLevel(net.minecraft.world.level.ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), true) <= 31;
    }

    /** Whether blocks in the packed chunk get random and scheduled ticks. */
    public boolean shouldTickBlocksAt(long chunk) {
        return getChunkSource().chunkMap.getDistanceManager().getChunkLevel(chunk, true) <= 32;
    }

    private net.minecraft.world.level.storage.LevelData.@Nullable RespawnData respawnData;

    /** Where players respawn: a set point, else the overworld's origin at sea level. */
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        if (respawnData != null) return respawnData;
        return net.minecraft.world.level.storage.LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, 64, 0), 0.0F, 0.0F);
    }


    /** Whether no solid block overlaps the box. */
    public boolean noBlockCollision(net.minecraft.world.entity.@Nullable Entity entity, net.minecraft.world.phys.AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            net.minecraft.world.level.block.state.BlockState state = getBlockState(pos);
            // Any non-air block whose fluid state is empty counts as a full cube here, so flowers
            // and open doors block the box while waterlogged blocks do not; the game tests each
            // block's collision shape instead.
            if (!state.isAir() && state.getFluidState().isEmpty()) return false;
        }
        return true;
    }

    /** Whether no other entity that blocks movement overlaps the box. */
    public boolean noEntityCollision(net.minecraft.world.entity.@Nullable Entity entity, net.minecraft.world.phys.AABB box) {
        for (net.minecraft.world.entity.Entity other : getEntities(entity, box, e -> e.canBeCollidedWith(entity))) {
            return false;
        }
        return true;
    }

    /** Whether every chunk the block box spans is loaded. */
    public boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++)
            for (int z = minZ >> 4; z <= maxZ >> 4; z++)
                if (!hasChunk(x, z)) return false;
        return true;
    }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    /** Finds the structures started in this level. */
    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    private final net.minecraft.util.debug.LevelDebugSynchronizers debugSynchronizers = new net.minecraft.util.debug.LevelDebugSynchronizers();

    /** Sends this level's debug-renderer data to players who asked for it. */
    public net.minecraft.util.debug.LevelDebugSynchronizers debugSynchronizers() {
        return debugSynchronizers;
    }

    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> blockTicks =
            new net.minecraft.world.ticks.LevelTicks<>();
    private final net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> fluidTicks =
            new net.minecraft.world.ticks.LevelTicks<>();

    /** The ticks scheduled for this level's blocks. */
    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return blockTicks;
    }

    /** The ticks scheduled for this level's fluids. */
    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return fluidTicks;
    }

    /** A block asks for its tick, run when due (the level's block ticks). */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        blockTicks.schedule(pos, block, gameTime + delay);
    }

    /** A fluid asks for its tick, run when due (the level's fluid ticks). */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
        fluidTicks.schedule(pos, fluid, gameTime + delay);
    }

    /** Writes the level's chunks out; the stand-in's chunks live in memory only. */
    public void saveChunks(boolean flush) {
    }

    /** Recomputes how dark the sky is; the stand-in reads it from the level's light on demand. */
    public void updateSkyBrightness() {
    }

    /** Tells the neighbours of {@code pos} that its block was set; the stand-in's blocks react to no neighbour. */
    public void updateNeighboursOnBlockSet(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
    }

    /** Every entity in the level. */
    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return getEntities().getAll();
    }

    /** Whether blocks in the chunk holding the position get random and scheduled ticks. */
    public boolean shouldTickBlocksAt(BlockPos pos) {
        return shouldTickBlocksAt(net.minecraft.world.level.ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    private final net.minecraft.world.level.chunk.PalettedContainerFactory palettedContainerFactory =
            new net.minecraft.world.level.chunk.PalettedContainerFactory();

    /** Makes the block containers of this level's sections. */
    public net.minecraft.world.level.chunk.PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    /** Tells the players watching the chunk that the block changed. */
    @Override
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
        super.sendBlockUpdated(pos, oldState, newState, flags);
        getChunkSource().blockChanged(pos);
    }
}
