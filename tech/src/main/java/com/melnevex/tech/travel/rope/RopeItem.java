package com.melnevex.tech.travel.rope;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * The block item of a hanging block. Used on a piece of a hanging column, it
 * continues the column in the space below its bottom end.
 */
public final class RopeItem extends BlockItem {

    public RopeItem(final Block block, final Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public @Nullable BlockPlaceContext updatePlacementContext(final BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Any other click, off a hanging column, places the block in the usual way.
        if (!(getBlock() instanceof HangingBlock hanging)
                || !level.getBlockState(pos).is(hanging)) {
            return context;
        }

        // The new segment goes one below the column's bottom, wherever the column was clicked.
        BlockPos below = hanging.bottomOf(level, pos).below();
        if (!level.isInWorldBounds(below) || !HangingBlock.free(level.getBlockState(below))) {
            tell(level, context.getPlayer(), Component.translatable("message.melnevex_tech.rope.blocked"));
            // Null cancels the placement, so no item is used.
            return null;
        }

        // Place below the column's lowest segment, as if clicked from above.
        return BlockPlaceContext.at(context, below, Direction.DOWN);
    }

    /** Shows the player an overlay message, on the server only. */
    static void tell(final Level level, final @Nullable Player player, final Component message) {
        if (!level.isClientSide() && player != null) {
            player.sendOverlayMessage(message);
        }
    }

    @Override
    public void appendHoverText(
            final ItemStack stack,
            final Item.TooltipContext context,
            final TooltipDisplay display,
            final Consumer<Component> tooltip,
            final TooltipFlag flag
    ) {
        // The tooltip lines come from the ".tip" and ".use" keys of this item's description.
        String key = getDescriptionId();
        tooltip.accept(Component.translatable(key + ".tip").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + ".use").withStyle(ChatFormatting.DARK_GRAY));
    }
}
