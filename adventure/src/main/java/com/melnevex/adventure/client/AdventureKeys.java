package com.melnevex.adventure.client;

import com.melnevex.adventure.net.AdventureNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Adventure's keys. The species skill and the technique are hold keys whose
 * press and release are each reported to the server; the gear and quick-stack
 * keys act on each click.
 */
public final class AdventureKeys {
    public static final KeyMapping SKILL = new KeyMapping("key.melnevex_adventure.skill",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R,
            KeyMapping.Category.GAMEPLAY);
    public static final KeyMapping TECHNIQUE = new KeyMapping("key.melnevex_adventure.technique",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z,
            KeyMapping.Category.GAMEPLAY);
    public static final KeyMapping GEAR = new KeyMapping("key.melnevex_adventure.gear",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            KeyMapping.Category.INVENTORY);
    public static final KeyMapping QUICK_STACK = new KeyMapping("key.melnevex_adventure.quick_stack",
            KeyConflictContext.IN_GAME, InputConstants.UNKNOWN, KeyMapping.Category.INVENTORY);

    // The last state reported per mapping, so one packet goes to the server
    // exactly when the hold starts and another when it ends.
    private static boolean skillDown;
    private static boolean techniqueDown;

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(SKILL);
        event.register(TECHNIQUE);
        event.register(GEAR);
        event.register(QUICK_STACK);
    }

    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Keys count only with a player in the world and no screen open; opening a screen while
        // holding a key reports a release.
        boolean playing = mc.player != null && mc.gui.screen() == null;
        skillDown = held(SKILL, playing, skillDown, true);
        techniqueDown = held(TECHNIQUE, playing, techniqueDown, false);
        // Clicks are always drained, even when not playing, so they do not pile up and fire once a
        // screen closes.
        while (GEAR.consumeClick()) {
            if (playing) ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear());
        }
        while (QUICK_STACK.consumeClick()) {
            if (playing) PackClient.quickStack();
        }
    }

    /** Reports a change in a hold key's state and returns the new state. A
     *  click that resolved between ticks counts as pressed for one tick. */
    private static boolean held(KeyMapping key, boolean playing, boolean wasDown, boolean skill) {
        boolean clicked = false;
        while (key.consumeClick()) clicked = true;
        // A click with no hold still reports a press this tick, so a tap shorter than a tick is
        // not lost; the next tick then sees the key up and reports the release.
        boolean down = playing && (key.isDown() || (clicked && !wasDown));
        // Nothing is sent without a player, yet the new state is still returned so the next change
        // is reported against it.
        if (down != wasDown && Minecraft.getInstance().player != null) {
            ClientPacketDistributor.sendToServer(skill
                    ? new AdventureNetwork.SkillKey(down)
                    : new AdventureNetwork.TechniqueKey(down));
        }
        return down;
    }

    private AdventureKeys() {
    }
}
