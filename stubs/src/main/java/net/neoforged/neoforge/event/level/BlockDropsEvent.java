// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

import org.jspecify.annotations.Nullable;

/** A broken block is about to drop its items and experience. */
public class BlockDropsEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private final BlockPos pos;
    private final BlockState state;
    private final List<ItemEntity> drops;
    private final @Nullable Entity breaker;
    private final ItemStack tool;
    /**
     * This starts at zero in this stub; NeoForge's constructor fills it with the block's own
     * experience drop before listeners see it.
     */
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, List<ItemEntity> drops,
                           @Nullable Entity breaker, ItemStack tool) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    private net.minecraft.world.level.block.entity.@Nullable BlockEntity blockEntity;

    /** As the other constructor, with the block entity the block had. */
    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state,
                           net.minecraft.world.level.block.entity.@Nullable BlockEntity blockEntity, List<ItemEntity> drops,
                           @Nullable Entity breaker, ItemStack tool) {
        this(level, pos, state, drops, breaker, tool);
        this.blockEntity = blockEntity;
    }

    /** The block entity the broken block had, or null. */
    public net.minecraft.world.level.block.entity.@Nullable BlockEntity getBlockEntity() { return blockEntity; }

    public ServerLevel getLevel() { return level; }
    public BlockPos getPos() { return pos; }
    public BlockState getState() { return state; }
    /** The drops, as item entities not yet in the level; listeners may change the list. */
    public List<ItemEntity> getDrops() { return drops; }
    public @Nullable Entity getBreaker() { return breaker; }
    public ItemStack getTool() { return tool; }
    public int getDroppedExperience() { return experience; }
    public void setDroppedExperience(int experience) { this.experience = experience; }
}
