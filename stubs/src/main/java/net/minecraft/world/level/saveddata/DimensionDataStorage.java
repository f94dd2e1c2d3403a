// Stand-in for Minecraft's net.minecraft.world.level.saveddata.DimensionDataStorage
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The saved data of one level, by id; held in memory. */
public class DimensionDataStorage extends net.minecraft.world.level.storage.SavedDataStorage {
    private final Map<Identifier, SavedData> data = new HashMap<>();
    /** The level this storage belongs to, handed to data made and saved knowing their level. */
    private final net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel level;

    public DimensionDataStorage(net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel level) {
        this.level = level;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T held = get(type);
        if (held != null) return held;
        types.put(type.id(), type);
        return (T) data.computeIfAbsent(type.id(), id -> type.levelConstructor().apply(level));
    }

    /** The data held, else read from its file in the folder (a save of an earlier run), else null. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        T held = (T) data.get(type.id());
        java.nio.file.Path file = held != null ? null : folder().map(f -> type.id().withSuffix(".dat").resolveAgainst(f)).orElse(null);
        if (file == null || !java.nio.file.Files.exists(file)) return held;
        try {
            net.minecraft.nbt.Tag saved = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).get("data");
            // Parsed without data fixing, unlike Minecraft's storage, which upgrades older saves
            // through its DataFixer before parsing.
            held = type.codecFactory().create(level).parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).getOrThrow();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("could not read " + type.id(), e);
        }
        set(type, held);
        return held;
    }

    /** The folder set, else the data folder of the level's own storage folder in the world's save. */
    private java.util.Optional<java.nio.file.Path> folder() {
        if (folder == null && level != null) {
            folder = net.minecraft.world.level.dimension.DimensionType.getStorageFolder(level.dimension(),
                    level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)).resolve("data");
        }
        return java.util.Optional.ofNullable(folder);
    }

    private java.nio.file.@org.jspecify.annotations.Nullable Path folder;

    /** Saves go to this folder, one {@code <namespace>/<path>.dat} file per type. */
    public void useFolder(java.nio.file.Path folder) {
        this.folder = folder;
    }

    @Override
    public <T extends SavedData> void set(SavedDataType<T> type, T value) {
        data.put(type.id(), value);
        types.put(type.id(), type);
    }

    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        java.nio.file.Path folder = folder().orElse(null);
        if (folder == null) return;
        // Every held entry is written whether dirty or not, and dirty flags are left unchanged,
        // unlike Minecraft's storage, which saves only dirty data and then clears the flag.
        for (Map.Entry<Identifier, SavedData> entry : data.entrySet()) {
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) types.get(entry.getKey());
            if (type == null) continue;
            net.minecraft.nbt.Tag encoded = type.codecFactory().create(level).encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, entry.getValue()).getOrThrow();
            net.minecraft.nbt.CompoundTag file = new net.minecraft.nbt.CompoundTag();
            file.put("data", encoded);
            file.putInt("DataVersion", net.minecraft.SharedConstants.getCurrentVersion().dataVersion().version());
            try {
                net.minecraft.nbt.NbtIo.writeCompressed(file, entry.getKey().withSuffix(".dat").resolveAgainst(folder));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("could not save " + entry.getKey(), e);
            }
        }
    }
}
