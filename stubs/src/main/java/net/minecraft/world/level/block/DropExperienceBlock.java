// Stand-in for Minecraft's net.minecraft.world.level.block.DropExperienceBlock
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block (an ore) that rolls its experience from a range when broken without silk touch. */
public class DropExperienceBlock extends Block {
    private final IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, BlockBehaviour.Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    public int getExpDrop(BlockState state, ServerLevel level, ItemStack tool) {
        boolean silk = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.SILK_TOUCH)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool) > 0).orElse(false);
        return silk ? 0 : xpRange.sample(level.getRandom());
    }
}
