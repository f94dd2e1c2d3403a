// Stand-in for Minecraft's net.minecraft.nbt.StringTag
package net.minecraft.nbt;

import java.util.Optional;

/** A string. */
public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = TagType.named("STRING");

    @Override public Tag copy() { return this; }

    @Override public Optional<String> asString() { return Optional.of(value); }

    /**
     * Quotes the value without escaping, unlike Minecraft, which escapes quotes inside it.
     */
    @Override public String toString() { return '"' + value + '"'; }
}
