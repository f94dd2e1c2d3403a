// Stand-in for Minecraft's net.minecraft.world.level.block.CandleCakeBlock
package net.minecraft.world.level.block;

/** A whole cake with a candle on it; it can be lit. */
public class CandleCakeBlock extends Block {
    public CandleCakeBlock(Properties properties) {
        super(properties);
    }
}
