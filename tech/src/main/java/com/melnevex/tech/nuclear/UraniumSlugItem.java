/*
 * Keeps a fuel slug's burnup in a BURNUP component and shows it in the tooltip and the durability
 * bar. burnup and withBurnup both clamp to 0..1, so reads and writes stay in range whatever was
 * stored.
 */
package com.melnevex.tech.nuclear;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A fuel slug for the pile. Its BURNUP component tracks how much is burnt: 0 fresh, 1 spent. */
public class UraniumSlugItem extends Item {
    public UraniumSlugItem(Properties properties) {
        super(properties);
    }

    /** The slug's burn fraction, 0..1. */
    public static double burnup(ItemStack stack) {
        Double b = stack.get(NuclearContent.BURNUP.get());
        // A missing component reads as fresh, 0.
        return b == null ? 0.0 : Math.clamp(b, 0.0, 1.0);
    }

    /** The same stack with its burnup set (clamped to 0..1). */
    public static ItemStack withBurnup(ItemStack stack, double burnup) {
        double b = Math.clamp(Double.isNaN(burnup) ? 0.0 : burnup, 0.0, 1.0);
        // At 0 the component is removed rather than stored, so a fresh slug carries no component,
        // the same as one never burnt. NaN is treated as 0.
        if (b <= 0.0) stack.remove(NuclearContent.BURNUP.get());
        else stack.set(NuclearContent.BURNUP.get(), b);
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // Burnup 0.5 shows as 50%.
        tooltip.accept(Component.translatable("item.melnevex_tech.uranium_slug.burnup",
                String.format(Locale.ROOT, "%.0f%%", burnup(stack) * 100)));
    }

    public boolean isBarVisible(ItemStack stack) {
        return burnup(stack) > 0;
    }

    public int getBarWidth(ItemStack stack) {
        // The bar shrinks as the slug burns: 13 pixels when fresh and 0 when spent. At burnup 0.25
        // it is 10, since 13 times 0.75 is 9.75, rounded.
        return (int) Math.round(13.0 * (1.0 - burnup(stack)));
    }

    public int getBarColor(ItemStack stack) {
        return 0x7CFC00;
    }
}
