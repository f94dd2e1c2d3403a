/*
 * An item bound to one tier that handles right-clicks on TieredBlock blocks before the block's own
 * use. On the server it hands off to TierUpgrade.apply for the clicked stack, or to applyAll when
 * the player is sneaking, shows the outcome's message over the hotbar, and answers SUCCESS or FAIL
 * by whether anything was upgraded. On the client it only predicts from the visible block state.
 * The tooltip lists the tier label, a from-to line when a previous tier exists, and a sneak hint.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** A tier kit: right click a tiered machine to move it up one tier. */
public final class TierKitItem extends Item {

    private final Tier tier;

    public TierKitItem(final Tier tier, final Properties properties) {
        super(properties);
        this.tier = tier;
    }

    /** The tier this kit installs. */
    public Tier tier() {
        return tier;
    }

    /**
     * Right-clicking a tiered machine tries to install this kit.
     *
     * <p>Sneaking applies every kit in the inventory instead (see {@link TierUpgrade}).
     */
    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        // Any block that is not a TieredBlock gets PASS, so the click falls through to normal
        // handling and the kit stays untouched.
        if (!(state.getBlock() instanceof TieredBlock)) {
            return InteractionResult.PASS;
        }
        Player player = context.getPlayer();
        // Without a player, as when the context carries none, the all-kits path is never taken.
        boolean all = player != null && player.isSecondaryUseActive();
        // Only the server level changes the world; the client branch below just predicts.
        if (context.getLevel() instanceof ServerLevel level) {
            TierUpgrade.Outcome outcome = all
                    ? TierUpgrade.applyAll(level, context.getClickedPos(), player, context.getClickedFace())
                    : TierUpgrade.apply(level, context.getClickedPos(), player, context.getClickedFace(), stack);
            if (player != null) {
                player.sendOverlayMessage(outcome.message());
            }
            // FAIL is returned for every refusal, and the game tests tell refused clicks apart by
            // this result.
            return outcome.upgraded() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // Client: predict the result from the state we can see; the server decides.
        return all || TierUpgrade.check(state, this.tier) == TierUpgrade.Result.UPGRADED
                ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final TooltipDisplay display, final Consumer<Component> tooltip, final TooltipFlag flag) {
        tooltip.accept(this.tier.label());
        // A tier with no previous tier gets no from-to line; otherwise the line fills in the
        // previous tier's number and this kit's number.
        this.tier.previous().ifPresent(
                from -> tooltip.accept(
                        Component.translatable("tier.melnevex_tech.kit.tip", from.number(), this.tier.number())
                                .withStyle(ChatFormatting.GRAY)));
        tooltip.accept(
                Component.translatable("tier.melnevex_tech.kit.sneak").withStyle(ChatFormatting.DARK_GRAY));
    }
}
