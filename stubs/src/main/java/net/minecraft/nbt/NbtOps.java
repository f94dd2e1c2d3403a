// Stand-in for Minecraft's net.minecraft.nbt.NbtOps
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes tags for codecs. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    /**
     * empty() gives a new CompoundTag in this stub, unlike Minecraft's NbtOps, which gives the end
     * tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }

    @Override public Tag createNumeric(Number value) { return new NumericTag(value); }

    @Override public Tag createString(String value) { return new StringTag(value); }

    @Override public Tag createBoolean(boolean value) { return new NumericTag((byte) (value ? 1 : 0)); }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> values) {
        CompoundTag out = new CompoundTag();
        values.forEach((k, v) -> out.put(k.asString().orElse(String.valueOf(k)), v));
        return out;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input));
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input));
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Only a ListTag streams here; Minecraft's NbtOps also streams the elements of byte, int
        // and long array tags.
        return input instanceof ListTag list
                ? DataResult.success(new ArrayList<>(list).stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) {
            return DataResult.error(() -> "Not a compound: " + input);
        }
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String key : c.keySet()) out.add(Pair.of(new StringTag(key), c.get(key)));
        return DataResult.success(out.stream());
    }
}
