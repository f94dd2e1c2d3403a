// Stand-in for Minecraft's net.minecraft.world.level.block.CauldronBlock
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** An empty cauldron: rain left to fall in it fills it with water now and then. */
public class CauldronBlock extends Block {
    public CauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public void handlePrecipitation(BlockState state, Level level, BlockPos pos, Biome.Precipitation precipitation) {
        // Snow is ignored here; Minecraft's empty cauldron also fills with powder snow when it
        // snows.
        if (precipitation == Biome.Precipitation.RAIN && level.getRandom().nextFloat() < 0.05F) {
            level.setBlockAndUpdate(pos, Blocks.WATER_CAULDRON.defaultBlockState());
        }
    }
}
