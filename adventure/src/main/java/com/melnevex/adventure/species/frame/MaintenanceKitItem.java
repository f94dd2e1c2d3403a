/*
 * Implements a consumable kit that services a Construct's frame, either the user's own or another
 * player's when used on them. Both use paths end in serviceBy, which decides between a full and a
 * partial service from the servicing player's engineer status. A kit is spent only when the
 * service actually succeeds.
 */
package com.melnevex.adventure.species.frame;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.kit.KinB;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * A maintenance kit. Use it to service your own Construct frame, or use it on another Construct to
 * service theirs. An engineer gives a full service, anyone else a partial one.
 */
public final class MaintenanceKitItem extends Item {

    public MaintenanceKitItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // A non-Construct cannot service their own frame. The server sends them a hint and the use
        // passes.
        if (!KinB.is(player, Species.CONSTRUCT)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(KinB.say("construct.frame.kit_not_construct"));
            }
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            serviceBy(sp, sp, player.getItemInHand(hand));
        }
        return InteractionResult.SUCCESS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // The client only knows how the target looks, so it checks for a Construct look. The
        // server also requires the fellow to really be a Construct before servicing.
        if (!(target instanceof Player other) || other == player || !KinB.looks(other, Species.CONSTRUCT)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer by && other instanceof ServerPlayer fellow && KinB.is(fellow, Species.CONSTRUCT)) {
            serviceBy(by, fellow, stack);
        }
        return InteractionResult.SUCCESS;
    }

    /** Spend the kit to service one Construct (possibly yourself). */
    public static boolean serviceBy(ServerPlayer by, ServerPlayer target, ItemStack kit) {
        // Whether the service is full or partial depends on who performs it, not on who receives
        // it.
        boolean engineer = ConstructFrame.engineer(by);
        // When there is nothing to service, only the servicer is told. The kit is not spent, no
        // engineer pay is made and no sound plays.
        if (!ConstructFrame.service(target, engineer)) {
            by.sendOverlayMessage(KinB.say("construct.frame.nothing_to_service"));
            return false;
        }
        if (!by.hasInfiniteMaterials()) {
            kit.shrink(1);
        }
        // Payment is requested for every successful service, including self-service, where by and
        // target are the same player.
        ConstructFrame.payEngineer(by, target);
        target.level().playSound(null, target.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.4F, 1.6F);

        // The message key is built from a base and a suffix. A non-engineer servicing someone else
        // sends "construct.frame.serviced_part_for" to themselves and
        // "construct.frame.serviced_part_by" to the target.
        String how = engineer ? "construct.frame.serviced_full" : "construct.frame.serviced_part";
        if (by == target) {
            by.sendOverlayMessage(KinB.say(how));
        } else {
            by.sendOverlayMessage(KinB.say(how + "_for", target.getDisplayName()));
            target.sendOverlayMessage(KinB.say(how + "_by", by.getDisplayName()));
        }
        return true;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                 Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("item.melnevex_adventure.maintenance_kit.desc")
                .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable("item.melnevex_adventure.maintenance_kit.engineer")
                .withStyle(ChatFormatting.GOLD));
    }
}
