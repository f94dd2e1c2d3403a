/*
 * Starts one client-side host for the whole class and checks, through the lines it logs, that the
 * client mod was built and registered its pieces, then drives real input through the client's
 * keyboard and mouse handlers. All tests share the static host and its player, so each input test
 * puts back whatever it changed (held keys, open screen, the item in hand) in a finally block
 * before the next test runs. Between input steps the host is ticked, so the item the server sets
 * reaches the client and the notch the client picks comes back. Every notch check reads the server
 * player's main-hand item.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.spell.Spell;
import com.melnevex.example.launch.InGameLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Magic's client parts joined at a client start: the wheel's key, the HUD layers, the desk screen and the icon reload. */
@ExtendWith(InGameLoader.class)
@InGameLoader.Client
class MagicClientJobsTest {
    /**
     * Every line the host logs while starting is added here; the registration tests look for exact
     * strings in it, so a change to a log message's wording breaks them.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The log sink is the list's add method, so lines collect in the order the host emits
        // them, including lines from failed mod construction.
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theClientModIsConstructedAndItsRegistrationsLand() {
        // Matched on the full line, so a change to the construction message or to the client
        // class's package also fails this check.
        assertTrue(LOG.contains("Constructed com.melnevex.magic.client.MagicClient"), LOG.toString());
        // The counts match one key mapping for the wheel, three HUD layers, one menu screen for
        // the desk and one reload listener for the icons; registering one more of any kind changes
        // the expected line.
        for (String line : List.of("RegisterKeyMappingsEvent.mappings registered 1", "RegisterGuiLayersEvent.layers registered 3",
                "RegisterMenuScreensEvent.screens registered 1", "AddClientReloadListenersEvent.listeners registered 1")) {
            assertTrue(LOG.contains("melnevex_magic: " + line), line + " in " + LOG);
        }
        // Any failure line under the magic package prefix fails the test, even when the client
        // class itself was built.
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Failed to construct com.melnevex.magic")), LOG.toString());
    }

    @Test
    void theHelpPagesForMagicAndDreamsAreListed() {
        // The topic is found by equality with a freshly built Topic of namespace and page, so both
        // strings must match exactly.
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_magic", "magic")), Documentation.topics().toString());
        assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_magic", "dreams")), Documentation.topics().toString());
    }

    @Test
    void everyPayloadHasItsHandlerOnTheSideItGoesTo() {
        // Only channels whose id is in the melnevex_magic namespace are checked; other mods'
        // payloads are ignored.
        var magic = PayloadRegistrar.CHANNELS.entrySet().stream().filter(e -> e.getKey().getNamespace().equals("melnevex_magic")).toList();
        // A lower bound, so adding payloads keeps the test passing while removing registrations
        // fails it.
        assertTrue(magic.size() >= 11, magic.toString());
        for (var channel : magic) {
            var c = channel.getValue();
            // Read as two implications: a channel sent to the client needs a client handler, and
            // one sent to the server needs a server handler. A channel sent both ways needs both,
            // and one with neither direction passes.
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
    }

    @Test
    void gearCarryingASpellListsItInItsTooltip() {
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // The sword is given a spell with the ON_HIT trigger and the TOUCH and HARM glyphs, so the
        // tooltip handler has a trigger to name.
        sword.set(MagicContent.SPELL.get(), Spell.of(Spell.Trigger.ON_HIT, CommonGlyphs.TOUCH.get(), CommonGlyphs.HARM.get()));
        List<Component> lines = new ArrayList<>();
        // The event is posted straight on the game bus, so every tooltip listener appends to the
        // same list with no screen open.
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(sword, host.player(), lines, TooltipFlag.NORMAL));
        // The line's text is compared with the translation key itself, which holds only while no
        // translation for that key is loaded.
        assertTrue(lines.stream().anyMatch(l -> l.getString().equals("spell.melnevex_magic.trigger.on_hit")), lines.toString());
        List<Component> plain = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.IRON_SWORD), host.player(), plain, TooltipFlag.NORMAL));
        // A plain sword with no spell component must get no lines at all, which also means no
        // other listener on the bus adds any here.
        assertTrue(plain.isEmpty(), plain.toString());
    }

    /** The wand the server puts in the player's hand reaches the client's inventory, where shift held and the wheel turned step its notch. */
    @Test
    void shiftScrollingTheWandTheServerGaveStepsItsNotch() {
        ServerPlayer me = host.player();
        // The wand is set on the server player; the next tick has to carry it to the client before
        // the client's scroll handling can see it.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MagicContent.TUFT_WAND.get()));
        host.tick();
        Minecraft client = Minecraft.getInstance();
        // Action 1 is a press and action 0 a release, so shift stays held until the matching
        // release in the finally block.
        client.keyboardHandler.keyPress(0L, 1, new KeyEvent(340, 0, 0));
        // Ticks once so the client has taken the shift press before the scroll comes in.
        host.tick();
        try {
            // One step of the wheel, with a vertical offset of -1, moves the picked notch by one,
            // so the server's copy should read 1.
            client.mouseHandler.onScroll(0L, 0, -1);
            host.tick();
            assertEquals(1, WandNotches.of(me.getMainHandItem()).picked());
        } finally {
            client.keyboardHandler.keyPress(0L, 0, new KeyEvent(340, 0, 0));
            host.tick();
            // Empties the hand so the next test starts without a wand.
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** The spell wheel opens while its key is held; with the pointer on the second notch, letting the key go chooses it. */
    @Test
    void releasingTheWheelKeyChoosesTheNotchUnderThePointer() {
        ServerPlayer me = host.player();
        Minecraft client = Minecraft.getInstance();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MagicContent.TUFT_WAND.get()));
        try {
            host.tick();
            // The wheel's key (B) held opens it; the pointer right of the wheel's centre (window pixels) is on the second notch.
            client.keyboardHandler.keyPress(0L, 1, new KeyEvent(66, 0, 0));
            host.tick();
            // Window pixel coordinates grow downward, so the centre plus 100 across and minus 10
            // down puts the pointer right of the centre and slightly above it, on the second
            // notch.
            client.mouseHandler.onMove(0L, client.getWindow().getWidth() / 2.0 + 100, client.getWindow().getHeight() / 2.0 - 10, 0, 0);
            host.tick();
            client.keyboardHandler.keyPress(0L, 0, new KeyEvent(66, 0, 0));
            host.tick();
            // Letting go of the key has to close the wheel's screen as well as choose the notch.
            assertNull(client.gui.screen());
            // Notches are counted from zero here, so 1 is the second notch.
            assertEquals(1, WandNotches.of(me.getMainHandItem()).picked());
        } finally {
            // Clears any screen still open if an assertion failed before the wheel closed.
            client.gui.setScreen(null);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** With the wheel open, a left click on the second notch chooses it and closes the wheel. */
    @Test
    void leftClickingAWheelNotchChoosesIt() {
        ServerPlayer me = host.player();
        Minecraft client = Minecraft.getInstance();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MagicContent.TUFT_WAND.get()));
        try {
            host.tick();
            client.keyboardHandler.keyPress(0L, 1, new KeyEvent(66, 0, 0));
            host.tick();
            client.mouseHandler.onMove(0L, client.getWindow().getWidth() / 2.0 + 100, client.getWindow().getHeight() / 2.0 - 10, 0, 0);
            // Button 0 is pressed and released with no tick between the move and the click, so the
            // click lands at the position just set.
            client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 1);
            client.mouseHandler.onButton(0L, new MouseButtonInfo(0, 0), 0);
            host.tick();
            // The click alone must close the wheel while the key is still held.
            assertNull(client.gui.screen());
            assertEquals(1, WandNotches.of(me.getMainHandItem()).picked());
        } finally {
            // The wheel key is still down from the press above, so it is released here before the
            // screen is cleared; otherwise the next test would start with it held.
            client.keyboardHandler.keyPress(0L, 0, new KeyEvent(66, 0, 0));
            client.gui.setScreen(null);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
