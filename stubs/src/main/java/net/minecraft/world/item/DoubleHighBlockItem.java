// Stand-in for Minecraft's net.minecraft.world.item.DoubleHighBlockItem
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item of a two-block-high block such as a door, placing both halves. */
public class DoubleHighBlockItem extends BlockItem {
    /**
     * There is no placeBlock override here; Minecraft's version first clears the block above.
     */
    public DoubleHighBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
