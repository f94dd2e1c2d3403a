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

    /** Asks the server to respawn this dead player, as the death screen's button does. */
    public void respawn() {
        connection.send(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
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

    /**
     * The stub starts every player with the ALL permission set.
     */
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
        // Flying, jump climbs and sneak sinks at three times the flying speed.
        if (getAbilities().flying) {
            int climb = (input.keyPresses.jump() ? 1 : 0) - (input.keyPresses.shift() ? 1 : 0);
            if (climb != 0) setDeltaMovement(getDeltaMovement().add(0.0, climb * getAbilities().getFlyingSpeed() * 3.0F, 0.0));
        }
        super.aiStep();
        // Only a flier moves by its own keys here (the stand-in's player does not walk).
        if (getAbilities().flying && !isPassenger()) {
            net.minecraft.world.phys.Vec2 move = input.getMoveVector();
            travel(new net.minecraft.world.phys.Vec3(move.x, 0.0, move.y));
        }
    }

    /**
     * The local player's tick in the stand-in is its step of the client tick, its sleep timer (counted from the sleep the
     * server syncs) and its effects' time; the player's own tick runs on the server.
     */
    @Override
    public void tick() {
        aiStep();
        tickSleepTimer();
        tickEffects();
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }

    /** This client decides its own player's movement. */
    @Override
    public boolean isLocalInstanceAuthoritative() {
        return true;
    }

    /** The client plays the game mode the server last told it. */
    @Override
    public boolean isCreative() {
        return mode() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return mode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    private net.minecraft.world.level.GameType mode() {
        var gameMode = net.minecraft.client.Minecraft.getInstance().gameMode;
        return gameMode == null ? net.minecraft.world.level.GameType.SURVIVAL : gameMode.getPlayerMode();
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
        // This stub sends only when the position matches exactly. The game sends on a move above a
        // small threshold, or every 20 ticks regardless, and also sends the rotation when it
        // changed.
        if (getX() == xLast && getY() == yLast && getZ() == zLast) return;
        connection.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround(), horizontalCollision));
        xLast = getX();
        yLast = getY();
        zLast = getZ();
    }
}
