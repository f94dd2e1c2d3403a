/*
 * A block item for the battery bank that reads the charge a stack carries and shows it. The stored
 * value is clamped to the bank's capacity, so both the tooltip and the bar stay within range. The
 * bar is shown only while some charge is stored.
 */
package com.melnevex.tech.electricity;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/**
 * A battery bank as an item. A broken bank keeps its charge in the
 * STORED_ENERGY component, shown in the tooltip and as a bar, and gives it
 * back when placed.
 */
public class BatteryBankItem extends BlockItem {
    public BatteryBankItem(Block block, Properties properties) {
        super(block, properties);
    }

    /** The charge the stack carries, in millijoules. */
    public static long storedMillijoules(ItemStack stack) {
        // A missing component counts as empty; a negative or oversized value is clamped to
        // 0..CAPACITY_MJ.
        Long stored = stack.get(ElectricityContent.STORED_ENERGY.get());
        return stored == null ? 0L : Math.clamp(stored, 0L, BatteryBankBlockEntity.CAPACITY_MJ);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        long mj = storedMillijoules(stack);
        long capacity = BatteryBankBlockEntity.CAPACITY_MJ;
        // The arguments are whole joules stored, whole joules of capacity, and percent full, all
        // with integer division. For example, 2 500 000 mJ in a 10 000 000 mJ bank gives 2500,
        // 10000 and 25.
        tooltip.accept(Component.translatable("item.melnevex_tech.battery_bank.charge",
                mj / 1_000L, capacity / 1_000L, mj * 100L / capacity));
    }

    public boolean isBarVisible(ItemStack stack) {
        return storedMillijoules(stack) > 0;
    }

    public int getBarWidth(ItemStack stack) {
        // Maps the charge onto a 13-pixel bar with rounding; a bank at half capacity gives 7.
        return (int) Math.round(13.0 * storedMillijoules(stack) / BatteryBankBlockEntity.CAPACITY_MJ);
    }

    public int getBarColor(ItemStack stack) {
        return 0x9BE34A;
    }
}
