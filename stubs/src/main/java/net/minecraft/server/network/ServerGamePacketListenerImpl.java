// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The server end of a player's connection; packets sent reach the joined client when this is its player's. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        resetPosition();
    }

    public Connection getConnection() { return connection; }

    /** Sends a game packet: the stand-in's one joined client (the first player's) handles it at once, in its level (none while it is still in the level the player left). */
    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        // Nothing goes over the connection, unlike the game, which sends it there; here the packet
        // is handled only on the client side, and only for the first player in the client's
        // dimension, at once on this thread.
        if (net.neoforged.fml.loading.FMLEnvironment.getDist() != net.neoforged.api.distmarker.Dist.CLIENT) return;
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (client.getConnection() == null || client.level == null || server.getPlayerList().getPlayers().isEmpty()
                || server.getPlayerList().getPlayers().getFirst() != player
                || client.level.dimension() != player.level().dimension()) return;
        ((Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet).handle(client.getConnection());
    }

    /**
     * The client clicked a slot: the click is made on the open menu here, and what changed is sent back. The client made the
     * click on its own copy first, so the whole menu and cursor follow: a click refused here is put right there.
     */
    public void handleContainerClick(net.minecraft.network.protocol.game.ServerboundContainerClickPacket packet) {
        // Spectators' clicks are made here too, where the game refuses them and resyncs the menu.
        if (!menuOpen(packet.containerId())) return;
        player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
        player.containerMenu.broadcastChanges();
        player.containerMenu.sendAllDataToRemote();
    }

    /** The client pressed a button of its menu's screen: the open menu takes it here, and what changed is sent back. */
    public void handleContainerButtonClick(net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket packet) {
        if (menuOpen(packet.containerId()) && player.containerMenu.clickMenuButton(player, packet.buttonId())) {
            player.containerMenu.broadcastChanges();
        }
    }

    /** Whether the menu of that id is the player's open one and still valid. */
    private boolean menuOpen(int containerId) {
        return player.containerMenu.containerId == containerId && player.containerMenu.stillValid(player);
    }

    /** The client closed its menu's screen. */
    public void handleContainerClose(net.minecraft.network.protocol.game.ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.getContainerId()) player.doCloseContainer();
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.CHANNELS.get(type.id());
        return channel != null && channel.toClient;
    }

    /** Whether the payload's type is registered to travel to clients. */
    public boolean hasChannel(CustomPacketPayload payload) {
        PayloadRegistrar.Channel<?> channel = PayloadRegistrar.CHANNELS.get(payload.type().id());
        return channel != null && channel.toClient;
    }

    private boolean clientLoaded;

    /** Marks the player's client as done loading the world. */
    public void markClientLoaded() { clientLoaded = true; }

    public boolean hasClientLoaded() { return clientLoaded; }

    /** Whether the other side runs NeoForge or plain vanilla. */
    public net.neoforged.neoforge.network.connection.ConnectionType getConnectionType() {
        // Always NEOFORGE here; the game reports what the connection negotiated.
        return net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE;
    }

    /** The teleport the client has yet to confirm: its id, and where it put the player. */
    private int awaitingTeleport;
    private net.minecraft.world.phys.@org.jspecify.annotations.Nullable Vec3 awaitingPositionFromClient;

    /**
     * Moves the player to a point, facing the given way; the stand-in moves the server-side player at once,
     * and the client's moves are ignored until it confirms the teleport it is sent.
     */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
        resetPosition();
        awaitingPositionFromClient = player.position();
        // The id never wraps back to 0 near Integer.MAX_VALUE, as the game's does.
        awaitingTeleport++;
        send(new net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket(awaitingTeleport, x, y, z, yRot, xRot));
    }

    /** A teleport whose relative parts are added to the player's own position and facing. */
    public void teleport(net.minecraft.world.entity.PositionMoveRotation target, java.util.Set<net.minecraft.world.entity.Relative> relative) {
        net.minecraft.world.phys.Vec3 p = target.position();
        teleport(p.x + (relative.contains(net.minecraft.world.entity.Relative.X) ? player.getX() : 0),
                p.y + (relative.contains(net.minecraft.world.entity.Relative.Y) ? player.getY() : 0),
                p.z + (relative.contains(net.minecraft.world.entity.Relative.Z) ? player.getZ() : 0),
                target.yRot() + (relative.contains(net.minecraft.world.entity.Relative.Y_ROT) ? player.getYRot() : 0),
                target.xRot() + (relative.contains(net.minecraft.world.entity.Relative.X_ROT) ? player.getXRot() : 0));
    }

    /** Takes the player's present position as approved. */
    public void resetPosition() {
        firstGoodX = lastGoodX = player.getX();
        firstGoodY = lastGoodY = player.getY();
        firstGoodZ = lastGoodZ = player.getZ();
    }

    /** A server tick of the connection: the player's tick (its changed health and experience go out), where the player stands is the next moves' first good position, the moves so far known. */
    public void tick() {
        // Unlike the game's tick, this runs no keep-alive, idle kick or flying kick.
        tickCount++;
        player.doTick();
        resetPosition();
        knownMovePacketCount = receivedMovePacketCount;
    }

    /** The client's movement keys: kept as its last input, and the player sneaks as they say. */
    /** The client used a held item in the air: the server uses it as its player. */
    public void handleUseItem(net.minecraft.network.protocol.game.ServerboundUseItemPacket packet) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    /** The client used a held item on a block: the server uses it there as its player. */
    public void handleUseItemOn(net.minecraft.network.protocol.game.ServerboundUseItemOnPacket packet) {
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(), packet.hit());
    }

    public void handlePlayerInput(net.minecraft.network.protocol.game.ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.resetLastActionTime();
        player.setShiftKeyDown(packet.input().shift());
    }

    /** The client moved its player: taken as reported unless a teleport is still unconfirmed. */
    public void handleMovePlayer(net.minecraft.network.protocol.game.ServerboundMovePlayerPacket packet) {
        // Moves made during an unconfirmed teleport are dropped without the game's periodic resend
        // of that teleport, and no position is checked for NaN or infinity first.
        if (awaitingPositionFromClient != null) return;
        handlePlayerPositionChange(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()), packet.isOnGround());
    }

    /** The first and last positions of this tick the server took as good. */
    private double firstGoodX, firstGoodY, firstGoodZ, lastGoodX, lastGoodY, lastGoodZ;

    /** Ticks of this connection, and the move packets received in all and accounted for by the last tick. */
    private int tickCount;
    private int receivedMovePacketCount;
    private int knownMovePacketCount;

    /**
     * Takes a reported position as the player's and remembers it as good, its fall counted; a checked move farther
     * from the tick's first good position than 10 blocks per pending packet (30 while gliding) is refused.
     */
    private void handlePlayerPositionChange(double x, double y, double z, boolean onGround) {
        receivedMovePacketCount++;
        boolean fallFlying = player.isFallFlying();
        if (shouldCheckPlayerMovement(fallFlying)) {
            double dx = x - firstGoodX, dy = y - firstGoodY, dz = z - firstGoodZ;
            double limit = (fallFlying ? 30.0 : 10.0) * Math.max(1, receivedMovePacketCount - knownMovePacketCount);
            if (dx * dx + dy * dy + dz * dz > limit * limit) {
                teleport(firstGoodX, firstGoodY, firstGoodZ, player.getYRot(), player.getXRot());
                return;
            }
        }
        double dx = x - player.getX(), dy = y - player.getY(), dz = z - player.getZ();
        player.setOnGround(onGround);
        handlePlayerKnownMovement(new net.minecraft.world.phys.Vec3(x, y, z));
        player.doCheckFallDamage(dx, dy, dz, onGround);
    }

    /** Whether a move is checked: every player's is, but one changing dimension. */
    private boolean shouldCheckPlayerMovement(boolean fallFlying) {
        // fallFlying is unused: the game's elytra game rule and its exemption for the singleplayer
        // owner do not apply here.
        return !player.isChangingDimension();
    }

    /** Moves the player to an accepted position and remembers it as the last good one. */
    private void handlePlayerKnownMovement(net.minecraft.world.phys.Vec3 pos) {
        player.setPos(pos.x, pos.y, pos.z);
        lastGoodX = pos.x;
        lastGoodY = pos.y;
        lastGoodZ = pos.z;
    }

    public void handleClientTickEnd(net.minecraft.network.protocol.game.ServerboundClientTickEndPacket packet) {
    }

    /** The client confirmed a teleport; the one awaited frees its moves again. */
    public void handleAcceptTeleportPacket(net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket packet) {
        if (packet.getId() == awaitingTeleport && awaitingPositionFromClient != null) {
            player.setPos(packet.x(), packet.y(), packet.z());
            awaitingPositionFromClient = null;
        }
    }

    /** Sends the player the chunks of their view. */
    public final PlayerChunkSender chunkSender = new PlayerChunkSender(false);

    private int aboveGroundTickCount;

    /** Forgets how long the player has hovered, so the fly check starts afresh. */
    public void resetFlyingTicks() {
        aboveGroundTickCount = 0;
    }

    /** The client asks for its dead player's respawn; a living player stays as it is. */
    public void handleClientCommand(net.minecraft.network.protocol.game.ServerboundClientCommandPacket packet) {
        // Only a dead player is respawned; the game also respawns one back from the end credits
        // and answers stats requests.
        if (packet.action() == net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN
                && player.getHealth() <= 0) server.getPlayerList().respawn(player);
    }

    /** The client says it has loaded the world: the player may act from now on. */
    public void handleAcceptPlayerLoad(net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket packet) {
        markClientLoaded();
    }
}
