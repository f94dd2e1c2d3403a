// Stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedDataType
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** How one kind of saved data is named, made fresh and stored. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec) {
}
