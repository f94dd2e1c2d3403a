// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** An ender chest in the world; what it holds is each player's own ender chest. */
public class EnderChestBlockEntity extends BlockEntity {
    /**
     * No opener count or lid animation here, unlike vanilla's ender chest.
     */
    public static final BlockEntityType<EnderChestBlockEntity> TYPE = new BlockEntityType<>(EnderChestBlockEntity::new);

    public EnderChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
