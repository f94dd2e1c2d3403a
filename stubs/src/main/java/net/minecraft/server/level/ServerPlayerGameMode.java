// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** How a player acts on the world in their game mode: here, breaking blocks. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Breaks the block the way a hand does: the break event may refuse it; otherwise the block is removed,
     * the held tool wears by a point for a block that takes time to break, and in survival the block drops
     * its item where it stood when the tool may take it. False when nothing was broken.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = this.level != null ? this.level : player.level();
        BlockState state = level.getBlockState(pos);
        // Unlike the game, this does not check adventure-mode limits, operator-only blocks or
        // whether the held item may break blocks at all before breaking.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0 || player.isSpectator()) return false;
        BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        state = state.getBlock().playerWillDestroy(level, pos, state, player);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        if (player.isCreative()) return true;
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        boolean drops = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        tool.getItem().mineBlock(tool, level, state, pos, player);
        if (drops) state.getBlock().playerDestroy(level, player, pos, state, blockEntity, used);
        return true;
    }

    /**
     * A right-click on a block, in the game's order: the click event may refuse it; the item acts first
     * ({@code onItemUseFirst}); unless the player sneaks with an item in hand, the block is used with the item
     * and, where it passes, with the hand; then the held item is used on it.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // Unlike the game, spectators are not handled apart, item cooldowns are not checked, and a
        // creative player's stack is not put back to its count after the item is used.
        return useItemOnBlock(player, level, stack, hand, hit);
    }

    /** A player's use of a held item on a block, on either side: the click event, the item first, the block, then the item on it. */
    public static net.minecraft.world.InteractionResult useItemOnBlock(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.level.Level level, ItemStack stack, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event =
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, pos, hit.getDirection());
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.item.context.UseOnContext context = new net.minecraft.world.item.context.UseOnContext(level, player, hand, stack, hit);
        boolean useItem = event.getUseItem() != net.minecraft.util.TriState.FALSE;
        if (useItem) {
            net.minecraft.world.InteractionResult first = stack.onItemUseFirst(context);
            if (first != net.minecraft.world.InteractionResult.PASS) return first;
        }
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        boolean bypass = player.isSecondaryUseActive() && holding;
        if (event.getUseBlock() == net.minecraft.util.TriState.TRUE
                || event.getUseBlock() != net.minecraft.util.TriState.FALSE && !bypass) {
            BlockState state = level.getBlockState(pos);
            net.minecraft.world.InteractionResult used = state.useItemOn(stack, level, player, hand, hit);
            if (used.consumesAction()) return used;
            if (used instanceof net.minecraft.world.InteractionResult.TryEmptyHandInteraction
                    && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                used = state.useWithoutItem(level, player, hit);
                if (used.consumesAction()) return used;
            }
        }
        if (stack.isEmpty() || !useItem) return net.minecraft.world.InteractionResult.PASS;
        // The item's own use comes after the block's: listeners may take it over.
        net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent itemUse = new net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent(
                context, net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK);
        if (NeoForge.EVENT_BUS.post(itemUse).isCanceled()) return itemUse.getCancellationResult();
        return stack.getItem().useOn(context);
    }

    private @org.jspecify.annotations.Nullable ServerLevel level;

    /** The player's game mode. */
    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return player.gameMode();
    }

    /** The level the player acts in. */
    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    /** A right-click in the air: the click event may refuse it; otherwise the held item is used. */
    public net.minecraft.world.InteractionResult useItem(ServerPlayer player, net.minecraft.world.level.Level level,
            ItemStack stack, net.minecraft.world.InteractionHand hand) {
        // Unlike the game, spectators and cooldowns are not checked, and the hand is not given the
        // stack the use leaves behind.
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem event =
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        return stack.getItem().use(level, player, hand);
    }
}
