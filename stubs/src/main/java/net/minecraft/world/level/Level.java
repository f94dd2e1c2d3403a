// Stand-in for Minecraft's net.minecraft.world.level.Level
package net.minecraft.world.level;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.BlockHitResult;
import java.util.stream.Stream;
import net.minecraft.world.Difficulty;
import java.util.LinkedHashMap;
import org.jspecify.annotations.Nullable;
import net.minecraft.server.MinecraftServer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/** A world: its dimension key, its clock and the entities in it. */
public abstract class Level implements LevelAccessor, LevelHeightAccessor {
    public static final com.mojang.serialization.Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC =
            Identifier.CODEC.xmap(id -> ResourceKey.create(Registries.DIMENSION, id), ResourceKey::identifier);
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    /** The blocks set in this level, by packed position; anything unset is air. */
    protected final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockState> blocks = new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** How many blocks are set in each section, by packed section position; sections with none have no entry. */
    private final Map<Long, Integer> sectionBlockCounts = new HashMap<>();

    /** Counts a block set (+1) or cleared (-1) in its section. */
    protected void countBlock(BlockPos pos, int change) {
        sectionBlockCounts.merge(net.minecraft.core.SectionPos.asLong(pos), change, (a, b) -> a + b == 0 ? null : a + b);
    }

    /** Whether any block is set in the section, so a reader of a whole chunk may pass over the empty ones. */
    public boolean hasBlocksInSection(int sectionX, int sectionY, int sectionZ) {
        return sectionBlockCounts.containsKey(net.minecraft.core.SectionPos.asLong(sectionX, sectionY, sectionZ));
    }

    /** NeoForge: while set, every block change is recorded in {@link #capturedBlockSnapshots} first. */
    public boolean captureBlockSnapshots;
    public final java.util.ArrayList<net.neoforged.neoforge.common.util.BlockSnapshot> capturedBlockSnapshots = new java.util.ArrayList<>();
    /** NeoForge: set while snapshots are being put back. */
    public boolean restoringBlockSnapshots;

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets the block; {@code recursionLeft} bounds the shape updates it sets off in turn. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // The game's setBlock returns false for a position outside the build height; this stub has
        // no such check and stores the block at any y, even one far above the top.
        BlockState old = getBlockState(pos);
        if (state.equals(old)) return false;
        if (captureBlockSnapshots && !isClientSide()) {
            capturedBlockSnapshots.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(dimension(), this, pos, flags));
        }
        if (state.is(Blocks.AIR)) {
            if (blocks.remove(pos.asLong()) != null) countBlock(pos, -1);
        } else if (blocks.put(pos.asLong(), state) == null) {
            countBlock(pos, 1);
        }
        // The game calls onPlace on the server for every state change, leaving each block to tell
        // whether its own block changed; this stub calls it only when the block itself changes,
        // and on a client too when no snapshots are captured.
        if (!state.is(old.getBlock())) {
            BlockEntity gone = blockEntities.get(pos.asLong());
            // The server lets the old block entity have its removal side effects first (a container's contents drop).
            if (gone != null && !isClientSide()) gone.preRemoveSideEffects(pos.immutable(), old);
            blockEntities.remove(pos.asLong());
            if (gone != null) gone.setRemoved();
            if ((flags & Block.UPDATE_NEIGHBORS) != 0 && this instanceof net.minecraft.server.level.ServerLevel server) {
                old.affectNeighborsAfterRemoval(server, pos.immutable(), false);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity made = entityBlock.newBlockEntity(pos.immutable(), state);
                if (made != null) {
                    made.setLevel(this);
                    blockEntities.put(pos.asLong(), made);
                    // NeoForge: a block entity that joins a loaded level is told so.
                    made.onLoad();
                }
            }
            // NeoForge: while snapshots are captured, the block's own placement waits until the change is kept.
            // A chunk being made takes its blocks without their placement step, as the game's generation sets them.
            if ((!captureBlockSnapshots || isClientSide()) && !(this instanceof net.minecraft.server.level.ServerLevel server
                    && server.getChunkSource().generating())) state.onPlace(this, pos.immutable(), old, false);
        } else {
            BlockEntity here = blockEntities.get(pos.asLong());
            if (here != null) here.setBlockState(state);
        }
        // NeoForge: while snapshots are captured, clients and neighbours hear of the change once it is kept.
        if (!captureBlockSnapshots || isClientSide()) markAndNotifyBlock(pos, null, old, state, flags, recursionLeft);
        return true;
    }

    /** Neighbour updates waiting their turn; those an update raises run before its remaining siblings, as the game's collecting updater runs them. */
    private final java.util.ArrayDeque<Runnable> neighborUpdates = new java.util.ArrayDeque<>();
    private final List<Runnable> addedNeighborUpdates = new ArrayList<>();
    private boolean updatingNeighbors;

    /** Tells the six neighbours of {@code pos} that its block changed from {@code block}; the server's levels only. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        if (isClientSide() || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos))).isCanceled()) return;
        for (Direction d : new Direction[] {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
            BlockPos at = pos.relative(d);
            addedNeighborUpdates.add(() -> getBlockState(at).handleNeighborChanged(this, at, block, null, false));
        }
        if (updatingNeighbors) return;
        updatingNeighbors = true;
        try {
            for (int count = 0; count < 1_000_000 && !(addedNeighborUpdates.isEmpty() && neighborUpdates.isEmpty()); count++) {
                for (int i = addedNeighborUpdates.size() - 1; i >= 0; i--) neighborUpdates.push(addedNeighborUpdates.get(i));
                addedNeighborUpdates.clear();
                neighborUpdates.pop().run();
            }
        } finally {
            neighborUpdates.clear();
            addedNeighborUpdates.clear();
            updatingNeighbors = false;
        }
    }

    /** The block entities of the level, by packed position. */
    protected final Map<Long, BlockEntity> blockEntities = new HashMap<>();

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** The redstone power a block emits toward {@code direction}. */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlockState(pos).getSignalFrom(this, pos, direction);
    }

    /** The strongest signal reaching {@code pos} from its six neighbours. */
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
            if (best >= 15) break;
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    /** Tells comparators next to {@code pos} that its output changed; the stand-in has no comparators. */
    public void updateNeighbourForOutputSignal(BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /** Asks the block at a position for a capability (NeoForge's level extension). */
    public <T, C> @Nullable T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap,
                                            BlockPos pos, C context) {
        return cap.getCapability(this, pos, null, null, context);
    }

    public <T, C> @Nullable T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> cap,
                                            BlockPos pos, @Nullable BlockState state,
                                            @Nullable BlockEntity blockEntity, C context) {
        return cap.getCapability(this, pos, state, blockEntity, context);
    }


    /** Forgets cached capability lookups around a block (NeoForge's level extension). */
    public void invalidateCapabilities(BlockPos pos) {
    }

    /** A block asks for a later tick: the server's level keeps and runs them. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    private final GameRules gameRules = new GameRules();
    /** One temperate biome everywhere. */
    private final Holder<Biome> biome = Holder.direct(new Biome(true, 0.8F, 0.4F));

    public Holder<Biome> getBiome(BlockPos pos) {
        // The game keeps biomes per 4×4×4 cell, so they can vary with height and within a chunk;
        // here one biome holds for a whole chunk column, at every y.
        Holder<Biome> set = biomeOverrides.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        return set != null ? set : sourceBiome(pos);
    }

    /** The level's own biome at a position: one temperate biome everywhere. */
    protected Holder<Biome> sourceBiome(BlockPos pos) {
        return biome;
    }

    /** Biomes set over whole chunk columns, by packed chunk. */
    private final Map<Long, Holder<Biome>> biomeOverrides = new java.util.concurrent.ConcurrentHashMap<>();

    /** Sets the biome of every chunk column the box touches. */
    public void fillBiome(net.minecraft.world.phys.AABB box, Holder<Biome> biome) {
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++)
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++)
                biomeOverrides.put(ChunkPos.pack(x, z), biome);
    }

    /** Sea level of the stand-in worlds. */
    public int getSeaLevel() { return 63; }

    /** The rules this level plays by. */
    public GameRules getGameRules() { return gameRules; }

    protected final RandomSource random = RandomSource.create();

    public RandomSource getRandom() { return random; }

    /** What an explosion does to blocks. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    /**
     * An explosion: announced on the game bus (cancellable), then it breaks the blocks within its
     * radius (unless {@code NONE}) and hurts living entities within twice the radius, less with
     * distance, and is announced as done.
     */
    public void explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                        @Nullable ExplosionDamageCalculator calculator, double x, double y, double z,
                        float radius, boolean fire, ExplosionInteraction interaction) {
        Vec3 center = new Vec3(x, y, z);
        Explosion explosion = new Explosion() {
            @Override public Vec3 center() { return center; }
            @Override public @Nullable Entity getDirectSourceEntity() { return source; }
        };
        var start = new net.neoforged.neoforge.event.level.ExplosionEvent.Start(this, explosion);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(start).isCanceled()) return;
        if (interaction != ExplosionInteraction.NONE) {
            // Unlike the game, which casts rays weakened by each block's blast resistance, this
            // clears every fluid-free block whose centre lies within the radius, bedrock included,
            // and ignores fire and the calculator; for radius 3 the cube scanned is 7 wide, and a
            // block at offset (2, 2, 1) from an explosion at a block's centre lies exactly 3.0
            // away and goes.
            int r = (int) Math.ceil(radius);
            BlockPos c = BlockPos.containing(x, y, z);
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-r, -r, -r), c.offset(r, r, r))) {
                if (Vec3.atCenterOf(p).distanceTo(center) <= radius && getFluidState(p).isEmpty()) {
                    setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            DamageSource cause = damageSource != null ? damageSource : damageSources().generic();
            double reach = radius * 2.0;
            for (Entity e : entities()) {
                if (!(e instanceof net.minecraft.world.entity.LivingEntity living)) continue;
                double d = new Vec3(e.getX(), e.getY(), e.getZ()).distanceTo(center);
                if (d > reach) continue;
                // The game multiplies this by how much of the entity the blast can see and pushes
                // entities back; here walls give no cover and there is no knockback. Radius 4
                // gives reach 8; at distance 4 the impact is 0.5, so the damage is (0.25 + 0.5) /
                // 2 × 7 × 8 + 1 = 22.
                double impact = 1.0 - d / reach;
                living.hurtServer(server, cause, (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            }
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion));
    }

    /** Vanilla's level-wide rain and thunder, this tick and last. */
    public float rainLevel;
    public float oRainLevel;
    public float thunderLevel;
    public float oThunderLevel;

    public float getRainLevel(float partialTick) {
        return oRainLevel + (rainLevel - oRainLevel) * partialTick;
    }

    public float getThunderLevel(float partialTick) {
        return (oThunderLevel + (thunderLevel - oThunderLevel) * partialTick) * getRainLevel(partialTick);
    }

    /** Ticks one entity, catching what it throws so one entity cannot stop the level's tick. */
    public <T extends net.minecraft.world.entity.Entity> void guardEntityTick(java.util.function.Consumer<T> tick, T entity) {
        try {
            tick.accept(entity);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Ticking entity " + entity, e);
        }
    }

    /** Neither the nether nor the end has weather. */
    public boolean canHaveWeather() {
        return dimension != NETHER && dimension != END;
    }

    public boolean isRaining() {
        return canHaveWeather() && getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return canHaveWeather() && getThunderLevel(1.0F) > 0.9F;
    }

    /** What falls on a column while it rains: nothing when dry, else the biome's rain or snow. */
    public Biome.Precipitation precipitationAt(BlockPos pos) {
        if (!isRaining()) return Biome.Precipitation.NONE;
        if (!canSeeSky(pos)) return Biome.Precipitation.NONE;
        if (getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) return Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }

    public boolean isRainingAt(BlockPos pos) {
        return precipitationAt(pos) == Biome.Precipitation.RAIN;
    }

    /** The lowest block height: the dimension type's. */
    public int getMinY() { return dimensionType().minY(); }

    public int getMaxY() { return dimensionType().minY() + dimensionType().height() - 1; }

    public int getHeight() { return getMaxY() - getMinY() + 1; }

    public boolean isInsideBuildHeight(int y) { return y >= getMinY() && y <= getMaxY(); }

    /** Every chunk of an in-memory level is there. */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** Chunks are made on first use and kept, so what is attached to a chunk stays with it. */
    protected final Map<Long, LevelChunk> chunks = new java.util.concurrent.ConcurrentHashMap<>();

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);
    private net.minecraft.world.level.lighting.@org.jspecify.annotations.Nullable LevelLightEngine lightEngine;

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return chunkSource; }

    public synchronized net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        if (lightEngine == null) lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine(chunkSource, true, true);
        return lightEngine;
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** One above the highest block of the column that counts for the map, or the bottom of the world. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Open to the sky: nothing that blocks motion stands above. */
    public boolean canSeeSky(BlockPos pos) {
        return getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Sky light is full in the open and dark under cover; block light is the level's light engine's. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // In the game sky light spreads sideways, one level less per block; here it is only 15 or
        // 0, so a spot just under the edge of a one-block overhang reads 0 here but 14 in the
        // game.
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        return getLightEngine().getLayerListener(LightLayer.BLOCK).getLightValue(pos);
    }

    /** A random position in the 16-block box {@code mask} spans from (x, y, z). */
    public BlockPos getBlockRandomPos(int x, int y, int z, int mask) {
        return new BlockPos(x + random.nextInt(mask + 1), y + random.nextInt(mask + 1), z + random.nextInt(mask + 1));
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The game puts back the fluid's own block with its level kept and adds the piston-move
        // flag when movedByPiston is set; this stub ignores movedByPiston and puts a full lava or
        // water source for lava or any other fluid.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState()
                : getBlockState(pos).getFluidState().getType() == net.minecraft.world.level.material.Fluids.LAVA
                ? Blocks.LAVA.defaultBlockState() : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    private final DamageSources damageSources = new DamageSources();

    public DamageSources damageSources() { return damageSources; }

    private final TickRateManager tickRateManager = new TickRateManager();

    public TickRateManager tickRateManager() { return tickRateManager; }

    /** The day clock, in ticks. */
    public long getDefaultClockTime() { return dayTime; }

    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.GLOBAL; }

    /** Tells watching clients the block changed; the stand-in has no clients to tell. */
    public void sendBlockUpdated(BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }
    /** Sounds are not heard in the stand-in. */
    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }


    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /** The overworld's clock (time of day), as every dimension reads it. */
    public long getOverworldClockTime() { return dayTime; }

    public boolean addFreshEntity(Entity entity) {
        // The entity joins only when no listener keeps it out.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entity.setLevel(this);
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Every live entity in the level. */
    /** The stand-in has no debug worlds. */
    public boolean isDebug() {
        return false;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Tells the clients tracking {@code entity} of an event; the stand-in has no clients. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** The nearest live, non-spectating player within {@code distance} of the entity, or null. */
    public net.minecraft.world.entity.player.@Nullable Player getNearestPlayer(Entity from, double distance) {
        net.minecraft.world.entity.player.Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Entity entity : entities()) {
            if (entity instanceof net.minecraft.world.entity.player.Player player && player.isAlive() && !player.isSpectator()) {
                double d = player.distanceToSqr(from);
                if (d < best) {
                    best = d;
                    nearest = player;
                }
            }
        }
        return nearest;
    }

    /** The nearest entity of a class in {@code area} that the conditions allow for {@code looker}, or null. */
    public <T extends net.minecraft.world.entity.LivingEntity> @Nullable T getNearestEntity(Class<? extends T> type,
            net.minecraft.world.entity.ai.targeting.TargetingConditions conditions,
            net.minecraft.world.entity.@Nullable LivingEntity looker, double x, double y, double z, AABB area) {
        T nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity found : getEntitiesOfClass(Entity.class, area, type::isInstance)) {
            T entity = type.cast(found);
            if (this instanceof net.minecraft.server.level.ServerLevel server && !conditions.test(server, looker, entity)) continue;
            double d = entity.distanceToSqr(x, y, z);
            if (d < best) {
                best = d;
                nearest = entity;
            }
        }
        return nearest;
    }

    /** Live entities of a class whose box meets {@code area} and that pass the test. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, java.util.function.Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && test.test(type.cast(entity))) {
                out.add(type.cast(entity));
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        // The game's default here drops only spectators; this stub drops entities that are not
        // alive and keeps spectators.
        return getEntitiesOfClass(type, area, e -> e.isAlive());
    }

    /** Live entities other than {@code except} whose box meets {@code area} and that pass the test. */
    public List<Entity> getEntities(@Nullable Entity except, AABB area, java.util.function.Predicate<? super Entity> test) {
        return getEntitiesOfClass(Entity.class, area, e -> e != except && test.test(e));
    }

    public List<Entity> entities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    /** The server running this level; null on a client. */
    public @Nullable MinecraftServer getServer() { return null; }

    /** Built on first read, once the level is fully made. */
    private net.minecraft.world.attribute.@Nullable EnvironmentAttributeSystem environmentAttributes;

    private net.minecraft.world.attribute.EnvironmentAttributeSystem buildEnvironmentAttributes() {
        net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder builder = net.minecraft.world.attribute.EnvironmentAttributeSystem.builder();
        addEnvironmentAttributeLayers(builder);
        return builder.build();
    }

    /**
     * Adds the level's own layers to its environment attributes: its dimension's timelines, read on the level's
     * day clock, the built-in weather layers, read from this level, and the mobs its biome spawns at a place.
     */
    protected net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder addEnvironmentAttributeLayers(
            net.minecraft.world.attribute.EnvironmentAttributeSystem.Builder builder) {
        net.minecraft.world.clock.ClockManager dayClock = clock -> new net.minecraft.world.clock.ClockInstance() {
            public long totalTicks() { return getDefaultClockTime(); }
            public float partialTick() { return 0.0F; }
            public float rate() { return 1.0F; }
            public boolean isPaused() { return false; }
        };
        for (Holder<net.minecraft.world.timeline.Timeline> timeline : dimensionType().timelines()) {
            for (net.minecraft.world.attribute.EnvironmentAttribute<?> each : timeline.value().attributes()) {
                @SuppressWarnings("unchecked")
                net.minecraft.world.attribute.EnvironmentAttribute<Object> attribute = (net.minecraft.world.attribute.EnvironmentAttribute<Object>) each;
                builder.addTimeBasedLayer(attribute, timeline.value().createTrackSampler(attribute, dayClock));
            }
        }
        net.minecraft.world.attribute.WeatherAttributes.addBuiltinLayers(builder, new net.minecraft.world.attribute.WeatherAttributes.WeatherAccess() {
            @Override
            public float rainLevel() {
                return getRainLevel(1.0F);
            }

            @Override
            public float thunderLevel() {
                return getThunderLevel(1.0F);
            }
        });
        builder.addPositionalLayer(net.minecraft.world.attribute.EnvironmentAttributes.NATURAL_MOB_SPAWNS,
                (base, pos, biomes) -> getBiome(BlockPos.containing(pos)).value().getMobSettings());
        return builder;
    }

    /** The level's environment attributes: each attribute's default, changed by the layers the level added. */
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null) environmentAttributes = buildEnvironmentAttributes();
        return environmentAttributes;
    }

    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }

    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();

    public net.minecraft.world.clock.ClockManager clockManager() { return clockManager; }

    /** How much the sky is darkened by the time of day and the weather, 0 (noon) to 11 (night). */
    public int getSkyDarken() {
        double angle = ((getDayTime() % 24000L) / 24000.0 - 0.25) * 2.0 * Math.PI;
        double light = Math.clamp(0.5 + 2.0 * Math.cos(angle), 0.0, 1.0);
        light *= 1.0 - getRainLevel(1.0F) * 5.0F / 16.0F;
        light *= 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0F;
        return (int) ((1.0 - light) * 11.0);
    }

    public boolean isOutsideBuildHeight(BlockPos pos) { return !isInsideBuildHeight(pos.getY()); }

    /** Tells game-event listeners of the event; the stand-in has none, so nobody hears it. */
    public void gameEvent(net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos, net.minecraft.world.level.gameevent.GameEvent.Context context) {
    }

    public void gameEvent(@org.jspecify.annotations.Nullable Entity source, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
        gameEvent(event, pos, net.minecraft.world.level.gameevent.GameEvent.Context.of(source));
    }

    /** The feature flags this level runs with; the stand-in has none. */
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.of(); }

    /** A client-side particle; the stand-in draws none. */
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    /** Every block of the in-memory level is there to read. */
    /** Whether the chunk holding the position is loaded; the in-memory level holds every chunk in build height. */
    public boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean isLoaded(BlockPos pos) { return isInsideBuildHeight(pos.getY()) && hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** The brighter of block light and sky light darkened by the sky's darkness here, 0..15. */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return getRawBrightness(pos, getSkyDarken());
    }

    /** The brighter of block light and sky light less {@code skyDarken}, 0..15. */
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    /** The sky light at the position with the sky's darkening taken off. */
    public int getEffectiveSkyBrightness(BlockPos pos) {
        return Math.max(0, getBrightness(LightLayer.SKY, pos) - getSkyDarken());
    }

    /** Whether it is day here: the sun well up, by the default clock. */
    public boolean isBrightOutside() {
        long t = Math.floorMod(getDefaultClockTime(), 24000L);
        return t < 12542L || t >= 23460L;
    }

    /** The block entities standing in chunk {@code (chunkX, chunkZ)}, by position. */
    public Map<BlockPos, BlockEntity> blockEntitiesInChunk(int chunkX, int chunkZ) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        blockEntities.forEach((packed, entity) -> {
            BlockPos pos = BlockPos.of(packed);
            if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ) out.put(pos, entity);
        });
        return out;
    }

    /** The difficulty, from the server running the level; normal where there is none. */
    public Difficulty getDifficulty() { return getServer() == null ? Difficulty.NORMAL : getServer().getWorldDifficulty(); }

    /** Whether the sky is dark here: night, or a storm's gloom. */
    public boolean isDarkOutside() { return !isBrightOutside(); }

    /** Whether {@code pos} lies within the build height and the world's horizontal limit. */
    /** Whether the position is inside the level's build height and the world's horizontal limit. */
    public boolean isInValidBounds(BlockPos pos) {
        return isInWorldBounds(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // The game's horizontal test takes x and z from -30,000,000 inclusive to 30,000,000
        // exclusive; the absolute-value test here also shuts out -30,000,000 itself, which the
        // game counts inside.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    /** Whether {@code entity} may change the block at {@code pos}: anywhere within the world's bounds. */
    public boolean mayInteract(Entity entity, BlockPos pos) { return isInWorldBounds(pos); }

    /** Destroys the block as {@code breaker} would, its drops falling when {@code drop} asks. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(net.minecraft.world.level.block.LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        return removeBlock(pos, false);
    }

    /** The colliding block shapes, in world space, that overlap {@code box}. */
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        // The game widens the scan by one block each way to catch shapes taller than their cell;
        // here only cells the box touches are read, so a fence at y 0, whose shape rises to 1.5,
        // is missed by a box from y 1.2 to 2.0. The entity is ignored too, so shapes that depend
        // on who collides, such as scaffolding or powder snow, take their form for no entity.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                AABB placed = part.move(pos);
                if (placed.intersects(box)) out.add(Shapes.box(placed.minX, placed.minY, placed.minZ, placed.maxX, placed.maxY, placed.maxZ));
            }
        }
        return out;
    }

    /** Whether {@code box} is free of colliding blocks. */
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // The game's test also fails on colliding entities such as boats and shulkers and, for an
        // entity, on the world border; here blocks alone count.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    /** The block states of every block {@code box} touches. */
    public Stream<BlockState> getBlockStates(AABB box) {
        List<BlockState> out = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            out.add(getBlockState(pos));
        }
        return out.stream();
    }

    /** Traces the line to the first colliding block, or misses at its end. */
    public BlockHitResult clip(net.minecraft.world.level.ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 path = to.subtract(from);
        double length = path.length();
        Direction facing = Direction.getApproximateNearest(-path.x, -path.y, -path.z);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(path.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(at);
            // The fluid the context picks stops the line at its surface.
            net.minecraft.world.level.material.FluidState fluid = getFluidState(pos);
            boolean picks = switch (context.fluid()) {
                case NONE -> false;
                case SOURCE_ONLY -> fluid.isSource();
                case ANY -> !fluid.isEmpty();
                case WATER -> fluid.is(net.minecraft.tags.FluidTags.WATER);
            };
            if (picks && at.y - pos.getY() <= fluid.getHeight(this, pos)) return new BlockHitResult(at, facing, pos, false);
            for (AABB part : getBlockState(pos).getCollisionShape(this, pos).toAabbs()) {
                if (part.move(pos).contains(at)) {
                    // The face hit is the one the line entered by, not the line's main direction.
                    BlockHitResult exact = getBlockState(pos).getCollisionShape(this, pos).clip(from, to, pos);
                    return exact != null ? exact : new BlockHitResult(at, facing, pos, false);
                }
            }
        }
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    /** {@link #clip}, the world border being no wall in the stand-in. */
    public BlockHitResult clipIncludingBorder(net.minecraft.world.level.ClipContext context) {
        return clip(context);
    }

    /** Takes an entity out of this level without removing it, for a teleport to another. */
    public void removeEntityForTeleport(Entity entity) {
        entities.remove(entity);
    }


    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private final net.minecraft.world.level.block.entity.FuelValues fuelValues = new net.minecraft.world.level.block.entity.FuelValues();

    /** The recipes this level knows; on the server, the whole {@link net.minecraft.world.item.crafting.RecipeManager}. */
    public net.minecraft.world.item.crafting.RecipeAccess recipeAccess() { return recipeManager; }

    /** Furnace burn times. */
    public net.minecraft.world.level.block.entity.FuelValues fuelValues() { return fuelValues; }

    /** The moon's brightness for the current phase: 1 at full moon, 0 at new moon. */
    public float getMoonBrightness(BlockPos pos) {
        int phase = (int) Math.floorMod(getDayTime() / 24000L, 8L);
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[phase];
    }

    /** How many chunks this level has made so far. */
    public int madeChunkCount() {
        return chunks.size();
    }

    public void setRainLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        oRainLevel = clamped;
        rainLevel = clamped;
    }

    public void setThunderLevel(float level) {
        float clamped = Math.max(0.0F, Math.min(1.0F, level));
        oThunderLevel = clamped;
        thunderLevel = clamped;
    }

    /** Sets the day clock. */
    public void setDayTime(long time) {
        this.dayTime = time;
    }


    /** Whether {@code box} is free of colliding blocks. */
    /** Whether the entity's own box is free. */
    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** The entity with that network id, or null. */
    public @Nullable Entity getEntity(int id) {
        // The game finds an entity by id wherever it is; this search is bounded by INFINITE_BOX,
        // so one more than 20,000 above or below is never found.
        for (Entity entity : getEntitiesOfClass(Entity.class, INFINITE_BOX, e -> true)) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    private static final AABB INFINITE_BOX = new AABB(-3.0E7, -2.0E4, -3.0E7, 3.0E7, 2.0E4, 3.0E7);

    /** The level's entities, for lookups by id or area. */
    public net.minecraft.world.level.entity.LevelEntityGetter<Entity> getEntities() {
        Level self = this;
        return new net.minecraft.world.level.entity.LevelEntityGetter<>() {
            @Override
            public Iterable<Entity> getAll() {
                return self.getEntitiesOfClass(Entity.class, INFINITE_BOX, e -> true);
            }

            @Override
            public void get(AABB area, java.util.function.Consumer<Entity> action) {
                for (Entity entity : self.getEntitiesOfClass(Entity.class, area, e -> true)) action.accept(entity);
            }
        };
    }

    /** The chunk holding the block. */
    public LevelChunk getChunk(BlockPos pos) {
        return getChunkAt(pos);
    }

    public net.minecraft.world.level.chunk.ChunkAccess getChunk(int chunkX, int chunkZ,
            net.minecraft.world.level.chunk.status.ChunkStatus status) {
        return getChunk(chunkX, chunkZ);
    }

    private final net.minecraft.world.level.storage.LevelData levelData = new net.minecraft.world.level.storage.LevelData() {
    };

    /** What the level's save knows of itself. */
    public net.minecraft.world.level.storage.LevelData getLevelData() {
        return levelData;
    }

    /** An explosion caused by {@code source}, without fire and with the usual damage. */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                        ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public void explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        explode(source, null, null, x, y, z, radius, false, interaction);
    }

    /** A world event (sound, particles) at a block, for nearby players; the stand-in has none to show. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** Sends the block change on, as the flags ask, while the new block still stands: to clients and to the neighbours. */
    public void markAndNotifyBlock(BlockPos pos, net.minecraft.world.level.chunk.@Nullable LevelChunk chunk,
            BlockState oldState, BlockState newState, int flags, int recursionLeft) {
        if (!getBlockState(pos).equals(newState)) return;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, oldState, newState, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, oldState.getBlock());
        // Unless the shape is known, each neighbour fits its shape to the new block; one that becomes air is destroyed.
        for (Direction d : (flags & Block.UPDATE_KNOWN_SHAPE) != 0 || recursionLeft <= 0 ? new Direction[0]
                : new Direction[] {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP}) {
            // The game also runs indirect shape updates, which redstone wire relies on; this stub
            // only reshapes the six direct neighbours.
            BlockPos at = pos.relative(d);
            BlockState there = getBlockState(at);
            BlockState shaped = there.updateShape(this, this, at, d.getOpposite(), pos, newState, getRandom());
            if (shaped.equals(there)) continue;
            // The game leaves drops out when the flags ask it to and does nothing here on a
            // client; this stub always destroys with drops, on either side.
            if (shaped.isAir()) destroyBlock(at, true);
            else setBlock(at, shaped, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
        }
    }

    private final net.minecraft.world.level.border.WorldBorder levelBorder = new net.minecraft.world.level.border.WorldBorder();

    /** The level's world border (server levels keep their own). */
    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return levelBorder;
    }
}
