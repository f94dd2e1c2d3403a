/*
 * Registers, through two event handlers, the block hazard rating data map, the chunk attachment
 * that holds a BraceSet, and three game rules, all under the melnevex_core namespace. RATING and
 * BRACES are built in static fields and passed to the registries in the handlers, so other classes
 * can refer to the same objects directly.
 */
package com.melnevex.core.hazard;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/// Registrations for the hazard layer: the rating data map, the brace attachment and the game rules.

@EventBusSubscriber(modid = "melnevex_core")
public final class CoreHazards {
	private CoreHazards() {}

	@SubscribeEvent
	static void registerDataMaps(RegisterDataMapTypesEvent event) {
		// RATING is created during class initialisation, before this handler runs, so the
		// builder's result is ready here.
		event.register(RATING);
	}

    // melnevex_core:hazard_rating — the hazard rating of a block.

	public static final DataMapType<Block, HazardRating> RATING =
		DataMapType.builder(id("hazard_rating"), Registries.BLOCK, HazardRating.CODEC).build();

    // melnevex_core:storm_braces — the braced positions of a chunk, saved only when not empty.

	public static final AttachmentType<BraceSet> BRACES =
		AttachmentType.builder(BraceSet::new).serialize(BraceSet.MAP_CODEC, braces -> !braces.isEmpty()).build();

	@SubscribeEvent
	static void register(RegisterEvent event) {
		// The supplier returns the same BRACES instance that getData and getExistingDataOrNull use
		// elsewhere, so the registered id and the field name one object.
		event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, id("storm_braces"), () -> BRACES);
		// The three rule ids must differ from each other. Their rule objects come from
		// HazardRules.
		event.register(net.minecraft.core.registries.Registries.GAME_RULE,
			id("natural_hazards"), () -> HazardRules.NATURAL_HAZARDS);
		event.register(net.minecraft.core.registries.Registries.GAME_RULE,
			id("hazard_grace_days"), () -> HazardRules.GRACE_DAYS);
		event.register(net.minecraft.core.registries.Registries.GAME_RULE,
			id("hazards_unloaded"), () -> HazardRules.HAZARDS_UNLOADED);
	}

	/**
	 * Every id here uses the melnevex_core namespace, so a path must not repeat within one
	 * registry.
	 */
	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_core", path);
	}
}
