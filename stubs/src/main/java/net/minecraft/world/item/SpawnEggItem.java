// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;

import org.jspecify.annotations.Nullable;

/** An egg that spawns one entity type. */
public class SpawnEggItem extends Item {
    private final @Nullable EntityType<?> type;

    public SpawnEggItem(Item.Properties properties) {
        super(properties);
        this.type = properties.spawnEggType;
    }

    /**
     * Used on a block: the egg's creature appears in the block (one it can stand in) or against the face clicked,
     * and the egg is used up unless the player has infinite materials.
     */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (type == null) return net.minecraft.world.InteractionResult.PASS;
        net.minecraft.world.level.Level level = context.getLevel();
        if (!(level instanceof net.minecraft.server.level.ServerLevel)) return net.minecraft.world.InteractionResult.SUCCESS;
        // The game first checks for a spawner and sets its creature; this stub always spawns a new
        // entity and applies none of the stack's name or entity data.
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        net.minecraft.core.BlockPos at = level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                ? pos : pos.relative(context.getClickedFace());
        net.minecraft.world.entity.Entity entity = type.create(level, net.minecraft.world.entity.EntitySpawnReason.SPAWN_ITEM_USE);
        if (entity == null) return net.minecraft.world.InteractionResult.FAIL;
        entity.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(entity);
        if (context.getPlayer() == null || !context.getPlayer().hasInfiniteMaterials()) context.getItemInHand().shrink(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The type the stack's egg spawns, or null when it is no spawn egg. */
    public static @Nullable EntityType<?> getType(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem egg ? egg.type : null;
    }
}
