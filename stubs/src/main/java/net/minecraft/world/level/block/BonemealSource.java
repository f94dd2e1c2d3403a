// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealSource
package net.minecraft.world.level.block;

/** What applied bone meal to a block: a player's hand, a dispenser, or anything else. */
public enum BonemealSource {
    PLAYER,
    DISPENSER,
    OTHER,
    /** A player using something on the block. */
    INTERACTION
}
