// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** How one kind of saved data is named, made fresh and stored. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
    /**
     * Data made and read knowing the level it is stored for. The stand-in's storage has no level
     * to hand over, so both functions are given null.
     */
    public SavedDataType(Identifier id,
                         java.util.function.Function<net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel, T> constructor,
                         java.util.function.Function<net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerLevel, Codec<T>> codec) {
        this(id, () -> constructor.apply(null), codec.apply(null));
    }
}
