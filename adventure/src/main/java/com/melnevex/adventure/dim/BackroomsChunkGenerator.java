/*
 * Generates a stacked indoor maze world with no natural terrain. buildTerrain visits every column
 * of a chunk and, for each level from 0 up to the highest that fits, paints a subfloor, then a
 * wall, pillar or room column, then a ceiling with lamps and hangers. Each column on each level
 * first asks BackroomsLayout whether it belongs to a stairwell or an elevator car, and those take
 * over the whole column. Otherwise zone, wall, pillar, light and wet-carpet choices come from hash
 * tests on x and z alone, so that part of the layout repeats on every level. Every write goes
 * through set, which clips to the chunk's height and keeps the two worldgen heightmaps in step,
 * while biomes, structures, decoration and surface queries are fixed or disabled.
 */
package com.melnevex.adventure.dim;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.jspecify.annotations.Nullable;

/**
 * Holds no state apart from the biome; the painting helpers are static and take everything they
 * need as arguments.
 */
public final class BackroomsChunkGenerator extends ChunkGenerator {

    /**
     * Key of the only biome this generator uses; the codec resolves it from the registry instead
     * of reading it from saved data.
     */
    public static final ResourceKey<Biome> LEVEL_0_BIOME = ResourceKey.create(
            Registries.BIOME, Identifier.fromNamespaceAndPath("melnevex_adventure", "level_0"));

    /**
     * The single entry looks the level_0 biome up through RegistryOps, so decoding needs registry
     * access and the saved form carries no fields of its own.
     */
    public static final MapCodec<BackroomsChunkGenerator> CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    RegistryOps.retrieveElement(LEVEL_0_BIOME)
            ).apply(instance, BackroomsChunkGenerator::new));

    /**
     * Reference height for level 0: maxLevel, the debug floor number, getBaseHeight and the spawn
     * point are all measured from it.
     */
    public static final int BASE_FLOOR_Y = 16;
    /**
     * Vertical spacing used by maxLevel and the debug readout, and the height a stair foot climbs,
     * from fy+1 up to fy+PITCH-1.
     */
    public static final int PITCH = 8;
    /**
     * Rooms span fy+1 to fy+1+ROOM_HEIGHT, with the top block being the ceiling; at 4 that is
     * carpet, three air blocks, then the ceiling at fy+5.
     */
    public static final int ROOM_HEIGHT = 4;
    /**
     * Edge length of the square supercell that zoneAt assigns one zone to.
     */
    public static final int SUPER = 48;
    public static final int STAIR_STRIDE = 32;
    public static final int ELEVATOR_STRIDE = 96;
    public static final int ELEVATOR_OFFSET = 36;
    /**
     * Car footprint per side; paintElevatorCell treats local 0 and ELEVATOR_SIZE-1 as shell, which
     * leaves a 3x3 interior at size 5.
     */
    public static final int ELEVATOR_SIZE = 5;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState PUDDLE = Blocks.WATER.defaultBlockState();
    private static final BlockState COBWEB = Blocks.COBWEB.defaultBlockState();
    private static final BlockState IRON_CHAIN = Blocks.IRON_CHAIN.defaultBlockState();
    private static final BlockState CAR_WALL = Blocks.IRON_BLOCK.defaultBlockState();
    private static final BlockState CAR_FLOOR = Blocks.POLISHED_ANDESITE.defaultBlockState();

    /**
     * Values returned by getMinY and getGenDepth; painting itself uses the chunk's own height
     * range through maxLevel and set.
     */
    private static final int REPORTED_MIN_Y = 0;
    private static final int REPORTED_GEN_DEPTH = 256;

    private final Holder.Reference<Biome> biome;

    /**
     * Wraps the biome in a FixedBiomeSource, so every position reports this one biome.
     */
    public BackroomsChunkGenerator(Holder.Reference<Biome> biome) {
        super(new FixedBiomeSource(biome));
        this.biome = biome;
    }

    public Holder.Reference<Biome> biome() {
        return this.biome;
    }

    // ---- Layout API ----------------------------------------------------

    public static int floorY(int level) { return BackroomsLayout.floorY(level); }

    public static boolean hasElevator(int tileX, int tileZ, int level) {
        return BackroomsLayout.hasElevator(tileX, tileZ, level);
    }

    public static BlockPos elevatorCorner(int tileX, int tileZ, int level) {
        return BackroomsLayout.elevatorCorner(tileX, tileZ, level);
    }

    /**
     * Largest level for which BASE_FLOOR_Y + level*PITCH stays at or below top, where top keeps
     * PITCH+1 blocks under the height limit; negative results clamp to 0. Example: minY 0 and
     * height 256 give top 256-8-1 = 247 and (247-16)/8 = 28, so levels 0 to 28 are painted.
     */
    public static int maxLevel(LevelHeightAccessor height) {
        int top = height.getMinY() + height.getHeight() - PITCH - 1;
        return Math.max(0, (top - BASE_FLOOR_Y) / PITCH);
    }

    // ---- Structural generator boilerplate ------------------------------

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Builds structure state as for a flat world but from an empty stream of structure sets, so no
     * structure placement is computed whatever structureSets holds.
     */
    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets, RandomState randomState, long levelSeed) {
        return ChunkGeneratorStructureState.createForFlat(
                randomState, levelSeed, getOrigin(randomState), this.biomeSource, Stream.empty()
        );
    }

    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        // Deliberately empty: no trees, ores, features, or structures.
    }

    // ---- Terrain -------------------------------------------------------

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            BiomeManager biomeManager,
            @Nullable WorldGenRegion carverBiomeRegion,
            Set<Holder<Biome>> possibleBiomes
    ) {
        // One mutable position is shared by all writes below; each set call overwrites it before
        // use.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both worldgen heightmaps are fetched once and passed to every write, so set can update
        // them as each block lands.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);

        int chunkMinX = chunk.getPos().getMinBlockX();
        int chunkMinZ = chunk.getPos().getMinBlockZ();
        // Taken from the chunk's own height range, so a taller or shorter dimension gets more or
        // fewer levels.
        int maxLevel = maxLevel(chunk);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkMinX + lx;
                int z = chunkMinZ + lz;
                for (int level = 0; level <= maxLevel; level++) {
                    paintFloorColumn(chunk, pos, oceanFloor, worldSurface, lx, lz, x, z, level, maxLevel);
                }
            }
        }

        // All painting happens inline on the calling thread, so the future is already complete
        // when returned.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Chooses, in order, a stairwell cell, an elevator cell, or an ordinary room column that is
     * wall, pillar or open floor. Only the stair and elevator lookups depend on the level.
     */
    private static void paintFloorColumn(
            ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            Heightmap oceanFloor, Heightmap worldSurface,
            int lx, int lz, int x, int z, int level, int maxLevel
    ) {
        int fy = floorY(level);
        // With a floor at fy = 16 the ceiling sits at 21: subfloor 16, carpet 17, air 18 to 20.
        int ceilingY = fy + 1 + ROOM_HEIGHT;

        Zone zone = zoneAt(x, z);

        // Stairwell columns are owned wholesale by the stair pass.
        BackroomsLayout.StairCell stair = BackroomsLayout.stairCell(x, z, level, maxLevel);
        // Checked before the elevator lookup, so a stair cell wins if both would match.
        if (stair.kind() != BackroomsLayout.StairKind.NONE) {
            paintStairCell(chunk, pos, oceanFloor, worldSurface, lx, lz, fy, stair);
            return;
        }

        // Elevator columns are owned wholesale by the elevator pass.
        BackroomsLayout.ElevatorCell car = BackroomsLayout.elevatorCell(x, z, level);
        if (car != null) {
            paintElevatorCell(chunk, pos, oceanFloor, worldSurface, lx, lz, fy, car);
            return;
        }

        // Apron columns are forced open: they suppress walls, pillars, cobwebs and chains, but
        // still get carpet, puddles and lights.
        boolean open = BackroomsLayout.inStairApron(x, z) || BackroomsLayout.inElevatorApron(x, z);
        boolean wall = !open && isWall(zone, x, z);
        boolean pillar = !open && isPillar(zone, x, z);
        boolean wet = isWet(x, z);
        // A puddle needs both a wet tile and a puddle hash hit, and replaces the carpet block
        // rather than the air above it.
        boolean puddle = wet && isPuddle(x, z) && !wall && !pillar;

        // Subfloor.
        set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());

        // A wall or pillar fills from carpet height through the ceiling block and returns, so it
        // gets no carpet, lamp or hanger. Pillars always use plain wallpaper, while walls are
        // stained wherever isStainedWall hits.
        if (wall || pillar) {
            BlockState solid = pillar
                    ? BackroomsContent.wallpaper(false)
                    : BackroomsContent.wallpaper(isStainedWall(x, z));
            for (int y = fy + 1; y <= ceilingY; y++) {
                set(chunk, pos, oceanFloor, worldSurface, lx, y, lz, solid);
            }
            return;
        }

        // Carpet, or a standing-water puddle.
        if (puddle) {
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 1, lz, PUDDLE);
        } else {
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 1, lz, BackroomsContent.carpet(wet));
        }

        // Air column, with zone-flavored ceiling hangers kept out of the
        // stair and elevator aprons.
        for (int y = fy + 2; y < ceilingY; y++) {
            set(chunk, pos, oceanFloor, worldSurface, lx, y, lz, AIR);
        }
        // The hanger goes in the top air block, just under the ceiling. A cobweb wins over a chain
        // when both hashes hit, and cobwebs are limited to maze and dark zones while chains can
        // appear in any zone.
        if (!open && isCobweb(zone, x, z)) {
            set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY - 1, lz, COBWEB);
        } else if (!open && isChain(x, z)) {
            set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY - 1, lz, IRON_CHAIN);
        }

        // Lamp kinds map onto the three fluorescent states; a column with no lamp gets a plain
        // ceiling that may be stained.
        LightKind light = lightAt(zone, x, z);
        BlockState ceiling = switch (light) {
            case FULL -> BackroomsContent.fluorescentOn();
            case DIM -> BackroomsContent.fluorescentDim();
            case DEAD -> BackroomsContent.fluorescentOff();
            case NONE -> BackroomsContent.ceiling(isCeilingStain(x, z));
        };
        set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY, lz, ceiling);
    }

    // ---- Stair cells ---------------------------------------------------

    private static void paintStairCell(
            ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            Heightmap oceanFloor, Heightmap worldSurface,
            int lx, int lz, int fy, BackroomsLayout.StairCell stair
    ) {
        // These are the column's position inside the stairwell; x 0 and 3 are side walls, so the
        // walkable run is two blocks wide and climbs as sz grows.
        int sx = stair.localX();
        int sz = stair.localZ();
        BlockState wall = BackroomsContent.wallpaper(false);
        boolean side = sx == 0 || sx == 3;

        // A FOOT cell spans from this level's floor up to fy+PITCH-1, and columns at sz 7 and
        // beyond are solid.
        if (stair.kind() == BackroomsLayout.StairKind.FOOT) {
            set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());
            int top = fy + PITCH - 1;
            if (side || sz >= 7) {
                // Side walls and the walled end of the foot.
                fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 1, top, wall);
                return;
            }
            // One rising step per cell, solid below and air above.
            int step = fy + 1 + sz;
            // Step height is fy+1+sz. At sz 0 the stair sits on the carpet layer and the fill
            // below is empty because fromY > toY. At sz 6 it sits at fy+7 = top, with no air
            // above. The next height, fy+8, is the upper end's sz 7 stair when the level above has
            // its floor PITCH higher.
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 1, step - 1, wall);
            set(chunk, pos, oceanFloor, worldSurface, lx, step, lz,
                    BackroomsContent.stairsFacing(Direction.SOUTH));
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, step + 1, top, AIR);
            return;
        }

        // Upper end of the stairwell on this level.
        int ceilingY = fy + 1 + ROOM_HEIGHT;
        if (side || sz == 0) {
            // Side walls and the walled end.
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy, ceilingY - 1, wall);
            set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY, lz, BackroomsContent.ceiling(false));
            return;
        }
        // Cells sz 1 to 6 clear this level's floor block itself, leaving the shaft open so the
        // flight from below can rise through it.
        if (sz < 7) {
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy, ceilingY - 1, AIR);
        } else if (sz == 7) {
            // Last step, set into this level's floor.
            set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.stairsFacing(Direction.SOUTH));
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 1, ceilingY - 1, AIR);
        } else {
            set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 1, lz, BackroomsContent.carpet(false));
            // Past the last step the floor returns to ordinary subfloor and dry carpet.
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 2, ceilingY - 1, AIR);
        }
        // Lamps go only at sz 3 and 7 of the open run; side and sz 0 columns returned earlier with
        // a plain ceiling.
        boolean lamp = (sz == 3 || sz == 7);
        set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY, lz,
                lamp ? BackroomsContent.fluorescentOn() : BackroomsContent.ceiling(false));
    }

    // ---- Elevator cells -------------------------------------------------

    private static void paintElevatorCell(
            ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            Heightmap oceanFloor, Heightmap worldSurface,
            int lx, int lz, int fy, BackroomsLayout.ElevatorCell car
    ) {
        // ex and ez are the column's position in the car, from 0 to ELEVATOR_SIZE-1; the outer
        // ring is the shell.
        int ex = car.localX();
        int ez = car.localZ();
        int ceilingY = fy + 1 + ROOM_HEIGHT;
        boolean shell = ex == 0 || ez == 0 || ex == ELEVATOR_SIZE - 1 || ez == ELEVATOR_SIZE - 1;
        // The interior has a lowered ceiling: air only up to fy+3, then the lamp or an iron block
        // at fy+4, and a second iron layer at the usual ceiling height.
        if (!shell) {
            // Car interior: floor, three blocks of headroom, lamp in the center.
            set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, CAR_FLOOR);
            fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 1, fy + 3, AIR);
            boolean lamp = (ex == 2 && ez == 2);
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 4, lz,
                    lamp ? BackroomsContent.fluorescentOn() : CAR_WALL);
            set(chunk, pos, oceanFloor, worldSurface, lx, ceilingY, lz, CAR_WALL);
            return;
        }

        set(chunk, pos, oceanFloor, worldSurface, lx, fy, lz, BackroomsContent.subfloor());
        // Shell columns start as solid iron from carpet height to the ceiling; the door and the
        // panel then overwrite single blocks.
        fill(chunk, pos, oceanFloor, worldSurface, lx, lz, fy + 1, ceilingY, CAR_WALL);
        // The door replaces the blocks at fy+1 and fy+2 only; the iron above it stays.
        if (ex == 2 && ez == 0) {
            // North wall center: the door, standing open.
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 1, lz, door(DoubleBlockHalf.LOWER));
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 2, lz, door(DoubleBlockHalf.UPPER));
        } else if (ex == 2 && ez == ELEVATOR_SIZE - 1) {
            // South wall center: the floor-buttons panel.
            set(chunk, pos, oceanFloor, worldSurface, lx, fy + 2, lz, BackroomsContent.elevatorPanel());
        }
    }

    /**
     * Builds one half of a south-facing iron door with OPEN set; the caller places both halves
     * with matching properties.
     */
    private static BlockState door(DoubleBlockHalf half) {
        return Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, half)
                .setValue(DoorBlock.OPEN, true);
    }

    // ---- Zones ---------------------------------------------------------

    enum Zone { MAZE, HALLS, PLAZA, DARK }

    /**
     * NONE means no lamp in this column; FULL, DIM and DEAD select the fluorescent state.
     */
    enum LightKind { NONE, FULL, DIM, DEAD }

    /** Zones vary per 48-block supercell. */
    static Zone zoneAt(int x, int z) {
        // floorDiv keeps negative coordinates in the right supercell: x = -1 belongs to supercell
        // -1, not 0.
        int sx = Math.floorDiv(x, SUPER);
        int sz = Math.floorDiv(z, SUPER);
        // Only the low three bits are used: 0 to 2 give MAZE, 3 and 4 HALLS, 5 PLAZA, and 6 and 7
        // DARK.
        int lane = (int) (BackroomsLayout.mix(sx, sz, 11) & 7L);
        if (lane <= 2) return Zone.MAZE;
        if (lane <= 4) return Zone.HALLS;
        if (lane <= 5) return Zone.PLAZA;
        return Zone.DARK;
    }

    /**
     * DARK reuses the maze pattern with smaller cells (6 instead of 8) and fewer doorways
     * (threshold 4 of 8 instead of 5 of 8).
     */
    static boolean isWall(Zone zone, int x, int z) {
        return switch (zone) {
            case MAZE -> mazeWall(x, z, 8, 0.62);
            case HALLS -> hallsWall(x, z);
            case PLAZA -> plazaWall(x, z);
            case DARK -> mazeWall(x, z, 6, 0.45);
        };
    }

    /** Axis-aligned maze walls on a grid; openings are doorways per cell edge. */
    static boolean mazeWall(int x, int z, int cell, double openChance) {
        // Walls run along multiples of cell in x and z, and intersections are always solid. A wall
        // on an x line (mx == 0) is tested with axis 0 and position mz, and a wall on a z line
        // with axis 1 and position mx, so the two directions roll their doorways independently.
        int mx = Math.floorMod(x, cell);
        int mz = Math.floorMod(z, cell);
        if (mx != 0 && mz != 0) return false;
        if (mx == 0 && mz == 0) return true;
        if (mx == 0) return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 0, mz, cell, openChance);
        return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 1, mx, cell, openChance);
    }

    /** Open halls on a grid, with walled rooms between the hall lines. */
    static boolean hallsWall(int x, int z) {
        // Each 14-block grid square has a 3-wide hall band on its low-x and low-z sides (mx or mz
        // below 3), and an 11x11 room fills the rest.
        final int grid = 14;
        final int hall = 3; // local coordinate < hall == hall span
        int mx = Math.floorMod(x, grid);
        int mz = Math.floorMod(z, grid);
        if (mx >= hall && mz >= hall) {
            // Inside a room: only its edges are walls.
            int rx = mx - hall;
            int rz = mz - hall;
            int room = grid - hall;
            // Corners fall into the rx branch with along 0 or 10, and doorway never opens those,
            // so corners stay solid.
            boolean onEdge = rx == 0 || rz == 0 || rx == room - 1 || rz == room - 1;
            if (!onEdge) return false;
            // Walls along the room edges, with doorway gaps.
            if (rx == 0 || rx == room - 1) {
                // Both x-facing edges of a room share one doorway roll (same cell, axis 2), so a
                // door on the west edge has a matching door at the same rz on the east edge; the
                // z-facing pair on axis 3 works the same way.
                return !doorway(Math.floorDiv(x, grid), Math.floorDiv(z, grid), 2, rz, room, 0.7);
            }
            return !doorway(Math.floorDiv(x, grid), Math.floorDiv(z, grid), 3, rx, room, 0.7);
        }
        // On a hall line: always open.
        return false;
    }

    /** Wide-spaced grid lines: pillar field in big open space. */
    static boolean plazaWall(int x, int z) {
        // Same lattice scheme as mazeWall, with 24-block cells and axes 4 and 5; openChance 0.85
        // rounds to a threshold of 7, so seven of the eight hash values open a gap.
        int cell = 24;
        int mx = Math.floorMod(x, cell);
        int mz = Math.floorMod(z, cell);
        if (mx != 0 && mz != 0) return false;
        if (mx == 0 && mz == 0) return true;
        if (mx == 0) return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 4, mz, cell, 0.85);
        return !doorway(Math.floorDiv(x, cell), Math.floorDiv(z, cell), 5, mx, cell, 0.85);
    }

    /** Open decorative pillars, only where the space is clearly walkable. */
    static boolean isPillar(Zone zone, int x, int z) {
        // Pillars sit at offset step/2 in both axes: every 8 blocks at offset 4 in plazas, clear
        // of the wall lines at multiples of 24, and once per 14-block square at offset 7 in halls,
        // inside the room area.
        if (zone != Zone.PLAZA && zone != Zone.HALLS) return false;
        int step = zone == Zone.PLAZA ? 8 : 14;
        int mx = Math.floorMod(x, step);
        int mz = Math.floorMod(z, step);
        if (mx != step / 2 || mz != step / 2) return false;
        if (zone == Zone.HALLS) {
            // Never on a hall segment (keeps the hallway clear).
            int hx = Math.floorMod(x, 14);
            int hz = Math.floorMod(z, 14);
            if (hx < 3 || hz < 3) return false;
        }
        return true;
    }

    /**
     * Whether the cell-edge opening {@code along} on lattice {@code axis} of
     * cell ({@code cellX}, {@code cellZ}) is a doorway.
     */
    static boolean doorway(int cellX, int cellZ, int axis, int along, int cell, double openChance) {
        // Positions 0, 1 and cell-1 never open, so every lattice edge keeps solid ends next to its
        // intersections.
        if (along <= 1 || along >= cell - 1) return false; // Corners never open.
        int mid = cell / 2;
        long n = BackroomsLayout.mix(cellX, cellZ, axis + 40);
        // For a non-negative hash, shift is -1, 0 or 1 and moves a two-block opening (a-1 and a)
        // around the middle; with cell 8 that gives 2-3, 3-4 or 4-5. With cell 6, a = 2 would
        // include position 1, which is rejected above, leaving a one-block gap at 2.
        int shift = (int) (n % 3L) - 1;
        int a = mid + shift;
        if (along != a && along != a - 1) return false;
        // openChance becomes a rounded count out of 8 (0.62 → 5, 0.45 → 4, 0.7 → 6, 0.85 → 7), and
        // the opening exists when a second hash's low three bits fall below it. Position and
        // presence use different salts, axis+40 and axis+90, so they vary independently.
        int threshold = (int) Math.round(openChance * 8.0);
        return (BackroomsLayout.mix(cellX, cellZ, axis + 90) & 7L) < threshold;
    }

    static LightKind lightAt(Zone zone, int x, int z) {
        // Outside halls, lamps sit where x and z modulo spacing both equal spacing/2: offset 4 of
        // 8 in mazes (the maze cell centres), 2 of 5 in plazas, and 5 of 10 in dark zones.
        int spacing = switch (zone) {
            case MAZE -> 8;
            case HALLS -> 3;
            case PLAZA -> 5;
            case DARK -> 10;
        };
        if (zone == Zone.HALLS) {
            // Strip lights along the hall lines, plus a lamp grid inside rooms.
            int mx = Math.floorMod(x, 14);
            int mz = Math.floorMod(z, 14);
            // Column 1 of the 3-wide hall band is its centre line, and strip lamps sit every third
            // block along it.
            boolean hallStrip = (mx == 1 && Math.floorMod(z, 3) == 0)
                    || (mz == 1 && Math.floorMod(x, 3) == 0);
            if (hallStrip) return lightCondition(x, z, 0.12, 0.08);
            // Room lamps use spacing 3 at offset 1 and are limited to the room area, where mx and
            // mz are at least 3.
            if (Math.floorMod(x, spacing) == spacing / 2
                    && Math.floorMod(z, spacing) == spacing / 2
                    && (mx >= 3 && mz >= 3)) {
                return lightCondition(x, z, 0.20, 0.10);
            }
            return LightKind.NONE;
        }
        if (Math.floorMod(x, spacing) != spacing / 2 || Math.floorMod(z, spacing) != spacing / 2) {
            return LightKind.NONE;
        }
        double deadRate = zone == Zone.DARK ? 0.55 : (zone == Zone.MAZE ? 0.18 : 0.10);
        double dimRate = zone == Zone.DARK ? 0.25 : 0.12;
        return lightCondition(x, z, deadRate, dimRate);
    }

    /**
     * Buckets the low eight bits of a position hash: below dead gives DEAD, below dead+dim gives
     * DIM, and the rest give FULL. For DARK, dead = (int)(0.55*256) = 140 and dim = 140 + 64 =
     * 204, so 0-139 are dead, 140-203 dim and 204-255 full. The salt is fixed at 55, so a given
     * x,z lands in the same bucket on every level.
     */
    static LightKind lightCondition(int x, int z, double deadRate, double dimRate) {
        long n = BackroomsLayout.mix(x, z, 55) & 0xFFL;
        int dead = (int) (deadRate * 256.0);
        int dim = dead + (int) (dimRate * 256.0);
        if (n < dead) return LightKind.DEAD;
        if (n < dim) return LightKind.DIM;
        return LightKind.FULL;
    }

    /**
     * x >> 2 and z >> 2 floor-divide by 4, negatives included, so patches align to one 4x4 grid. A
     * patch is wet for two of the eight low-bit values, and any single tile also for one value in
     * 32.
     */
    static boolean isWet(int x, int z) {
        // Wet carpet runs in coarse 4x4 patches plus scattered spots.
        return ((BackroomsLayout.mix(x >> 2, z >> 2, 120) & 7L) <= 1L)
                || ((BackroomsLayout.mix(x, z, 121) & 31L) == 0L);
    }

    static boolean isPuddle(int x, int z) {
        return (BackroomsLayout.mix(x, z, 130) & 15L) == 0L; // ~6% of wet tiles hold a puddle
    }

    /**
     * Ceiling stains and stained walls each hit one of the eight low-bit values, with separate
     * salts so the two do not coincide.
     */
    static boolean isCeilingStain(int x, int z) {
        return (BackroomsLayout.mix(x, z, 140) & 7L) == 0L;
    }

    static boolean isStainedWall(int x, int z) {
        return (BackroomsLayout.mix(x, z, 145) & 7L) == 0L;
    }

    /**
     * Cobwebs appear only in dark and maze zones, for one of the 64 low-bit values.
     */
    static boolean isCobweb(Zone zone, int x, int z) {
        if (zone != Zone.DARK && zone != Zone.MAZE) return false;
        return (BackroomsLayout.mix(x, z, 150) & 63L) == 0L;
    }

    static boolean isChain(int x, int z) {
        return (BackroomsLayout.mix(x, z, 160) & 127L) == 0L;
    }

    // ---- Helpers -------------------------------------------------------

    private static void set(
            ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            Heightmap oceanFloor, Heightmap worldSurface,
            int lx, int y, int lz, BlockState state
    ) {
        // Writes outside the chunk's vertical range are dropped silently, so upper levels or stair
        // feet that run past the top are clipped instead of failing.
        if (y < chunk.getMinY() || y >= chunk.getMinY() + chunk.getHeight()) return;
        chunk.setBlockState(pos.set(lx, y, lz), state);
        // Each placed block, air included, is fed to both heightmaps at once, so they track
        // whatever was written last in the column.
        oceanFloor.update(lx, y, lz, state);
        worldSurface.update(lx, y, lz, state);
    }

    private static void fill(
            ChunkAccess chunk, BlockPos.MutableBlockPos pos,
            Heightmap oceanFloor, Heightmap worldSurface,
            int lx, int lz, int fromY, int toY, BlockState state
    ) {
        // Inclusive at both ends; when fromY > toY nothing is placed, which the first foot step
        // relies on.
        for (int y = fromY; y <= toY; y++) {
            set(chunk, pos, oceanFloor, worldSurface, lx, y, lz, state);
        }
    }

    // ---- Surface queries ------------------------------------------------

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        // A constant BASE_FLOOR_Y + 2 for every column and heightmap type, whatever was painted
        // there.
        return BASE_FLOOR_Y + 2;
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        // An all-air column sized to the accessor's range, so base-column queries see no solid
        // blocks regardless of the painted rooms.
        BlockState[] states = new BlockState[height.getHeight()];
        for (int i = 0; i < states.length; i++) states[i] = AIR;
        return new NoiseColumn(height.getMinY(), states);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor height) {
        // Feet height on the first level's carpet.
        return BASE_FLOOR_Y + 2;
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion worldGenRegion) {
        // No mob or spawner seeding.
    }

    @Override
    public void addDebugScreenInfo(List<String> result, RandomState random, BlockPos feetPos, SamplerContext sampler) {
        // Floor number from feet Y: y 40 gives (40-16)/8 = 3, and anything below BASE_FLOOR_Y
        // clamps to 0. The zone name is shown in lowercase.
        int level = Math.max(0, (feetPos.getY() - BASE_FLOOR_Y) / PITCH);
        result.add("Hard Hoof Backrooms floor " + level + " [" + zoneAt(feetPos.getX(), feetPos.getZ()).name().toLowerCase() + "]");
    }

    @Override
    public int getMinY() {
        return REPORTED_MIN_Y;
    }

    @Override
    public int getGenDepth() {
        return REPORTED_GEN_DEPTH;
    }

    @Override
    public int getSeaLevel() {
        // Reported as BASE_FLOOR_Y; painted water comes only from the puddle tests.
        return BASE_FLOOR_Y;
    }

    /** Feet position of the spawn point on level 0. */
    public static BlockPos spawnFeet() {
        // Column (1, 1) at feet height BASE_FLOOR_Y + 2, the same height getSpawnHeight returns.
        return new BlockPos(1, BASE_FLOOR_Y + 2, 1);
    }
}
