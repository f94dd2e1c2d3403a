// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.BucketResourceHandler
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** A bucket as a fluid handler: one index of a bucketful; filling or emptying swaps the accessed item. */
public class BucketResourceHandler implements ResourceHandler<FluidResource> {
    private static final int BUCKET = 1000;
    private final ItemAccess access;

    public BucketResourceHandler(ItemAccess access) {
        this.access = access;
    }

    private Fluid content() {
        return access.getResource().toStack().getItem() instanceof BucketItem bucket ? bucket.content : Fluids.EMPTY;
    }

    /** The bucket item that holds {@code fluid}, or null when none does. */
    private static @Nullable Item bucketOf(Fluid fluid) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BucketItem bucket && bucket.content == fluid) return item;
        }
        return null;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        return FluidResource.of(content());
    }

    @Override
    public long getAmountAsLong(int index) {
        return content() == Fluids.EMPTY ? 0 : BUCKET;
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        return BUCKET;
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        return !resource.isEmpty() && bucketOf(resource.getFluid()) != null;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Item filled = resource.isEmpty() ? null : bucketOf(resource.getFluid());
        if (filled == null || amount < BUCKET || content() != Fluids.EMPTY) return 0;
        return access.exchange(ItemResource.of(new net.minecraft.world.item.ItemStack(filled)), 1, transaction) == 1 ? BUCKET : 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (resource.isEmpty() || !resource.is(content()) || amount < BUCKET) return 0;
        return access.exchange(ItemResource.of(new net.minecraft.world.item.ItemStack(Items.BUCKET)), 1, transaction) == 1 ? BUCKET : 0;
    }
}
