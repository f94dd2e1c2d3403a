package com.melnevex.core.client.sight;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.sight.SightOre;
import com.melnevex.core.sight.SightPayloads;
import com.melnevex.core.sight.SightRules;
import com.melnevex.core.sight.SightSettings;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * The client's half of Magic Sight: the toggle, the wheel entry, and the glow. The decisions it
 * acts on are the server's, told via {@link SightPayloads.Status}.
 */
@Mod(value = "melnevex_core", dist = Dist.CLIENT)
public final class SightClient {

    /** The id of Sight's entry on the {@code H} wheel. */
    public static final String RADIAL_ID = "melnevex_core:sight";

    /** Toggles Sight; unbound by default. */
    static final KeyMapping TOGGLE = new KeyMapping("key.melnevex_core.sight",
            KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.GAMEPLAY);

    /** How long the outlines stay after the last glow payload, in ticks. */
    static final int GLOW_TICKS = 70;

    /** How many ticks the outlines take to fade out at the end. */
    static final int FADE_TICKS = 20;

    /** Transparency of a retrieval zone's haze wash. */
    private static final int HAZE_ALPHA = 0x40;

    private static @Nullable SightSettings told;
    private static SightPayloads.@Nullable Status status;

    /** The latest retrieval glow, kept so it can <em>fade</em> when the server stops sending it. */
    private static List<SightPayloads.Group> groups = List.of();
    private static long glowUntil = Long.MIN_VALUE;
    private static @Nullable ClientLevel glowLevel;

    public SightClient(IEventBus bus, ModContainer container) {
        SightConfig.register(container);
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(TOGGLE));
        bus.addListener(SightClient::registerPayloads);

        RadialMenu.register(new RadialMenu.Entry(
                RADIAL_ID,
                Component.translatable("melnevex_core.sight.title"),
                SightClient::describe,
                0xffb78cff,
                19,
                SightArt::eye,
                parent -> {
                    // The screen is closed before toggle runs, so the player is not null-checked
                    // inside a menu and the overlay message shows.
                    Minecraft.getInstance().gui.setScreen(null);
                    toggle();
                },
                SightClient::badge,
                parent -> Minecraft.getInstance().gui.setScreen(new SightScreen(parent))));

        Documentation.register("melnevex_core", "sight");

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick(event));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            told = null;
            status = null;
        });

        // A new player instance starts over: settings are resent, status awaited, the glow dropped.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.Clone event) -> {
            told = null;
            status = null;
            clearGlow();
        });

        if (ScreenCapture.ENABLED) {
            ScreenCapture.register("core_10_sight", parent -> new SightScreen(null));
        }
    }

    private static void registerPayloads(RegisterClientPayloadHandlersEvent event) {
        event.register(SightPayloads.Glow.TYPE, (glow, context) -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return;
            }
            // The payload is a snapshot, not a delta: take it wholesale.
            groups = List.copyOf(glow.groups());
            // An empty snapshot sets glowLevel to null, so draw stops at once instead of waiting
            // out GLOW_TICKS.
            glowLevel = glow.groups().isEmpty() ? null : level;
            // Each payload pushes the expiry to 70 ticks from now. Once payloads stop, the
            // outlines stay until then and fade over the last 20.
            glowUntil = level.getGameTime() + GLOW_TICKS;
        });
        event.register(SightPayloads.Status.TYPE, (sight, context) -> status = sight);
    }

    /** The server's Sight level, 0 before the first status. */
    static int level() {
        return status == null ? 0 : status.level();
    }

    /** How many ores may be watched, 3 before the first status. */
    static int maxOres() {
        return status == null ? 3 : status.maxOres();
    }

    /** The server's last word, or {@code null} before the first. */
    static SightPayloads.@Nullable Status status() {
        return status;
    }

    /** The current choice, clamped to what Sight can yet try to see. */
    static List<SightOre> watching() {
        return SightConfig.current().allowed(level(), maxOres());
    }

    /** Whether Sight is on <em>and</em> the server reports it dimmed. */
    static boolean dim() {
        return SightConfig.enabled() && status != null && status.dim();
    }

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        // Every queued click is drained, even in a menu, so presses made in a menu do not fire
        // once it closes.
        while (TOGGLE.consumeClick()) {
            if (mc.player == null || mc.gui.screen() != null) {
                // No toggling Sight from inside a menu.
                continue;
            }
            toggle();
        }

        tell(mc);

        if (mc.level == null) {
            clearGlow();
            return;
        }
        draw(mc.level);
    }

    /**
     * Sends the settings up whenever they change. Channel-gated so a server without the channel is
     * never sent a payload it cannot read.
     */
    private static void tell(Minecraft mc) {
        ClientPacketListener connection = mc.getConnection();
        // When the server lacks the channel, told is left as it is, so the settings go out on the
        // first tick after the channel appears.
        if (mc.player == null || connection == null
                || !connection.hasChannel(SightPayloads.Settings.TYPE)) {
            return;
        }
        SightSettings now = SightConfig.current();
        // told is null until the first send, and it is reset on logout and clone. That forces a
        // resend then, because equals against null is false.
        if (now.equals(told)) {
            return;
        }
        ClientPacketDistributor.sendToServer(new SightPayloads.Settings(now));
        told = now;
    }

    /** Turns Magic Sight on or off, with a click and an overlay message. */
    static void toggle() {
        boolean on = !SightConfig.enabled();
        SightConfig.setEnabled(on);

        Minecraft mc = Minecraft.getInstance();
        // bright on, dark off
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(),
                on ? 1.45f : 0.75f, 0.5f));
        if (!on) {
            clearGlow();
        }
        if (mc.player != null) {
            Component msg;
            if (!on) {
                msg = Component.translatable("melnevex_core.sight.now_off");
            } else if (watching().isEmpty()) {
                msg = Component.translatable("melnevex_core.sight.now_on_none");
            } else {
                msg = Component.translatable("melnevex_core.sight.now_on");
            }
            mc.player.sendOverlayMessage(msg);
        }
    }

    /** The wheel's badge for Sight: none when off, a warning colour when dimmed. */
    private static RadialMenu.@Nullable Badge badge() {
        if (!SightConfig.enabled()) {
            return null;
        }
        return dim()
                ? new RadialMenu.Badge(Component.translatable("melnevex_core.sight.badge.dim").getString(), 0xffff6b2c)
                : new RadialMenu.Badge(Component.translatable("melnevex_core.sight.badge").getString(), 0xff9be34a);
    }

    /** The description the wheel shows for Magic Sight. */
    private static Component describe() {
        if (!SightConfig.enabled()) {
            return Component.translatable("melnevex_core.sight.radial.off");
        }
        if (dim()) {
            return Component.translatable("melnevex_core.sight.radial.dim");
        }
        List<SightOre> watching = watching();
        if (watching.isEmpty()) {
            return Component.translatable("melnevex_core.sight.radial.none");
        }
        MutableComponent names = Component.empty();
        for (int i = 0; i < watching.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(Component.translatable(watching.get(i).nameKey()));
        }
        return Component.translatable("melnevex_core.sight.radial.on", names, drainText(watching));
    }

    /**
     * The drain per second: the server's own figure when it sent one, else the local
     * {@link SightRules} estimate.
     */
    static double drain(List<SightOre> watched) {
        SightPayloads.Status s = status;
        // A drain of zero or less from the server counts as "no figure", and the local estimate is
        // used instead.
        if (s != null && s.drain() > 0f) {
            return s.drain();
        }
        if (watched.isEmpty()) {
            return 0;
        }
        // With no status yet, reach is SightRules' value for level 0 without goggles.
        int reach = s == null ? SightRules.reach(0, false) : s.reach();
        return SightRules.drain(reach, watched.size(), level(),
                s != null && s.goggles(), 0);
    }

    /** {@link #drain}, rounded to one decimal. */
    static String drainText(List<SightOre> watched) {
        return String.format(Locale.ROOT, "%.1f", drain(watched));
    }

    /** Forgets the glow. */
    private static void clearGlow() {
        groups = List.of();
        glowLevel = null;
        glowUntil = Long.MIN_VALUE;
    }

    /**
     * Draws the retrieval outlines and haze, always on top, fading over the last
     * {@link #FADE_TICKS} ticks. Clears the glow once it has run out, the level changed, or Sight
     * is off.
     */
    private static void draw(ClientLevel level) {
        if (glowLevel == null) {
            return;
        }
        long left = glowUntil - level.getGameTime();
        // A glow from another level is dropped, so a change of dimension does not draw stale
        // positions.
        if (glowLevel != level || left <= 0 || !SightConfig.enabled()) {
            clearGlow();
            return;
        }
        // alpha stays at 1 until 20 ticks are left and then falls in a straight line, e.g. 10
        // ticks left gives 0.5.
        float alpha = Math.min(1.0f, left / (float) FADE_TICKS);

        // each haze position is one 4x4x4 wash in the group's colour
        final int c = 4;
        try {
        for (SightPayloads.Group group : groups) {
            int stroke = ARGB.multiplyAlpha(0xff000000 | group.color(), alpha);
            // The haze keeps the group's RGB but its alpha is forced to 0x40 and then scaled by
            // the fade.
            int fill = ARGB.multiplyAlpha(0x40000000 | (group.color() & 0x00ffffff), alpha);
            for (BlockPos p : group.outlines()) {
                // skip loaded cells that are air now
                if (level.hasChunkAt(p) && level.getBlockState(p).isAir()) {
                    continue;
                }
                // The box is grown slightly so the stroke is not hidden by the block's own faces.
                Gizmos.cuboid(new AABB(p).inflate(0.004), GizmoStyle.stroke(stroke, 2.0f))
                        .setAlwaysOnTop();
            }
            // Inset from the region so the wash does not fill it solid.
            for (BlockPos p : group.haze()) {
                Gizmos.cuboid(new AABB(p.getX(), p.getY(), p.getZ(),
                                p.getX() + c, p.getY() + c, p.getZ() + c).deflate(0.25),
                        GizmoStyle.fill(fill))
                        .setAlwaysOnTop();
            }
        }
        } catch (IllegalStateException e) {
            // Gizmos unavailable: nothing is drawn this tick.
        }
    }
}
