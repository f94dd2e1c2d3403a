// Stand-in for Minecraft's net.minecraft.client.Minecraft
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

import org.jspecify.annotations.Nullable;

/** The client singleton. With no world joined, player and level are null. */
public class Minecraft implements java.util.concurrent.Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    /** What the crosshair points at, or null. */
    public net.minecraft.world.phys.@Nullable HitResult hitResult;
    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public final net.minecraft.client.renderer.extract.LevelExtractor levelExtractor = new net.minecraft.client.renderer.extract.LevelExtractor(levelRenderer);
    public final java.io.File gameDirectory = new java.io.File(".");
    private net.minecraft.client.server.@Nullable IntegratedServer singleplayerServer;
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();
    public final MouseHandler mouseHandler = new MouseHandler();
    public net.minecraft.client.multiplayer.@Nullable MultiPlayerGameMode gameMode;
    private final GameNarrator narrator = new GameNarrator();
    private final net.minecraft.client.tutorial.Tutorial tutorial = new net.minecraft.client.tutorial.Tutorial();
    private final Thread thread = Thread.currentThread();
    /**
     * Nothing in this stub runs the queued tasks, while Minecraft drains its task queue on every
     * tick.
     */
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private boolean paused;
    private volatile boolean running = true;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();

    /** The entity under the crosshair, or null. */
    public net.minecraft.world.entity.@Nullable Entity crosshairPickEntity;
    private net.minecraft.world.entity.@Nullable Entity cameraEntity;

    /** The entity the view follows: the set camera entity, else the player. */
    public net.minecraft.world.entity.@Nullable Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }


    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The integrated server of a single-player world, null when none runs. */
    public net.minecraft.client.server.@Nullable IntegratedServer getSingleplayerServer() {
        // singleplayerServer is never assigned here, so this is always null, while Minecraft sets
        // it when it starts a single-player world.
        return singleplayerServer;
    }

    /** The connection of the joined player, or null when none is joined. */
    public net.minecraft.client.multiplayer.@Nullable ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public net.minecraft.client.tutorial.Tutorial getTutorial() {
        return tutorial;
    }

    /** Whether a shift key is held; there is no keyboard here. */
    public boolean hasShiftDown() {
        return false;
    }

    /** Whether the entity is drawn with a glowing outline: it carries the glowing tag. */
    public boolean shouldEntityAppearGlowing(net.minecraft.world.entity.Entity entity) {
        // Only the tag counts here; Minecraft also outlines players for a spectator holding the
        // spectator-outline key.
        return entity.hasGlowingTag();
    }

    public boolean isDemo() {
        // This is always false here, while Minecraft reports whether it runs as the demo.
        return false;
    }

    public boolean isPaused() {
        // paused is never set here, so this stays false, while Minecraft sets it when a
        // single-player game is paused.
        return paused;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task on the client thread: now when already on it, else queued for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }



    /**
     * The presses of a client tick with the game in view: the inventory key opens the player's inventory screen;
     * the attack, use and pick-block presses are each posted as an
     * {@code InteractionKeyMappingTriggered} (a use for each hand in turn until one is cancelled); a listener that
     * cancels it acts instead. A use not cancelled uses the hand's item on the block aimed at, then in the air; the
     * stand-in runs no vanilla attack, entity use or pick of its own.
     */
    public void handleKeybinds() {
        if (player == null || gui.screen() != null) return;
        while (options.keyInventory.consumeClick()) {
            gui.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(player.inventoryMenu, player.getInventory()));
        }
        while (options.keyAttack.consumeClick()) click(0, options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND);
        while (options.keyUse.consumeClick()) {
            for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
                if (click(1, options.keyUse, hand)) break;
                // Aimed at a block, the hand's item is used on it; else, or where that does not act, the item is used.
                // One that acts ends the press.
                if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                        && gameMode.useItemOn(player, hand, hit).consumesAction()) break;
                if (gameMode.useItem(player, hand).consumesAction()) break;
            }
        }
        while (options.keyPickItem.consumeClick()) click(2, options.keyPickItem, net.minecraft.world.InteractionHand.MAIN_HAND);
    }

    /** Posts one press of an interaction key; whether a listener cancelled it. */
    private boolean click(int button, KeyMapping key, net.minecraft.world.InteractionHand hand) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered(button, key, hand)).isCanceled();
    }

    /** Asks the client to shut down. */
    public void stop() {
        running = false;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    /** The open screen, or null in game. */
    public net.minecraft.client.gui.screens.@Nullable Screen screen;

    /** Opens a screen, or closes the open one with null. */
    public void setScreen(net.minecraft.client.gui.screens.@Nullable Screen screen) {
        // Unlike Minecraft, this posts no opening or closing event and does not initialise the new
        // screen; gui.setScreen keeps its own separate screen.
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
    }

    private final com.mojang.blaze3d.platform.FramerateLimitTracker framerateLimitTracker =
            new com.mojang.blaze3d.platform.FramerateLimitTracker();

    /** Decides how fast frames may be drawn: the limit, or slower while idle or hidden. */
    public com.mojang.blaze3d.platform.FramerateLimitTracker getFramerateLimitTracker() {
        return framerateLimitTracker;
    }

    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;

    /** How far into the tick this frame is; the stand-in draws no frames between ticks. */
    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher =
            new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    private final net.minecraft.client.renderer.texture.AtlasManager atlasManager = new net.minecraft.client.renderer.texture.AtlasManager();

    public net.minecraft.client.renderer.texture.AtlasManager getAtlasManager() {
        return atlasManager;
    }

    private boolean windowActive = true;

    /** Whether the game window has the focus. */
    public boolean isWindowActive() {
        return windowActive;
    }

    /** The window gained or lost the focus. */
    public void setWindowActive(boolean active) {
        windowActive = active;
    }

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextInputManager textInputManager = new TextInputManager();

    public TextInputManager textInputManager() {
        return textInputManager;
    }
}
