package com.melnevex.adventure.client;

import com.melnevex.adventure.client.screen.CollarNameScreen;
import com.melnevex.adventure.gear.PetCollar;
import com.melnevex.adventure.gear.PetCollarItem;
import com.melnevex.adventure.rpg.RpgData;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Client side of the pet collar: opens the naming screen on use and shows a player's collar
 * name as his name tag.
 */
public final class PetCollarClient {
    /**
     * Both listeners go on the game event bus; neither is needed before the client is running.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(PetCollarClient::open);
        NeoForge.EVENT_BUS.addListener(PetCollarClient::nameTag);
    }

    /** Using a collar opens its naming screen, pre-filled with the name it currently shows. */
    private static void open(final PlayerInteractEvent.RightClickItem event) {
        if (!(event.getItemStack().getItem() instanceof PetCollarItem)) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final InteractionHand hand = event.getHand();
        // Read now, on the event's thread, so the screen is filled with the name the stack shows
        // at the moment of use.
        final String current = PetCollar.shown(event.getItemStack());

        // Deferred to the client thread; only opens when no other screen is up.
        mc.execute(() -> {
            // The player can be gone by the time the task runs, and an already open screen is
            // never replaced.
            if (mc.player != null && mc.gui.screen() == null) {
                CollarNameScreen.open(hand, current);
            }
        });
    }

    /**
     * Replaces a player's name tag with his collar name in italics, and forces it visible within
     * 64 blocks unless he is sneaking or it is the local player in first person.
     */
    private static void nameTag(final RenderNameTagEvent.CanRender event) {
        if (!(event.getEntity() instanceof final Player player)) {
            return;
        }
        // An empty collar name leaves the normal name tag untouched.
        final String name = player.getData(RpgData.COLLAR_NAME);
        if (name.isEmpty()) {
            return;
        }
        event.setContent(Component.literal(name).withStyle(ChatFormatting.ITALIC));

        final Minecraft mc = Minecraft.getInstance();
        // Compared by reference: only the local player's own entity counts as self.
        final boolean self = player == mc.player;
        if (self && mc.options.getCameraType().isFirstPerson()) {
            // In first person a tag over the owner's own head would sit in his face.
            return;
        }
        if (player.isDiscrete()) {
            return;
        }
        // 64 squared is 4096; the render state holds the squared distance, so no square root is
        // needed.
        if (event.getEntityRenderState().distanceToCameraSq < Mth.square(64)) {
            // Outside 64 blocks the event keeps whatever visibility it already had.
            event.setCanRender(TriState.TRUE);
        }
    }

    private PetCollarClient() {
    }
}
