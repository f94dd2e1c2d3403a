/*
 * An item that carries one Seal, resolved through a supplier every time it is asked for, and whose
 * tooltip shows that seal's tier followed by a fixed hint line.
 */
package com.melnevex.magic.school.xenomancy;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A seal: the terms of one being, offered at a Binding Circle. */
public final class SealItem extends Item {

    /**
     * A supplier rather than a Seal, so the seal is looked up on use and not at construction;
     * every seal() call goes through get().
     */
    private final Supplier<Seal> seal;

    public SealItem(Item.Properties properties, Supplier<Seal> seal) {
        super(properties);
        this.seal = seal;
    }

    public Seal seal() {
        return seal.get();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        Seal s = seal();
        // The tier line uses the writ's own translation key, so the tooltip and the writ read the
        // tier the same way.
        tooltip.accept(Component.translatable("writ.melnevex_magic.tier", s.tier()).withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable("item.melnevex_magic.seal.hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
