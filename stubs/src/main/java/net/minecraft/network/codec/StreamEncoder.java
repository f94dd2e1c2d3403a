// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
