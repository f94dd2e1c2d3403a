/*
 * Builds the hover text of an item whose block is one tier of a family: the tier's label, a gray
 * summary of that tier's spec, then a dark gray line naming the kit for the next tier up.
 */
package com.melnevex.tech.tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** Explains what a tiered block is, and what it takes to change, in its hover text. */
public class TieredBlockItem extends BlockItem {

    public TieredBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> lines,
            TooltipFlag flag) {
        // An item whose block is not a TieredBlock adds no lines.
        if (!(getBlock() instanceof TieredBlock tiered)) return;
        var family = tiered.tierFamily();

        lines.accept(tiered.tier().label());
        lines.accept(family.spec(tiered.tier()).summary().withStyle(ChatFormatting.GRAY));

        // The kit line is skipped on the top tier, when the family lacks the next tier, or when
        // TierContent::kit finds no kit; the kit's default stack supplies the name.
        tiered.tier().next()
                .filter(family::has)
                .flatMap(TierContent::kit)
                .ifPresent(
                        kit -> lines.accept(Component.translatable(tooltipKey(), kit.get().getDefaultInstance().getHoverName())
                                .withStyle(ChatFormatting.DARK_GRAY)));
    }

    private static String tooltipKey() {
        return "tier.melnevex_tech.tooltip.upgrade";
    }
}
