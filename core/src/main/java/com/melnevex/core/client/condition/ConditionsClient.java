/*
 * Connects the condition interface to the client. init registers the config, keybind and strip on
 * the mod bus, adds the radial entry, and puts the tick, tooltip, right-click and logout listeners
 * on the game bus. Each way in ends in open(), which shows a ConditionsScreen, focused on an
 * "effect:" key when it is opened from an inventory click. The tooltip and the radial badge read
 * ConditionViews.of for the local player, so they reuse its per-tick cache, and logging out clears
 * that cache. effectAt repeats the inventory's effect-column geometry so a click maps to the same
 * key a ConditionViews row carries.
 */
package com.melnevex.core.client.condition;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.Polarity;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The client half of the condition interface: the unified screen, the keybind, the three surfaces
 * (inventory icons, hover tooltip, right-click), and the radial wedge.
 */
public final class ConditionsClient {
  /**
   * The default key is K. It is limited to in-game so it does not clash with
   * bindings used in screens.
   */
  public static final KeyMapping KEY = new KeyMapping(
      "key.melnevex_core.conditions", KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KeyMapping.Category.MISC);

  /**
   * Identifier of the radial entry registered in init.
   */
  public static final String RADIAL_ID = "melnevex_core:conditions";

  private ConditionsClient() {}

  /**
   * Key mappings and the strip go on the mod bus; tick, tooltip, click and logout handlers go on
   * NeoForge.EVENT_BUS.
   */
  public static void init(IEventBus modBus, ModContainer container) {
    ConditionConfig.register(container);
    modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KEY));
    modBus.addListener(ConditionStrip::register);
    // Choosing the wedge opens the screen with the radial's parent and no focus; badge() supplies
    // the counter drawn on the wedge.
    RadialMenu.register(new RadialMenu.Entry(
        RADIAL_ID, Component.translatable("melnevex_core.condition.radial"),
        Component.translatable("melnevex_core.condition.radial.desc"),
        0xFFFF4D4D, 1, ConditionsClient::wheelIcon,
        parent -> open(parent, null),
        ConditionsClient::badge));

    NeoForge.EVENT_BUS.addListener(ConditionsClient::tick);
    NeoForge.EVENT_BUS.addListener(ConditionsClient::effectTooltip);
    NeoForge.EVENT_BUS.addListener(ConditionsClient::inventoryClick);
    NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ConditionViews.clear());

    // Sample shots are registered only when screen capture is enabled.
    if (ScreenCapture.ENABLED) {
      ConditionSamples.registerShots();
    }
  }

  /**
   * parent is null from the keybind and the inventory screen from a click; focus is an "effect:"
   * key or null.
   */
  public static void open(@Nullable Screen parent, @Nullable String focus) {
    Minecraft.getInstance().gui.setScreen(new ConditionsScreen(parent, focus));
  }

  /** The bound key's name as the screen shows it, so hint text can teach the real binding. */
  static String keyName() {
    return KEY.getTranslatedKeyMessage().getString();
  }

  private static void tick(ClientTickEvent.Post event) {
    // Every queued press is drained; presses made while a screen is open or with no player are
    // dropped rather than kept for later.
    while (KEY.consumeClick()) {
      Minecraft mc = Minecraft.getInstance();
      if (mc.player != null && mc.gui.screen() == null) {
        open(null, null);
      }
    }
  }

  /**
   * Example: 2 banes among 5 rows give a red "2"; no banes and 3 rows give an amber "3"; no rows
   * give no badge.
   */
  private static RadialMenu.@Nullable Badge badge() {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) {
      return null;
    }
    ConditionViews.Snapshot snap = ConditionViews.of(player);
    long banes = snap.count(Polarity.BANE);
    if (banes > 0) {
      return new RadialMenu.Badge(String.valueOf(banes), 0xFFFF4D4D);
    }
    return snap.active().isEmpty() ? null : new RadialMenu.Badge(String.valueOf(snap.active().size()), 0xFFFFB319);
  }

  // Drawn around the centre point of the radial wedge.
  private static void wheelIcon(GuiGraphicsExtractor g, float cx, float cy, int tint) {
    // Places the 12-pixel plate so the given centre falls near its middle.
    int x = Math.round(cx - 6), y = Math.round(cy - 5);
    Ui.chamfer(g, x, y, 12, 12, 1, tint);
    // The dark fill leaves a 2-pixel rim of the tint around the inside.
    g.fill(x + 2, y + 2, x + 10, y + 10, 0xFF231F1B);
    g.fill(x + 4, y - 2, x + 8, y, tint); // the mark on top of the plate
    Ui.hatch(g, x + 2, y + 7, 8, 3, tint, 3);
    g.fill(x + 5, y + 3, x + 7, y + 6, tint);
  }

  /**
   * Adds lines only for effects that ConditionViews lists, so effects it skips keep the plain
   * vanilla tooltip.
   */
  private static void effectTooltip(GatherEffectScreenTooltipsEvent event) {
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) {
      return;
    }
    MobEffectInstance instance = event.getEffectInstance();
    String key = instance.getEffect().unwrapKey()
        .map(k -> "effect:" + k.identifier()).orElse(null);
    if (key == null) {
      return;
    }
    Optional<ConditionView> view = ConditionViews.of(player).find(key);
    if (view.isEmpty()) {
      return;
    }

    // Additive only: vanilla's lines stay untouched.
    List<Component> tip = event.getTooltip();
    // When no lines exist yet, the row's name goes first so the added lines still have a title.
    if (tip.isEmpty()) {
      tip.add(view.get().name());
    }
    if (!view.get().does().isEmpty()) {
      // Only the first line of the effect text is added, to keep the tooltip short.
      tip.add(view.get().does().getFirst().copy().withColor(0xFFCDBFA5));
    }
    tip.add(Component.translatable("melnevex_core.condition.tooltip.from", ConditionsScreen.who(view.get().origin()))
        .withColor(0xFFCDBFA5));
    tip.add(Component.translatable("melnevex_core.condition.tooltip.click", keyName()).withColor(0xFFFFB319));
  }

  private static void inventoryClick(ScreenEvent.MouseButtonPressed.Pre event) {
    if (event.getButton() != 1) { // right button
      return;
    }
    Screen screen = event.getScreen();
    // Only the survival and creative inventories draw the effect column this method expects.
    if (!(screen instanceof InventoryScreen) && !(screen instanceof CreativeModeInventoryScreen)) {
      return;
    }
    AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) screen;
    if (!container.showsActiveEffects()) {
      return;
    }
    LocalPlayer player = Minecraft.getInstance().player;
    if (player == null) {
      return;
    }
    // null means the cursor is not over an effect, and the click passes through.
    String key = effectAt(container, player, event.getMouseX(), event.getMouseY());
    if (key == null) {
      return;
    }
    open(screen, key);
    // Keep the click from reaching the inventory.
    event.setCanceled(true);
  }

  /**
   * Mirrors the vanilla inventory effect list layout to find the effect under the cursor, as its
   * {@code effect:} key.
   */
  private static @Nullable String effectAt(AbstractContainerScreen<?> screen, LocalPlayer player, double mx, double my) {
    // The column starts 2 pixels right of the container image and needs at least 32 pixels of
    // room.
    int x0 = screen.getLeftPos() + screen.getImageWidth() + 2;
    int available = screen.width - x0;
    if (available < 32 || mx < x0) {
      return null;
    }
    // Filtered and sorted the way the inventory draws its list, so index i matches the i-th drawn
    // row.
    List<MobEffectInstance> effects = player.getActiveEffects().stream()
        .filter(ClientHooks::shouldRenderEffect).sorted().toList();
    if (effects.isEmpty()) {
      return null;
    }
    // Example: 150 free pixels give a 143-pixel column; 80 give the compact 32.
    int width = available >= 120 ? available - 7 : 32;
    // Up to five effects use 33-pixel steps; more are squeezed into 132 pixels, e.g. 7 effects
    // give 132 / 6 = 22.
    int step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
    if (mx > x0 + width) {
      return null;
    }
    for (int i = 0; i < effects.size(); i++) {
      int y0 = screen.getTopPos() + i * step;
      // The hit height is the smaller of 32 and the step, so squeezed rows do not overlap: with a
      // step of 22 each row answers over 22 pixels.
      if (my >= y0 && my < y0 + Math.min(32, step)) {
        return effects.get(i).getEffect().unwrapKey()
            .map(k -> "effect:" + k.identifier()).orElse(null);
      }
    }
    return null;
  }
}
