/*
 * Server-side dowsing for the rod. Every PULL_TICKS ticks a player-tick listener finds the first
 * hand holding a DowsingRodItem, reads its tuned target and runs pull. pull searches sections
 * around the player through DowsingScan and DowsingGoggles.section, shows the distance and a rough
 * direction as an overlay message, and sends a Pull payload to clients that have the channel. Both
 * install and registerPayloads must run during setup, or neither the listener nor the payload
 * exists.
 */
package com.melnevex.core.material;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The dowsing rod's search: the nearest block of the tuned ore family within {@link #RANGE} blocks. While
 * a tuned rod is held, it pulls towards that block once a second.
 */
public final class Dowsing {
    /** How far the rod feels, in blocks. */
    public static final int RANGE = 48;
    /** Sections read block by block at most per search; the rest are ruled out by their palettes. */
    static final int MAX_READ = 16;
    /** Ticks between pulls while the rod is held. */
    static final int PULL_TICKS = 20;

    /**
     * Version string given to the payload registrar. Client and server must register the same
     * version for the channel to match.
     */
    private static final String PAYLOADS = "1";

    private Dowsing() {
    }

    /** Where the held rod pulls: the nearest find, or none within range. */
    public record Pull(Optional<BlockPos> nearest) implements CustomPacketPayload {
        public static final Type<Pull> TYPE = new Type<>(Identifier.fromNamespaceAndPath("melnevex_core", "dowsing_pull"));
        public static final StreamCodec<ByteBuf, Pull> STREAM_CODEC =
                ByteBufCodecs.optional(BlockPos.STREAM_CODEC).map(Pull::new, Pull::nearest);

        @Override
        public Type<Pull> type() {
            return TYPE;
        }
    }

    /** Hooks the rod's pull onto the player tick. */
    public static void install() {
        NeoForge.EVENT_BUS.addListener(Dowsing::tick);
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(PAYLOADS).playToClient(Pull.TYPE, Pull.STREAM_CODEC);
    }

    /** The nearest block of the family within range of {@code from}, reading loaded sections only. */
    public static DowsingScan.Result nearest(ServerLevel level, BlockPos from, TagKey<Block> ores) {
        // Hands DowsingScan the start position, RANGE, the level's section height bounds, and
        // MAX_READ as the block-by-block read budget. DowsingGoggles.section supplies each
        // section's view for the ore tag.
        return DowsingScan.nearest((sx, sy, sz) -> DowsingGoggles.section(level, ores, sx, sy, sz),
                from.getX(), from.getY(), from.getZ(), RANGE,
                level.getMinSectionY(), level.getMaxSectionY(), MAX_READ);
    }

    private static void tick(PlayerTickEvent.Post event) {
        // Ignores client players, spectators, and every tick except each twentieth of the player's
        // own tickCount. This limits the search to once a second per player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
                || player.tickCount % PULL_TICKS != 0) return;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (!(held.getItem() instanceof DowsingRodItem)) continue;
            DowsingTarget target = held.get(CoreMaterials.DOWSING_TARGET.get());
            if (target != null) pull(player, target);
            // Returns after the first rod found, whether or not it is tuned. So a main-hand rod
            // wins over an off-hand one, and an untuned main-hand rod silences a tuned off-hand
            // rod.
            return;
        }
    }

    /** Tells the player which way and how far the rod pulls. */
    static void pull(ServerPlayer player, DowsingTarget target) {
        // A null nearest means no block of the family lies within range.
        BlockPos found = nearest(player.level(), player.blockPosition(), target.ores()).nearest();
        if (found == null) {
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_rod.still", target.name(), RANGE));
        } else {
            Vec3 eyes = player.getEyePosition();
            // Straight-line distance from the eyes to the block centre, rounded. For example, a
            // centre 3 up and 4 across gives sqrt(25) = 5.
            long blocks = Math.round(Math.sqrt(found.distToCenterSqr(eyes)));
            double dy = found.getY() + 0.5 - eyes.y;
            Component way = Component.translatable("item.melnevex_core.dowsing_goggles.way."
                    + (dy < -1.5 ? "below" : dy > 1.5 ? "above" : "level"));
            player.sendOverlayMessage(Component.translatable("item.melnevex_core.dowsing_rod.pull",
                    target.name(), blocks, way));
        }
        Pull pull = new Pull(Optional.ofNullable(found));
        // Sent only to a player that has a connection and has announced the channel. Others still
        // see the overlay text but get no packet.
        if (player.connection != null && player.connection.hasChannel(pull)) PacketDistributor.sendToPlayer(player, pull);
    }
}
