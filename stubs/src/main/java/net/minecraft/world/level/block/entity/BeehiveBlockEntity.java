// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeehiveBlockEntity
package net.minecraft.world.level.block.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A hive's bees; the stand-in's hives hold none, so emptying one lets nothing out. */
public class BeehiveBlockEntity extends BlockEntity {
    public BeehiveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Lets every bee out; returns those released. */
    public List<Entity> emptyAllLivingFromHive(@Nullable Player player, BlockState state, BeeReleaseStatus status) {
        // The list is immutable, unlike the growable list Minecraft returns, so callers cannot add
        // to it.
        return List.of();
    }

    /** Why bees leave a hive. */
    public enum BeeReleaseStatus {
        HONEY_DELIVERED, BEE_RELEASED, EMERGENCY
    }
}
