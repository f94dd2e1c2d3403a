// Stand-in for Minecraft's net.minecraft.nbt.TagType
package net.minecraft.nbt;

/** The kind of a tag, by name. */
public interface TagType<T extends Tag> {
    String getName();

    /** A kind of tag with that name. */
    static <T extends Tag> TagType<T> named(String name) {
        return () -> name;
    }
}
