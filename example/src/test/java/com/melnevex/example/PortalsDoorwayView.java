package com.melnevex.example;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The player's client looking through a doorway: it asks to see through the portal as the client does and
 * keeps the far world's packets the server streams to it; loaded through the game loader, with only Java
 * types crossing back.
 */
public final class PortalsDoorwayView {
    private static final List<Packet<?>> SEEN = new ArrayList<>();

    private PortalsDoorwayView() {
    }

    /** Looks through the portal, keeping each far-world packet the stream brings. */
    @SuppressWarnings("unchecked")
    public static void lookThrough(String portal) {
        ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
        ((PayloadRegistrar.Channel<RemoteWorldPacketPayload>) PayloadRegistrar.CHANNELS.get(RemoteWorldPacketPayload.TYPE.id()))
                .clientHandler = (payload, context) -> SEEN.add(RemoteWorldPacketPayload.decodeVanilla(payload.bytes(),
                        me.registryAccess(), me.connection.getConnectionType()));
        ClientPacketDistributor.sendToServer(new PortalViewSubscribePayload(1, List.of(Identifier.parse(portal)), 1));
    }

    /** Places glowstone at the far world's block; the next ticks should stream it. */
    public static void place(String dimension, int x, int y, int z) {
        ServerLevel far = ServerLifecycleHooks.getCurrentServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        SEEN.clear();
        far.setBlock(new BlockPos(x, y, z), Blocks.GLOWSTONE.defaultBlockState(), 3);
    }

    /** Whether the stream brought the viewer that block's change since it was placed. */
    public static boolean sawPlaced(int x, int y, int z) {
        return SEEN.stream().anyMatch(p -> p instanceof ClientboundBlockUpdatePacket update
                && update.getPos().equals(new BlockPos(x, y, z)) && update.getBlockState().is(Blocks.GLOWSTONE));
    }
}
