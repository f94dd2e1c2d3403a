// Stand-in for Minecraft's net.minecraft.server.players.PlayerList
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** The players on the server. Joining and leaving fire the login and logout events. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    /**
     * Callers get a copy, so adding to or removing from it leaves the server's list unchanged;
     * Minecraft's PlayerList hands back its live list.
     */
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** A player joins: what was saved of them when they last left (if anything) is read back, then they are put in their level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        java.nio.file.Path saved = playerFile(player);
        if (java.nio.file.Files.exists(saved)) {
            try {
                player.load(net.minecraft.world.level.storage.TagValueInput.create(net.minecraft.util.ProblemReporter.DISCARDING,
                        server.registryAccess(), net.minecraft.nbt.NbtIo.readCompressed(saved, net.minecraft.nbt.NbtAccounter.unlimitedHeap())));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException("could not read " + saved, e);
            }
        }
        players.add(player);
        player.connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.initInventoryMenu();
        player.level().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: the logout is announced, the player written to the world's player data (and that announced), then taken out. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, server.registryAccess());
        player.saveWithoutId(out);
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(out.buildResult(), playerFile(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("could not save " + player.getGameProfile().name(), e);
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerFile(player).getParent().toFile(), player.getUUID().toString()));
        players.remove(player);
        player.discard();
    }

    /** The file of the player's saved data: its UUID's in the world's player data. */
    private java.nio.file.Path playerFile(ServerPlayer player) {
        return server.getWorldPath(new net.minecraft.world.level.storage.LevelResource("playerdata")).resolve(player.getUUID() + ".dat");
    }

    /**
     * A dead player respawns, as the game does on its client's request: alive, at the point
     * {@code findRespawnPositionAndUseSpawnBlock} gives, with only its attachments marked to be copied on death
     * (its inventory went into its drops at death unless {@code keepInventory} was on), its client told; then the
     * respawn is announced. The stand-in keeps the player's object and starts its new life in it.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        net.minecraft.world.level.portal.TeleportTransition to = player.findRespawnPositionAndUseSpawnBlock(true,
                net.minecraft.world.level.portal.TeleportTransition.DO_NOTHING);
        for (var type : List.copyOf(player.attachments().keySet())) {
            if (!type.copyOnDeath()) player.removeData(type);
        }
        // A respawn that found its bed gone forgets it.
        if (to.missingRespawnBlock()) player.setRespawnPosition(null, false);
        player.startNewLife();
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket());
        player.resetFallDistance();
        player.teleport(to);
        player.connection.resetPosition();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** Sends the packet to the players in the dimension within {@code radius} of the place, all but {@code except}. */
    public void broadcast(@org.jspecify.annotations.Nullable Player except, double x, double y, double z, double radius,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : getPlayers()) {
            if (player != except && player.connection != null && player.level().dimension().equals(dimension)
                    && player.distanceToSqr(x, y, z) < radius * radius) player.connection.send(packet);
        }
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored and every message goes to the chat, unlike Minecraft, which
        // passes it on to sendSystemMessage.
        for (ServerPlayer player : getPlayers()) player.sendSystemMessage(message);
    }

    /** Keeps a level's world border in step with the overworld's; the stand-in's borders do not move. */
    public void addWorldborderListener(net.minecraft.server.level.ServerLevel level) {
        level.getWorldBorder().setAbsoluteMaxSize(server.getAbsoluteMaxWorldSize());
    }

    /**
     * Both distances are fixed at 10 here, with no setters; Minecraft's list takes them from the
     * server settings and can change them.
     */
    private int viewDistance = 10;
    private int simulationDistance = 10;

    /** How many chunks around each player are sent. */
    public int getViewDistance() {
        return viewDistance;
    }


    public int getSimulationDistance() {
        return simulationDistance;
    }


    private final UserBanList bans = new UserBanList();
    private final java.util.Set<UUID> whitelist = new java.util.HashSet<>();
    private boolean usingWhitelist;

    public UserBanList getBans() {
        return bans;
    }


    /** Whether the player may join under the whitelist (everyone may while it is off). */
    public boolean isWhiteListed(NameAndId player) {
        // Nothing in this stub turns the whitelist on or fills it, so every player passes;
        // Minecraft's list reads its whitelist from the server's files and can be switched on.
        return !usingWhitelist || whitelist.contains(player.id());
    }
}
