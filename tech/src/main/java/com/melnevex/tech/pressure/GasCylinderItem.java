/*
 * Defines the cylinder item, whose contents live on the stack as a BreathingGas read and written
 * through GasItems. filled builds a stack with the volume and rating taken from EMPTY and a
 * pressure clamped to that rating. The tooltip and durability bar read the same gas back.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A 50 litre gas cylinder rated to 200 atm. It starts empty; gas machines fill it. */
public class GasCylinderItem extends Item {
    /** A new cylinder: nothing in it, air's shares for when something goes in. */
    public static final BreathingGas EMPTY = new BreathingGas(0.2095, 0.0, 0.0, 50.0, BreathingGas.MAX_FILL_ATM);

    public GasCylinderItem(Properties properties) {
        super(properties);
    }

    /** A cylinder of this item holding {@code gas} at {@code atm}. */
    public ItemStack filled(GasMix.Gas gas, double atm) {
        ItemStack stack = new ItemStack(this);
        // The mix's shares are already clamped by GasMix.Gas. The pressure is clamped to the range
        // from 0 to the rating, so a request above the rating stores the rating and a negative one
        // stores 0.
        GasItems.set(stack, new BreathingGas(gas.oxygen(), gas.helium(), Math.clamp(atm, 0.0, EMPTY.maxFillAtm()),
                EMPTY.volumeL(), EMPTY.maxFillAtm()));
        return stack;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        BreathingGas gas = GasItems.gas(stack);
        // A stack with no gas component and one at zero pressure both show the single empty line.
        if (gas == null || gas.pressureAtm() <= 0.0) {
            tooltip.accept(Component.translatable("item.melnevex_tech.gas_cylinder.empty").withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.accept(Component.literal(GasMix.name(GasMix.Gas.of(gas)) + ", " + GasText.atm(gas.pressureAtm())
                + " of " + GasText.atm(gas.maxFillAtm())).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.literal(GasText.litres(gas.surfaceLitres())).withStyle(ChatFormatting.DARK_GRAY));
    }

    public boolean isBarVisible(ItemStack stack) {
        // The bar shows whenever the component is present, even at zero pressure, where its width
        // is 0.
        return GasItems.gas(stack) != null;
    }

    public int getBarWidth(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        // The width is the fill fraction scaled to 13 and rounded, so half full gives round(6.5) =
        // 7. Missing gas or a zero rating gives 0.
        return gas == null || gas.maxFillAtm() <= 0 ? 0
                : (int) Math.round(13.0 * Math.clamp(gas.pressureAtm() / gas.maxFillAtm(), 0.0, 1.0));
    }

    public int getBarColor(ItemStack stack) {
        BreathingGas gas = GasItems.gas(stack);
        // With gas present, the colour comes from the mix, and the top byte is masked off to leave
        // only RGB.
        return gas == null ? 0x9CC8E8 : GasText.colour(GasMix.Gas.of(gas)) & 0xFFFFFF;
    }
}
