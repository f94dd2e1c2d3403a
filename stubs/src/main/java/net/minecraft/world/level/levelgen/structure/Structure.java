// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure
package net.minecraft.world.level.levelgen.structure;

/** A kind of structure that generates in the world. */
public abstract class Structure {
    public abstract StructureType<?> type();
}
