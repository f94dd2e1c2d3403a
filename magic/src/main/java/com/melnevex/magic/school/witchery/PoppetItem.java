/*
 * Binds a poppet by copying the token held in the other hand into the poppet's binding component.
 * The tooltip then shows that binding.
 */
package com.melnevex.magic.school.witchery;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A protection poppet: used with a token in the other hand, it is bound to whoever the token is of. */
public final class PoppetItem extends Item {

    public PoppetItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Binding happens on the server only; the client just reports success.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        ItemStack poppet = sp.getItemInHand(hand);
        // The token is looked for in whichever hand is not holding the poppet.
        ItemStack other = sp.getItemInHand(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        Token token = other.get(WitcheryContent.TOKEN.get());
        if (token == null) {
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.needs_token"));
            return InteractionResult.FAIL;
        }
        // The binding replaces any earlier one and applies to the whole stack in hand. The name is
        // copied as it stood when the token was taken.
        poppet.set(WitcheryContent.POPPET.get(), new Poppets.Binding(token.who(), token.name()));
        // One token is used up per binding, except in creative.
        if (!sp.isCreative()) other.shrink(1);
        sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.poppet.bound", token.name()));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        Poppets.Binding b = stack.get(WitcheryContent.POPPET.get());
        // An unbound poppet shows a grey line, and a bound one shows the bound name in dark
        // purple.
        tooltip.accept(b == null
                ? Component.translatable("item.melnevex_magic.protection_poppet.unbound").withStyle(ChatFormatting.GRAY)
                : Component.translatable("item.melnevex_magic.protection_poppet.bound", b.name())
                        .withStyle(ChatFormatting.DARK_PURPLE));
    }
}
