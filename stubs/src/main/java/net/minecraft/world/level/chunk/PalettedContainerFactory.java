// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainerFactory
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Makes the block containers of a level's sections. */
public final class PalettedContainerFactory {
}
