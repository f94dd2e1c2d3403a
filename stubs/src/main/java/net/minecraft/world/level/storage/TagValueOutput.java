// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

/** Writes saved fields into a compound tag. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter problems;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter problems, CompoundTag output) {
        this.problems = problems;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider lookup) {
        // The lookup is dropped in this stub, so values encode with plain NbtOps; Minecraft
        // encodes through registry-aware ops built from the lookup.
        return new TagValueOutput(problems, new CompoundTag());
    }


    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresentOrElse(tag -> output.put(key, tag),
                () -> problems.report(() -> "Failed to encode " + key));
    }

    @Override public void putBoolean(String key, boolean value) { output.putBoolean(key, value); }
    @Override public void putInt(String key, int value) { output.putInt(key, value); }
    @Override public void putLong(String key, long value) { output.putLong(key, value); }
    @Override public void putFloat(String key, float value) { output.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { output.putDouble(key, value); }
    @Override public void putString(String key, String value) { output.putString(key, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        output.put(key, child);
        return new TagValueOutput(problems, child);
    }

    @Override public void discard(String key) { output.remove(key); }

    public CompoundTag buildResult() {
        return output;
    }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        output.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) {
                codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresentOrElse(list::add,
                        () -> problems.report(() -> "Failed to encode an entry of " + key));
            }
        };
    }

    @Override
    public ValueOutputList childrenList(String key) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override
            public ValueOutput addChild() {
                CompoundTag child = new CompoundTag();
                list.add(child);
                return new TagValueOutput(problems, child);
            }

            @Override
            public void discardLast() {
                list.remove(list.size() - 1);
            }
        };
    }

    @Override
    public void putIntArray(String key, int[] value) {
        store(key, Codec.INT.listOf(), java.util.Arrays.stream(value).boxed().toList());
    }
}
