// Stand-in for Minecraft's net.minecraft.core.component.DataComponentGetter
package net.minecraft.core.component;

import org.jspecify.annotations.Nullable;

/** Something components can be read from. */
public interface DataComponentGetter {
    <T> @Nullable T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
}
