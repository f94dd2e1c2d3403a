// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** How one kind of saved data is named, made fresh and stored. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                  CodecFactory<T> codecFactory,
                                                  java.util.function.Function<net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel, T> levelConstructor) {
    /** Data made and read the same way whatever level it is stored for. */
    public SavedDataType(Identifier id, Supplier<T> constructor, Codec<T> codec) {
        this(id, constructor, codec, level -> codec, level -> constructor.get());
    }

    /**
     * Data made and read knowing the level it is stored for ({@link #levelConstructor} and
     * {@link #codecFactory}); {@link #constructor} and {@link #codec} give them null.
     */
    public SavedDataType(Identifier id,
                         java.util.function.Function<net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel, T> constructor,
                         java.util.function.Function<net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel, Codec<T>> codec) {
        this(id, () -> constructor.apply(null), codec.apply(null), codec::apply, constructor);
    }

    /** Makes the codec the data is saved through, for the level it is stored for. */
    @FunctionalInterface
    public interface CodecFactory<T> {
        Codec<T> create(net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel level);
    }
}
