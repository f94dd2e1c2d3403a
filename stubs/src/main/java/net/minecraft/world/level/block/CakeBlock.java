// Stand-in for Minecraft's net.minecraft.world.level.block.CakeBlock
package net.minecraft.world.level.block;

/** A cake, eaten a slice at a time. */
public class CakeBlock extends Block {
    public CakeBlock(Properties properties) {
        super(properties);
    }
}
