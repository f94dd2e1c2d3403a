/*
 * Marks spent fuel slugs with the game time they left the pile and reads it back. at writes the
 * DISCHARGED component and discharged reads it, with -1 meaning none was set.
 */
package com.melnevex.tech.nuclear;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A spent fuel slug. It is dangerous: its DISCHARGED component records the
 * game time it left the pile, and its dose rate falls with age (see
 * {@link Radiation}).
 */
public class SpentSlugItem extends Item {
    public SpentSlugItem(Properties properties) {
        super(properties);
    }

    /** The stack stamped as discharged at {@code gameTime}. */
    public static ItemStack at(ItemStack stack, long gameTime) {
        // Changes the given stack in place and returns that same stack.
        stack.set(NuclearContent.DISCHARGED.get(), gameTime);
        return stack;
    }

    /** When the slug left the pile, or -1 when unknown. */
    public static long discharged(ItemStack stack) {
        Long t = stack.get(NuclearContent.DISCHARGED.get());
        return t == null ? -1L : t;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The tooltip is the same fixed warning whatever the slug's age.
        tooltip.accept(Component.translatable("item.melnevex_tech.spent_uranium_slug.warning"));
    }
}
