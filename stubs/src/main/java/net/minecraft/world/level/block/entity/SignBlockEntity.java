// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The text of a standing or wall sign. */
public class SignBlockEntity extends BlockEntity {
    /**
     * Unlike vanilla's sign, no front or back text is kept.
     */
    public SignBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityTypes.SIGN, pos, state);
    }

    protected SignBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
