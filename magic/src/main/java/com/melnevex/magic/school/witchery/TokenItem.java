/*
 * A taglock or keepsake item whose tooltip shows whose token it carries, read from the token
 * component.
 */
package com.melnevex.magic.school.witchery;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A taglock holding someone's token, or a keepsake of one's own that stacks. */
public final class TokenItem extends Item {

    /**
     * Stored and exposed as given; nothing in this class changes its behaviour by it.
     */
    private final boolean keepsake;

    public TokenItem(Item.Properties properties, boolean keepsake) {
        super(properties);
        this.keepsake = keepsake;
    }

    public boolean keepsake() {
        return keepsake;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        Token token = stack.get(WitcheryContent.TOKEN.get());
        // With no token the line reads blank in grey; otherwise it names the token's owner in dark
        // purple.
        tooltip.accept(token == null
                ? Component.translatable("item.melnevex_magic.token.blank").withStyle(ChatFormatting.GRAY)
                : Component.translatable("item.melnevex_magic.token.of", token.name()).withStyle(ChatFormatting.DARK_PURPLE));
    }
}
