// Stand-in for Minecraft's net.minecraft.network.protocol.SimpleUnboundProtocol
package net.minecraft.network.protocol;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.network.ProtocolInfo;

/** A protocol before it is bound to the buffer type its packets need. */
@FunctionalInterface
public interface SimpleUnboundProtocol<T, B extends ByteBuf> {
    ProtocolInfo<T> bind(Function<ByteBuf, B> decorator);
}
