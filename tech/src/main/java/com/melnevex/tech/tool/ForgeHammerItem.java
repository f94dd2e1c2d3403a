/*
 * Gives back the hammer after a craft, one use more worn. The crafting remainder is a one-count
 * copy with its damage raised by one, or nothing once that damage would reach the maximum. The
 * tooltip adds a single grey hint line.
 */
package com.melnevex.tech.tool;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The forge hammer: a crafting tool. In the grid with ingots it beats them
 * into plates, wire or gears (the recipes are data), and it stays in the grid
 * one use more worn; on its last use it breaks and nothing comes back.
 */
public class ForgeHammerItem extends Item {
    public ForgeHammerItem(Properties properties) {
        super(properties);
    }

    /** What stays in the grid after a craft: the hammer, one use further, or nothing when worn out. */
    public ItemStack getCraftingRemainder(ItemStack stack) {
        // A hammer that cannot be damaged never wears out, so it comes back whole and unchanged.
        if (!stack.isDamageableItem()) return stack.copyWithCount(1);
        int damage = stack.getDamageValue() + 1;
        // The worn-out case is the one where the next use would reach the maximum. With a maximum
        // of 64 and a damage value of 63, the next damage is 64, which is at least 64, so the grid
        // gets nothing back.
        if (damage >= stack.getMaxDamage()) return ItemStack.EMPTY;
        // Only one hammer is returned even if the stack held more.
        ItemStack back = stack.copyWithCount(1);
        back.setDamageValue(damage);
        return back;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable("item.melnevex_tech.forge_hammer.hint").withStyle(ChatFormatting.GRAY));
    }
}
