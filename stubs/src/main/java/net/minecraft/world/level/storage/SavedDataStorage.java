// Stand-in for Minecraft's net.minecraft.world.level.storage.SavedDataStorage
package net.minecraft.world.level.storage;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Saved data by type, held in memory and written to the world's data folder on save. */
public abstract class SavedDataStorage {
    public abstract <T extends SavedData> @Nullable T get(SavedDataType<T> type);

    /** Holds the data under its type, replacing what was there. */
    public abstract <T extends SavedData> void set(SavedDataType<T> type, T data);

    /** Writes every held entry out and waits until the files are written. */
    public abstract void saveAndJoin();
}
