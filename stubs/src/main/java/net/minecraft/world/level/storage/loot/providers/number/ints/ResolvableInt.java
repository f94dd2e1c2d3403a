// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt
package net.minecraft.world.level.storage.loot.providers.number.ints;

import java.util.function.Function;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

/** Works out whole numbers that items keep as context-dependent providers. */
public final class ResolvableInt {
    private ResolvableInt() {
    }

    /** A number that is the same in every context. */
    public record Constant(int value) implements ContextIntProvider {
        @Override
        public int getInt() {
            return value;
        }
    }

    /**
     * The number the {@code type} component of {@code stack} gives through {@code getter}, or
     * {@code fallback} when the stack has no such component.
     */
    public static <T> int getFromItem(ItemStack stack, DataComponentType<T> type,
            Function<T, ContextIntProvider> getter, LootContext context, int fallback) {
        T value = stack.get(type);
        if (value == null) return fallback;
        return getter.apply(value).getInt();
    }
}
