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
 * Dev-run screen capture: opens a list of screens in turn and writes a screenshot
 * for each, for review. Off unless -Dhardhoof.capture=true.
 *
 * Contributed pieces pass one of three register* calls:
 * - register: a screen built from the player (inventories, crafting screens);
 * - registerWhole: a screen that is saved whole instead of cropped;
 * - registerChat: chat lines, shown over the ingame HUD.
 */
public final class ScreenCapture {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final boolean ENABLED = Boolean.getBoolean("melnevex.capture");

    private static final int WARMUP_TICKS = 60; // ticks before the first shot, let the world settle
    private static final int SETTLE_TICKS = 40; // ticks from opening a screen to shooting it

    /** Either a player-built screen or chat lines to show along the dev-world scenery. */
    private record Shot(String name, Function<Player, Screen> screen, List<Supplier<Component>> chat, boolean whole) {}

    private static final List<Shot> SHOTS = new ArrayList<>();
    private static final List<String> FAILED = new ArrayList<>();
    private static final List<String> TOO_BIG = new ArrayList<>();
    /**
     * -1 means no shot has been opened yet; each tick past the wait saves the shot at index, then
     * opens the next.
     */
    private static int index = -1;
    private static int wait = WARMUP_TICKS;
    private static boolean prepared;
    private static int waitingTicks;
    private static boolean skippedBackup;
    private static boolean skippedOnboarding;

    public static void register(String name, Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), false));
    }

    /** Saved whole instead of cropped to the panel box. */
    public static void registerWhole(String name, Function<Player, Screen> screen) {
        SHOTS.add(new Shot(name, screen, List.of(), true));
    }

    /** Capture the chat lines over the ingame scenery; the panel box is found from the text rows. */
    public static void registerChat(String name, List<Supplier<Component>> lines) {
        SHOTS.add(new Shot(name, null, lines, false));
    }

    /** Wait this many ticks (at least one) before the next step of the capture. */
    public static void hold(int ticks) {
        if (!ENABLED) return;
        wait = Math.max(1, ticks);
    }

    public static void init() {
        if (!ENABLED) return;
        ProbeWatchdog.start();
        ProbeWatchdog.onAbort(ScreenCapture::aborted);
        NeoForge.EVENT_BUS.addListener(ScreenCapture::tick);
    }

    private static void prepare() {
        prepared = true;
        // A comma-separated list of name prefixes keeps only the matching shots; blank entries are
        // ignored.
        String only = System.getProperty("melnevex.capture.only", "").trim();
        if (!only.isEmpty()) {
            List<String> prefixes = Arrays.stream(only.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
            SHOTS.removeIf(shot -> prefixes.stream().noneMatch(shot.name()::startsWith));
        }
        LOGGER.info("Hard Hoof screen capture is on: {} screen(s) queued", SHOTS.size());
    }

    private static void tick(ClientTickEvent.Post event) {
        // Nothing more to do once the watchdog is stopping the client.
        if (ProbeWatchdog.stopping()) return;
        Minecraft mc = Minecraft.getInstance();
        // Before a world is loaded, the tick only clears the start-up screens and logs progress.
        if (mc.player == null || mc.level == null) {
            // Get past the onboarding and backup screens so the capture starts on its own.
            // Only these two, and only once each, so a screen opened later is left for the capture.
            if (!skippedOnboarding && mc.gui.screen() instanceof AccessibilityOnboardingScreen onboarding) {
                skippedOnboarding = true;
                onboarding.onClose();
                return;
            }

            if (!skippedBackup && mc.gui.screen() instanceof BackupConfirmScreen confirm) {
                MutableComponent skip = Component.translatable("selectWorld.backupJoinSkipButton");
                for (GuiEventListener child : confirm.children()) {
                    // The skip button is found by its translated label.
                    if (child instanceof Button b && b.getMessage().equals(skip)) {
                        skippedBackup = true;
                        b.onPress(new MouseButtonInfo(0, 0));
                        return;
                    }
                }
            }

            // Logs once every 200 ticks while no world is loaded.
            if (++waitingTicks % 200 == 0) {
                LOGGER.warn("Screen capture is still waiting for a world; the screen is {}",
                        mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName());
            }
            return;
        }
        // Filtering waits for the first tick in a world, so shots registered before then are still
        // counted.
        if (!prepared) prepare();
        // wait counts down WARMUP_TICKS first, then SETTLE_TICKS after each screen opens; hold can
        // stretch the current wait.
        if (--wait > 0) return;

        // The shot opened on the previous step is saved now, after it has settled, unless opening
        // it failed.
        if (index >= 0 && FAILED.stream().noneMatch(f -> f.startsWith(SHOTS.get(index).name() + ": "))) {
            save(mc, SHOTS.get(index).name());
        }

        index++;
        // After the last shot, the report is written and the client stops.
        if (index >= SHOTS.size()) {
            report(mc);
            ProbeWatchdog.finished();
            mc.stop();
            return;
        }

        // Turn the tutorial off and clear toasts before opening the next shot.
        mc.getTutorial().setStep(TutorialSteps.NONE);
        mc.gui.toastManager().clear();
        Shot shot = SHOTS.get(index);
        ChatComponent chat = mc.gui.hud.getChat();
        // Chat is cleared for every shot so lines from a chat shot do not show in the next one.
        chat.clearMessages(false);
        if (shot.screen() == null) {
            mc.gui.setScreen(null);
            shot.chat().forEach(line -> chat.addClientSystemMessage(line.get()));
        } else {
            try {
                mc.gui.setScreen(shot.screen().apply(mc.player));
            } catch (RuntimeException e) {
                LOGGER.error("Capture failed: {}", shot.name(), e);
                // The "name: " prefix is how save and report match failures to shots.
                FAILED.add(shot.name() + ": " + e);
                // Close whatever the failed screen left open.
                mc.gui.setScreen(null);
            }
        }
        // Park the cursor near the top-left corner, away from the panels.
        mc.mouseHandler.onMove(mc.getWindow().handle(), 2, 2, 0, 0);
        wait = SETTLE_TICKS;
    }

    /** A stopped probe still leaves a report of what it managed. */
    private static void aborted(String reason) {
        if (!prepared) prepare();
        String at;
        if (index < 0) at = "before the first shot";
        else if (index < SHOTS.size()) at = "at shot " + SHOTS.get(index).name();
        else at = "after the last shot";
        // The shot count is clamped to 0..SHOTS.size() so a report before the first shot or after
        // the last still works.
        report(Minecraft.getInstance(), Math.max(0, Math.min(index, SHOTS.size())), "ABORTED " + at + ": " + reason);
    }

    private static void report(Minecraft mc) {
        report(mc, SHOTS.size(), "");
    }

    private static void report(Minecraft mc, int done, String aborted) {
        // A per-run file for humans: the count, failed shots and panels that do not fit.
        Path file = mc.gameDirectory.toPath().resolve("captures").resolve("report.txt");
        StringBuilder out = new StringBuilder();
        // Only failures among the first done shots are subtracted, so an aborted run counts just
        // the shots it reached.
        long captured = done - FAILED.stream()
                .filter(f -> SHOTS.stream().limit(done).anyMatch(s -> f.startsWith(s.name() + ": ")))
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
                aborted.isEmpty() ? "finished" : "aborted", captured, SHOTS.size(), FAILED.size());
    }

    private static void save(Minecraft mc, String name) {
        // Keep toasts out of the shot.
        mc.gui.toastManager().clear();
        Path dir = mc.gameDirectory.toPath().resolve("captures");
        // Panel boxes are in GUI units and are scaled to window pixels; at GUI scale 2, a 176-wide
        // panel is 352 pixels.
        double scale = mc.getWindow().getGuiScale();
        String rect = "";
        if (index >= 0 && SHOTS.get(index).whole()) {
            // Saved whole; there is no panel to box in the image.
            rect = "";
        } else if (mc.gui.screen() instanceof AbstractContainerScreen<?> s) {
            // A panel wider or taller than the GUI area does not fit the window: note it in the report.
            int sw = mc.getWindow().getGuiScaledWidth();
            int sh = mc.getWindow().getGuiScaledHeight();
            if (s.getImageWidth() > sw || s.getImageHeight() > sh) {
                TOO_BIG.add(String.format(Locale.ROOT, "%s: %dx%d panel, %dx%d window at GUI scale %d",
                        name, s.getImageWidth(), s.getImageHeight(), sw, sh, (int) scale));
            }
            rect = String.format(Locale.ROOT, "{\"x\": %d, \"y\": %d, \"w\": %d, \"h\": %d}",
                    Math.round(s.getLeftPos() * scale), Math.round(s.getTopPos() * scale),
                    Math.round(s.getImageWidth() * scale), Math.round(s.getImageHeight() * scale));
        } else if (mc.gui.screen() == null && index >= 0 && !SHOTS.get(index).chat().isEmpty()) {
            // The chat lines sit at the left above the hotbar; box the text rows.
            int lines = SHOTS.get(index).chat().size();
            int height = mc.getWindow().getGuiScaledHeight();
            // Each chat row is 9 units tall, sitting above a 40-unit band at the bottom; 3 lines
            // at height 240 give a top of 171.
            int top = height - 40 - lines * 9 - 2;
            rect = String.format(Locale.ROOT, "{\"x\": 0, \"y\": %d, \"w\": %d, \"h\": %d}",
                    Math.round(top * scale), Math.round(330 * scale), Math.round((lines * 9 + 4) * scale));
        }
        // The lambda needs an effectively final copy of rect.
        final String panel = rect;
        Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(), image -> {
            // The image is closed after writing, whether or not the write succeeds.
            try (NativeImage img = image) {
                Files.createDirectories(dir);
                img.writeToFile(dir.resolve(name + ".png"));
                // Whole shots and screens with no known panel get only the PNG, with no JSON box.
                if (!panel.isEmpty()) {
                    Files.writeString(dir.resolve(name + ".json"), panel);
                }
                LOGGER.info("Captured {}", name);
            } catch (IOException e) {
                LOGGER.error("Could not save capture {}", name, e);
            }
        });
    }

    private ScreenCapture() {
    }
}
