// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client reporting where its player moved. */
public abstract class ServerboundMovePlayerPacket implements Packet<net.minecraft.server.network.ServerGamePacketListenerImpl> {
    protected final double x;
    protected final double y;
    protected final double z;
    protected final boolean onGround;
    protected final boolean horizontalCollision;

    protected ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.onGround = onGround;
        this.horizontalCollision = horizontalCollision;
    }

    /**
     * The fallback is ignored because every packet here has a position; Minecraft returns the
     * fallback when the packet carries none, as rotation-only packets do.
     */
    public double getX(double fallback) { return x; }
    public double getY(double fallback) { return y; }
    public double getZ(double fallback) { return z; }
    public boolean isOnGround() { return onGround; }

    @Override
    public void handle(net.minecraft.server.network.ServerGamePacketListenerImpl listener) {
        listener.handleMovePlayer(this);
    }

    /** A move of position only. */
    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround, boolean horizontalCollision) {
            super(x, y, z, onGround, horizontalCollision);
        }
    }
}
