/*
 * Lets a test watch what the server streams to a client that looks through a portal into another
 * dimension, and make changes there for it to stream. lookThrough installs a client handler that
 * decodes each remote-world payload into a vanilla packet and appends it to SEEN, then sends the
 * subscribe request. Each action (place, breakBlock, push, walk) clears SEEN first, so the
 * matching saw check sees only packets that arrived after that action; the test must let the game
 * tick between the two. The sheep field holds the one spawned sheep that push, walk and sawMoved
 * act on.
 */
package com.melnevex.example;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.portals.net.PortalViewSubscribePayload;
import com.melnevex.portals.net.RemoteWorldPacketPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.phys.Vec3;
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
    /**
     * Filled by the client handler and read by the saw checks; every action method clears it, so
     * it never holds packets from before the latest action.
     */
    private static final List<Packet<?>> SEEN = new ArrayList<>();
    /**
     * Set by sheep; push, walk and sawMoved dereference it, so sheep must be called first, and a
     * later call replaces the one kept here.
     */
    private static Sheep sheep;

    private PortalsDoorwayView() {
    }

    /** Looks through the portal, keeping each far-world packet the stream brings. */
    @SuppressWarnings("unchecked")
    public static void lookThrough(String portal) {
        // The first player in the server's list; the handler captures it to decode each payload
        // with its registry access and connection type.
        ServerPlayer me = ServerLifecycleHooks.getCurrentServer().getPlayerList().getPlayers().getFirst();
        ((PayloadRegistrar.Channel<RemoteWorldPacketPayload>) PayloadRegistrar.CHANNELS.get(RemoteWorldPacketPayload.TYPE.id()))
                .clientHandler = (payload, context) -> SEEN.add(RemoteWorldPacketPayload.decodeVanilla(payload.bytes(),
                        me.registryAccess(), me.connection.getConnectionType()));
        // Sent only after the handler is in place, so every streamed payload that follows is
        // decoded into SEEN.
        ClientPacketDistributor.sendToServer(new PortalViewSubscribePayload(1, List.of(Identifier.parse(portal)), 1));
    }

    /** Places glowstone at the far world's block; the next ticks should stream it. */
    public static void place(String dimension, int x, int y, int z) {
        ServerLevel far = ServerLifecycleHooks.getCurrentServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        // Cleared before the block is set, so only packets caused from here on can satisfy
        // sawPlaced.
        SEEN.clear();
        far.setBlock(new BlockPos(x, y, z), Blocks.GLOWSTONE.defaultBlockState(), 3);
    }

    /** Whether the stream brought the viewer that block's change since it was placed. */
    public static boolean sawPlaced(int x, int y, int z) {
        // True only for a block update at exactly that position whose state is glowstone; updates
        // for other positions or other states are ignored.
        return SEEN.stream().anyMatch(p -> p instanceof ClientboundBlockUpdatePacket update
                && update.getPos().equals(new BlockPos(x, y, z)) && update.getBlockState().is(Blocks.GLOWSTONE));
    }

    /** Breaks the far world's block, as a blow or a blast does. */
    public static void breakBlock(String dimension, int x, int y, int z) {
        ServerLevel far = ServerLifecycleHooks.getCurrentServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        SEEN.clear();
        // The false argument asks for no drops; the block is still removed.
        far.destroyBlock(new BlockPos(x, y, z), false);
    }

    /** Whether the stream brought the viewer that level event at the block since it was broken. */
    public static boolean sawEvent(int type, int x, int y, int z) {
        // Matches the event type and the position exactly; any data the event carries is not
        // checked.
        return SEEN.stream().anyMatch(p -> p instanceof ClientboundLevelEventPacket event
                && event.getType() == type && event.getPos().equals(new BlockPos(x, y, z)));
    }

    /** Puts a still sheep at the far world's spot. */
    public static void sheep(String dimension, double x, double y, double z) {
        ServerLevel far = ServerLifecycleHooks.getCurrentServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(dimension)));
        sheep = new Sheep(EntityTypes.SHEEP, far);
        // With gravity and AI off the sheep stays where it is put, so later motion or position
        // packets come from push or walk.
        sheep.setNoGravity(true);
        sheep.setNoAi(true);
        sheep.setPos(x, y, z);
        far.addFreshEntity(sheep);
    }

    /** Pushes the sheep, as a spell or a blow does; the next ticks should stream its new motion. */
    public static void push() {
        SEEN.clear();
        sheep.setDeltaMovement(new Vec3(0, 0.4, 0));
        // Sets the flag after the new motion is in place; nothing is sent here, and the packet
        // arrives only when the game next ticks.
        sheep.syncVelocity = true;
    }

    /** Moves the sheep a block east, as its walking does; the next ticks should stream its new place. */
    public static void walk() {
        SEEN.clear();
        // Moves one block along x without any velocity; sawMoved then looks for a position sync
        // carrying this exact new position.
        sheep.setPos(sheep.getX() + 1, sheep.getY(), sheep.getZ());
    }

    /** Whether the stream brought the viewer the sheep's new place since it walked. */
    public static boolean sawMoved() {
        // Compares with the sheep's position at the time of the check, so it must run before
        // anything moves the sheep again.
        return SEEN.stream().anyMatch(p -> p instanceof ClientboundEntityPositionSyncPacket sync
                && sync.id() == sheep.getId() && sync.position().equals(sheep.position()));
    }

    /** Whether the stream brought the viewer an entity's new motion since the push. */
    public static boolean sawMotion() {
        // Accepts a motion packet for any entity, not only the sheep.
        return SEEN.stream().anyMatch(p -> p instanceof ClientboundSetEntityMotionPacket);
    }
}
