/*
 * A vial item whose tooltip reads the strain from the stack: a grey "empty" line when there is
 * none, or a dark green line naming the strain. It stores nothing itself; the strain comes from
 * PestilenceContent.strainOf and the name from Strains.name.
 */
package com.melnevex.magic.school.pestilence;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A glass vial for one strain: empty, or holding the strain its component names. */
public final class StrainVialItem extends Item {

    public StrainVialItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // A null strain is treated as an empty vial. Any non-null id is named in the tooltip, even
        // one that is not on the ladder.
        Identifier strain = PestilenceContent.strainOf(stack);
        tooltip.accept(strain == null
                ? Component.translatable("item.melnevex_magic.strain_vial.empty").withStyle(ChatFormatting.GRAY)
                : Component.translatable("item.melnevex_magic.strain_vial.holds", Strains.name(strain))
                        .withStyle(ChatFormatting.DARK_GREEN));
    }
}
