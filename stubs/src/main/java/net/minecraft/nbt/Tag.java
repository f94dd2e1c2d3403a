// Stand-in for Minecraft's net.minecraft.nbt.Tag
package net.minecraft.nbt;

import java.util.Optional;

/** One value of a saved tree: a number, a string, a list or a compound. */
public interface Tag {
    Tag copy();

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }

    default Optional<ListTag> asList() { return Optional.empty(); }
}
