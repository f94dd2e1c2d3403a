/*
 * Starts a client-side host once and checks, through its log and through static registries, what
 * tech joins at client start. The checks cover entry classes constructed, screen and HUD-layer
 * counts, guide topics, and payload channels with handlers on each side they travel. Two tests
 * drive the client directly: a guide recipe lookup, and a shift-scroll with copper wire that must
 * change the gauge on the server player's held stack.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.GuideRecipes;
import com.melnevex.tech.electricity.ElectricityContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tech's client parts joined at a client start: the menu screens, the tier HUD and firsts, the guide topics, the payloads. */
class TechClientJobsTest {
    /**
     * Every line the host reports is added here from startup on. It is static so the callback
     * passed in start fills the same list the tests read.
     */
    private static final List<String> LOG = new ArrayList<>();
    private static Host host;

    @BeforeAll
    static void start() throws Exception {
        // The host runs on the client dist, so client-only entry classes and events take part.
        host = Host.start(Dist.CLIENT, LOG::add);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    void theClientEntriesAreConstructedAndBindEveryScreen() {
        for (String entry : List.of("client.TechScreens", "tier.client.TierClient")) {
            // The log must hold the exact "Constructed" line for each client entry class.
            assertTrue(LOG.contains("Constructed com.melnevex.tech." + entry), entry + " in " + LOG);
        }
        // TechScreens binds 31 menus, the leach, nuclear, mine, tool and lift clients the rest; the tier preview HUD is a layer.
        for (String line : List.of("RegisterMenuScreensEvent.screens registered 38", "RegisterGuiLayersEvent.layers registered 2")) {
            // These lines are matched exactly, counts included, so binding one more or one fewer
            // screen or layer fails the test.
            assertTrue(LOG.contains("melnevex_tech: " + line), line + " in " + LOG);
        }
        // Any "Failed to construct" line for a tech class fails the test, even when the expected
        // entries were also constructed.
        assertTrue(LOG.stream().noneMatch(l -> l.startsWith("Failed to construct com.melnevex.tech")), LOG.toString());
    }

    @Test
    void theGuideListsTheTechTopics() {
        for (String topic : List.of("terminal", "network", "racks", "research", "electronics_lab", "power")) {
            // Each topic is looked up as a namespace and path pair under melnevex_tech.
            assertTrue(Documentation.topics().contains(new Documentation.Topic("melnevex_tech", topic)), topic);
        }
    }

    @Test
    void everyTechPayloadHasItsHandlerOnTheSideItGoesTo() {
        // Only channels in the melnevex_tech namespace are kept, both for the handler check and
        // for the failure message.
        var tech = PayloadRegistrar.CHANNELS.entrySet().stream().filter(e -> e.getKey().getNamespace().equals("melnevex_tech")).toList();
        for (String id : List.of("tier_firsts", "computer_sync", "computer_input", "wire_gauge")) {
            assertTrue(PayloadRegistrar.CHANNELS.containsKey(Identifier.fromNamespaceAndPath("melnevex_tech", id)), id + " in " + tech);
        }
        for (var channel : tech) {
            var c = channel.getValue();
            // A channel that travels to the client must have a client handler, and one that
            // travels to the server must have a server handler. For example, toClient true with
            // clientHandler null fails, while toClient false passes whatever clientHandler is.
            assertTrue((!c.toClient || c.clientHandler != null) && (!c.toServer || c.serverHandler != null), channel.getKey().toString());
        }
    }

    @Test
    void theGuideShowsTheServersWorkshopRecipeThroughJeisWorkshopCategory() {
        // The guide's recipe viewer is asked for the coal generator item's recipes. A card counts
        // when its category text is the workshop category key.
        var cards = GuideRecipes.viewer().orElseThrow().recipes(new ItemStack(ElectricityContent.COAL_GENERATOR_ITEM.get()), 8);
        assertTrue(cards.stream().anyMatch(c -> c.category().getString().equals("jei.melnevex_tech.machine_workshop")),
                cards.stream().map(c -> c.category().getString()).toList().toString());
    }

    @Test
    void shiftScrollingWithCopperWireInHandStepsItsGaugeOnTheServer() {
        // The server player's stack is kept in held so its gauge can be read after the scroll. The
        // client player gets its own wire stack, because the scroll is handled on the client from
        // the client's held item.
        ItemStack held = new ItemStack(CoreItems.COPPER_WIRE.get(), 8);
        host.player().setItemInHand(InteractionHand.MAIN_HAND, held);
        LocalPlayer me = Minecraft.getInstance().player;
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CoreItems.COPPER_WIRE.get()));
        // Shift is held so the scroll is read as a gauge step and not as a hotbar change.
        me.setShiftKeyDown(true);
        try {
            // One notch of the wheel up, with no screen open.
            Minecraft.getInstance().mouseHandler.onScroll(0L, 0, 1);
            // The gauge is read from the server player's stack object, so this passes only if the
            // scroll reached the server and changed the stack in the server player's hand.
            assertEquals(2, held.get(ElectricityContent.WIRE_GAUGE.get()));
        } finally {
            // Shift is released and the server hand emptied in finally, so later tests do not
            // start with a sneaking player holding wire.
            me.setShiftKeyDown(false);
            host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
