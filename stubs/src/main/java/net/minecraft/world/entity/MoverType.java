// Stand-in for Minecraft's net.minecraft.world.entity.MoverType
package net.minecraft.world.entity;

/** What is moving an entity: itself, a player's input, a piston, a shulker box or a shulker. */
public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
