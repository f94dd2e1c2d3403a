// Stand-in for NeoForge's net.neoforged.neoforge.network.negotiation.NegotiableNetworkComponent
package net.neoforged.neoforge.network.negotiation;

import java.util.Optional;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;

/** One channel as the two sides compare them when a client connects: id, version, direction, optional. */
public record NegotiableNetworkComponent(Identifier id, String version, Optional<PacketFlow> flow, boolean optional) {
}
