/*
 * Toast for the game's ToastManager, configured with chainable setters and queued through show.
 * The manager calls update with the time shown so far, which switches wanted to HIDE once time has
 * run out. It also calls extractRenderState to paint a 160 by 32 box at the origin. Layout runs
 * left to right: the accent stripe, an optional item, then text starting at x. A tier badge takes
 * width from the right, which narrows only the eyebrow.
 */
package com.melnevex.core.client.ui;

import com.melnevex.core.tier.Tier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The house toast: an accent stripe, an eyebrow over a title and a detail line, with an optional
 * item icon and tier chip. It stays for its time, then leaves; a sound can mark its arrival.
 */
public final class UiToast implements Toast {
    private static final int W = 160;
    private static final int H = 32;
    private static final long DEFAULT_MS = 5_000L;

    /**
     * The setters change these fields in place, so call them before show; show reads sound only
     * once, when the toast is queued.
     */
    private final Component eyebrow;
    private final Component title;
    private final Component detail;
    private final int accent;
    private long time = DEFAULT_MS;
    private @Nullable SoundEvent sound;
    private ItemStack icon = ItemStack.EMPTY;
    private @Nullable Tier badge;
    private Visibility wanted = Visibility.SHOW;

    public UiToast(Component eyebrow, Component title, Component detail, int accent) {
        this.eyebrow = eyebrow;
        this.title = title;
        this.detail = detail;
        this.accent = accent;
    }

    /** Queues the toast and plays its sound, if it has one. */
    public static void show(UiToast toast) {
        Minecraft mc = Minecraft.getInstance();
        mc.gui.toastManager().addToast(toast);
        // The sound is played here in show and not by the toast itself, so a toast added straight
        // to the manager stays silent.
        if (toast.sound != null) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(toast.sound, 1.0f, 1.0f));
        }
    }

    /** The sound played as the toast is shown; null for none. */
    public UiToast sound(@Nullable SoundEvent sound) {
        this.sound = sound;
        return this;
    }

    /** How long the toast stays, in milliseconds. */
    public UiToast time(long ms) {
        // The value is not checked: zero or a negative time hides the toast on its first update.
        this.time = ms;
        return this;
    }

    public UiToast icon(ItemStack icon) {
        this.icon = icon;
        return this;
    }

    /** A tier chip in the toast's top right corner. */
    public UiToast badge(Tier tier) {
        this.badge = tier;
        return this;
    }

    @Override
    public Visibility getWantedVisibility() {
        return wanted;
    }

    @Override
    public void update(ToastManager manager, long visibleMs) {
        // With the default time, the toast asks to hide once 5000 ms have been shown.
        wanted = visibleMs >= time ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long visibleMs) {
        Ui.plate(g, 0, 0, W, H, 0xFF231F1B, true);
        // A stripe three pixels wide, inside the plate's one-pixel border.
        g.fill(1, 1, 4, H - 1, accent);
        int x = 8;
        if (!icon.isEmpty()) {
            // The 16-pixel item is centred vertically at (32 - 16) / 2 = 8, and the text moves
            // over to x = 28.
            g.item(icon, 8, (H - 16) / 2);
            x = 28;
        }
        int right = W - 6;
        if (badge != null) {
            int bw = UiTier.width(badge);
            UiTier.chip(g, badge, right - bw, 4);
            // Leaves a 4-pixel gap before the chip: with bw 20 the chip sits at 134 and right
            // becomes 130.
            right -= bw + 4;
        }
        Ui.eyebrow(g, font, eyebrow.getString().toUpperCase(java.util.Locale.ROOT), x, 4, Ui.alpha(accent, 0.9f),
                right - x);
        // The title and detail run to W - 6 regardless of a badge; only the eyebrow is narrowed by
        // it.
        g.text(font, Ui.clip(font, title.getString(), W - 6 - x), x, 13, 0xFFF1E6D0, false);
        Ui.ticker(g, font, detail.getString(), x, 22, W - 6 - x, 0xFFA0937D);
    }
}
