package com.melnevex.magic.client.wand;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.cast.Place;
import com.melnevex.magic.cast.SpellPrice;
import com.melnevex.magic.client.MagicUi;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.item.SpellItems;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.school.Say;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The wand, held in the hand. The hotbar chip names the picked spell and prices it for the player;
 * the wheel key and shift-scroll pick a notch.
 *
 * <p>After a pick the chip shows a settling colour for a few ticks, unless the player has quick
 * switch.
 */
public final class WandClient {

    /** The key that opens the spell wheel. */
    public static final KeyMapping WHEEL = new KeyMapping(
            "key.melnevex_magic.spell_wheel",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_B,
            KeyMapping.Category.GAMEPLAY);

    static final Identifier CHIP = Identifier.fromNamespaceAndPath("melnevex_magic", "wand_chip");

    /** How long the chip shows the settling colour after a pick. */
    private static final int SETTLE_TICKS = 8;

    /** The spell last priced, so the price is not recomputed every frame. */
    private static @Nullable Spell priced;
    /**
     * Only meaningful while priced is non-null; a spell equal to priced reuses this value.
     */
    private static double price;
    /**
     * Game tick until which the chip shows the settling colour; 0 until the first pick.
     */
    private static long settleUntil;

    private WandClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(WHEEL));
        modBus.addListener((RegisterGuiLayersEvent event) ->
                event.registerAbove(VanillaGuiLayers.HOTBAR, CHIP, WandClient::drawChip));
        NeoForge.EVENT_BUS.addListener(WandClient::scroll);
        NeoForge.EVENT_BUS.addListener(WandClient::tick);
    }

    /** The wand in either hand, main hand first, or an empty stack. */
    static ItemStack wand(@Nullable LocalPlayer player) {
        if (player == null) {
            return ItemStack.EMPTY;
        }
        // The main hand wins when both hands hold a wand.
        if (player.getMainHandItem().getItem() instanceof SpellItems.Wand) {
            return player.getMainHandItem();
        }
        if (player.getOffhandItem().getItem() instanceof SpellItems.Wand) {
            return player.getOffhandItem();
        }
        return ItemStack.EMPTY;
    }

    /** Pick a notch, and start the settle unless the player has quick switch. */
    static void pick(int notch) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // The pick goes to the server; the chip follows the stack and reflects it only once the
        // server updates the wand.
        ClientPacketDistributor.sendToServer(new MagicNetwork.PickNotch(notch));
        // The quick-switch trait skips the settle.
        if (!PlayerTraits.has(mc.player, PlayerTraits.QUICK_SWITCH)) {
            // A pick at tick 100 settles until tick 108.
            settleUntil = mc.level.getGameTime() + SETTLE_TICKS;
        }
    }

    /** Scroll with shift to walk your notches without opening the wheel. */
    private static void scroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Ignored while a screen is open, without shift held, or on a purely horizontal scroll.
        if (player == null || mc.gui.screen() != null || !player.isShiftKeyDown() || event.getScrollDeltaY() == 0) {
            return;
        }
        ItemStack wand = wand(player);
        if (wand.isEmpty()) {
            return;
        }
        WandNotches notches = WandNotches.of(wand);
        // Scrolling up steps back a notch and scrolling down steps forward, within the usable
        // notches.
        int next = WandNotches.step(notches.picked(), event.getScrollDeltaY() > 0 ? -1 : 1,
                WandNotches.usable(player));
        if (next != notches.picked()) {
            pick(next);
        }
        // The scroll is cancelled even when the notch does not change, so the hotbar slot never
        // moves while shift-scrolling a wand.
        event.setCanceled(true);
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press this tick, so presses made while a screen is open are thrown
        // away.
        while (WHEEL.consumeClick()) {
            if (mc.player == null || mc.gui.screen() != null) {
                // Pressing with a screen already open does nothing, so the wheel is never stacked
                // over another screen.
                continue;
            }
            if (wand(mc.player).isEmpty()) {
                // Without a wand there is nothing to pick.
                mc.player.sendOverlayMessage(Component.translatable("message.melnevex_magic.wand.wheel_needs_wand"));
                continue;
            }
            mc.gui.setScreen(new SpellWheelScreen());
        }
    }

    private static void drawChip(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || mc.gui.hud.isHidden()) {
            return;
        }
        ItemStack wand = wand(player);
        if (wand.isEmpty()) {
            return;
        }
        WandNotches notches = WandNotches.of(wand);
        Spell spell = notches.pickedSpell();
        boolean locked = notches.picked() >= WandNotches.usable(player);
        Component name = spell == null
                ? Component.translatable("gui.melnevex_magic.wand.empty_notch")
                : SpellExamples.nameOf(spell);

        // Re-price only when the spell changes; the HUD redraws many times a second.
        if (spell != null && !spell.equals(priced)) {
            priced = spell;
            // Priced at the standard place and showing only the up-front part of the cost.
            price = SpellPrice.of(player, spell, Place.STANDARD).upFront();
        }

        String number = Integer.toString(notches.picked() + 1);
        String cost = spell == null ? "" : Say.n(price);
        // Width is the padding plus number, pip slot, name and, when present, cost, kept in step
        // with the cx advances below.
        int w = 8 + mc.font.width(number) + 4 + 7 + mc.font.width(name) + (cost.isEmpty() ? 0 : 6 + mc.font.width(cost)) + 6;
        int x = g.guiWidth() / 2 - w / 2;
        // Sits a fixed 59 pixels above the bottom of the screen, over the hotbar.
        int y = g.guiHeight() - 59;
        boolean settling = mc.level.getGameTime() < settleUntil;

        // Locked outranks settling, so a locked notch stays red during a settle.
        int text = locked ? 0xFFFF4D4D : settling ? 0xFFA0937D : 0xFFF1E6D0;
        Ui.chamfer(g, x + 2, y + 2, w, 13, 1, 0x99000000);
        Ui.chamfer(g, x, y, w, 13, 1, 0xFF0E0C0A);
        g.fill(x + 1, y + 1, x + w - 1, y + 12, 0xFF1C1915);
        g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFB78CFF);
        int cx = x + 4;
        g.text(mc.font, number, cx, y + 3, 0xFFB78CFF, false);
        cx += mc.font.width(number) + 4;
        School school = spell == null || spell.steps().isEmpty() ? null : spell.steps().getFirst().effect().school();
        // Common schools draw no pip, but the pip space is kept so text stays aligned.
        if (school != null && !school.common()) {
            MagicUi.pip(g, school, cx, y + 4);
        }
        cx += 7;
        g.text(mc.font, name, cx, y + 3, text, false);
        cx += mc.font.width(name) + 6;
        if (!cost.isEmpty()) {
            g.text(mc.font, cost, cx, y + 3, locked ? 0xFFFF4D4D : 0xFFFFB319, false);
        }
    }
}
