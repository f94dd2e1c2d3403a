// Stand-in for Minecraft's net.minecraft.world.item.BucketItem
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding a fluid (or nothing). */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getContent() { return content; }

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
        if (!there.isAir() && there.getFluidState().isEmpty()) return false;
        return level.setBlock(pos, content.getSource(false).createLegacyBlock(), 11);
    }
}
