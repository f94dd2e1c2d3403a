// Stand-in for Minecraft's net.minecraft.network.ProtocolInfo
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/** A bound protocol: the codec that writes and reads every packet of one direction. */
public interface ProtocolInfo<T> {
    PacketFlow flow();

    StreamCodec<ByteBuf, Packet<? super T>> codec();
}
