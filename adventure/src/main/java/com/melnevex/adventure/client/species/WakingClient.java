package com.melnevex.adventure.client.species;

import com.melnevex.adventure.client.AdventureIcons;
import com.melnevex.adventure.client.dev.AdventureCaptureShots;
import com.melnevex.adventure.client.screen.WakingScreen;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.Kinship;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.RadialMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jspecify.annotations.Nullable;

/**
 * Queues the waking ceremony the server asks for and opens it once the player
 * has stood in the world with no other screen open for a second. Also adds the
 * "Waking" entry to the radial menu, whose icon shows the player's species, and
 * keeps the omen preview and the title reveal sent by the server.
 */
public final class WakingClient {

    /**
     * Set by open() and cleared by tick() once the 20-tick wait ends or a WakingScreen is already
     * showing; while false, tick() returns at once.
     */
    private static boolean pendingOpen;
    /**
     * Collected with |=, so if any queued request was a first waking the ceremony opens as one,
     * even when later requests were not.
     */
    private static boolean pendingFirst;
    /**
     * Client ticks the player has stood in the world with no screen open since
     * the request landed. Any open screen resets the count, so the ceremony only
     * opens after a full second (20 ticks) of free play.
     */
    private static int readyTicks;

    /** The omen preview last sent by the server, or null when there is none. */
    private static @Nullable Omen liveOmen;

    /** When {@link #liveOmen} arrived ({@code System.nanoTime}), 0 = none. */
    private static long liveOmenAt;

    /**
     * Register the title HUD layer on the mod bus, the queue's tick listener on the
     * game bus, and the radial entry.
     */
    public static void register(final IEventBus modBus) {
        modBus.addListener(WakingTitleHud::register);
        NeoForge.EVENT_BUS.addListener(
                ClientTickEvent.Post.class, WakingClient::tick);
        // The radial entry: the player's species icon (the omen icon before
        // waking) and a "!" badge while the player is still unwoken.
        RadialMenu.register(new RadialMenu.Entry(
                "melnevex_adventure:waking",
                Component.translatable("radial.melnevex_adventure.waking"),
                WakingClient::describe, -19687, 9,
                (g, cx, cy, slice) -> {
                    Species s = mine();
                    AdventureIcons.rpg(g,
                            s == null ? AdventureIcons.Rpg.OMEN : AdventureIcons.Rpg.species(s),
                            cx, cy, 16, slice);
                },
                player -> Minecraft.getInstance().gui.setScreen(new WakingScreen(player)),
                () -> unwoken() ? new RadialMenu.Badge("!",
                        -19687) : null,
                null));
    }

    /**
     * The server's request to open the waking ceremony; it is queued until the
     * player is ready for it.
     *
     * @param payload the request; {@code first()} marks the player's first waking
     */
    public static void open(final AdventureNetwork.OpenWaking payload) {
        // A repeated request while one is queued only restarts the one-second wait; it never opens
        // a second screen.
        pendingOpen = true;
        // Sticky: the first-waking flag survives until a ceremony actually opens.
        pendingFirst |= payload.first();
        readyTicks = 0;
    }

    private static void tick(final ClientTickEvent.Post event) {
        if (!pendingOpen) return;
        Minecraft mc = Minecraft.getInstance();
        // Wait while the player is in the world and on nothing but the game — a
        // screen that is already open is never replaced.
        if (mc.player == null || mc.level == null) return;
        // Checked before the generic screen test so that an already-open ceremony clears the queue
        // instead of resetting the count forever.
        if (mc.gui.screen() instanceof WakingScreen) {
            // The ceremony is already showing: nothing left to queue.
            pendingFirst = false;
            pendingOpen = false;
            return;
        }
        if (mc.gui.screen() != null) {
            readyTicks = 0;
            return;
        }
        // Pre-increment counts this tick, so the screen opens on the 20th consecutive tick with no
        // screen, e.g. 19 free ticks then one more.
        if (++readyTicks < 20) return; // a full second with no screen open
        boolean first = pendingFirst;
        // The queue is cleared before the woken check, so a request that arrives after waking is
        // dropped rather than kept for later.
        pendingFirst = false;
        pendingOpen = false;
        // The woken state is checked at open time, not when the request landed, since it can
        // change during the wait.
        if (!unwoken()) return; // a player who woke meanwhile no longer needs the ceremony
        mc.gui.setScreen(new WakingScreen(null).first(first));
    }

    /**
     * The omen preview sent by the server.
     */
    public static void omen(final AdventureNetwork.OmenPreview payload) {
        liveOmen = Omen.byId(payload.omen());
        // Stamped with nanoTime; clearLiveOmen resets it to 0, which is the "none" marker.
        liveOmenAt = System.nanoTime();
    }

    /** The live omen preview, or null when none was sent or it was cleared. */
    public static @Nullable Omen liveOmen() {
        return liveOmen;
    }

    /** Drops the omen preview. */
    public static void clearLiveOmen() {
        liveOmen = null;
        liveOmenAt = 0;
    }

    /**
     * The reveal: hand the chosen species, coat and omen to the title HUD.
     *
     * @param payload the species, coat and omen the player woke as
     */
    public static void title(final AdventureNetwork.WakingTitle payload) {
        Species species = Species.byId(payload.species());
        // Returns before touching the HUD, so an unknown id leaves any title already showing
        // untouched.
        if (species == null) return; // unknown species id: nothing to show
        Minecraft mc = Minecraft.getInstance();
        // Players whose state is marked as called get the "called" chip.
        boolean called = mc.player != null
                && SpeciesData.state(mc.player).called();
        WakingTitleHud.show(species, payload.coat(),
                Omen.byId(payload.omen()), called);
    }

    //region Internal state queries

    private static @Nullable Species mine() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : SpeciesData.species(player);
    }

    /**
     * Whether the local player exists and has not woken yet.
     *
     * @return {@code true} when {@link SpeciesData}'s {@code woken} is
     *         {@code false}
     */
    private static boolean unwoken() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && !SpeciesData.state(player).woken();
    }

    /**
     * The radial entry's description — the species and omen once the player has
     * them, the general description before.
     *
     * @return the description line for the radial menu
     */
    private static Component describe() {
        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the NEW state stands in, which falls through to the general description.
        SpeciesState state = player == null ? SpeciesState.NEW : SpeciesData.state(player);
        Species s = state.speciesOrNull();
        Omen o = state.omenOrNull();
        // Both species and omen are needed; if only one is set, the general description is shown.
        if (s != null && o != null) {
            return Component.translatable("radial.melnevex_adventure.waking.woken",
                    Component.translatable(s.langKey()),
                    Component.translatable(o.langKey()));
        }
        return Component.translatable("radial.melnevex_adventure.waking.desc");
    }

    //endregion

    /**
     * Register the waking screen captures and the title HUD capture.
     */
    public static void captureShots() {
        ScreenCapture.register("adventure_2b_waking_ring", p -> {
            // Each screen capture first seeds the capture player as unwoken and offered, so the
            // screen draws in its pre-waking state.
            unwokenSample(p);
            return new WakingScreen(null).first(true).sample(
                    Species.HELLCAT, 1, false, Omen.STORM_BORN);
        });
        ScreenCapture.register("adventure_2d_waking_omens", p -> {
            unwokenSample(p);
            return new WakingScreen(null).sample(
                    Species.AXOLOTL, 0, true, Omen.MOON_BORN);
        });
        // No species chosen yet.
        ScreenCapture.register("adventure_2e_waking_empty", p -> {
            unwokenSample(p);
            return new WakingScreen(null).sample(
                    null, 0, false, Omen.UNMARKED);
        });
        ScreenCapture.register("adventure_2f_waking_construct", p -> {
            unwokenSample(p);
            return new WakingScreen(null).sample(
                    Species.CONSTRUCT, 2, false, Omen.DEEP_BORN);
        });
        // The title HUD, staged to start 0.2 seconds from now.
        ScreenCapture.registerWhole("adventure_2c_waking_title",
                p -> {
                    AdventureCaptureShots.sample(p, Species.ARCTIC_FOX);
                    // A negative offset moves the start into the future: t begins at -0.2 and the
                    // card draws nothing until the clock passes 0.
                    WakingTitleHud.showAt(Species.ARCTIC_FOX, 0,
                            Omen.STORM_BORN, true, -0.2f);
                    return null;
                });
    }

    /**
     * Seeds the capture player as an unwoken goat that has been offered the waking,
     * with kinship towards a few species.
     *
     * @param p the capture fixture's player
     */
    private static void unwokenSample(final Player p) {
        AdventureCaptureShots.sample(p, Species.GOAT);
        // SpeciesData.STATE is set after the sample helper so this unwoken, offered state is the
        // one in place.
        p.setData(SpeciesData.STATE, SpeciesState.NEW.withOffered());
        p.setData(SpeciesData.KINSHIP, Kinship.NONE
                .plus(Species.AXOLOTL, 71f).plus(Species.BAT, 38f)
                .plus(Species.CONSTRUCT, 12f).plus(Species.GOAT, 34f));
    }

    private WakingClient() {
    }
}
