// Stand-in for Minecraft's net.minecraft.world.item.BucketItem
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding a fluid (or nothing). */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * Pours the bucket's fluid at the position: into an empty or replaceable block, as a source.
     * False when there is no fluid to pour or the block is solid.
     */
    public boolean emptyContents(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity user,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.phys.@org.jspecify.annotations.Nullable BlockHitResult hit,
            @org.jspecify.annotations.Nullable ItemStack container) {
        if (content == net.minecraft.world.level.material.Fluids.EMPTY) return false;
        net.minecraft.world.level.block.state.BlockState there = level.getBlockState(pos);
        // Stricter than Minecraft, which also pours into replaceable blocks such as grass,
        // waterlogs blocks that take fluid, and lets water evaporate in ultra-warm dimensions.
        if (!there.isAir() && there.getFluidState().isEmpty()) return false;
        boolean placed = level.setBlock(pos, content.getSource(false).createLegacyBlock(), 11);
        if (placed) playEmptySound(user, level, pos);
        return placed;
    }

    /** After pouring: what else the bucket held comes out at {@code pos}; a plain bucket holds nothing else. */
    public void checkExtraContent(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity user,
            net.minecraft.world.level.Level level, ItemStack stack, net.minecraft.core.BlockPos pos) {
    }

    /** The sound of pouring; the stand-in plays no sounds. */
    protected void playEmptySound(net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity user,
            net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos) {
    }

    /**
     * An empty bucket scoops the water source looked at into a water bucket; a full one pours its fluid
     * against the block looked at, and becomes an empty bucket.
     */
    @Override
    public net.minecraft.world.InteractionResult use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        boolean empty = content == net.minecraft.world.level.material.Fluids.EMPTY;
        net.minecraft.world.phys.BlockHitResult hit = getPlayerPOVHitResult(level, player,
                empty ? net.minecraft.world.level.ClipContext.Fluid.SOURCE_ONLY : net.minecraft.world.level.ClipContext.Fluid.NONE);
        if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.core.BlockPos pos = hit.getBlockPos();
        if (empty) {
            net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
            // Only water here; Minecraft's empty bucket picks up any bucketable block, such as
            // lava and powder snow.
            if (!fluid.isSource() || !fluid.is(net.minecraft.world.level.material.Fluids.WATER)) return net.minecraft.world.InteractionResult.PASS;
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 11);
            // Replaces the whole held stack; Minecraft takes one bucket from the stack and gives
            // the filled one beside the rest.
            if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.WATER_BUCKET));
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        net.minecraft.core.BlockPos target = level.getBlockState(pos).isAir() ? pos : pos.relative(hit.getDirection());
        if (!emptyContents(player, level, target, hit, player.getItemInHand(hand))) return net.minecraft.world.InteractionResult.FAIL;
        checkExtraContent(player, level, player.getItemInHand(hand), target);
        if (!player.isCreative()) player.setItemInHand(hand, new ItemStack(Items.BUCKET));
        return net.minecraft.world.InteractionResult.SUCCESS;
    }
}
