package com.melnevex.core.client.dev;

import com.melnevex.core.client.dev.probe.ProbeWatchdog;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Dev-only screen capture: when the JVM is started with {@code -Dhardhoof.capture=true},
 * this opens every registered screen in turn, saves it to {@code captures/<name>.png} under
 * the game directory, writes {@code captures/report.txt} and then quits the game.
 * It does nothing unless the property above is set.
 *
 * <p>Capture timing: it waits 60 client ticks after a world is present, opens the next
 * screen, waits 40 ticks, then takes a screenshot and opens the next one. After opening a
 * screen it sends a synthetic mouse move to (2, 2).
 *
 * <p>Captures are best-effort: a screen that fails to open is logged, reported and skipped,
 * never fatal.
 */
public final class ScreenCapture {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final boolean ENABLED = Boolean.getBoolean("melnevex.capture");
    private static final int WARMUP_TICKS = 60;
    private static final int SETTLE_TICKS = 40;

    private record Shot(
            String name,
            Function<Player, Screen> screen,
            /** Used when {@code screen} is null: these lines go into the chat HUD instead. */
            List<Supplier<Component>> chat,
            /** Capture the whole window without a panel rect. */
            boolean whole) {}

    /** Captured in registration order. */
    private static final List<Shot> SHOTS = new ArrayList<>();

    /** Shots whose screen failed to open, as "name: exception". */
    private static final List<String> FAILED = new ArrayList<>();

    /** Shots whose container panel is larger than the GUI-scaled window. */
    private static final List<String> TOO_BIG = new ArrayList<>();

    /**
     * Index points at the shot opened on the previous step; it runs past SHOTS.size() once all are
     * done, which aborted() clamps.
     */
    private static int index = -1; // -1: no shot opened yet
    /**
     * Counts down once per tick with a world; hold() may shorten or lengthen the current wait
     * before it reaches zero.
     */
    private static int wait = WARMUP_TICKS;
    /** True once the {@code melnevex.capture.only} filter has been applied. */
    private static boolean prepared;

    /** Ticks spent waiting for a world, for the periodic warning. */
    private static int waitingTicks;

    /** Confirmation presses are one-shot. */
    private static boolean skippedBackup;
    /**
     * Each dismissal happens at most once per run, so a screen reopened later by the player is
     * left alone.
     */
    private static boolean skippedOnboarding;

    /**
     * Registers a capture of a screen built by the {@code screen} factory from the live player.
     * For container screens the panel's rect is saved next to the image.
     */
    public static void register(String name, Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), false));
    }

    /**
     * Registers a whole-window capture: no panel rect is saved for it.
     */
    public static void registerWhole(String name, Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), true));
    }

    /**
     * Registers a chat-HUD capture that puts the given lines into the chat with no screen open.
     */
    public static void registerChat(String name, List<Supplier<Component>> lines) {
        SHOTS.add(new Shot(name, null, lines, false));
    }

    /**
     * Sets the number of ticks to wait before the next capture step (at least one).
     */
    public static void hold(int ticks) {
        if (!ENABLED) return;
        // A value of at least one keeps the "--wait > 0" test meaningful: zero or negative would
        // act on the very next tick anyway.
        wait = Math.max(1, ticks);
    }

    /**
     * Starts the watchdog and hooks the client tick when capture is enabled.
     */
    public static void init() {
        if (!ENABLED) return;
        ProbeWatchdog.start();
        ProbeWatchdog.onAbort(ScreenCapture::aborted);
        NeoForge.EVENT_BUS.addListener(ScreenCapture::tick);
    }

    /** Applies the {@code melnevex.capture.only} filter. Runs before the first shot opens. */
    private static void prepare() {
        prepared = true;
        String only = System.getProperty("melnevex.capture.only", "").trim();
        if (!only.isEmpty()) {
            // Comma-separated name prefixes: only matching shots are kept.
            List<String> prefixes = Arrays.stream(only.split(","))
                    .map(String::trim).filter(s -> !s.isEmpty()).toList();
            // Filtering changes indices, so it must run before index moves off -1; a shot is kept
            // if its name starts with any prefix.
            SHOTS.removeIf(shot -> prefixes.stream().noneMatch(shot.name()::startsWith));
        }
        LOGGER.info("Hard Hoof screen capture is on: {} screen(s) queued", SHOTS.size());
    }

    private static void tick(ClientTickEvent.Post event) {
        // The watchdog owns the quit once it is stopping.
        if (ProbeWatchdog.stopping()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // No world yet: dismiss the confirmation screens that block the way.
            if (!skippedOnboarding && mc.gui.screen() instanceof AccessibilityOnboardingScreen onboarding) {
                skippedOnboarding = true;
                onboarding.onClose();
                return;
            }
            if (!skippedBackup && mc.gui.screen() instanceof BackupConfirmScreen confirm) {
                // Press the button that skips the backup.
                MutableComponent skip = Component.translatable("selectWorld.backupJoinSkipButton");
                for (GuiEventListener child : confirm.children()) {
                    // The button is found by its translated label; if none matches, skippedBackup
                    // stays false and the search repeats next tick.
                    if (child instanceof Button button && button.getMessage().equals(skip)) {
                        skippedBackup = true;
                        button.onPress(new MouseButtonInfo(0, 0));
                        return;
                    }
                }
            }
            // With 200 ticks, the warning appears about every ten seconds at the usual 20 ticks
            // per second.
            if (++waitingTicks % 200 == 0) {
                LOGGER.warn("Screen capture is still waiting for a world; the screen is {}",
                        mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName());
            }
            return;
        }
        // The filter runs only once a world is present, so shots registered while loading are
        // still included.
        if (!prepared) prepare();
        // Pre-decrement: with wait at 40 the save happens on the 40th tick after the screen
        // opened.
        if (--wait > 0) return;

        // Save the screen opened earlier, unless it failed to open.
        if (index >= 0 && FAILED.stream().noneMatch(f -> f.startsWith(SHOTS.get(index).name() + ": ")))
            save(mc, SHOTS.get(index).name());

        // The increment comes after the save because save() reads SHOTS.get(index) for the shot
        // just captured.
        index++;
        if (index >= SHOTS.size()) {
            report(mc);
            ProbeWatchdog.finished();
            // report() runs before stop() so the report exists even if shutdown stalls; finished()
            // tells the watchdog the quit is expected.
            mc.stop();
            return;
        }

        // Keep tutorial hints and toasts out of the shots.
        mc.getTutorial().setStep(TutorialSteps.NONE);
        mc.gui.toastManager().clear();
        Shot shot = SHOTS.get(index);
        ChatComponent chat = mc.gui.hud.getChat();
        // Cleared for every shot so chat lines from a chat shot do not leak into later screens.
        chat.clearMessages(false);
        if (shot.screen() == null) {
            mc.gui.setScreen(null);
            for (Supplier<Component> line : shot.chat())
                chat.addClientSystemMessage(line.get());
        } else {
            try {
                mc.gui.setScreen(shot.screen().apply(mc.player));
            } catch (RuntimeException e) {
                LOGGER.error("Capture failed: {}", shot.name(), e);
                FAILED.add(shot.name() + ": " + e);
                // A failed screen leaves nothing open; its name in FAILED makes the next step skip
                // its save.
                mc.gui.setScreen(null);
            }
        }
        // Synthetic mouse move to (2, 2).
        mc.mouseHandler.onMove(mc.getWindow().handle(), 2.0D, 2.0D, 0.0D, 0.0D);
        // Give the screen time to initialise before it is saved.
        wait = SETTLE_TICKS;
    }

    /**
     * Called by the watchdog on abort: writes the report for what was done so far,
     * together with the reason.
     */
    private static void aborted(String reason) {
        if (!prepared) prepare();
        // Index may equal SHOTS.size() after the last shot is saved, hence the third case.
        String at = index < 0 ? "before the first shot"
                : index < SHOTS.size() ? "at shot " + SHOTS.get(index).name()
                : "after the last shot";
        // Done is clamped to 0..SHOTS.size(): index -1 gives 0, and past the end gives the full
        // count.
        report(Minecraft.getInstance(), Math.max(0, Math.min(index, SHOTS.size())), "ABORTED " + at + ": " + reason);
    }

    /** Report for a finished run. */
    private static void report(Minecraft mc) { report(mc, SHOTS.size(), ""); }

    /**
     * Writes {@code captures/report.txt}: how many of the first {@code done} shots were captured,
     * the failures, the panels that do not fit and the abort reason, if any.
     */
    private static void report(Minecraft mc, int done, String aborted) {
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("report.txt");
        StringBuilder out = new StringBuilder();
        // Shots that failed to open count against the total.
        long captured = done - FAILED.stream()
                .filter(f -> SHOTS.stream().limit(done)
                        .anyMatch(s -> f.startsWith(s.name() + ": ")))
                .count();
        out.append(captured).append(" of ").append(SHOTS.size()).append(" screens captured\n");
        FAILED.forEach(f -> out.append("FAILED ").append(f).append('\n'));
        TOO_BIG.forEach(f -> out.append("DOES NOT FIT ").append(f).append('\n'));
        if (!aborted.isEmpty()) out.append(aborted).append('\n');
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            LOGGER.error("Could not write the capture report", e);
        }
        LOGGER.info("Hard Hoof screen capture {}: {} of {} captured, {} failed",
                aborted.isEmpty() ? "finished" : "aborted",
                captured, SHOTS.size(), FAILED.size());
    }

    private static void save(Minecraft mc, String name) {
        // No toast in the frame.
        mc.gui.toastManager().clear();
        Path dir = mc.gameDirectory.toPath().resolve("captures");
        double scale = mc.getWindow().getGuiScale();
        String rect = "";
        // Index is still the shot just settled, since tick() saves before it increments.
        if (index >= 0 && SHOTS.get(index).whole()) {
            // No panel rect for a whole-window capture.
        } else if (mc.gui.screen() instanceof AbstractContainerScreen<?> s) {
            // Note panels larger than the GUI-scaled window.
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            if (s.getImageWidth() > sw || s.getImageHeight() > sh)
                TOO_BIG.add(String.format(Locale.ROOT, "%s: %dx%d panel, %dx%d window at GUI scale %d",
                        name, s.getImageWidth(), s.getImageHeight(), sw, sh, (int) scale));
            // Panel coordinates are in GUI units; multiplying by the GUI scale gives window pixels
            // matching the PNG, e.g. left 100 at scale 2 gives x 200.
            rect = String.format(Locale.ROOT, "{\"x\": %d, \"y\": %d, \"w\": %d, \"h\": %d}",
                    Math.round(s.getLeftPos() * scale), Math.round(s.getTopPos() * scale),
                    Math.round(s.getImageWidth() * scale), Math.round(s.getImageHeight() * scale));
        } else if (mc.gui.screen() == null && index >= 0 && !SHOTS.get(index).chat().isEmpty()) {
            // Chat-HUD shots: the rect covers the chat lines.
            int lines = SHOTS.get(index).chat().size();
            int height = mc.getWindow().getGuiScaledHeight();
            // Lines are taken as 9 GUI units tall above a 40-unit bottom margin; e.g. 3 lines in a
            // 240-high window give top 240-40-27-2 = 171.
            int top = height - 40 - lines * 9 - 2;
            rect = String.format(Locale.ROOT, "{\"x\": 0, \"y\": %d, \"w\": %d, \"h\": %d}",
                    Math.round(top * scale), Math.round(330 * scale), Math.round((lines * 9 + 4) * scale));
        }
        // A final copy, because the lambda below cannot capture the reassigned rect.
        String panel = rect;
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // takeScreenshot hands over the NativeImage for the receiver to close.
            try (image) {
                Files.createDirectories(dir);
                Path png = dir.resolve(name + ".png");
                // The .json file is written only after the PNG, so a rect never exists without its
                // image.
                image.writeToFile(png);
                // The panel rect goes next to the image.
                if (!panel.isEmpty())
                    Files.writeString(dir.resolve(name + ".json"), panel);
                LOGGER.info("Captured {}", name);
            } catch (IOException e) {
                LOGGER.error("Could not save capture {}", name, e);
            }
        });
    }

    private ScreenCapture() {}
}
