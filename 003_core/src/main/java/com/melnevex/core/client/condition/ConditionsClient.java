/*
 * Connects the conditions screen to the client. init registers the config, the key mapping and the
 * strip on the mod bus, and adds a radial-menu entry. On the game bus it opens the screen from the
 * key, extends vanilla effect tooltips, and opens the screen focused on an effect right-clicked in
 * a container's effect column. Every lookup goes through ConditionViews.of, so all of these share
 * its per-tick cached snapshot, which logging out clears.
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

/**
 * Client wiring for the condition surface: the keybind, the radial-menu integration, effect-tooltip
 * augmentation, the inventory right-click, and the config.
 */
public final class ConditionsClient {

    /**
     * GLFW key code 75 (K) is the default binding. The IN_GAME context keeps it from conflicting with
     * keys used in GUIs.
     */
    public static final KeyMapping KEY = new KeyMapping("key.melnevex_core.conditions",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 75,
            KeyMapping.Category.MISC);

    /**
     * The id of the radial-menu entry registered in init.
     */
    public static final String RADIAL_ID = "melnevex_core:conditions";

    private ConditionsClient() {}

    /** Wires the feature onto the two relevant buses. */
    public static void init(IEventBus modBus, ModContainer container) {
        ConditionConfig.register(container);

        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        modBus.addListener(ConditionStrip::register);

        // The entry opens the screen with no focused row; the badge and the icon are drawn by
        // badge and wheelIcon below.
        RadialMenu.register(new RadialMenu.Entry(RADIAL_ID,
                Component.translatable("melnevex_core.condition.radial"),
                Component.translatable("melnevex_core.condition.radial.desc"),
                0xFFFF4D4D, 1, ConditionsClient::wheelIcon,
                parent -> open(parent, null), ConditionsClient::badge));

        NeoForge.EVENT_BUS.addListener(ConditionsClient::tick);
        NeoForge.EVENT_BUS.addListener(ConditionsClient::effectTooltip);
        NeoForge.EVENT_BUS.addListener(ConditionsClient::inventoryClick);
        // Clearing on logout keeps a cached snapshot and its LONGEST records from carrying over
        // into the next session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> ConditionViews.clear());
        // Sample shots are registered only when ScreenCapture is enabled.
        if (ScreenCapture.ENABLED) ConditionSamples.registerShots();
    }

    /** Opens the conditions screen, optionally pre-focusing a condition. */
    public static void open(@Nullable Screen parent, @Nullable String focus) {
        Minecraft.getInstance().gui.setScreen(new ConditionsScreen(parent, focus));
    }

    /** The bound key's readable name, for user-facing text. */
    static String keyName() {
        // Read from the mapping each time, so the text follows any rebinding.
        return KEY.getTranslatedKeyMessage().getString();
    }

    // --- the keybind ---

    /** Opens the screen on a key press while in game with no other screen open. */
    private static void tick(ClientTickEvent.Post event) {
        // The loop drains every click queued this tick. Clicks made with no player or with a
        // screen open are still consumed, so they cannot open the screen later.
        while (KEY.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.gui.screen() == null) {
                open(null, null);
            }
        }
    }

    // --- the radial status badge ---

    private static RadialMenu.@Nullable Badge badge() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        ConditionViews.Snapshot snap = ConditionViews.of(player);
        // Red with the bane count if any banes are active, otherwise amber with the total row
        // count, otherwise no badge. Example: 2 banes and 3 boons give a red "2"; 3 boons alone
        // give an amber "3".
        long banes = snap.count(Polarity.BANE);
        if (banes > 0) return new RadialMenu.Badge(String.valueOf(banes), 0xFFFF4D4D);
        return snap.active().isEmpty() ? null
                : new RadialMenu.Badge(String.valueOf(snap.active().size()), 0xFFFFB319);
    }

    private static void wheelIcon(GuiGraphicsExtractor g, float cx, float cy, int tint) {
        // Drawn from a 12x12 frame whose top-left is 6 left of and 5 above the wheel point. The
        // frame gets a dark inset, a tab above it, a hatched lower band and a short vertical bar,
        // all in the given tint except the inset.
        int x = Math.round(cx - 6);
        int y = Math.round(cy - 5);
        Ui.chamfer(g, x, y, 12, 12, 1, tint);
        g.fill(x + 2, y + 2, x + 10, y + 10, 0xFF231F1B);
        g.fill(x + 4, y - 2, x + 8, y, tint);
        Ui.hatch(g, x + 2, y + 7, 8, 3, tint, 3);
        g.fill(x + 5, y + 3, x + 7, y + 6, tint);
    }

    // --- effect-tooltip integration ---

    private static void effectTooltip(GatherEffectScreenTooltipsEvent event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        MobEffectInstance instance = event.getEffectInstance();
        // Built in the same "effect:<id>" form as ConditionViews.effectView so that find can match
        // the row.
        String key = instance.getEffect().unwrapKey()
                .map(k -> "effect:" + k.identifier()).orElse(null);
        if (key == null) return;
        Optional<ConditionView> view = ConditionViews.of(player).find(key);
        if (view.isEmpty()) return; // hidden or elsewhere: untouched
        List<Component> tip = event.getTooltip();
        // The row's name is added only when no other handler has put text in the tooltip yet.
        if (tip.isEmpty()) tip.add(view.get().name());
        if (!view.get().does().isEmpty()) {
            // Only the first doing-line is appended, recoloured to the muted tooltip tone.
            tip.add(view.get().does().getFirst().copy().withColor(0xFFCDBFA5));
        }
        tip.add(Component.translatable("melnevex_core.condition.tooltip.from",
                ConditionsScreen.who(view.get().origin())).withColor(0xFFCDBFA5));
        tip.add(Component.translatable("melnevex_core.condition.tooltip.click", keyName())
                .withColor(0xFFFFB319));
    }

    // --- inventory ---

    /** Right-click over the active-effects column opens the screen focused on that effect. */
    private static void inventoryClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Button 1 is the right mouse button.
        if (event.getButton() != 1) return;
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> container)
                || !container.showsActiveEffects()) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        String key = effectAt(container, player, event.getMouseX(), event.getMouseY());
        if (key == null) return;
        open(screen, key);
        // Cancelled so the container screen does not also act on the right-click.
        event.setCanceled(true);
    }

    /** The effect row under a point, or null when the point is off the rail or no effects show. */
    private static @Nullable String effectAt(AbstractContainerScreen<?> screen,
                                             LocalPlayer player, double mx, double my) {
        // The effect rail starts 2 pixels right of the container image. A gap narrower than 32
        // pixels, or a click left of it, finds nothing.
        int x0 = screen.getLeftPos() + screen.getImageWidth() + 2;
        int available = screen.width - x0;
        if (available < 32 || mx < x0) return null;

        List<MobEffectInstance> effects = player.getActiveEffects().stream()
                .filter(ClientHooks::shouldRenderEffect).sorted().toList();
        if (effects.isEmpty()) return null;

        // With 120 or more pixels free the row is available-7 wide (e.g. 150 gives 143); otherwise
        // it is a 32-pixel compact row.
        int width = available >= 120 ? available - 7 : 32;
        // Up to five effects are spaced 33 pixels apart. More are squeezed into 132 pixels, e.g.
        // seven effects give 132/6 = 22. The hit height is then min(32, step), so rows never
        // overlap.
        int step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
        if (mx > x0 + width) return null;
        for (int i = 0; i < effects.size(); i++) {
            int y0 = screen.getTopPos() + i * step;
            if (my >= y0 && my < y0 + Math.min(32, step)) {
                return effects.get(i).getEffect().unwrapKey()
                        .map(k -> "effect:" + k.identifier()).orElse(null);
            }
        }
        return null;
    }
}
