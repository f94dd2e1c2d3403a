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
        // No survival or collision check here; Minecraft refuses the placement state when the
        // block cannot survive at the spot or an entity is in the way.
        if (context == null || !context.canPlace()) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.block.state.BlockState state = block.getStateForPlacement(context);
        if (state == null) return net.minecraft.world.InteractionResult.FAIL;
        net.minecraft.world.level.Level level = context.getLevel();
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        // NeoForge: on the server the placement is captured, then the place event decides: cancelled, the block and
        // the item go back; kept, the block's own placement and the updates held back follow.
        boolean capturing = level.captureBlockSnapshots;
        int from = level.capturedBlockSnapshots.size();
        level.captureBlockSnapshots = capturing || !level.isClientSide();
        ItemStack stack = context.getItemInHand();
        boolean used = context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials();
        java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> snapshots;
        try {
            if (!level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL_IMMEDIATE))
                return net.minecraft.world.InteractionResult.FAIL;
            // The stack's components (a bank's charge, a tank's contents) go to the new block entity.
            net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null) entity.applyComponentsFromItemStack(stack);
            block.setPlacedBy(level, pos, state, context.getPlayer(), stack);
        } finally {
            level.captureBlockSnapshots = capturing;
            java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> taken =
                    level.capturedBlockSnapshots.subList(from, level.capturedBlockSnapshots.size());
            snapshots = new java.util.ArrayList<>(taken);
            if (!capturing) taken.clear();
        }
        // NeoForge fires the place event with the held stack as it was before the use; it shrinks once the placement stands.
        if (capturing || snapshots.isEmpty()) {
            // Minecraft also plays the block's place sound and sends a game event before
            // shrinking; this stub does neither.
            if (used) stack.shrink(1);
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        // Always the single-block event on the first snapshot; NeoForge fires the multi-block
        // place event when more than one block was captured.
        if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(context.getPlayer(), snapshots.getFirst(), context.getClickedFace())) {
            for (net.neoforged.neoforge.common.util.BlockSnapshot snapshot : snapshots.reversed()) {
                level.restoringBlockSnapshots = true;
                try { snapshot.restore(snapshot.getFlags()); } finally { level.restoringBlockSnapshots = false; }
            }
            return net.minecraft.world.InteractionResult.FAIL;
        }
        if (used) stack.shrink(1);
        for (net.neoforged.neoforge.common.util.BlockSnapshot snapshot : snapshots) {
            net.minecraft.world.level.block.state.BlockState now = level.getBlockState(snapshot.getPos());
            now.onPlace(level, snapshot.getPos(), snapshot.getState(), false);
            level.markAndNotifyBlock(snapshot.getPos(), level.getChunkAt(snapshot.getPos()), snapshot.getState(), now,
                    snapshot.getFlags(), 512);
        }
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** Where the block actually goes for a placement; the item may move it, or return null to refuse. */
    public net.minecraft.world.item.context.@org.jspecify.annotations.Nullable BlockPlaceContext updatePlacementContext(
            net.minecraft.world.item.context.BlockPlaceContext context) {
        return context;
    }
}
