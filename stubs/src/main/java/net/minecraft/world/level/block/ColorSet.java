// Stand-in for Minecraft's net.minecraft.world.level.block.ColorSet
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;

/** One block (or item) in each dye colour, as terracotta, wool and concrete come. */
public final class ColorSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    /** A set holding only the white, orange and pink members. */
    public ColorSet(T white, T orange, T pink) {
        byColor.put(DyeColor.WHITE, white);
        byColor.put(DyeColor.ORANGE, orange);
        byColor.put(DyeColor.PINK, pink);
    }

    /** A full set, one member per colour made by {@code make}. */
    public ColorSet(Function<DyeColor, T> make) {
        for (DyeColor color : DyeColor.values()) {
            byColor.put(color, make.apply(color));
        }
    }

    /** The member of {@code color}. */
    public T pick(DyeColor color) {
        T member = byColor.get(color);
        if (member == null) {
            throw new IllegalArgumentException("no " + color.name().toLowerCase(Locale.ROOT) + " member in this set");
        }
        return member;
    }

    public T white() {
        return pick(DyeColor.WHITE);
    }

    public T orange() {
        return pick(DyeColor.ORANGE);
    }

    public T pink() {
        return pick(DyeColor.PINK);
    }
}
