// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A typed way to ask an item stack for something. */
public final class ItemCapability<T, C extends @Nullable Object> {
    private static final Map<Identifier, ItemCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    /**
     * One provider per item here, the last registered winning; NeoForge asks every provider for
     * the item in turn.
     */
    final Map<Item, ICapabilityProvider<ItemStack, C, T>> byItem = new ConcurrentHashMap<>();

    private ItemCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
    }

    @SuppressWarnings("unchecked")
    public static <T, C extends @Nullable Object> ItemCapability<T, C> create(Identifier name, Class<T> typeClass,
                                                                              Class<C> contextClass) {
        return (ItemCapability<T, C>) ALL.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public @Nullable T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> p = byItem.get(stack.getItem());
        return p == null ? null : p.getCapability(stack, context);
    }
}
