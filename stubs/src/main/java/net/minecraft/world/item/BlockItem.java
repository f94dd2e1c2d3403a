// Stand-in for Minecraft's net.minecraft.world.item.BlockItem
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item that places a block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    /** Used on a block: places this item's block against the clicked face. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return place(new net.minecraft.world.item.context.BlockPlaceContext(context));
    }

    /**
     * Places the block where the context says: the block's placement state, if the spot can take
     * it; the stack shrinks unless the player has infinite materials.
     */
    public net.minecraft.world.InteractionResult place(net.minecraft.world.item.context.BlockPlaceContext placing) {
        net.minecraft.world.item.context.BlockPlaceContext context = updatePlacementContext(placing);
        if (context == null || !context.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
        if (state == null) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.Level level = context.getLevel();
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.world.level.block.state.BlockState before = level.getBlockState(pos);
        if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE))
            return net.minecraft.world.InteractionResult.FAIL;
        ItemStack stack = context.getItemInHand();
        block.setPlacedBy(level, pos, state, context.getPlayer(), stack);
        boolean used = context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials();
        if (used) stack.shrink(1);
        // NeoForge: the place event follows the placement on the server; cancelled, the block and the item go back.
        if (!level.isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, pos, state,
                        level.getBlockState(pos.relative(context.getClickedFace().getOpposite())), context.getPlayer())).isCanceled()) {
            level.setBlock(pos, before, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE);
            if (used) stack.grow(1);
            return net.minecraft.world.InteractionResult.FAIL;
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Where the block actually goes for a placement; the item may move it, or return null to refuse. */
    public net.minecraft.world.item.context.@org.jspecify.annotations.Nullable BlockPlaceContext updatePlacementContext(
            net.minecraft.world.item.context.BlockPlaceContext context) {
        return context;
    }
}
