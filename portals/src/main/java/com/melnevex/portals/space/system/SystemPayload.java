/*
 * A record payload whose stream codec reuses SystemCodecs.SYSTEM, so its wire form follows that
 * codec. type() always returns the single TYPE constant.
 */
package com.melnevex.portals.space.system;

import com.melnevex.core.space.system.StarSystem;
import com.melnevex.core.space.system.SystemCodecs;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Sends a whole star system to the client. */
public record SystemPayload(StarSystem system) implements CustomPacketPayload {
  public static final CustomPacketPayload.Type<SystemPayload> TYPE =
      new CustomPacketPayload.Type<>(
          Identifier.fromNamespaceAndPath("melnevex_portals", "star_system"));

  /**
   * fromCodec adapts the data codec to a byte buffer, and map wraps the decoded system in a record
   * and unwraps it again when encoding.
   */
  public static final StreamCodec<ByteBuf, SystemPayload> STREAM_CODEC =
      ByteBufCodecs.fromCodec(SystemCodecs.SYSTEM).map(SystemPayload::new, SystemPayload::system);

  @Override
  public CustomPacketPayload.Type<SystemPayload> type() {
    return TYPE;
  }
}
