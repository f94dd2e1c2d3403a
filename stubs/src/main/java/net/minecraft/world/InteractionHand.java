// Stand-in for Minecraft's net.minecraft.world.InteractionHand
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    /**
     * Out-of-range ids wrap here, unlike Minecraft.
     */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, InteractionHand> STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.map(i -> values()[Math.floorMod(i, 2)], Enum::ordinal);
}
