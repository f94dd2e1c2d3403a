// Stand-in for Minecraft's net.minecraft.util.Unit
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** The one value of a marker component. */
public enum Unit {
    INSTANCE;

    public static final Codec<Unit> CODEC = Codec.unit(INSTANCE);
}
