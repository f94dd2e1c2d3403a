// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCopy
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.jspecify.annotations.Nullable;

/** A copy of one section's blocks, taken on the main thread for meshing off it; null when the section is empty. */
public class SectionCopy {
    private final @Nullable PalettedContainer<BlockState> section;

    public SectionCopy(@Nullable PalettedContainer<BlockState> section) {
        this.section = section;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return section == null ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState() : section.get(x, y, z);
    }
}
