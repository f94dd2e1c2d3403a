// Stand-in for Minecraft's net.minecraft.server.MinecraftServer
package net.minecraft.server;

import net.minecraft.world.Difficulty;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

/** The game server: its levels, players and commands, all in memory. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private int tickCount;
    private boolean published;
    private boolean usesAuthentication = true;

    /** The thread that made the server: its main thread. */
    private final Thread serverThread = Thread.currentThread();

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public int getTickCount() { return tickCount; }
    public DimensionDataStorage getDataStorage() { return overworld().getDataStorage(); }
    public boolean isDedicatedServer() { return true; }
    public boolean isPublished() { return published; }
    public boolean usesAuthentication() { return usesAuthentication; }
    public void setUsesAuthentication(boolean value) { usesAuthentication = value; }

    /** Opens the server to the local network; the stand-in only records it. */
    public boolean publishServer(MultiplayerScope scope, boolean allowCommands, int port) {
        published = true;
        return true;
    }

    public enum MultiplayerScope { LAN }

    /** A source with operator rights, speaking as the server console. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), null, LevelBasedPermissionSet.OWNER, c -> { });
    }

    /** One server tick: every level ticks. */
    public void tickServer() {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }

    /** Called for each system message a player receives; the console host prints them. */
    public void onSystemMessage(ServerPlayer player, Component message) {
    }

    /** The game rules, shared by every level of the server. */
    public GameRules getGameRules() {
        return gameRules;
    }

    /** The server's levels by key; NeoForge exposes the map so dimensions can be added and removed. */
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    /** Tells the server its level list changed; the stand-in reads the map directly each time. */
    public void markWorldsDirty() {
    }

    /** The widest a world border may grow. */
    public int getAbsoluteMaxWorldSize() {
        return 29_999_984;
    }

    private final WorldData worldData = new WorldData();

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldData getWorldGenSettings() {
        return worldData;
    }

    /** The saved world's settings: its seed and options. */
    public static final class WorldData {
        private final long seed = new java.util.Random().nextLong();

        public WorldData options() {
            return this;
        }

        public long seed() {
            return seed;
        }

        public WorldData overworldData() {
            return this;
        }

        public boolean isDebugWorld() {
            return false;
        }
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.GLOBAL;
    }

    private Difficulty difficulty = Difficulty.NORMAL;

    /** Sets the difficulty of every level; {@code forced} overrides a locked difficulty. */
    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public Difficulty getWorldDifficulty() { return difficulty; }
}
