/*
 * Wires up the client side of the Calling. It binds effect ids to HUD handlers through FxDispatch
 * and adds the HUD layers on the mod bus. On the game bus it adds a tick listener and a logout
 * reset. It also adds a radial-menu entry whose icon, description and badge are computed from the
 * local player's specialization and adventure level whenever they are asked for. An open payload
 * shows the calling screen at once, or on first contact shows a toast and sets pending. The tick
 * then counts quiet ticks and opens the screen once QUIET_TICKS is reached, if no specialization
 * has been chosen by then.
 */
package com.melnevex.adventure.client.spec;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.dev.AdventureCaptureShots;
import com.melnevex.adventure.client.species.FxDispatch;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.spec.kit.Pathfinder;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.core.client.ui.UiToast;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the Calling: the summons that opens the calling screen, the radial wheel entry, the
 * specialization HUDs and effects, and the capture shots.
 */
public final class CallingClient {
    /**
     * Set by open on first contact. Cleared when the tick fires the summons or when the player
     * logs out.
     */
    private static boolean pending;
    /**
     * Consecutive quiet ticks counted toward QUIET_TICKS; any busy tick resets it to 0.
     */
    private static int quiet;

    public static void register(IEventBus modBus) {
        FxDispatch.register("delver_survey", SeamSenseClient::show);
        FxDispatch.register("delver_air", PitSenseHud::show);
        FxDispatch.register("pathfinder_storms", StormMarksHud::show);
        modBus.addListener((RegisterGuiLayersEvent e) -> {
            StormMarksHud.register(e);
            PitSenseHud.register(e);
            WaymarkHud.register(e);
        });
        NeoForge.EVENT_BUS.addListener(CallingClient::tick);
        // Logging out drops a queued summons and clears the seam-sense, pit-sense and storm-mark
        // state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            pending = false;
            SeamSenseClient.clear();
            PitSenseHud.clear();
            StormMarksHud.clear();
        });
        // Describe, badge and the icon painter are passed as callbacks, so they read the player's
        // current state each time the menu calls them rather than once at registration.
        RadialMenu.register(new RadialMenu.Entry("melnevex_adventure:calling",
            Component.translatable("radial.melnevex_adventure.calling"),
            CallingClient::describe, -19687, 14,
            (g, cx, cy, tint) -> AdventureIcons.rpg(g, icon(), cx, cy, 16, tint),
            parent -> Minecraft.getInstance().gui.setScreen(new CallingScreen(parent)),
            CallingClient::badge, null));
    }

    /**
     * Opens the summons. On first contact a toast announces it and the calling screen is queued for the
     * next quiet moment; otherwise the calling screen opens directly.
     */
    public static void open(AdventureNetwork.OpenCalling payload) {
        Minecraft mc = Minecraft.getInstance();
        if (!payload.first()) {
            // A later summons uses whatever screen is open as the parent.
            mc.gui.setScreen(new CallingScreen(mc.gui.screen()));
            return;
        }
        UiToast.show(new UiToast(Component.translatable("gui.melnevex_adventure.calling.toast.eyebrow"),
            Component.translatable("gui.melnevex_adventure.calling.toast.title"),
            Component.translatable("gui.melnevex_adventure.calling.toast.detail"),
            -19687).sound(SoundEvents.PLAYER_LEVELUP));
        pending = true;
        // Restarts the countdown so every first-contact toast is followed by a full quiet wait.
        quiet = 0;
    }

    /**
     * At the standard 20 client ticks per second, 60 ticks is three seconds of uninterrupted
     * quiet.
     */
    static final int QUIET_TICKS = 60;

    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the pending check so seam sense keeps ticking even when no summons is
        // queued.
        SeamSenseClient.tick(mc);
        LocalPlayer player = mc.player;
        if (!pending || player == null) return;
        // Quiet means no screen open, not hurt and alive, for QUIET_TICKS ticks in a row.
        if (mc.gui.screen() != null || player.hurtTime > 0 || !player.isAlive()) {
            quiet = 0;
            return;
        }
        // Pre-increment means the screen opens on the 60th consecutive quiet tick itself.
        if (++quiet < QUIET_TICKS) return;
        // Cleared before the spec check so the summons fires at most once, even when a calling was
        // already chosen.
        pending = false;
        // Only open if no calling has been chosen in the meantime.
        if (SpeciesData.state(player).specOrNull() == null) {
            mc.gui.setScreen(new CallingScreen(null));
        }
    }

    // --- Radial wheel entry --------------------------------------------------------------------------

    private static @Nullable LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    /**
     * A player can choose when they have no specialization yet and are at adventure level 10 or
     * above. This gate drives both the ready description and the badge.
     */
    private static boolean choosable(@Nullable LocalPlayer player) {
        return player != null && SpeciesData.state(player).specOrNull() == null
            && AdventureData.get(player).level() >= 10;
    }

    private static AdventureIcons.Rpg icon() {
        LocalPlayer player = player();
        Specialization spec = player == null ? null : SpeciesData.state(player).specOrNull();
        return spec == null ? AdventureIcons.Rpg.TECHNIQUE : AdventureIcons.Rpg.spec(spec);
    }

    private static Component describe() {
        LocalPlayer player = player();
        if (player == null) return Component.translatable("radial.melnevex_adventure.calling.desc");
        Specialization spec = SpeciesData.state(player).specOrNull();
        if (spec != null) {
            return Component.translatable("radial.melnevex_adventure.calling.desc.yours",
                Component.translatable(spec.langKey()),
                Component.translatable(spec.langKey() + ".technique"));
        }
        if (choosable(player)) {
            return Component.translatable("radial.melnevex_adventure.calling.desc.ready");
        }
        // Passes 10 as the argument, the same level threshold that choosable checks.
        return Component.translatable("radial.melnevex_adventure.calling.desc.locked",
            10);
    }

    private static RadialMenu.@Nullable Badge badge() {
        // Returns null whenever the player cannot currently choose.
        return choosable(player()) ? new RadialMenu.Badge("!", -19687) : null;
    }

    // --- Captures ------------------------------------------------------------------------------------

    /** Registers the {@code adventure_7_calling*} capture shots. */
    public static void captureShots() {
        // Screen shots for the calling screen; the in-world HUD effects are registered as whole captures.
        ScreenCapture.register("adventure_7_calling", p -> {
            AdventureCaptureShots.sample(p, Species.GOAT);
            return new CallingScreen(null);
        });
        ScreenCapture.register("adventure_7_calling_choose", p -> {
            AdventureCaptureShots.sample(p, Species.HELLCAT);
            // Level 12 is above the level-10 gate, so this sample player can choose a calling.
            noTrade(p, 12);
            return new CallingScreen(null).select(Specialization.VANGUARD).holding(0.6f);
        });
        ScreenCapture.register("adventure_7_calling_change", p -> {
            AdventureCaptureShots.sample(p, Species.BUNNY);
            return new CallingScreen(null).select(Specialization.PATHFINDER);
        });
        ScreenCapture.register("adventure_7_calling_locked", p -> {
            AdventureCaptureShots.sample(p, Species.BAT);
            // Level 7 is below the level-10 gate, so this shot shows the locked state.
            noTrade(p, 7);
            return new CallingScreen(null).select(Specialization.ARCANIST);
        });
        ScreenCapture.registerWhole("adventure_7_calling_storms", p -> {
            AdventureCaptureShots.sample(p, Species.ARCTIC_FOX);
            p.setData(SpeciesData.STATE,
                SpeciesData.state(p).withSpec(Specialization.PATHFINDER, p.level().getGameTime(), 0L));
            // The three marks sit at offsets of -25, +60 and +170 degrees from the player's
            // facing, each wrapped by wrap360 and truncated to int.
            double facing = SpecMath.facing(p.getYRot());
            StormMarksHud.preview(List.of(
                new SpecMath.StormMark(SpecMath.Storm.STORM,
                    (int) SpecMath.wrap360(facing - 25.0), 144, 0),
                new SpecMath.StormMark(SpecMath.Storm.TORNADO,
                    (int) SpecMath.wrap360(facing + 60.0), 212, 40),
                new SpecMath.StormMark(SpecMath.Storm.BLIZZARD,
                    (int) SpecMath.wrap360(facing + 170.0), 336, 0)));
            // A whole capture returns no screen.
            return null;
        });
        ScreenCapture.registerWhole("adventure_7_calling_waymark", p -> {
            AdventureCaptureShots.sample(p, Species.DEER);
            p.setData(SpeciesData.STATE,
                SpeciesData.state(p).withSpec(Specialization.PATHFINDER, p.level().getGameTime(), 0L));
            // A bearing of 0 maps to an offset of (0, 20, -410): 410 blocks out toward negative z
            // and 20 blocks up. This shot rotates that offset 35 degrees from the player's facing.
            double bearing = Math.toRadians(SpecMath.wrap360(SpecMath.facing(p.getYRot()) + 35.0));
            Pathfinder.Mark mark = new Pathfinder.Mark(p.level().dimension().identifier(),
                p.position().add(Math.sin(bearing) * 410.0, 20.0, -Math.cos(bearing) * 410.0), 0, 0);
            // Stores the saved mark under the "waymark" key of the species data.
            p.setData(SpeciesData.STATE, SpeciesData.state(p)
                .withData(t -> t.put("waymark", mark.save())));
            return null;
        });
    }

    /**
     * Clears any specialization and sets the profile's total XP to exactly the amount needed for
     * the given level, keeping the existing ranks.
     */
    private static void noTrade(Player p, int level) {
        p.setData(SpeciesData.STATE, SpeciesData.state(p).withSpec(null, 0, 0));
        p.setData(AdventureData.PROFILE,
            new AdventureProfile(AdventureLevels.totalForLevel(level), AdventureData.get(p).ranks()));
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private CallingClient() {}
}
