// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityType
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A kind of block entity: how it is made, and the blocks that carry it. */
public class BlockEntityType<T extends BlockEntity> {
    /** Makes a block entity at a position. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    /**
     * This type lists no valid blocks, so isValid is false for every state, while Minecraft's
     * chest type names the chest blocks.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = new BlockEntityType<>(ChestBlockEntity::new);

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Block... validBlocks) {
        this(factory, Set.of(validBlocks));
    }

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = new java.util.HashSet<>(validBlocks);
    }

    public @Nullable T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }



    /** Lets one more block carry this kind; see NeoForge's BlockEntityTypeAddBlocksEvent. */
    public void addValidBlock(Block block) {
        validBlocks.add(block);
    }
}
