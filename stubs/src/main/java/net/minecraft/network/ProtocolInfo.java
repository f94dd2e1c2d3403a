// Stand-in for Minecraft's net.minecraft.network.ProtocolInfo
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

/** A bound protocol: the codec that writes and reads every packet of one direction. */
public interface ProtocolInfo<T> {
    StreamCodec<ByteBuf, Packet<? super T>> codec();
}
