// Stand-in for Minecraft's net.minecraft.world.level.block.entity.TestInstanceBlockEntity
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** The block that holds a placed GameTest: where its structure stands. */
public class TestInstanceBlockEntity extends BlockEntity {
    public static final BlockEntityType<TestInstanceBlockEntity> TYPE = new BlockEntityType<>(TestInstanceBlockEntity::new);

    private BoundingBox structureBox;

    public TestInstanceBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        // Only the block's own cell, and it is never resized; vanilla sizes it from the test's
        // structure.
        this.structureBox = new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }


    /** The test structure's box, in world coordinates. */
    public BoundingBox getStructureBoundingBox() { return structureBox; }
}
