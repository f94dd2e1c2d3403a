// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.SerializableChunkData
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/** A saved chunk read into its parts: position, sections with light, and heightmaps. */
public record SerializableChunkData(ChunkPos chunkPos, List<SectionData> sectionData,
        Map<Heightmap.Types, long[]> heightmaps) {

    /** One saved section: its height, its blocks if any were saved, and its light. */
    public record SectionData(int y, @Nullable LevelChunkSection chunkSection, @Nullable DataLayer blockLight,
            @Nullable DataLayer skyLight) {
    }

    /**
     * Reads a saved chunk, or null when the tag has no position. The stand-in's tags hold no
     * packed arrays, so sections come back with their height alone.
     */
    public static @Nullable SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory containers,
            CompoundTag tag) {
        if (!tag.contains("xPos") || !tag.contains("zPos")) return null;
        ChunkPos pos = new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0));
        List<SectionData> sections = new ArrayList<>();
        ListTag list = tag.getList("sections").orElseGet(ListTag::new);
        for (Tag entry : list) {
            if (entry instanceof CompoundTag section && section.contains("Y")) {
                sections.add(new SectionData(section.getByteOr("Y", (byte) 0), null, null, null));
            }
        }
        // Heightmaps always come back empty, where Minecraft's parse reads them from the tag.
        return new SerializableChunkData(pos, sections, new EnumMap<>(Heightmap.Types.class));
    }
}
