/*
 * Implements an item that carries one frame part, which a Construct fits into their own frame or
 * an engineer fits into another Construct's frame. The part's wear sets the item's durability when
 * the item is constructed. Both fitting paths pass the stack to ConstructFrame.fit, consume one
 * item unless the player has infinite materials, and hand the replaced part back. The tooltip
 * reads stored energy, wear and tuning from the stack through ConstructFrame.
 */
package com.melnevex.adventure.species.frame;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.kit.KinB;
import com.melnevex.adventure.species.kit.KinBMath;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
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
 * A {@link FramePart} as an item. Use it to fit it into your own frame; an engineer can also fit it
 * for another Construct.
 */
public final class FramePartItem extends Item {

    private final FramePart part;

    public FramePartItem(FramePart part, Properties properties) {
        // The part's wear becomes the item's maximum durability, so every item built for the same
        // part shares that limit.
        super(properties.durability(part.wear));
        this.part = part;
    }

    public FramePart part() {
        return part;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The species check runs on both sides, so a non-Construct gets PASS on the client as
        // well. Only the server sends the overlay hint.
        if (!KinB.is(player, Species.CONSTRUCT)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(KinB.say("construct.frame.not_construct"));
            }
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            ItemStack worn = player.getItemInHand(hand);
            // The fit is done on the server only, and the player's own engineer status is passed
            // along. The returned stack is the part that was displaced.
            ItemStack old = ConstructFrame.fit(sp, worn, ConstructFrame.engineer(sp));
            if (!player.hasInfiniteMaterials()) {
                worn.shrink(1);
            }
            // If the last item was just used, the displaced part goes straight into the emptied
            // hand. Otherwise it is handed over through ConstructFrame.give.
            if (worn.isEmpty() && !old.isEmpty()) {
                player.setItemInHand(hand, old);
            } else {
                ConstructFrame.give(sp, old);
            }
            sp.sendOverlayMessage(KinB.say("construct.frame.fitted",
                    getName(worn.isEmpty() ? getDefaultInstance() : worn)));
        }
        return InteractionResult.SUCCESS;
    }

    /** Fit the part for another Construct; only an engineer can. */
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Only the target's look and the user's engineer status are checked here. The real species
        // check on the fellow waits for the server branch below.
        if (!(target instanceof Player other) || other == player || !KinB.looks(other, Species.CONSTRUCT)
                || !ConstructFrame.engineer(player)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer engineer && other instanceof ServerPlayer fellow) {
            if (!KinB.is(fellow, Species.CONSTRUCT)) {
                return InteractionResult.PASS;
            }
            // The name is read before fitting and shrinking, because the stack may be empty
            // afterwards.
            Component name = getName(stack);
            // The value true is passed here in place of the fellow's own engineer status, since
            // this branch is only reached by an engineer.
            ItemStack old = ConstructFrame.fit(fellow, stack, true);
            ConstructFrame.give(fellow, old);
            if (!player.hasInfiniteMaterials()) {
                stack.shrink(1);
            }
            ConstructFrame.payEngineer(engineer, fellow);
            engineer.sendOverlayMessage(KinB.say("construct.frame.fitted_for", name, fellow.getDisplayName()));
            fellow.sendOverlayMessage(KinB.say("construct.frame.fitted_by", engineer.getDisplayName(), name));
        }
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                 Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("item.melnevex_adventure.frame." + part.slot.id())
                .withStyle(ChatFormatting.GRAY));
        out.accept(Component.translatable(getDescriptionId() + ".desc").withStyle(ChatFormatting.DARK_GRAY));
        // The stored-energy line appears only for parts with a positive capacity. It shows the
        // stack's stored joules against the part's capacity.
        if (part.capacity > 0) {
            out.accept(Component.translatable("item.melnevex_adventure.frame.stored",
                    KinBMath.joules(ConstructFrame.stored(stack)), KinBMath.joules(part.capacity))
                    .withStyle(ChatFormatting.AQUA));
        }
        if (ConstructFrame.wornOut(stack)) {
            out.accept(Component.translatable("item.melnevex_adventure.frame.worn_out").withStyle(ChatFormatting.RED));
        }
        if (ConstructFrame.tuned(stack)) {
            out.accept(Component.translatable("item.melnevex_adventure.frame.tuned").withStyle(ChatFormatting.GOLD));
        }
        out.accept(Component.translatable("item.melnevex_adventure.frame.how").withStyle(ChatFormatting.DARK_GRAY));
    }
}
