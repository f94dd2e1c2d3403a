// Stand-in for Minecraft's net.minecraft.world.item.component.CustomModelData
package net.minecraft.world.item.component;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Values an item model may switch on: floats, flags, strings and colours. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public @Nullable String getString(int index) {
        return index >= 0 && index < strings.size() ? strings.get(index) : null;
    }

}
