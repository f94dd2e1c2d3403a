/*
 * Generates a planet dimension's blocks from a lazily built PlanetModel. buildTerrain either hands
 * a Tall world to TallTerrain and TallGrading or fills a Legacy or Continent chunk through
 * classicColumn, then threads core-metal veins through whatever rock results. getBaseColumn reuses
 * those same column builders, and getBaseHeight reads the model's columns directly, so placement
 * queries follow the model that generation writes from. The model and the tall terrain are each
 * created once per generator under double-checked locking and are shared by every generation
 * thread. The settings' structures flag and the profile's airless flag switch structures,
 * decoration and native mobs off.
 */
package com.melnevex.portals.dim.planet;

import com.melnevex.core.material.Metal;
import com.melnevex.core.material.Metals;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * The planet generator: blocks from a {@link PlanetModel}, biomes from a {@link PlanetBiomeSource}.
 *
 * <p>A Tall World is filled by {@link TallTerrain}, graded around its settlements by
 * {@link TallGrading}, has its structure starts judged by {@link TallStructures} and its features
 * adapted by {@link TallDecoration}. Legacy and Continent worlds are filled here column by column:
 * bedrock, rock, the biome's ground cover, caves, and the sea up to sea level. Every world then gets
 * the core metals, richest where {@link PlanetDeposits} puts each one's home. Airless worlds grow
 * no features and spawn no native mobs.</p>
 */
public final class PlanetChunkGenerator extends ChunkGenerator {
    /**
     * Decoding goes through the three-argument constructor, and a saved generator without the flag
     * reads back as false. Because of the lazy fields, a decoded generator builds no model until
     * one is asked for.
     */
    public static final MapCodec<PlanetChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            PlanetBiomeSource.CODEC.codec().fieldOf("biome_source").forGetter(PlanetChunkGenerator::planetBiomes),
            PlanetSettings.CODEC.fieldOf("settings").forGetter(PlanetChunkGenerator::settings),
            Codec.BOOL.optionalFieldOf("overworld", false).forGetter(PlanetChunkGenerator::overworld)
    ).apply(instance, PlanetChunkGenerator::new));

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();
    private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
    private static final BlockState ICE = Blocks.ICE.defaultBlockState();
    private static final BlockState BEDROCK = Blocks.BEDROCK.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DEEPSLATE = Blocks.DEEPSLATE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.ANDESITE.defaultBlockState();
    private static final BlockState GRASS_BLOCK = Blocks.GRASS_BLOCK.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState COARSE_DIRT = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState PODZOL = Blocks.PODZOL.defaultBlockState();
    private static final BlockState MYCELIUM = Blocks.MYCELIUM.defaultBlockState();
    private static final BlockState MUD = Blocks.MUD.defaultBlockState();
    private static final BlockState SAND = Blocks.SAND.defaultBlockState();
    private static final BlockState SANDSTONE = Blocks.SANDSTONE.defaultBlockState();
    private static final BlockState RED_SAND = Blocks.RED_SAND.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState CLAY = Blocks.CLAY.defaultBlockState();
    private static final BlockState SNOW_BLOCK = Blocks.SNOW_BLOCK.defaultBlockState();
    /** Badlands bands, bottom up, repeating every {@code BANDS.length} blocks. */
    private static final BlockState[] BANDS = {
            Blocks.TERRACOTTA.defaultBlockState(), Blocks.ORANGE_TERRACOTTA.defaultBlockState(),
            Blocks.TERRACOTTA.defaultBlockState(), Blocks.YELLOW_TERRACOTTA.defaultBlockState(),
            Blocks.BROWN_TERRACOTTA.defaultBlockState(), Blocks.RED_TERRACOTTA.defaultBlockState(),
            Blocks.TERRACOTTA.defaultBlockState(), Blocks.WHITE_TERRACOTTA.defaultBlockState(),
            Blocks.LIGHT_GRAY_TERRACOTTA.defaultBlockState(), Blocks.ORANGE_TERRACOTTA.defaultBlockState()};

    private final PlanetBiomeSource planetBiomes;
    private final PlanetSettings settings;
    /** Whether this generator makes a world's own overworld (chosen at world creation). */
    private final boolean overworld;
    /** Built on first use: the tall pipeline is costly and a generator may be made only to be saved. */
    private volatile @Nullable PlanetModel model;
    /**
     * Follows the same lazy rule as model. terrain() builds it from model(), so the model always
     * exists before the terrain does.
     */
    private volatile @Nullable TallTerrain terrain;

    /**
     * Makes a generator that is not a world's overworld.
     */
    public PlanetChunkGenerator(PlanetBiomeSource biomes, PlanetSettings settings) {
        this(biomes, settings, false);
    }

    /**
     * The decoration lookup handed to the super-constructor is fixed for the generator's whole
     * life. Whether features are adapted is therefore settled once, from the settings, not chunk
     * by chunk.
     */
    public PlanetChunkGenerator(PlanetBiomeSource biomes, PlanetSettings settings, boolean overworld) {
        // Tall and airless worlds adapt every biome's features; the others keep them as they are.
        super(biomes, settings.isTall() || settings.profile().airless()
                ? new TallDecoration(settings.profile())
                : biome -> biome.value().getGenerationSettings());
        this.planetBiomes = biomes;
        this.settings = settings;
        this.overworld = overworld;
    }

    public PlanetSettings settings() {
        return settings;
    }

    PlanetBiomeSource planetBiomes() {
        return planetBiomes;
    }

    public boolean overworld() {
        return overworld;
    }

    /** The model behind every block and biome of this world. */
    public PlanetModel model() {
        // This is double-checked locking. The volatile read skips the lock once the model is
        // built, and the second read inside the lock keeps two threads from each building a
        // PlanetModel.
        PlanetModel known = model;
        if (known == null) {
            synchronized (this) {
                known = model;
                if (known == null) {
                    known = new PlanetModel(settings);
                    model = known;
                }
            }
        }
        return known;
    }

    private TallTerrain terrain() {
        // Uses the same pattern as model(). Calling model() while holding this lock is allowed
        // because both methods lock this generator and Java monitors are reentrant.
        TallTerrain known = terrain;
        if (known == null) {
            synchronized (this) {
                known = terrain;
                if (known == null) {
                    known = new TallTerrain(this, model());
                    terrain = known;
                }
            }
        }
        return known;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    // ---- ground cover ------------------------------------------------------------------

    /**
     * Whether a column's ground cover slides off a cliff, leaving the rock bare: loose soils on
     * dry land do, rock, snow fields and anything under water do not.
     */
    public static boolean bareOnCliffs(PlanetModel.Column column) {
        // Cover under water stays in place, whatever the biome.
        if (column.water()) {
            return false;
        }
        // SEA_SAND, SEA_GRAVEL, RIVER_BED, SNOW and STONE fall to the default case and keep their
        // cover.
        return switch (column.biome().surface) {
            case GRASS, PODZOL, MUD, MYCELIUM, SAND, GRAVEL, BADLANDS -> true;
            default -> false;
        };
    }

    /** The face of a bare cliff, {@code depth} blocks into it. */
    BlockState cliff(int depth, int x, int y, int z) {
        // Andesite streaks the face; deeper in it is plain stone.
        return depth == 0 && model().random(x, y ^ 0xC11F, z) < 0.25 ? ANDESITE : STONE;
    }

    /**
     * The ground cover of a column {@code depth} blocks under its top, or null where the biome
     * leaves the rock to show.
     */
    @Nullable BlockState surface(PlanetModel.Column column, int depth, int x, int y, int z) {
        PlanetBiome.Surface kind = column.biome().surface;
        boolean wet = column.water();
        // The switch has no default, so a new Surface kind will not compile until it is handled
        // here. Depth 0 is the top block, and a wet column never gets a grass, podzol or mycelium
        // top, only dirt.
        return switch (kind) {
            // For example, a dry GRASS column colder than FROZEN gets a snow block at depth 0 and
            // dirt beneath it.
            case GRASS -> depth == 0 && !wet
                    ? (column.temperature() < PlanetModel.FROZEN ? SNOW_BLOCK : GRASS_BLOCK) : DIRT;
            case PODZOL -> depth == 0 && !wet ? PODZOL : DIRT;
            case MYCELIUM -> depth == 0 && !wet ? MYCELIUM : DIRT;
            case MUD -> MUD;
            case SAND -> depth <= 3 ? SAND : SANDSTONE;
            case SEA_SAND -> depth <= 2 ? SAND : SANDSTONE;
            // floorMod keeps the band index in 0..9 for negative y as well: y = -3 gives band 7.
            case BADLANDS -> depth == 0 ? RED_SAND : BANDS[Math.floorMod(y, BANDS.length)];
            // Below depth 1 this returns null, so two blocks of snow lie directly on bare rock.
            case SNOW -> depth <= 1 ? SNOW_BLOCK : null;
            case GRAVEL, SEA_GRAVEL -> GRAVEL;
            case RIVER_BED -> {
                // The draw is split into three ranges: under 0.25 gives clay, 0.25 up to 0.6 gives
                // sand, and the rest gives gravel.
                double r = model().random(x, y ^ 0x71BE, z);
                yield r < 0.25 ? CLAY : r < 0.6 ? SAND : GRAVEL;
            }
            // Only a dry top block can turn to coarse dirt. Everything else in a STONE column
            // returns null and shows bare rock.
            case STONE -> depth == 0 && !wet && model().random(x, y, z) < 0.2 ? COARSE_DIRT : null;
        };
    }

    // ---- terrain -----------------------------------------------------------------------

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            BiomeManager biomeManager,
            @Nullable WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes) {
        PlanetModel planet = model();
        // Tall worlds are filled by TallTerrain. Every other kind goes through fillClassic.
        if (planet.isTall()) {
            terrain().fill(chunk);
            // Settlements get level ground: the starts around this chunk decide its pads.
            if (carverBiomeRegion != null && settings.structures()) {
                // Grading runs after the fill, so it shapes finished terrain. It is skipped when
                // there is no region to look up nearby starts in, or when structures are off.
                TallGrading.apply(planet, chunk, TallGrading.nearbyStarts(carverBiomeRegion, chunk.getPos()));
            }
        } else {
            fillClassic(planet, chunk);
        }
        // Metals go in last, after grading, so veins land only in the rock that remains. This step
        // runs for every world kind.
        metals(planet, chunk);
        // All the work is done synchronously on the calling thread, so the returned future is
        // already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    /** Veins of each core metal a chunk tries anywhere, and in all on the metal's home ground. */
    private static final int METAL_TRIES = 2;
    /**
     * Tries 0 and 1 may place a vein anywhere. Tries 2 to 5 place one only on the metal's home
     * ground, so home ground gets six tries against two elsewhere.
     */
    private static final int METAL_HOME_TRIES = 6;
    /** Heights a vein's start is drawn at, at most, to find rock. */
    private static final int METAL_DRAWS = 24;
    /** Ore blocks one vein writes at most. */
    private static final int METAL_VEIN = 6;

    /**
     * The core metals, in small veins through host rock: a few a chunk anywhere, so each metal is
     * findable away from home, and three times as many where {@link PlanetDeposits} puts its home.
     */
    private void metals(PlanetModel planet, ChunkAccess chunk) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // The range starts one block above the lowest layer the chunk and planet share, so a vein
        // never starts on the bottom layer.
        int bottom = Math.max(chunk.getMinY(), planet.minY()) + 1;
        for (Metal metal : Metals.all()) {
            // Metals with no ore form are skipped entirely.
            if (!metal.has(Metal.Form.ORE)) continue;
            // The name's hash salts every draw below, so each metal picks its own spots in the
            // same chunk.
            int salt = metal.name().hashCode();
            for (int t = 0; t < METAL_HOME_TRIES; t++) {
                // The draw times 16, truncated, gives the offset within the chunk; a draw of 0.7
                // gives offset 11.
                int x = minX + (int) (planet.random(minX, salt + t, minZ) * 16);
                int z = minZ + (int) (planet.random(minX ^ 0x51, salt - t, minZ ^ 0x7A) * 16);
                // The start height lies from bottom up to this column's ground. For example,
                // bottom -63, top 70 and a draw of 0.5 give y = -63 + 66 = 3. When the ground is
                // at or below bottom, Math.max(1, ...) keeps y at bottom.
                int top = planet.isTall() ? planet.tallColumn(x, z).ground() : planet.column(x, z).height();
                int y = bottom + (int) (planet.random(x, salt ^ t, z) * Math.max(1, top - bottom));
                // A Tall World's rock is hollowed by caverns: the vein starts at a height drawn again until it is in rock.
                for (int k = 1; k < METAL_DRAWS && !TallTerrain.isHost(chunk.getBlockState(cursor.set(x, y, z))); k++) {
                    // Each redraw mixes k, shifted left 8, into the salt, and there are at most 23
                    // redraws. If none reaches host rock, the last height stands and the vein may
                    // write nothing.
                    y = bottom + (int) (planet.random(x, salt ^ t ^ k << 8, z) * Math.max(1, top - bottom));
                }
                // An alloy has no home: only the metals PlanetDeposits knows are placed.
                Boolean home = PlanetDeposits.home(planet, metal.name(), x, y, z);
                // A null answer ends this metal for the whole chunk, not just this try.
                if (home == null) break;
                // Later tries are kept only on home ground; for example, t = 3 off home is
                // skipped.
                if (t >= METAL_TRIES && !home) continue;
                for (int i = 0; i < METAL_VEIN; i++) {
                    // Each of the six steps writes only over host rock, so the part of a vein that
                    // wanders into air or other blocks leaves them as they are.
                    BlockState host = chunk.getBlockState(cursor.set(x, y, z));
                    if (TallTerrain.isHost(host)) {
                        // Plain stone takes the ordinary ore; any other host rock takes the
                        // deepslate form.
                        chunk.setBlockState(cursor, metal.block(host == STONE ? Metal.Form.ORE : Metal.Form.DEEPSLATE_ORE)
                                .get().defaultBlockState());
                    }
                    // A step along one axis, kept inside the chunk.
                    double r = planet.random(x, y + i, z ^ salt);
                    // The draw picks the axis and direction: below 0.165 gives x+1, up to 0.33
                    // gives x-1, up to 0.495 gives z+1, up to 0.66 gives z-1, up to 0.83 gives
                    // y+1, and the rest gives y-1. x and z are clamped to the chunk, but y is not.
                    if (r < 0.33) x = Math.clamp(x + (r < 0.165 ? 1 : -1), minX, minX + 15);
                    else if (r < 0.66) z = Math.clamp(z + (r < 0.495 ? 1 : -1), minZ, minZ + 15);
                    else y += r < 0.83 ? 1 : -1;
                }
            }
        }
    }

    /** Fills a Legacy or Continent chunk column by column. */
    private void fillClassic(PlanetModel planet, ChunkAccess chunk) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Both worldgen heightmaps are fed every block placed, so they match the filled chunk.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        // bottom and top are the overlap of the chunk's and the planet's vertical ranges, both
        // inclusive, so only that slice is built.
        int bottom = Math.max(chunk.getMinY(), planet.minY());
        int top = Math.min(chunk.getMinY() + chunk.getHeight(), planet.minY() + planet.height()) - 1;
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = minX + lx;
                int z = minZ + lz;
                // One array is built per x, z column and then copied in; index i is height bottom
                // + i.
                BlockState[] column = classicColumn(planet, x, z, bottom, top - bottom + 1);
                // Air entries are skipped, so air is never written and the heightmaps see only the
                // blocks actually placed.
                for (int i = column.length - 1; i >= 0; i--) {
                    BlockState state = column[i];
                    if (state.isAir()) continue;
                    int y = bottom + i;
                    // The chunk is addressed with local x and z but world y.
                    chunk.setBlockState(cursor.set(lx, y, lz), state);
                    oceanFloor.update(lx, y, lz, state);
                    worldSurface.update(lx, y, lz, state);
                }
            }
        }
    }

    /** One Legacy or Continent column from {@code minY}, {@code height} blocks tall. */
    private BlockState[] classicColumn(PlanetModel planet, int x, int z, int minY, int height) {
        PlanetModel.Column c = planet.column(x, z);
        int ground = c.height();
        // This is how many blocks under the top the biome's cover reaches; rock deeper than that
        // never asks surface().
        int cover = TallTerrain.groundDepth(c.biome().surface);
        int sea = settings.seaLevel();
        boolean frozen = c.temperature() < PlanetModel.FROZEN;
        BlockState[] out = new BlockState[height];
        for (int i = 0; i < height; i++) {
            int y = minY + i;
            BlockState state;
            // Above the ground the only possible blocks are water, ice and air.
            if (y > ground) {
                // Water stands up to the sea line over sea and lake columns; a frozen sea is capped with ice.
                state = c.water() && y < sea ? (frozen && y == sea - 1 ? ICE : WATER) : AIR;
            } else if (y == PlanetModel.MIN_Y
                    || y <= PlanetModel.MIN_Y + 4 && planet.random(x, y, z) * 5 < PlanetModel.MIN_Y + 5 - y) {
                // Bedrock is solid at MIN_Y and thins over the next four layers. At MIN_Y + 1 a
                // draw under 0.8 places it, and at MIN_Y + 4 only a draw under 0.2 does.
                state = BEDROCK;
            } else if (planet.cave(x, y, z, ground)) {
                // Caves at or below LAVA_LEVEL fill with lava; higher caves stay open.
                state = y <= PlanetModel.LAVA_LEVEL ? LAVA : AIR;
            } else {
                // Depth counts down from the ground, with 0 as the top block.
                int depth = ground - y;
                BlockState surface = depth <= cover ? surface(c, depth, x, y, z) : null;
                // Where surface() gives null, or below the cover, the rock is deepslate below y =
                // 0 and stone from 0 up.
                state = surface != null ? surface : y < 0 ? DEEPSLATE : STONE;
            }
            out[i] = state;
        }
        return out;
    }

    @Override
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState state,
            StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager templates,
            ResourceKey<Level> level) {
        // With structures off, no starts are made in this chunk at all.
        if (!settings.structures()) {
            return;
        }
        super.createStructures(registries, state, structureManager, chunk, templates, level);
        if (model().isTall()) {
            // The base generator makes the starts first; TallStructures.veto then gets the chunk
            // on Tall worlds.
            TallStructures.veto(model(), registries, chunk);
        }
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // An airless world without structures has nothing to place; its features are adapted away.
        if (settings.profile().airless() && !settings.structures()) {
            return;
        }
        // An airless world with structures still decorates, so its structures get placed. Its
        // features were already adapted by the TallDecoration given to the constructor.
        super.applyBiomeDecoration(level, chunk, structureManager);
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
        // An airless world gets no native mobs during chunk generation.
        if (settings.profile().airless()) {
            return;
        }
        super.spawnOriginalMobs(region);
    }

    /** The mobs the biome at {@code pos} lets spawn there; none on an airless world. */
    public WeightedList<MobSpawnSettings.SpawnerData> getMobsAt(ServerLevel level, StructureManager structures,
            MobCategory category, BlockPos pos) {
        if (settings.profile().airless()) {
            // Returns an empty list rather than null, so callers can iterate it.
            return WeightedList.of();
        }
        // The biome is read from the live level at pos.
        return level.getBiome(pos).value().getMobSettings().getMobs(category);
    }

    // ---- queries -----------------------------------------------------------------------

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
            RandomState randomState) {
        PlanetModel planet = model();
        int ground;
        int water;
        if (planet.isTall()) {
            TallColumn c = planet.tallColumn(x, z);
            ground = c.ground();
            // This is the water surface, never below the ground; water level 64 over ground 50
            // gives 63.
            water = Math.max(ground, c.waterLevel() - 1);
        } else {
            PlanetModel.Column c = planet.column(x, z);
            ground = c.height();
            // Classic water stands up to seaLevel - 1, just as classicColumn fills y < sea. Dry
            // columns use their ground.
            water = c.water() ? Math.max(ground, settings.seaLevel() - 1) : ground;
        }
        // Heightmap types whose opaque test counts water take the water top; the others take the
        // ground.
        int top = type.isOpaque().test(WATER) ? water : ground;
        // Adding one gives the first block above the top, so ground 70 gives 71. The result is
        // clamped into the accessor's range.
        return Math.clamp(top + 1, heightAccessor.getMinY(), heightAccessor.getMinY() + heightAccessor.getHeight());
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor heightAccessor, RandomState randomState) {
        int minY = heightAccessor.getMinY();
        int height = heightAccessor.getHeight();
        // Uses the same column builders as generation, spanning the accessor's full height from
        // its minY.
        BlockState[] column = model().isTall()
                ? terrain().baseColumn(x, z, minY, height)
                : classicColumn(model(), x, z, minY, height);
        return new NoiseColumn(minY, column);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor heightAccessor) {
        return model().arrival()[1];
    }

    @Override
    public void addDebugScreenInfo(List<String> result, @Nullable RandomState randomState, BlockPos feetPos,
            @Nullable SamplerContext samplerContext) {
        PlanetModel planet = model();
        int x = feetPos.getX();
        int y = feetPos.getY();
        int z = feetPos.getZ();
        // Locale.ROOT keeps the number formatting the same whatever the player's locale is.
        result.add(String.format(Locale.ROOT, "Planet: %dx%d chunks, generation %d%s", settings.sizeX(),
                settings.sizeZ(), settings.generation(), overworld ? ", overworld" : ""));
        result.add("Planet biome: " + planet.biomeAt(x, y, z).id);
        // relief() may be null even on a Tall world, so it is checked before use.
        if (planet.isTall() && planet.relief() != null) {
            result.add(planet.relief().geology().describe(x, y, z));
        }
    }

    @Override
    public int getMinY() {
        // Calls model(), so asking for the vertical range builds the model if it is not built yet.
        return model().minY();
    }

    @Override
    public int getGenDepth() {
        return model().height();
    }

    @Override
    public int getSeaLevel() {
        return settings.seaLevel();
    }
}
