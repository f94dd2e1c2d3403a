/*
 * Resolves which of several matching crafting recipes a grid produces and keeps the client's list
 * of choices in step with the server. The update method filters the recipe manager's matches,
 * passes them to the result container's CraftingChoices, and sends a Sync only when the revision
 * moved since the last send. Select and Refresh payloads from the client are run on the server
 * thread, checked against the player's open menu, and trigger a recompute through
 * menu.slotsChanged before the choices are resent.
 */
package com.melnevex.core.crafting;

import com.melnevex.core.crafting.CraftingChoicePayloads.Refresh;
import com.melnevex.core.crafting.CraftingChoicePayloads.Select;
import com.melnevex.core.crafting.CraftingChoicePayloads.Sync;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractCraftingMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jspecify.annotations.Nullable;

/**
 * Registers the crafting-choice payloads and resolves which of the matching recipes a crafting
 * grid produces.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CraftingSelection {

	private CraftingSelection() {
	}

	@SubscribeEvent
	static void register(RegisterPayloadHandlersEvent event) {
		// The string is the protocol version passed to the registrar for these payloads.
		PayloadRegistrar registrar = event.registrar("1");
		// Sync is registered with a codec only; no handler is attached on this side.
		registrar.playToClient(Sync.TYPE, Sync.STREAM_CODEC);
		registrar.playToServer(Select.TYPE, Select.STREAM_CODEC, CraftingSelection::onSelect);
		registrar.playToServer(Refresh.TYPE, Refresh.STREAM_CODEC, CraftingSelection::onRefresh);
	}

	/** The result container's {@link CraftingChoices} for a crafting menu. */
	public static CraftingChoices choices(AbstractCraftingMenu menu) {
		// The cast requires the result slot's container to implement CraftingChoiceAccess, or it
		// throws ClassCastException.
		return ((CraftingChoiceAccess)menu.getResultSlot().container).melnevex$craftingChoices();
	}

	/** The recipe matching {@code input}, with the grid's selection applied. */
	public static @Nullable RecipeHolder<CraftingRecipe> update(
		AbstractCraftingMenu menu,
		ServerLevel level,
		ServerPlayer player,
		CraftingInput input,
		ResultContainer result,
		@Nullable RecipeHolder<CraftingRecipe> hint
	) {
		CraftingChoices choices = ((CraftingChoiceAccess)result).melnevex$craftingChoices();
		// With the limited-crafting rule on, the first filter passes only special recipes or
		// recipes already in the player's recipe book.
		boolean limited = level.getGameRules().get(GameRules.LIMITED_CRAFTING).booleanValue();
		List<RecipeHolder<CraftingRecipe>> matches = level.getServer()
			.getRecipeManager()
			.recipeMap()
			.getRecipesFor(RecipeType.CRAFTING, input, level)
			.filter(
				r -> !limited
					|| r.value().isSpecial()
					|| player.getRecipeBook().contains(r.id())
			)
			.filter(r -> {
				// Recipes that assemble to an empty stack or to an item disabled by the level's
				// enabled features are dropped, so they never become choices.
				ItemStack output = r.value().assemble(input);
				return !output.isEmpty() && output.isItemEnabled(level.enabledFeatures());
			})
			.toList();
		// A Sync goes out only when the revision differs from the last one sent.
		RecipeHolder<CraftingRecipe> chosen = choices.update(matches, hint);
		if (choices.needsSync()) sync(player, menu, choices);
		return chosen;
	}

	/** Handles a player's recipe selection on the server thread. */
	private static void onSelect(Select payload, IPayloadContext context) {
		// Payloads not from a ServerPlayer are ignored; the work is queued rather than run on the
		// network thread.
		if (!(context.player() instanceof ServerPlayer player)) return;
		context.enqueueWork(() -> select(player, payload));
	}

	public static void select(ServerPlayer player, Select payload) {
		AbstractCraftingMenu menu = openMenu(player, payload.menuId());
		if (menu == null) return;
		// Recomputing first makes the choices reflect the present grid before the payload's
		// revision is compared.
		recompute(menu);
		CraftingChoices choices = choices(menu);
		// A second recompute lets the menu rebuild its result with the newly stored preference.
		if (choices.select(payload.revision(), payload.recipe())) recompute(menu);
		// Sent even when select refused, so a client holding a stale revision receives the current
		// list and revision.
		sync(player, menu, choices);
	}

	/** Recomputes and resends the choices for the requested menu. */
	private static void onRefresh(Refresh payload, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)) return;
		context.enqueueWork(() -> {
			AbstractCraftingMenu menu = openMenu(player, payload.menuId());
			if (menu != null) {
				recompute(menu);
				sync(player, menu, choices(menu));
			}
		});
	}

	/** The player's open crafting menu with the expected container id, or {@code null}. */
	private static @Nullable AbstractCraftingMenu openMenu(ServerPlayer player, int id) {
		AbstractContainerMenu menu = player.containerMenu;
		// The id must be the player's current container; spectators and menus that are no longer
		// valid are refused.
		if (menu.containerId != id || player.isSpectator() || !menu.stillValid(player)) return null;
		// Only the crafting table and player inventory menus are accepted; any other menu yields
		// null.
		return menu instanceof CraftingMenu || menu instanceof InventoryMenu ? (AbstractCraftingMenu)menu : null;
	}

	/** Makes the menu redo its recipe discovery and sends the resulting slot changes. */
	private static void recompute(AbstractCraftingMenu menu) {
		menu.slotsChanged(menu.getResultSlot().container);
		menu.broadcastChanges();
	}

	private static void sync(ServerPlayer player, AbstractCraftingMenu menu, CraftingChoices choices) {
		PacketDistributor.sendToPlayer(
			player,
			new Sync(menu.containerId, choices.revision(), choices.recipes(), choices.selected())
		);
		// Recording the sent revision makes needsSync false until the next change to the list or
		// selection.
		choices.markSynced();
	}
}
