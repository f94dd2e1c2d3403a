// Stand-in for Minecraft's net.minecraft.nbt.Tag
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/** One value of a saved tree: a number, a string, a list or a compound. */
public interface Tag {
    /** The type byte of a compound in the binary layout. */
    byte TAG_COMPOUND = 10;

    Tag copy();

    /** This tag's type byte in the binary layout (see {@link NbtIo}). */
    default byte getId() { return NbtIo.typeOf(this); }

    /** Writes this tag's payload, without its type byte or a name, in the binary layout. */
    default void write(DataOutput out) throws IOException { NbtIo.writePayload(this, out); }

    default Optional<String> asString() { return Optional.empty(); }

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<CompoundTag> asCompound() { return Optional.empty(); }

    default Optional<ListTag> asList() { return Optional.empty(); }
}
