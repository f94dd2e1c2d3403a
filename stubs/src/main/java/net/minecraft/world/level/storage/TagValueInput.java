// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads saved fields from a compound tag. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter problems;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, CompoundTag input) {
        this.problems = problems;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag tag) {
        // The lookup is dropped in this stub, so values decode with plain NbtOps; Minecraft builds
        // registry-aware ops from the lookup, so codecs that need registries can fail here.
        return new TagValueInput(problems, tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        if (tag == null) return Optional.empty();
        Optional<T> value = codec.parse(NbtOps.INSTANCE, tag).result();
        if (value.isEmpty()) problems.report(() -> "Failed to decode " + key);
        return value;
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return input.getCompound(key).map(tag -> new TagValueInput(problems, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(problems, input.getCompoundOrEmpty(key));
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return input.getBooleanOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return input.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return input.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return input.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return input.getDoubleOr(key, fallback); }
    @Override public String getStringOr(String key, String fallback) { return input.getStringOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public Set<String> keySet() { return input.keySet(); }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> {
            java.util.List<T> values = new java.util.ArrayList<>();
            for (Tag tag : list) {
                codec.parse(NbtOps.INSTANCE, tag).result().ifPresentOrElse(values::add,
                        () -> problems.report(() -> "Failed to decode an entry of " + key));
            }
            return TypedInputList.of(values);
        });
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        net.minecraft.nbt.ListTag list = input.getListOrEmpty(key);
        return () -> java.util.stream.IntStream.range(0, list.size())
                .mapToObj(i -> (ValueInput) new TagValueInput(problems, list.getCompoundOrEmpty(i)));
    }

    @Override
    public Optional<int[]> getIntArray(String key) {
        return read(key, Codec.INT.listOf()).map(list -> list.stream().mapToInt(Integer::intValue).toArray());
    }
}
