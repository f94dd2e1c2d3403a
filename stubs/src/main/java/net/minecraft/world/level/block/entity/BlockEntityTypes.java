// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntityTypes
package net.minecraft.world.level.block.entity;

/**
 * The vanilla block entity types. The stand-in's vanilla signs are plain blocks, so the sign types
 * start with no blocks; mods add theirs through BlockEntityTypeAddBlocksEvent.
 */
public final class BlockEntityTypes {
    public static final BlockEntityType<SignBlockEntity> SIGN = new BlockEntityType<>(SignBlockEntity::new);
    public static final BlockEntityType<HangingSignBlockEntity> HANGING_SIGN = new BlockEntityType<>(HangingSignBlockEntity::new);

    private BlockEntityTypes() {
    }
}
