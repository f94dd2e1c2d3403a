// Stand-in for NeoForge-patched Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * A shaped pattern: width × height cells, row by row, each empty or an ingredient. The data form is
 * a {@code pattern} (rows of key characters, space for blank) and a {@code key} (character → ingredient).
 */
public final class ShapedRecipePattern {
    private static int maxWidth = 3;
    private static int maxHeight = 3;

    /** Widens the largest pattern the data form accepts (it never narrows). */
    public static void setCraftingSize(int width, int height) {
        if (maxWidth < width) maxWidth = width;
        if (maxHeight < height) maxHeight = height;
    }

    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final Optional<Data> data;

    public ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients, Optional<Data> data) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.data = data;
    }

    /** The pattern as written in a data pack. */
    public record Data(Map<String, Ingredient> key, List<String> pattern) {
        static final MapCodec<Data> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Data::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(Data::pattern)
        ).apply(i, Data::new));
    }

    /**
     * Minecraft's unpack also trims blank edge rows and columns, and it rejects key symbols the
     * pattern never uses and a space as a key. This stub does none of that, so the stored width
     * and height are the pattern's width and height as written.
     */
    private static DataResult<ShapedRecipePattern> unpack(Data data) {
        List<String> rows = data.pattern();
        if (rows.isEmpty() || rows.size() > maxHeight)
            return DataResult.error(() -> "pattern must have 1 to " + maxHeight + " rows");
        int width = rows.getFirst().length();
        if (width == 0 || width > maxWidth)
            return DataResult.error(() -> "pattern rows must be 1 to " + maxWidth + " wide");
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : rows) {
            if (row.length() != width) return DataResult.error(() -> "pattern rows must all be the same width");
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    cells.add(Optional.empty());
                    continue;
                }
                Ingredient in = data.key().get(String.valueOf(c));
                if (in == null) return DataResult.error(() -> "pattern uses '" + c + "' but the key has no such symbol");
                cells.add(Optional.of(in));
            }
        }
        return DataResult.success(new ShapedRecipePattern(width, rows.size(), List.copyOf(cells), Optional.of(data)));
    }

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> fields) {
            return Data.MAP_CODEC.decode(ops, fields).flatMap(ShapedRecipePattern::unpack);
        }

        @Override
        public <T> DataResult<Map<String, T>> encode(ShapedRecipePattern input, DynamicOps<T> ops, Map<String, T> fields) {
            return input.data.map(d -> Data.MAP_CODEC.encode(d, ops, fields))
                    .orElseGet(() -> DataResult.error(() -> "pattern made in code has no data form"));
        }
    };

    private static final StreamCodec<RegistryFriendlyByteBuf, Optional<Ingredient>> CELL =
            ByteBufCodecs.optional(Ingredient.CONTENTS_STREAM_CODEC);

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShapedRecipePattern::width,
            ByteBufCodecs.VAR_INT, ShapedRecipePattern::height,
            CELL.apply(ByteBufCodecs.list()), ShapedRecipePattern::ingredients,
            (w, h, cells) -> new ShapedRecipePattern(w, h, cells, Optional.empty()));

    public int width() { return width; }
    public int height() { return height; }
    public List<Optional<Ingredient>> ingredients() { return ingredients; }

    /**
     * Whether the filled part of the grid is this pattern, as laid or mirrored left to right; the
     * pattern may stand anywhere in a larger grid.
     */
    public boolean matches(CraftingInput input) {
        // Minecraft's version needs the input's filled-cell count, width and height to equal the
        // pattern's exactly. Here the untrimmed pattern is slid over the whole grid instead.
        int minX = input.width(), minY = input.height(), maxX = -1, maxY = -1;
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                if (input.getItem(x + y * input.width()).isEmpty()) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if (maxX < 0) return false;
        // Blank rows or columns at the pattern's edge still count toward its size, so slide it over
        // every placement that covers the filled part.
        for (int oy = 0; oy + height <= input.height(); oy++) {
            for (int ox = 0; ox + width <= input.width(); ox++) {
                if (ox > minX || oy > minY || ox + width <= maxX || oy + height <= maxY) continue;
                if (matchesAt(input, ox, oy, false) || matchesAt(input, ox, oy, true)) return true;
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                ItemStack stack = input.getItem(x + y * input.width());
                int px = x - ox, py = y - oy;
                Optional<Ingredient> cell = Optional.empty();
                if (px >= 0 && py >= 0 && px < width && py < height)
                    cell = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                if (cell.isEmpty() ? !stack.isEmpty() : !cell.get().test(stack)) return false;
            }
        }
        return true;
    }
}
