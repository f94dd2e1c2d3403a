/*
 * Takes a token from a living creature. Each use makes a new taglock carrying the target's UUID
 * and current name, and wears the kit by one.
 */
package com.melnevex.magic.school.witchery;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A taglock kit: used on a creature, it takes a token of it into a taglock, a use at a time. */
public final class TaglockKitItem extends Item {

    public TaglockKitItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only the server makes the taglock; the client just reports success.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        ItemStack taglock = new ItemStack(WitcheryContent.TAGLOCK.get());
        // The name is copied as a plain string now, so the token keeps it even if the creature is
        // later renamed.
        taglock.set(WitcheryContent.TOKEN.get(), new Token(target.getUUID(), target.getName().getString()));
        if (!sp.getInventory().add(taglock)) sp.drop(taglock, false);
        // The wear goes to whichever hand held the kit, and the kit breaks once it is used up.
        stack.hurtAndBreak(1, sp, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        sp.level().playSound(null, target.blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.PLAYERS, 0.6f, 1.4f);
        sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.taglock.taken", target.getName()));
        return InteractionResult.SUCCESS;
    }
}
