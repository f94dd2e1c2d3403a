// Stand-in for Minecraft's net.minecraft.world.item.StandingAndWallBlockItem
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/** One item for a block with a standing form and a wall form, such as a sign or torch. */
public class StandingAndWallBlockItem extends BlockItem {
    public StandingAndWallBlockItem(Block block, Block wallBlock, Direction attachmentDirection, Item.Properties properties) {
        // The wall block and direction are ignored, so only the standing form is placed, unlike
        // the game's item.
        super(block, properties);
    }
}
