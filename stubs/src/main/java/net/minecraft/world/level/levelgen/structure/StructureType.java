// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureType
package net.minecraft.world.level.levelgen.structure;

/** What kind of structure a structure is. */
public interface StructureType<S extends Structure> {
    StructureType<Structure> JIGSAW = new StructureType<>() { };
}
