// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag
package net.minecraft.nbt;

/** A tag holding a sequence of values (the array kinds of tag). */
public interface CollectionTag extends Tag {
}
