// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        // No useOn override here; Minecraft's bone meal grows the clicked crop, or underwater
        // plants, through useOn.
        super(properties);
    }

    /**
     * Uses one of {@code stack} on the block at {@code pos}: true when the block takes bone meal
     * (it grows on the server when the roll succeeds) and the stack shrinks by one.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BonemealableBlock block && block.isValidBonemealTarget(level, pos, state)) {
            if (level instanceof ServerLevel server) {
                if (block.isBonemealSuccess(level, level.getRandom(), pos, state)) {
                    block.performBonemeal(server, level.getRandom(), pos, state);
                }
                stack.shrink(1);
            }
            return true;
        }
        return false;
    }
}
