// Stand-in for Minecraft's net.minecraft.nbt.NumericTag
package net.minecraft.nbt;

import java.util.Optional;

/** A number, kept in the width it was written with. */
public record NumericTag(Number value) implements Tag {
    @Override public Tag copy() { return this; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }

    @Override public String toString() { return String.valueOf(value); }
}
