package com.melnevex.adventure.gear;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * A backpack: a {@link GearItem} of kind BACKPACK with no bonuses and no power that also
 * carries a slot count.
 */
public final class BackpackItem extends GearItem {

    private final int slots;

    /**
     * The slot count is only stored; no check here rejects zero or negative values.
     */
    public BackpackItem(int slots, Properties props) {
        // A backpack gives no stats, so the bonus list is empty.
        super(Kind.BACKPACK, List.of(), false, Power.NONE, props);
        this.slots = slots;
    }

    public int slots() { return slots; }

    /**
     * What the bag holds, 0 for anything else; safe over empty stacks.
     */
    public static int slotsOf(ItemStack stack) {
        // Any non-backpack item, empty stacks included, counts as holding 0 slots.
        return stack.getItem() instanceof BackpackItem b ? b.slots : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> tip, TooltipFlag flag) {
        // The base gear tooltip comes first, then the slot count and usage hint below it.
        super.appendHoverText(stack, ctx, display, tip, flag);
        tip.accept(Component.translatable("gear.melnevex_adventure.backpack.slots", slots)
            .withStyle(ChatFormatting.BLUE));
        tip.accept(Component.translatable("gear.melnevex_adventure.backpack.how")
            .withStyle(ChatFormatting.DARK_GRAY));
    }
}
