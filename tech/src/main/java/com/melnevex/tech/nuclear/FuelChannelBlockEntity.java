package com.melnevex.tech.nuclear;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * One node of a fuel channel column, holding at most one slug.
 *
 * <p>Slugs fall into an empty node below ({@link #serverTick}); the slot is exposed as one
 * {@link ResourceHandler} for every side.
 */
public final class FuelChannelBlockEntity extends BlockEntity {

    /** Ticks between falls of one node. */
    static final int FALL_TICKS = 10;

    /** Most nodes a walk along the column visits. */
    static final int MAX_COLUMN = 11;

    private final SlugSlot slot = new SlugSlot();

    public FuelChannelBlockEntity(BlockPos pos, BlockState state) {
        super(NuclearContent.CHANNEL_ENTITY.get(), pos, state);
    }

    public ItemStack slug() {
        return slot.stack();
    }

    /** Stores a single-item copy; the caller's stack is left untouched. */
    public void setSlug(ItemStack stack) {
        // Only one item is kept, whatever size the given stack has.
        slot.put(stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
    }

    /** The item handler, the same for every side. */
    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // The side is ignored, so every face reaches the one slot.
        return slot;
    }

    public void serverTick(ServerLevel level) {
        // Keep the block state in step with the slot.
        final var state = getBlockState();
        final var shown = FuelChannelBlock.Slug.of(this.slug());
        if (state.getValue(FuelChannelBlock.SLUG) != shown) {
            // Flag 2: send the change to clients.
            level.setBlock(worldPosition, state.setValue(FuelChannelBlock.SLUG, shown), 2);
        }

        // Every FALL_TICKS, offset by height, a slug drops into an empty channel directly below.
        if ((level.getGameTime() + worldPosition.getY()) % FALL_TICKS != 0 || slug().isEmpty()) return;
        // The slug moves only into an empty channel node, so a full column below holds it in
        // place.
        if (level.getBlockEntity(worldPosition.below()) instanceof FuelChannelBlockEntity below
                && below.slug().isEmpty()) {
            below.setSlug(slug());
            setSlug(ItemStack.EMPTY);
        }
    }

    /**
     * Puts a slug into the lowest empty node reached downwards from here through empty channels,
     * or, if this node is occupied, into the first empty node above. Returns false if there is none.
     */
    public boolean load(ServerLevel level, ItemStack slug) {
        FuelChannelBlockEntity target = null;
        var at = worldPosition.mutable();
        // Walks down while the nodes are empty, so the target is the lowest empty node before the
        // first occupied one.
        for (int i = 0; i < MAX_COLUMN && level.getBlockEntity(at) instanceof FuelChannelBlockEntity c;
                i++, at.move(Direction.DOWN)) {
            if (!c.slug().isEmpty()) break;
            target = c;
        }
        if (target == null) {
            // This node is occupied: look upwards instead.
            at.set(worldPosition.above());
            // The upward walk starts one node above and takes the first empty node.
            for (int i = 0; i < MAX_COLUMN && level.getBlockEntity(at) instanceof FuelChannelBlockEntity c;
                    i++, at.move(Direction.UP)) {
                if (c.slug().isEmpty()) {
                    target = c;
                    break;
                }
            }
        }
        if (target == null) return false;
        target.setSlug(slug);
        return true;
    }

    /** What the column holds, by grade, and the burn-up of this node's slug. */
    public Component describe(ServerLevel level) {
        int fresh = 0, spent = 0, empty = 0;
        BlockPos top = worldPosition;
        // Climb to the top of the column, at most MAX_COLUMN nodes up.
        while (level.getBlockEntity(top.above()) instanceof FuelChannelBlockEntity
                && worldPosition.getY() - top.getY() > -MAX_COLUMN) {
            top = top.above();
        }
        var at = top.mutable();
        // At most MAX_COLUMN nodes are counted, so a taller column shows only its top part.
        for (int i = 0;
                i < MAX_COLUMN && level.getBlockEntity(at) instanceof FuelChannelBlockEntity c;
                i++, at.move(Direction.DOWN)) {
            switch (FuelChannelBlock.Slug.of(c.slug())) {
                case EMPTY -> empty++;
                case FRESH -> fresh++;
                case SPENT -> spent++;
            }
        }
        // Burn-up of this node's slug; a spent slug shows as fully burnt.
        final var here = slug();
        // A fresh slug shows its burn-up as a percentage, a spent one 100%, and an empty node a
        // dash.
        String burnt = here.getItem() instanceof UraniumSlugItem
                ? String.format(Locale.ROOT, "%.0f%%", UraniumSlugItem.burnup(here) * 100)
                : (here.isEmpty() ? "-" : "100%");
        return Component.translatable(
                "message.melnevex_tech.channel.column",
                fresh + spent + empty,
                fresh,
                spent,
                empty,
                burnt);
    }

    /** Drops the slug where the block stood when the block is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Drops the slug where the block stood. The level is null before the entity is placed.
        if (level != null && !slug().isEmpty()) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slug());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slot.serialize(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        slot.deserialize(in);
    }

    /**
     * The single slot: accepts uranium slugs, and only spent slugs can be extracted.
     */
    private final class SlugSlot extends ItemStacksResourceHandler {
        SlugSlot() {
            super(1);
        }

        ItemStack stack() {
            return stacks.get(0);
        }

        void put(ItemStack stack) {
            set(0, ItemResource.of(stack), stack.getCount());
        }

        @Override
        protected int getCapacity(int index, ItemResource resource) {
            // Caps the node at one slug, whatever the resource is.
            return 1; // one slug per node
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // An empty resource is accepted so that the slot can be cleared.
            return resource.isEmpty() || resource.getItem() instanceof UraniumSlugItem;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Fresh slugs cannot be pulled out by item handlers; only spent ones.
            if (!(getResource(index).getItem() instanceof SpentSlugItem)) return 0;
            return super.extract(index, resource, amount, transaction);
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            // Marks the entity for saving whenever the slot changes.
            FuelChannelBlockEntity.this.setChanged();
        }
    }
}
