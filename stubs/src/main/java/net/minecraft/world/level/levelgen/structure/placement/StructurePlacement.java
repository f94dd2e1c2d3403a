// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.StructurePlacement
package net.minecraft.world.level.levelgen.structure.placement;

/** Where in the world a structure set may start. */
public abstract class StructurePlacement {
    protected final int salt;

    /**
     * Takes only the salt, unlike Minecraft's constructor, which also takes the offset, frequency
     * and exclusion zone.
     */
    protected StructurePlacement(int salt) {
        this.salt = salt;
    }

}
