/*
 * Replaces the vanilla sleep overlay with a darker fade and, while the player is asleep, a centred
 * line showing how long remains until waking. render derives the fade strength from the sleep
 * timer and asks dawnLine for the text, which turns the ticks left until wake into real seconds at
 * the dimension clock's rate.
 */
package com.melnevex.core.client.time;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.time.DayClock;
import com.melnevex.core.time.LocalTime;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jspecify.annotations.Nullable;

@EventBusSubscriber(modid = "melnevex_core", value = Dist.CLIENT)
public final class BedDawnOverlay {
    /**
     * Peak opacity factor for the fade; render multiplies it by the timer-based amount.
     */
    private static final float SHADE = 0.55F;

    private BedDawnOverlay() {}

    @SubscribeEvent
    static void register(RegisterGuiLayersEvent event) {
        event.replaceLayer(VanillaGuiLayers.SLEEP_OVERLAY, BedDawnOverlay::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null) return;

        int timer = player.getSleepTimer();
        if (timer <= 0) return;

        // Timer 1 to 100 ramps up (50 gives 0.5); past 100 it drops by 0.1 per tick, so 105 gives
        // 0.5 and 110 or more gives 0, which the next check skips.
        float amount = timer <= 100 ? timer / 100F : 1F - (timer - 100) / 10F;
        if (amount <= 0F) return;

        graphics.nextStratum();
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(),
            Ui.alpha(0xFF15130F, SHADE * amount));
        // The shade still draws while waking or with the HUD hidden; only the countdown text needs
        // the player asleep and the HUD shown.
        if (!player.isSleeping() || minecraft.gui.hud.isHidden()) return;

        Component text = dawnLine(player);
        if (text == null) return;
        // Text sits at 30% of the screen height at 1.5 scale and fades with the same amount as the
        // shade.
        Ui.textScaledCentered(graphics, minecraft.font, text,
            graphics.guiWidth() / 2F,
            graphics.guiHeight() * 0.30F, 1.5F, Ui.alpha(0xFFF1E6D0, amount), true);
    }

    /**
     * Time left until waking, in real seconds at the dimension clock's current rate.
     */
    static @Nullable Component dawnLine(LocalPlayer player) {
        Level level = player.level();
        var bed = player.getSleepingPos().orElse(null);
        var own = level.dimensionType().defaultClock();
        // Without a bed position or a default clock there is no wake time to compute, and render
        // then draws only the shade.
        if (bed == null || own.isEmpty()) return null;

        float rate = level.clockManager().getInstance(own.get()).rate();
        if (rate <= 0F) return null; // paused clock: no meaningful "in some time"

        long wait = LocalTime.ticksToWake(level, bed);
        // At 20 ticks per second scaled by rate, 1200 ticks at rate 2 give 1200 / 40 = 30 seconds;
        // ceil rounds partial seconds up, so 30.1 shows as 31.
        long seconds = (long) Math.ceil(wait / (20.0 * rate));
        return Component.translatable("time.melnevex_core.dawn_in", DayClock.mmss(seconds));
    }
}
