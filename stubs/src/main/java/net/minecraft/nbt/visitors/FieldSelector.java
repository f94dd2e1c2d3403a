// Stand-in for Minecraft's net.minecraft.nbt.visitors.FieldSelector
package net.minecraft.nbt.visitors;

import net.minecraft.nbt.TagType;

/** A field to pick out of a compound tag by its name and kind. */
public record FieldSelector(TagType<?> type, String name) {
}
