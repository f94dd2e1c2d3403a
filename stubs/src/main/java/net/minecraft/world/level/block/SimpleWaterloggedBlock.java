// Stand-in for Minecraft's net.minecraft.world.level.block.SimpleWaterloggedBlock
package net.minecraft.world.level.block;

/** A block that can stand in water, holding it in its {@code waterlogged} state. */
public interface SimpleWaterloggedBlock {
}
