/*
 * Client-side event subscriber for the dream school. It routes three server payloads to the dream
 * overlay and the whisper screen, and stacks the dream layer above the vanilla sleep overlay. On
 * each movement-input update it strips sprinting from players under the drowsy condition, and at
 * client setup it registers a documentation entry. Each payload handler defers its work through
 * enqueueWork, so the overlay and the screen are touched on the client's main thread rather than
 * the network thread.
 */
package com.melnevex.magic.school.oneiromancy.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.condition.Conditions;
import com.melnevex.magic.school.oneiromancy.DreamConditions;
import com.melnevex.magic.school.oneiromancy.OneiroNetwork;

import net.minecraft.client.player.ClientInput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;

/** Dream-world client wiring: the cues, the overlay, input lock, the Whisper screen. */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class OneiroClient {

	/**
	 * Holds only static event handlers and is never instantiated.
	 */
	private OneiroClient() {
	}

	@SubscribeEvent
	static void payloads(RegisterClientPayloadHandlersEvent event) {
		event.register(OneiroNetwork.DreamCue.TYPE, (payload, context) -> {
			context.enqueueWork(() -> DreamOverlay.cue(payload));
		});
		event.register(OneiroNetwork.DreamEnd.TYPE, (payload, context) -> {
			context.enqueueWork(() -> DreamOverlay.end(payload));
		});
		event.register(OneiroNetwork.WhisperMinds.TYPE, (payload, context) -> {
			context.enqueueWork(() -> WhisperScreen.open(payload));
		});
	}

	@SubscribeEvent
	static void layers(RegisterGuiLayersEvent event) {
		// Registering above the sleep overlay makes the dream layer draw after it, so it sits on
		// top of that layer.
		event.registerAbove(VanillaGuiLayers.SLEEP_OVERLAY,
				Identifier.fromNamespaceAndPath("melnevex_magic", "dream"), DreamOverlay::render);
	}

	/** Drowsy players cannot sprint. */
	@SubscribeEvent
	static void input(MovementInputUpdateEvent event) {
		Player player = event.getEntity();
		// Players without the drowsy condition leave their input untouched.
		if (!Conditions.has(player, DreamConditions.DROWSY.getId())) {
			return;
		}
		ClientInput input = event.getInput();
		Input keys = input.keyPresses;
		// The key state is replaced, not edited: a new Input copies the other six keys and sets
		// sprint to false.
		if (keys.sprint()) {
			input.keyPresses = new Input(keys.forward(), keys.backward(), keys.left(),
					keys.right(), keys.jump(), keys.shift(), false);
		}
		// Clearing the key does not end a sprint already under way, so the sprinting flag is
		// cleared as well.
		if (player.isSprinting()) {
			player.setSprinting(false);
		}
	}

	@SubscribeEvent
	static void setup(FMLClientSetupEvent event) {
		Documentation.register("melnevex_magic", "dreams");
	}
}
