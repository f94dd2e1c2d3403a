// Stand-in for Minecraft's net.minecraft.world.item.HangingSignItem
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;

/** One item for a hanging sign's ceiling and wall forms. */
public class HangingSignItem extends StandingAndWallBlockItem {
    public HangingSignItem(Block block, Block wallBlock, Item.Properties properties) {
        super(block, wallBlock, Direction.UP, properties);
    }
}
