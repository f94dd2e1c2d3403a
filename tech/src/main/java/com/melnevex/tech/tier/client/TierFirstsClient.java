package com.melnevex.tech.tier.client;

import com.melnevex.core.client.ui.UiToast;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.FirstsLedger;
import com.melnevex.tech.tier.TierFirstsPayload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client's half of the firsts: the mask of firsts this world has reached, kept current by the
 * server, and the toast that tells you when a first lands.
 */
public final class TierFirstsClient {

    /** The log topic for firsts. */
    public static final String TOPIC = "tiers";

    /**
     * Seven seconds on screen.
     */
    private static final long TOAST_MS = 7_000L;

    /** The firsts reached, as the server last sent them. */
    private static int reached;

    private TierFirstsClient() {
    }

    static void init(IEventBus modBus) {
        modBus.addListener(TierFirstsClient::payloads);
        NeoForge.EVENT_BUS.addListener(TierFirstsClient::notTogether);
    }

    /**
     * Cleared on logout so a mask from one world never shows in the next before its server sends
     * one.
     */
    private static void notTogether(ClientPlayerNetworkEvent.LoggingOut event) {
        // Nothing carries over to the next world.
        reached = 0;
    }

    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(TierFirstsPayload.TYPE, (payload, context) -> receive(payload));
    }

    /**
     * The mask is replaced whole, never merged, and each notice in the payload gives its own
     * toast.
     */
    static void receive(TierFirstsPayload payload) {
        reached = payload.reached();
        for (FirstsLedger.Notice notice : payload.notices()) {
            UiToast.show(toast(notice));
        }
    }

    /** The firsts reached, as the server last sent them. */
    public static int reached() {
        return reached;
    }

    /**
     * Sets the reached mask directly, for captures that have no server to send it.
     */
    static void showForCapture(int mask) {
        reached = mask;
    }

    /**
     * The toast for one first.
     */
    public static UiToast toast(FirstsLedger.Notice notice) {
        Tier tier = notice.tier();
        boolean light = notice.beat() == FirstsLedger.Beat.FIRST_LIGHT;
        String kind = light ? "toast.melnevex_tech.first" : "toast.melnevex_tech.showpiece";

        // A server first takes the server eyebrow, but its title still follows the beat.
        Component eyebrow = Component.translatable(notice.serverFirst() ? "toast.melnevex_tech.first.server" : kind);
        Component title = Component.translatable(kind + ".title", tier.age());
        Component detail = Component.translatable("toast.melnevex_tech.first.detail", verb(tier));

        UiToast toast = new UiToast(eyebrow, title, detail, tier.style().trim())
                .badge(tier).time(TOAST_MS)
                // A first on the whole server gets its own sound.
                .sound(notice.serverFirst()
                        ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE
                        : null);
        ItemStack icon = icon(notice.icon());
        return icon.isEmpty() ? toast : toast.icon(icon);
    }

    /** The verb that earns this tier. */
    public static Component verb(Tier tier) {
        return Component.translatable("tier.melnevex_tech.verb." + tier.ageId());
    }

    /**
     * The stack for this item id, or empty when it names none.
     */
    private static ItemStack icon(String id) {
        // An empty or unparsable id, or one naming no registered item, yields an empty stack, and
        // the toast then goes without an icon.
        Identifier key = id.isEmpty() ? null : Identifier.tryParse(id);
        return key == null ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(key)
                        .map(ItemStack::new).orElse(ItemStack.EMPTY);
    }
}
