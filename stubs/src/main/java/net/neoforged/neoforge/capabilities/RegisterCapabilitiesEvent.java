// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import org.jspecify.annotations.Nullable;

/** Fired on the mod bus: attach capability providers to blocks, block entities, entities and items. */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /** NeoForge's own providers come first: buckets hold fluid, and chests hold items. */
    public RegisterCapabilitiesEvent() {
        registerItem(Capabilities.Fluid.ITEM, (stack, access) -> new net.neoforged.neoforge.transfer.fluid.BucketResourceHandler(access),
                net.minecraft.world.item.Items.BUCKET, net.minecraft.world.item.Items.WATER_BUCKET);
        registerBlockEntity(Capabilities.Item.BLOCK, net.minecraft.world.level.block.entity.BlockEntityType.CHEST,
                (chest, side) -> net.neoforged.neoforge.transfer.item.VanillaContainerWrapper.of(chest));
    }

    @SuppressWarnings("unchecked")
    public <T, C extends @Nullable Object, BE extends BlockEntity> void registerBlockEntity(
            BlockCapability<T, C> capability, BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        // Replaces any provider already set for this type; NeoForge adds it alongside the earlier
        // ones instead.
        capability.byType.put(type, (ICapabilityProvider<BlockEntity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }

    @SuppressWarnings("unchecked")
    public <T, C extends @Nullable Object, E extends Entity> void registerEntity(
            EntityCapability<T, C> capability, EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        // The same replacement applies to entity types here.
        capability.byType.put(type, (ICapabilityProvider<Entity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }

    public <T, C extends @Nullable Object> void registerItem(ItemCapability<T, C> capability,
                                                             ICapabilityProvider<ItemStack, C, T> provider,
                                                             ItemLike... items) {
        for (ItemLike i : items) capability.byItem.put(i.asItem(), provider);
    }

}
