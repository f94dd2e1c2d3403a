package com.melnevex.example;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.melnevex.example.launch.ModsFolder;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.DedicatedServerProperties;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.event.lifecycle.FMLConstructModEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import net.neoforged.neoforgespi.locating.IModFile;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.load.registration.PluginRegistrations;
import mezz.jei.library.runtime.JeiRuntime;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The host's part of starting the mods, as the loader and a dedicated server do it: constructs each
 * {@code @Mod} class with its bus, container and side, adds the {@code @EventBusSubscriber} methods,
 * fires the registration and setup events, starts a server with one player logged in, ticks it, and
 * runs command lines as that player.
 */
public final class Host {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("^\\s*version\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern DISPLAY = Pattern.compile("^\\s*displayName\\s*=\\s*\"([^\"]+)\"");

    private static final List<ResourceKey<CreativeModeTab>> VANILLA_TABS = List.of(CreativeModeTabs.BUILDING_BLOCKS,
            CreativeModeTabs.FUNCTIONAL_BLOCKS, CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.COMBAT,
            CreativeModeTabs.FOOD_AND_DRINKS, CreativeModeTabs.INGREDIENTS, CreativeModeTabs.SPAWN_EGGS);

    /** Mod-bus events fired once per mod after registration, in the loader's order; each is made with no arguments. */
    private static final List<String> LOADING_EVENTS = List.of(
            "net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent",
            "net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent",
            "net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent",
            "net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent",
            "net.neoforged.neoforge.event.RegisterCauldronInteractionEvent$Interaction",
            "net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent");

    /** The client's registration events, fired when the host runs as a client. */
    private static final List<String> CLIENT_EVENTS = List.of(
            "net.neoforged.fml.event.lifecycle.FMLClientSetupEvent",
            "net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent",
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.RegisterGuiLayersEvent",
            "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent",
            "net.neoforged.neoforge.client.pipeline.RegisterPipelineModifiersEvent",
            "net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent",
            "net.neoforged.neoforge.client.event.RegisterBlockStateModels",
            "net.neoforged.neoforge.client.event.AddClientReloadListenersEvent",
            "net.neoforged.neoforge.client.event.RegisterDebugEntriesEvent",
            "net.neoforged.neoforge.client.event.RegisterPresetEditorsEvent");

    private final Dist dist;
    private final Consumer<String> log;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final RegisterGameTestsEvent gameTests = new RegisterGameTestsEvent();
    private DedicatedServer server;
    private ServerPlayer player;
    private List<Class<?>> classes;
    /** The HUD layers the mods registered, bottom to top. */
    private final List<RegisterGuiLayersEvent.Entry> guiLayers = new ArrayList<>();
    /** The JEI plugins, each with what it registered. */
    private final Map<IModPlugin, PluginRegistrations> plugins = new LinkedHashMap<>();

    private Host(Dist dist, Consumer<String> log) {
        this.dist = dist;
        this.log = log;
    }

    /** Loads every mod on the class path for the given side and starts the server with one player. */
    public static Host start(Dist dist, Consumer<String> log) throws Exception {
        Host host = new Host(dist, log);
        host.load();
        host.startServer();
        return host;
    }

    public DedicatedServer server() { return server; }
    public ServerPlayer player() { return player; }
    public Map<String, ModContainer> mods() { return mods; }
    /** The game tests the mods registered, as a game test server would collect them. */
    public RegisterGameTestsEvent gameTests() { return gameTests; }

    private void load() throws Exception {
        FMLEnvironment.setDist(dist);
        ClassLoader loader = Host.class.getClassLoader();
        for (IModInfo info : modInfos(loader)) {
            IEventBus bus = BusBuilder.builder().build();
            ModContainer container = new ModContainer(info, bus);
            mods.put(info.getModId(), container);
            ModList.get().add(container);
        }
        classes = modClasses(loader);
        // The base mod goes first: the others build on it.
        List<String> order = new ArrayList<>(mods.keySet());
        order.sort((a, b) -> a.equals("melnevex_core") ? -1 : b.equals("melnevex_core") ? 1 : a.compareTo(b));
        for (String id : order) {
            ModContainer container = mods.get(id);
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && (subscriber.modid().isEmpty() ? owner(type) : subscriber.modid()).equals(id) && onSide(subscriber.value())) {
                    subscribe(type, container.getEventBus());
                }
            }
            for (Class<?> type : classes) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(id) && onSide(mod.dist())) {
                    try {
                        construct(type, container);
                        log.accept("Constructed " + type.getName());
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                        // The loader reports a mod that fails to construct; the others still load.
                        log.accept("Failed to construct " + type.getName() + ": " + (e.getCause() != null ? e.getCause() : e));
                    }
                }
            }
        }
        for (ModContainer container : mods.values()) {
            guard("mod construction", () -> container.getEventBus().post(new FMLConstructModEvent(container)));
        }
        fireEach("net.neoforged.neoforge.registries.NewRegistryEvent");
        fireRegistration();
        for (ModContainer container : mods.values()) {
            for (ModConfig config : container.getConfigs()) {
                guard("config loading", () -> container.getEventBus().post(new ModConfigEvent.Loading(config)));
            }
        }
        LOADING_EVENTS.forEach(this::fireEach);
        // Entity attributes: the types' suppliers first, then the additions to them, merged in once all mods had theirs.
        for (ModContainer container : mods.values()) guard("attribute creation", () -> container.getEventBus().post(new EntityAttributeCreationEvent()));
        EntityAttributeModificationEvent attributes = new EntityAttributeModificationEvent();
        for (ModContainer container : mods.values()) guard("attribute modification", () -> container.getEventBus().post(attributes));
        attributes.finish();
        for (ModContainer container : mods.values()) {
            IEventBus bus = container.getEventBus();
            guard("common setup", () -> bus.post(new FMLCommonSetupEvent()));
            guard("game test registration", () -> bus.post(gameTests));
            guard("payload registration", () -> bus.post(new RegisterPayloadHandlersEvent()));
        }
        if (dist == Dist.CLIENT) CLIENT_EVENTS.forEach(event -> {
            if (event.equals(RegisterGuiLayersEvent.class.getName())) registerGuiLayers();
            else fireEach(event);
        });
        for (ModContainer container : mods.values()) {
            IEventBus bus = container.getEventBus();
            for (var tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
                guard("creative tab contents", () -> bus.post(new BuildCreativeModeTabContentsEvent(tab.getKey())));
            }
            for (var tab : VANILLA_TABS) guard("creative tab contents", () -> bus.post(new BuildCreativeModeTabContentsEvent(tab)));
        }
    }

    /**
     * Fires one mod-bus event on every mod's bus (each mod gets its own event). Events that collect
     * registrations are logged with what they collected.
     */
    private void fireEach(String eventClass) {
        Class<?> type;
        try {
            type = Class.forName(eventClass, true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return;
        }
        for (ModContainer container : mods.values()) {
            guard(type.getSimpleName(), () -> {
                try {
                    Event event = (Event) type.getConstructor().newInstance();
                    container.getEventBus().post(event);
                    describe(container.getModId(), event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    /**
     * The HUD layers: each mod gets its own event over the one list they all add to (so a mod may place its layers
     * above or below another's, or wrap them), and the layers it added are logged.
     */
    private void registerGuiLayers() {
        for (ModContainer container : mods.values()) {
            int before = guiLayers.size();
            guard("RegisterGuiLayersEvent", () -> container.getEventBus().post(new RegisterGuiLayersEvent(guiLayers)));
            if (guiLayers.size() > before) {
                log.accept(container.getModId() + ": RegisterGuiLayersEvent.layers registered " + (guiLayers.size() - before));
            }
        }
    }

    /** Logs what a registration event collected: the size of each list or map it exposes. */
    private void describe(String modId, Event event) throws ReflectiveOperationException {
        for (Method method : event.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getDeclaringClass() == Object.class) continue;
            Class<?> result = method.getReturnType();
            if (!java.util.Collection.class.isAssignableFrom(result) && !Map.class.isAssignableFrom(result)) continue;
            Object value = method.invoke(event);
            int size = value instanceof Map<?, ?> map ? map.size() : ((java.util.Collection<?>) value).size();
            if (size > 0) log.accept(modId + ": " + event.getClass().getSimpleName() + "." + method.getName() + " registered " + size);
        }
    }

    private boolean onSide(Dist[] sides) {
        return Arrays.asList(sides).contains(dist);
    }

    /** Every registry gets its RegisterEvent on every mod bus: blocks first, then entity types, items, then the rest. */
    private void fireRegistration() {
        List<MappedRegistry<?>> done = new ArrayList<>();
        List<MappedRegistry<?>> pending;
        while (!(pending = remaining(done)).isEmpty()) {
            for (MappedRegistry<?> registry : pending) {
                for (ModContainer container : mods.values()) {
                    guard("registration", () -> container.getEventBus().post(new RegisterEvent(registry)));
                }
                done.add(registry);
            }
        }
    }

    private static List<MappedRegistry<?>> remaining(List<MappedRegistry<?>> done) {
        List<MappedRegistry<?>> all = new ArrayList<>(BuiltInRegistries.all());
        all.removeAll(done);
        all.sort((a, b) -> rank(a) - rank(b));
        return all;
    }

    private static int rank(MappedRegistry<?> registry) {
        if (registry.key() == Registries.BLOCK) return 0;
        // Entity types come before items, as in the game's own order: a spawn egg's properties name its type.
        if (registry.key() == Registries.ENTITY_TYPE) return 1;
        if (registry.key() == Registries.ITEM) return 2;
        return 3;
    }

    private void construct(Class<?> type, ModContainer container) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes()).map(p -> {
            if (p == IEventBus.class) return container.getEventBus();
            if (p == ModContainer.class) return container;
            if (p == Dist.class) return dist;
            throw new IllegalArgumentException("Unknown constructor parameter " + p + " in " + type);
        }).toArray();
        constructor.setAccessible(true);
        constructor.newInstance(args);
    }

    /** Adds each static @SubscribeEvent method to the mod bus (mod-bus events) or to the game bus. */
    @SuppressWarnings("unchecked")
    private static void subscribe(Class<?> type, IEventBus modBus) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
            Class<? extends Event> eventType = (Class<? extends Event>) method.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(eventType) ? modBus : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class<Event>) eventType, event -> {
                try {
                    method.invoke(null, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Listener " + method + " failed", e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    private void startServer() {
        server = new DedicatedServer(DedicatedServerProperties.fromFile(FMLPaths.GAMEDIR.get().resolve("server.properties"))) {
            @Override
            public void onSystemMessage(ServerPlayer to, Component message) {
                log.accept("[to " + to.getGameProfile().name() + "] " + message.getString());
            }
        };
        ServerLifecycleHooks.setCurrentServer(server);
        guard("server about to start", () -> NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server)));
        for (ServerLevel level : server.getAllLevels()) guard("level load", () -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        guard("command registration", () -> NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher())));
        guard("server starting", () -> NeoForge.EVENT_BUS.post(new ServerStartingEvent(server)));
        guard("server started", () -> NeoForge.EVENT_BUS.post(new ServerStartedEvent(server)));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"), false);
        player = new ServerPlayer(server, server.overworld(), cookie.gameProfile(), cookie.clientInformation());
        // The one who types at the console owns the server.
        player.setPermissions(LevelBasedPermissionSet.OWNER);
        guard("player login", () -> server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, cookie));
        OnDatapackSyncEvent sync = new OnDatapackSyncEvent(server.getPlayerList());
        guard("datapack sync", () -> NeoForge.EVENT_BUS.post(sync));
        if (dist == Dist.CLIENT) {
            // As the player changes dimension the client goes into its new level, before that level's chunks come.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, PlayerEvent.PlayerChangedDimensionEvent.class, event -> {
                if (event.getEntity() == player && Minecraft.getInstance().player != null) guard("client join", this::joinClient);
            });
            guard("client join", this::joinClient);
            // The client receives the server's recipes of the types the mods asked to send; JEI keeps them.
            Internal.setClientSyncedRecipes(RecipeMap.create(server.getRecipeManager().getRecipes().stream()
                    .filter(recipe -> sync.getRecipeTypes().contains(recipe.value().getType())).toList()));
            loadJeiPlugins();
        }
    }

    /**
     * The client's side of the one player: a {@code LocalPlayer} in a {@code ClientLevel} of the player's
     * dimension, talking over the in-memory payload channels, with its game mode, abilities, effects, attributes, health, experience,
     * synced attachments and inventory sent to it, and the client commands registered, as a client gets them when it joins a server.
     */
    private void joinClient() {
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(player.level().dimension());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setId(player.getId());
        level.addEntity(local);
        client.level = level;
        client.player = local;
        client.gameMode = new MultiPlayerGameMode();
        client.gameMode.setLocalMode(player.gameMode(), null);
        follow(local);
        net.neoforged.neoforge.client.ClientCommandHandler.init();
        player.onUpdateAbilities();
        for (var effect : player.getActiveEffects()) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(player.getId(), effect));
        }
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket(player.getId(),
                player.getAttributes().getSyncableAttributes()));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetHealthPacket(player.getHealth()));
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetExperiencePacket(player.experienceProgress,
                player.totalExperience, player.experienceLevel));
        for (var type : List.copyOf(player.attachments().keySet())) player.syncData(type);
        player.inventoryMenu.sendAllDataToRemote();
    }

    /** The client's player stands where the server's player does: the console moves the server's one. */
    private void follow(LocalPlayer local) {
        local.setServerPosition(player.getX(), player.getY(), player.getZ());
        local.setOnGround(player.onGround());
        local.setYRot(player.getYRot());
        local.setXRot(player.getXRot());
        Minecraft.getInstance().gameRenderer.mainCamera().setup(local.level(), local, false, false, 1.0F);
    }

    /**
     * One client tick, with its tick events: a new level when the player changed dimension, the server's game and day time, the camera at its eyes,
     * the crosshair's target, the interaction keys, the client level's entity ticks (the player's input) and its position when it moved on the client; then one frame, between
     * the frame events.
     */
    private void tickClient() {
        Minecraft client = Minecraft.getInstance();
        if (client.level.dimension() != player.level().dimension()) joinClient();
        client.level.setTimeFromServer(player.level().getGameTime());
        client.level.setDayTime(player.level().getDayTime());
        follow(client.player);
        // What the crosshair is on, picked before the tick's handlers: a block within the player's reach, or a miss.
        client.hitResult = client.player.pick(client.player.blockInteractionRange(), 1.0F, false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // The keys pressed since the last tick act, then the client level ticks its entities (the player reads its
        // movement input in its tick); the player's position goes out after its tick events.
        client.handleKeybinds();
        client.level.tickEntities();
        client.player.sendPosition();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Pre(client.getDeltaTracker()));
        drawHud(client);
        drawScreen(client.gui.screen());
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(client.getDeltaTracker()));
    }

    /**
     * The HUD of a frame, under the open screen: each layer the mods registered, bottom to top, with the frame's graphics
     * and delta tracker, then {@code RenderGuiEvent.Post}; the side stacks start at the hotbar's height each frame (the
     * stand-in keeps only the text drawn).
     */
    private void drawHud(Minecraft client) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        client.gui.hud.leftHeight = 39;
        client.gui.hud.rightHeight = 39;
        for (RegisterGuiLayersEvent.Entry layer : guiLayers) {
            guard("HUD layer " + layer.id(), () -> layer.layer().render(graphics, client.getDeltaTracker()));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, client.getDeltaTracker()));
    }

    /** A frame of the open screen at the pointer, with the screen events around its drawing (the stand-in draws nothing). */
    private static void drawScreen(Screen screen) {
        if (screen == null) return;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        Minecraft client = Minecraft.getInstance();
        int x = (int) client.mouseHandler.getScaledXPos(client.getWindow());
        int y = (int) client.mouseHandler.getScaledYPos(client.getWindow());
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, x, y, 1.0F)).isCanceled()) return;
        screen.extractRenderState(graphics, x, y, 1.0F);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, x, y, 1.0F));
    }

    /**
     * JEI's part once the client has joined: constructs each {@code @JeiPlugin} class, calls the plugins'
     * registrations in JEI's order (each phase for every plugin before the next), logs what each registered, and
     * hands each plugin the runtime over what they all registered.
     */
    private void loadJeiPlugins() {
        for (Class<?> type : classes) {
            if (!type.isAnnotationPresent(JeiPlugin.class)) continue;
            guard("JEI plugin " + type.getName(), () -> {
                try {
                    plugins.put((IModPlugin) type.getConstructor().newInstance(), new PluginRegistrations());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
        List<java.util.function.BiConsumer<IModPlugin, PluginRegistrations>> phases = List.of(IModPlugin::registerCategories,
                IModPlugin::registerRecipes, IModPlugin::registerRecipeCatalysts, IModPlugin::registerGuiHandlers,
                IModPlugin::registerRecipeTransferHandlers);
        for (var phase : phases) plugins.forEach((plugin, registered) -> guard("JEI plugin " + plugin.getPluginUid(), () -> phase.accept(plugin, registered)));
        plugins.forEach((plugin, registered) -> log.accept("JEI plugin " + plugin.getPluginUid() + " registered " + registered));
        JeiRuntime runtime = new JeiRuntime(plugins.values());
        plugins.keySet().forEach(plugin -> guard("JEI plugin " + plugin.getPluginUid(), () -> plugin.onRuntimeAvailable(runtime)));
    }

    /**
     * Runs one step of the start or of a tick; a mod whose listener throws is reported, as the
     * game's crash report would name it, and the host goes on.
     */
    private void guard(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException | LinkageError e) {
            log.accept("Error in " + what + ": " + e);
        }
    }

    /** One server tick, with the tick events around it; on the server-only start a dead player first asks to respawn, as its client would. */
    public void tick() {
        if (dist != Dist.CLIENT && player.isDeadOrDying()) {
            guard("respawn", () -> player.connection.handleClientCommand(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                    net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN)));
        }
        guard("server tick", () -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server)));
        guard("server tick", server::tickServer);
        guard("server tick", () -> NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)));
        if (dist == Dist.CLIENT && Minecraft.getInstance().player != null) guard("client tick", this::tickClient);
    }

    /** Runs a command line as the player; returns the feedback lines, or the parse error. */
    public List<String> run(String line) {
        List<String> out = new ArrayList<>();
        String command = line.startsWith("/") ? line.substring(1) : line;
        CommandSourceStack source = new CommandSourceStack(server, player.level(), player, player.permissions(),
                message -> out.add(message.getString()));
        try {
            server.getCommands().getDispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            out.add(e.getMessage());
        } catch (RuntimeException e) {
            out.add("An unexpected error occurred trying to execute that command: " + e);
        }
        return out;
    }

    public void stop() {
        guard("server stopping", () -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        if (dist == Dist.CLIENT) {
            plugins.keySet().forEach(plugin -> guard("JEI plugin " + plugin.getPluginUid(), plugin::onRuntimeUnavailable));
            // The client leaves the world with its player.
            Minecraft.getInstance().player = null;
            Minecraft.getInstance().level = null;
        }
        guard("player logout", () -> server.getPlayerList().remove(player));
        guard("saving", () -> server.saveAllChunks(false, true, true));
        for (ServerLevel level : server.getAllLevels()) guard("level unload", () -> NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level)));
        guard("server stopped", () -> NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** The mods described by each META-INF/neoforge.mods.toml on the class path. */
    private static List<IModInfo> modInfos(ClassLoader loader) throws IOException, java.net.URISyntaxException {
        List<IModInfo> out = new ArrayList<>();
        Enumeration<URL> files = loader.getResources("META-INF/neoforge.mods.toml");
        for (URL url : Collections.list(files)) {
            String id = null;
            String version = "0";
            String display = null;
            try (InputStream in = url.openStream()) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    if (line.trim().startsWith("[[dependencies")) break;
                    Matcher m;
                    if ((m = MOD_ID.matcher(line)).find()) id = m.group(1);
                    else if ((m = VERSION.matcher(line)).find()) version = m.group(1);
                    else if ((m = DISPLAY.matcher(line)).find()) display = m.group(1);
                }
            }
            if (id == null) continue;
            Info info = new Info(id, display != null ? display : id, new DefaultArtifactVersion(version));
            out.add(info);
            // The loader lists the file each mod came from: the class-path entry that holds its neoforge.mods.toml,
            // with the jar of mods/ it was found inside.
            Path entry = url.getProtocol().equals("jar") ? jar(url) : Paths.get(url.toURI()).getParent().getParent();
            Path parent = ModsFolder.jars().stream().filter(j -> j.path().equals(entry)).map(ModsFolder.Jar::parent)
                    .filter(p -> p != null).findFirst().orElse(null);
            ModList.get().addFile(new FileInfo(new ModFile(entry, parent == null ? null : new ModFile(parent, null)), List.of(info)));
        }
        // Every other jar of mods/ is listed too, holding no mod.
        for (ModsFolder.Jar jar : ModsFolder.jars()) {
            if (jar.parent() == null && ModList.get().getModFiles().stream().noneMatch(f -> f.getFile().getFilePath().equals(jar.path()))) {
                ModList.get().addFile(new FileInfo(new ModFile(jar.path(), null), List.of()));
            }
        }
        return out;
    }

    /** The jar file a jar: URL points into. */
    private static Path jar(URL url) {
        String file = url.getPath().substring("file:".length(), url.getPath().indexOf("!/"));
        return Paths.get(java.net.URLDecoder.decode(file.replace("+", "%2B"), StandardCharsets.UTF_8));
    }

    private record Info(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
    }

    private record ModFile(Path getFilePath, IModFile parent) implements IModFile {
        @Override
        public String getFileName() {
            return getFilePath.getFileName().toString();
        }

        @Override
        public ModFileDiscoveryAttributes getDiscoveryAttributes() {
            return new ModFileDiscoveryAttributes(parent);
        }
    }

    private record FileInfo(IModFile getFile, List<IModInfo> getMods) implements IModFileInfo {
    }

    /** The mod of the file that holds a class: a subscriber that names no mod id belongs to it. */
    private static String owner(Class<?> type) {
        try {
            Path file = Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
            return ModList.get().getModFiles().stream().filter(f -> f.getFile().getFilePath().equals(file) && !f.getMods().isEmpty())
                    .map(f -> f.getMods().get(0).getModId()).findFirst().orElse("");
        } catch (java.net.URISyntaxException e) {
            return "";
        }
    }

    /** The com.melnevex classes on the class path, loaded without running their static parts. */
    private static List<Class<?>> modClasses(ClassLoader loader) throws Exception {
        List<String> names = new ArrayList<>();
        for (URL root : Collections.list(loader.getResources("com/melnevex/"))) {
            if (root.getProtocol().equals("file")) {
                Path path = Paths.get(root.toURI()).getParent().getParent();
                try (Stream<Path> walk = Files.walk(path)) {
                    walk.map(p -> path.relativize(p).toString().replace(java.io.File.separatorChar, '/'))
                            .filter(n -> n.startsWith("com/melnevex/") && n.endsWith(".class"))
                            .forEach(names::add);
                }
            } else if (root.getProtocol().equals("jar")) {
                try (JarFile jar = new JarFile(jar(root).toFile())) {
                    jar.stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("com/melnevex/") && n.endsWith(".class"))
                            .forEach(names::add);
                }
            }
        }
        List<Class<?>> out = new ArrayList<>();
        for (String name : names) {
            if (name.startsWith("com/melnevex/example/")) continue;
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (type.isAnnotationPresent(Mod.class) || type.isAnnotationPresent(EventBusSubscriber.class)
                        || type.isAnnotationPresent(JeiPlugin.class)) out.add(type);
            } catch (ClassNotFoundException | LinkageError e) {
                // A class the loader cannot link is not a mod's entry; skip it.
            }
        }
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }
}
