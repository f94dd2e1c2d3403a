// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils
package net.minecraft.nbt;

/** Helpers for saved tags. */
public final class NbtUtils {
    private NbtUtils() {
    }

    /** The data version a tag was saved with, or {@code fallback} when it has none. */
    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr("DataVersion", fallback);
    }
}
