// Stand-in for Minecraft's net.minecraft.nbt.StreamTagVisitor
package net.minecraft.nbt;

/** Visits a tag as it is read, picking what it needs. */
public interface StreamTagVisitor {
    /** Takes the whole tag that was read. */
    void visit(CompoundTag tag);
}
