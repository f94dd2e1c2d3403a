package com.melnevex.portals.distant;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jspecify.annotations.Nullable;

/** Turns a chunk read from disk into a client packet, off the server thread. */
final class DistantRead {
    /**
     * Computed once on first use; a race only means two threads compute the same string.
     */
    private static volatile @Nullable String fullStatus;

    private DistantRead() {
    }

    /**
     * Builds the packet for a saved chunk, addressed at (x, z).
     *
     * <p>Null when the chunk is absent, from another data version, not full, or unparseable: the
     * caller retries it later.
     */
    static @Nullable ClientboundLevelChunkWithLightPacket packet(ServerLevel level, Optional<CompoundTag> saved, int x, int z) {
        if (saved.isEmpty()) return null;
        CompoundTag tag = saved.get();
        // Read off disk, so it may not be ours: only chunks saved by this game version are used.
        if (NbtUtils.getDataVersion(tag, -1) != SharedConstants.getCurrentVersion().dataVersion().version()) return null;
        // Only finished chunks.
        String full = fullStatus;
        if (full == null) {
            fullStatus = full = BuiltInRegistries.CHUNK_STATUS.getKey(ChunkStatus.FULL).toString();
        }
        // A missing Status reads as "", which never equals the full key.
        if (!full.equals(tag.getStringOr("Status", ""))) return null;
        SerializableChunkData data = SerializableChunkData.parse(level, level.palettedContainerFactory(), tag);
        if (data == null) return null;

        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        List<SerializableChunkData.SectionData> byY = new ArrayList<>(data.sectionData());
        // Sorted by Y so light data is added bottom to top, matching the order of the mask bits.
        byY.sort(Comparator.comparingInt(SerializableChunkData.SectionData::y));
        for (SerializableChunkData.SectionData section : byY) {
            // Sections without block data stay null in the array.
            if (section.chunkSection() != null) sections[level.getSectionIndexFromSectionY(section.y())] = section.chunkSection();
        }

        // A throwaway chunk, built only to encode the packet.
        LevelChunk chunk = new LevelChunk(level, data.chunkPos(), UpgradeData.EMPTY,
                new LevelChunkTicks(), new LevelChunkTicks(), 0L, sections, null, null);
        for (Map.Entry<Heightmap.Types, long[]> map : data.heightmaps().entrySet()) {
            // Only the heightmaps the client uses.
            if (map.getKey().sendToClient()) chunk.setHeightmap(map.getKey(), map.getValue());
        }
        return new ClientboundLevelChunkWithLightPacket(x, z, new ClientboundLevelChunkPacketData(chunk), light(level, byY));
    }

    /**
     * The saved light, as the client expects it.
     *
     * <p>Keyed by section Y, not array index: light sections reach one past the world on each side,
     * so index 0 is one below the lowest section.
     */
    static ClientboundLightUpdatePacketData light(ServerLevel level, List<SerializableChunkData.SectionData> byY) {
        ClientboundLightUpdatePacketData light =
                new ClientboundLightUpdatePacketData(new BitSet(), new BitSet(), new BitSet(), new BitSet(), new ArrayList<>(), new ArrayList<>());
        int minLightSection = level.getMinSectionY() - 1;
        int count = level.getSectionsCount() + 2;
        for (SerializableChunkData.SectionData section : byY) {
            // Example: min section Y -4 gives minLightSection -5, so section Y -5 is index 0 and
            // section -4 is index 1.
            int index = section.y() - minLightSection;
            // Sections outside the light range are skipped, as they have no bit in the masks.
            if (index < 0 || index >= count) continue;
            layer(section.skyLight(), index, light.skyYMask(), light.emptySkyYMask(), light.skyUpdates());
            layer(section.blockLight(), index, light.blockYMask(), light.emptyBlockYMask(), light.blockUpdates());
        }
        return light;
    }

    private static void layer(@Nullable DataLayer data, int index, BitSet mask, BitSet emptyMask, List<byte[]> updates) {
        if (data == null) return;
        // Empty layers set only the empty mask and add no data; non-empty ones set the mask and
        // add one array, so updates stay in step with the set bits.
        if (data.isEmpty()) emptyMask.set(index);
        else {
            mask.set(index);
            // A copy is sent, so the packet does not share the parsed layer's array.
            updates.add(data.copy().getData());
        }
    }
}
