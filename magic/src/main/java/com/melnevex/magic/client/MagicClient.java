/*
 * Wires the magic module into the client. The constructor registers the help pages, the school pip
 * source and a grimoire entry in the radial menu. It adds mod-bus listeners for the rune desk
 * screen, the glyph icon reload listener and the server payload handlers, plus a game-bus tooltip
 * listener. Each payload handler defers its work through enqueueWork, so desk, moment and rule
 * updates run as queued client work rather than inside the handler itself. The radial menu badge
 * is recomputed from the local player's grimoire state whenever the menu asks for it.
 */
package com.melnevex.magic.client;

import com.melnevex.core.client.condition.SchoolPips;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.RadialMenu;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.client.desk.RuneDeskScreen;
import com.melnevex.magic.client.dev.MagicCaptureShots;
import com.melnevex.magic.client.grimoire.GrimoireScreen;
import com.melnevex.magic.client.wand.WandClient;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.MagicRules;
import com.melnevex.magic.progress.SoftLimit;
import com.melnevex.magic.spell.SpellTooltips;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Client-only wiring for the magic module; never loaded on a dedicated server. */
@Mod(value = "melnevex_magic", dist = Dist.CLIENT)
public final class MagicClient {

    public MagicClient(IEventBus modBus) {
        // Register the magic help pages.
        Documentation.register("melnevex_magic", "magic");
        // Condition chips take their school pips from this module.
        SchoolPips.set(MagicUi::schoolPip);
        // Screens, reload listeners and payload handlers come from mod-bus registration events, so
        // they go on modBus; tooltips fire during play, so that listener goes on the game bus.
        modBus.addListener(MagicClient::screens);
        modBus.addListener(MagicClient::reloadListeners);
        modBus.addListener(MagicClient::payloads);
        NeoForge.EVENT_BUS.addListener(MagicClient::tooltip);
        PracticeFeed.register();
        WandClient.register(modBus);
        // The grimoire as an entry in the radial menu.
        RadialMenu.register(new RadialMenu.Entry(
                "melnevex_magic:grimoire",
                Component.translatable("radial.melnevex_magic.grimoire"),
                Component.translatable("radial.melnevex_magic.grimoire.desc"),
                0xFFB78CFF, 5,
                (g, cx, cy, tint) -> GlyphIcons.draw(g, GlyphIcons.TUFT, cx, cy, 16f, tint),
                parent -> Minecraft.getInstance().gui.setScreen(new GrimoireScreen(parent)),
                // The badge counts schools waiting on a mark.
                MagicClient::badge));
        // Capture shots are registered only when screen capture is enabled.
        if (ScreenCapture.ENABLED) {
            MagicCaptureShots.registerAll();
        }
    }

    /** How many schools wait on a mark right now, or nothing when none does. */
    private static RadialMenu.Badge badge() {
        var player = Minecraft.getInstance().player;
        // With no local player there is no grimoire to read, so the menu shows no badge.
        if (player == null) {
            return null;
        }
        var state = Grimoire.of(player).state();
        // Counts the schools whose grimoire state reports waiting on a mark; with two such schools
        // the badge reads "2".
        long waiting = School.SCHOOLS.stream().filter(state::waitingOnMark).count();
        return waiting > 0 ? new RadialMenu.Badge(Long.toString(waiting), 0xFFFFB319) : null;
    }

    private static void screens(RegisterMenuScreensEvent event) {
        event.register(MagicContent.RUNE_DESK_MENU.get(), RuneDeskScreen::new);
    }

    private static void reloadListeners(AddClientReloadListenersEvent event) {
        // The glyph icon map reloads with client resources.
        event.addListener(Identifier.fromNamespaceAndPath("melnevex_magic", "glyph_icons"),
                GlyphIcons.reloadListener());
    }

    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        // Work goes through enqueueWork so client state is changed from the queued game work, not
        // from the payload context directly.
        event.register(MagicNetwork.DeskPlace.TYPE,
                (payload, context) -> context.enqueueWork(() -> MagicMoments.onDeskPlace(payload)));
        event.register(MagicNetwork.Moment.TYPE,
                (payload, context) -> context.enqueueWork(() -> MagicMoments.onMoment(payload)));
        // The server's soft-limit rules.
        event.register(MagicNetwork.Rules.TYPE,
                (payload, context) -> context.enqueueWork(() ->
                        MagicRules.heard(new SoftLimit.Rules(payload.breadthBase(), payload.rankWeight()))));
    }

    /** Items carrying a spell list it in their tooltip. */
    private static void tooltip(ItemTooltipEvent event) {
        // Stacks without the spell component are left untouched, so ordinary items keep their
        // tooltip as is.
        if (!event.getItemStack().has(MagicContent.SPELL.get())) {
            return;
        }
        // Imbued lines are gathered first and then appended in one go after the tooltip's existing
        // lines.
        List<Component> lines = new ArrayList<>();
        SpellTooltips.imbued(event.getItemStack(), lines::add);
        event.getToolTip().addAll(lines);
    }
}
