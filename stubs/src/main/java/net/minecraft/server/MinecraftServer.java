// Stand-in for Minecraft's net.minecraft.server.MinecraftServer
package net.minecraft.server;

import net.minecraft.world.Difficulty;
import java.util.LinkedHashMap;
import java.util.List;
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
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    /** The registries reloaded with data packs: loot tables. */
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final GameRules gameRules = new GameRules();
    private int tickCount;
    /** Ticks the server has gone with no player on it; a player joining sets it back to 0. */
    private int emptyTicks;
    private boolean published;
    private boolean usesAuthentication = true;

    /** The thread that made the server: its main thread. */
    private final Thread serverThread = Thread.currentThread();

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public MinecraftServer() {
        // The data-pack registries (dimension types, biomes) load before any level is made.
        net.minecraft.resources.RegistryDataLoader.load(MinecraftServer.class.getClassLoader());
        // Then the tags, over everything registered by then.
        net.minecraft.resources.RegistryDataLoader.loadTags(MinecraftServer.class.getClassLoader());
        // NeoForge's biome modifiers, over the biomes and their tags.
        net.minecraft.resources.RegistryDataLoader.loadBiomeModifiers(MinecraftServer.class.getClassLoader());
        // And the recipes, read by the serializers registered by then.
        net.minecraft.resources.RegistryDataLoader.loadRecipes(MinecraftServer.class.getClassLoader(), recipes);
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        // Each further dimension the data packs define is a level of its own from the start.
        for (var stem : net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.LEVEL_STEM).entrySet()) {
            ResourceKey<Level> key = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, stem.getKey().identifier());
            if (!levels.containsKey(key)) {
                levels.put(key, new ServerLevel(this, Runnable::run, storageSource, null, key, stem.getValue(), false, 0L, java.util.List.of(), false));
            }
        }
    }

    /** Makes the overworld from the stem of the world's type. */
    protected void createOverworld(net.minecraft.world.level.dimension.LevelStem stem) {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Runnable::run, storageSource, null, Level.OVERWORLD, stem, false, 0L, java.util.List.of(), false));
    }

    public PlayerList getPlayerList() { return playerList; }

    private final net.minecraft.world.item.crafting.RecipeManager recipes = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipes; }


    private final net.minecraft.server.network.ServerConnectionListener connection = new net.minecraft.server.network.ServerConnectionListener();

    public net.minecraft.server.network.ServerConnectionListener getConnection() { return connection; }

    /** The port the server would listen on: the game's default. */
    public int getPort() { return 25565; }
    public Commands getCommands() { return commands; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public int getTickCount() { return tickCount; }
    public DimensionDataStorage getDataStorage() {
        DimensionDataStorage storage = overworld().getDataStorage();
        storage.useFolder(getWorldPath(net.minecraft.world.level.storage.LevelResource.DATA));
        return storage;
    }
    /**
     * Always true here; in the game this method is abstract, and only a dedicated server answers
     * true, while a server a client hosts answers false.
     */
    public boolean isDedicatedServer() { return true; }
    public boolean isPublished() { return published; }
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

    /** Saves every level (their saved data, through the data's codecs); true when all were saved. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.save(null, flush, level.noSave() && !force);
        return true;
    }

    /** One server tick: every level ticks, then each player's connection. */
    public void tickServer() {
        tickCount++;
        emptyTicks = playerList.getPlayers().isEmpty() ? emptyTicks + 1 : 0;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // NeoForge wraps each level's tick in its level tick events.
        for (ServerLevel level : List.copyOf(levels.values())) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(level));
            level.tick();
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(level));
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) if (player.connection != null) player.connection.tick();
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

    /** The message of the day the server list shows. */
    public String getMotd() {
        // A fixed text, whereas the game gives the message of the day the server was configured
        // with.
        return "A Minecraft Server";
    }

    public String getServerVersion() {
        // A fixed text, not the version name the game returns.
        return "stand-in";
    }

    /** The address the server was told to bind, or empty for all. */
    public String getLocalIp() {
        return "";
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public WorldData getWorldGenSettings() {
        return worldData;
    }

    /** The saved world's settings: its seed and options. */
    public static final class WorldData {
        /**
         * A fresh random seed each time the server is made, whereas the game reads the seed from
         * the saved world.
         */
        private final long seed = new java.util.Random().nextLong();

        /** The world's name as saved. */
        public String getLevelName() {
            // Always this fixed name, whereas the game gives the name stored in the save; the
            // world folder is derived from it.
            return "world";
        }

        public WorldData options() {
            return this;
        }

        private boolean initialized;

        /** Whether the world was set up once already (spawn placed, first-run work done). */
        public boolean isInitialized() {
            // Nothing here ever sets the flag, so this is always false, whereas the game marks the
            // world initialized once its first setup is done.
            return initialized;
        }


        public long seed() {
            return seed;
        }

        public WorldData overworldData() {
            return this;
        }

        public boolean isDebugWorld() {
            // Always false, whereas the game answers true for a debug-mode world.
            return false;
        }
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.GLOBAL;
    }

    /**
     * setDifficulty only stores the value here: forced is ignored, no lock is checked and no level
     * or player is told, whereas the game refuses a locked difficulty unless forced and updates
     * the levels and players.
     */
    private Difficulty difficulty = Difficulty.NORMAL;

    /** Sets the difficulty of every level; {@code forced} overrides a locked difficulty. */
    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public Difficulty getWorldDifficulty() { return difficulty; }

    /** Tasks handed in from other threads, run on the server thread at the start of the next tick. */
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Runs the task on the server thread, or drops it if the server is shutting down. */
    public void executeIfPossible(Runnable task) {
        execute(task);
    }

    /** Runs the task on the server thread: at once when called there, else queued for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();

    /** The world clocks the server runs. */
    public net.minecraft.world.clock.ServerClockManager clockManager() {
        return clockManager;
    }

    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();

    /** The weather shared by the server's levels. */
    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() {
        return weatherData;
    }

    /** The mean time a tick took lately; the stand-in does no timed ticks. */
    public long getAverageTickTimeNanos() {
        return 0L;
    }

    /** The world's save: the folder of the world's name in the game folder, as a dedicated server keeps it. */
    private final java.nio.file.Path worldFolder = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get().resolve(worldData.getLevelName());

    /** The open save directory of the running world (the server keeps it to itself). */
    private final net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storageSource =
            new net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess(worldFolder);

    /** Where a well-known file or folder of the world's save lies. */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    private volatile boolean running = true;

    /** Whether the server is still running: true until it halts. */
    public boolean isRunning() {
        return running;
    }


    /** Whether spawn protection stops that player building there; the stand-in protects nothing. */
    public boolean isUnderSpawnProtection(ServerLevel level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return false;
    }

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    /** Loads structure templates from data packs and the world's generated folder. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        return structureTemplateManager;
    }

    /** The recent tick times of that level, in nanoseconds; the stand-in does no timed ticks. */
    public long @org.jspecify.annotations.Nullable [] getTickTime(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level) {
        return new long[100];
    }

    /** The recent tick times of the whole server, in nanoseconds. */
    public long[] getTickTimesNanos() {
        return new long[100];
    }

    /** Runs server tasks until the condition holds. */
    public void managedBlock(java.util.function.BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
            else Thread.onSpinWait();
        }
    }

    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    /** The server's tick rate: its speed, and whether it is frozen or stepping. */
    public net.minecraft.world.TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
