// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The player this client controls. */
public class LocalPlayer extends Player {
    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }

    /** Closes the open menu and its screen, and tells the server. */
    @Override
    public void closeContainer() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    /** Closes the open menu and its screen on this side only. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }


    /** The connection this player talks to the server over. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection = new net.minecraft.client.multiplayer.ClientPacketListener();

    /** The movement keys held this tick. */
    public ClientInput input = new KeyboardInput(net.minecraft.client.Minecraft.getInstance().options);

    /** Last tick's head and body turn, for smoothing between ticks. */
    public float yHeadRotO;
    public float yBodyRotO;
    /** How far the view lags the body's turn, now and last tick. */
    public float yBob;
    public float yBobO;
    public float xBob;
    public float xBobO;

    private net.minecraft.server.permissions.PermissionSet permissions = net.minecraft.server.permissions.LevelBasedPermissionSet.ALL;

    /** What the server lets this player do, as it last told the client. */
    public net.minecraft.server.permissions.PermissionSet permissions() {
        return permissions;
    }


    /** The input last sent to the server. */
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    /**
     * The player's step of a client tick: the movement input is read and posted ({@code MovementInputUpdateEvent},
     * whose listeners may change it), the player sneaks as it says, and a changed input is sent to the server.
     */
    @Override
    public void aiStep() {
        input.tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.MovementInputUpdateEvent(this, input));
        setShiftKeyDown(input.keyPresses.shift());
        if (!input.keyPresses.equals(lastSentInput)) {
            lastSentInput = input.keyPresses;
            connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(lastSentInput));
        }
        super.aiStep();
    }

    /** Where the server last had this player: the position last sent, or the one it put the player at. */
    private double xLast, yLast, zLast;

    /** The server put this player where it stands now (the stand-in's client follows its server's player). */
    public void setServerPosition(double x, double y, double z) {
        setPos(x, y, z);
        xLast = x;
        yLast = y;
        zLast = z;
    }

    /** Sends this player's position to the server when it moved since the server last had it. */
    public void sendPosition() {
        if (getX() == xLast && getY() == yLast && getZ() == zLast) return;
        connection.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround(), horizontalCollision));
        xLast = getX();
        yLast = getY();
        zLast = getZ();
    }
}
