// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece
package net.minecraft.world.level.levelgen.structure;

/** One piece of a structure, within its box. */
public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }
}
