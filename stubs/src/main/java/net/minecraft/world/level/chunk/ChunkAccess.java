// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/** A chunk column of a level, cut into 16-block sections; the blocks themselves live in the level. */
public abstract class ChunkAccess implements IAttachmentHolder, net.minecraft.world.level.LevelHeightAccessor {
    protected final Level level;
    protected final ChunkPos chunkPos;
    private boolean lightCorrect;
    private boolean unsaved;

    protected ChunkAccess(Level level, ChunkPos pos) {
        this.level = level;
        this.chunkPos = pos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection own = ownSection(pos.getY());
        // Apart from sections a generator has put in, blocks are read from the level. The game's
        // chunks read their blocks from their own sections.
        return own != null ? own.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15) : level.getBlockState(inChunk(pos));
    }

    /** The section holding the height when a generator put one of its own into the chunk's array, else null. */
    private synchronized @org.jspecify.annotations.Nullable LevelChunkSection ownSection(int y) {
        if (sections == null || y < getMinY() || y > getMaxY()) return null;
        LevelChunkSection section = sections[getSectionIndex(y)];
        return section.states != null ? section : null;
    }

    /** The level position of a position in this chunk: x and z masked into the chunk, as the game's chunk reads them. */
    private BlockPos inChunk(BlockPos pos) {
        return new BlockPos(chunkPos.getMinBlockX() + (pos.getX() & 15), pos.getY(), chunkPos.getMinBlockZ() + (pos.getZ() & 15));
    }

    public int getSectionsCount() {
        return (level.getMaxY() - level.getMinY() + 1) >> 4;
    }

    public int getSectionIndex(int blockY) {
        return SectionPos.blockToSectionCoord(blockY) - SectionPos.blockToSectionCoord(level.getMinY());
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + SectionPos.blockToSectionCoord(level.getMinY());
    }

    public LevelChunkSection getSection(int index) {
        return getSections()[index];
    }

    /** The chunk's own sections, made on first use as views of the level's blocks. */
    private LevelChunkSection @org.jspecify.annotations.Nullable [] sections;

    /** The chunk's own array of sections: a section put into it is the chunk's section. */
    public synchronized LevelChunkSection[] getSections() {
        if (sections == null) {
            sections = new LevelChunkSection[getSectionsCount()];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new LevelChunkSection(level, SectionPos.of(chunkPos, getSectionYFromSectionIndex(i)));
            }
        }
        return sections;
    }

    /**
     * Lays the blocks of the sections a generator put into the chunk's array into the level, whose blocks the
     * chunk reads, and puts the level's view back in their place.
     */
    public synchronized void placeSections() {
        if (sections == null) return;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].states == null) continue;
            LevelChunkSection own = sections[i];
            sections[i] = new LevelChunkSection(level, SectionPos.of(chunkPos, getSectionYFromSectionIndex(i)));
            int y0 = getSectionYFromSectionIndex(i) << 4;
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        setBlockState(at.set(x, y0 + y, z), own.getBlockState(x, y, z));
        }
    }

    /** The y of the column's top block by the heightmap's rule (one below the bottom when none), x and z masked into this chunk. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Asks the level for the column height, where the game's chunk reads its own heightmap of
        // that type.
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    public boolean isLightCorrect() {
        return lightCorrect;
    }

    public void setLightCorrect(boolean correct) {
        this.lightCorrect = correct;
    }

    public void markUnsaved() {
        unsaved = true;
    }


    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getMaxY() {
        return level.getMaxY();
    }

    private final java.util.Map<Heightmap.Types, Heightmap> heightmaps = new java.util.EnumMap<>(Heightmap.Types.class);

    /** The chunk's heightmap of a type, made empty on first use. */
    public synchronized Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        // A heightmap made here is never primed, and setBlockState never updates it. The game's
        // chunks keep their heightmaps current as blocks change.
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    /** Sets a block of this chunk (in a section a generator put in, else in the level: x and z masked into the chunk, no shape updates) and gives back the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        LevelChunkSection own = ownSection(pos.getY());
        if (own != null) return own.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        BlockPos at = inChunk(pos);
        BlockState old = level.getBlockState(at);
        // Writes go through the level here, whereas the game's chunk writes into its own section
        // and heightmaps without calling the level.
        level.setBlock(at, state, net.minecraft.world.level.block.Block.UPDATE_CLIENTS | net.minecraft.world.level.block.Block.UPDATE_KNOWN_SHAPE);
        return old;
    }

    private java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> starts = new java.util.HashMap<>();

    /** The structures that start in this chunk. */
    public java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        return java.util.Collections.unmodifiableMap(starts);
    }

    public void setAllStarts(java.util.Map<net.minecraft.world.level.levelgen.structure.Structure,
            net.minecraft.world.level.levelgen.structure.StructureStart> starts) {
        this.starts = new java.util.HashMap<>(starts);
        markUnsaved();
    }

    public net.minecraft.world.level.levelgen.structure.@org.jspecify.annotations.Nullable StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return starts.get(structure);
    }

    private final it.unimi.dsi.fastutil.longs.LongOpenHashSet postProcessing = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();

    /** Marks a block to be updated once the chunk is in the world, as falling water is. */
    public void markPosForPostProcessing(BlockPos pos) {
        postProcessing.add(pos.asLong());
    }

    /** The chunk is in the world: each marked block is updated, a fluid there asking for its tick so it flows. */
    public void postProcessGeneration(net.minecraft.server.level.ServerLevel level) {
        for (long packed : postProcessing) {
            BlockPos pos = BlockPos.of(packed);
            net.minecraft.world.level.material.FluidState fluid = getBlockState(pos).getFluidState();
            // Only a fluid tick is scheduled here. The game ticks each marked fluid at once, and
            // it also refreshes the shape of each marked block that is not a liquid block from its
            // neighbours.
            if (!fluid.isEmpty()) level.scheduleTick(pos, fluid.getType(), fluid.getType().getTickDelay(level));
        }
        postProcessing.clear();
    }
}
