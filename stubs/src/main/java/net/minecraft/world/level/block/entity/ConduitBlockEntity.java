// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ConduitBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A conduit: active inside a prismarine frame under water. */
public class ConduitBlockEntity extends BlockEntity {
    public static final BlockEntityType<ConduitBlockEntity> TYPE = new BlockEntityType<>(ConduitBlockEntity::new, Blocks.CONDUIT);

    /**
     * Never set here, so isActive is always false; vanilla recomputes it from the frame.
     */
    private boolean active;

    public ConduitBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public boolean isActive() {
        return active;
    }
}
