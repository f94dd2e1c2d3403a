/*
 * Sets up block and item registers for the melnevex_tech namespace and declares the rope and rope
 * ladder blocks, an item that places each one, and the rope coil. The mod constructor attaches
 * both registers and the creative-tab listener to the mod event bus. The item factories call get()
 * on the block holders, so they run only after the block registry has been filled.
 */
package com.melnevex.tech.travel.rope;

import com.melnevex.core.CoreCreativeTabs;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the rope blocks and items under the {@code melnevex_tech} modid and adds them to the shared creative tab.
 */
@Mod("melnevex_tech")
public final class RopeContent {
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

	/**
	 * With noCollision, players move through the rope and entityInside can steer them. With
	 * PushReaction.DESTROY, pistons break the block instead of moving it.
	 */
	public static final DeferredBlock<RopeBlock> ROPE = BLOCKS.registerBlock(
			"rope",
			RopeBlock::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.SAND)
					.noCollision()
					.noOcclusion()
					.strength(0.5F)
					.sound(SoundType.WOOL)
					.ignitedByLava()
					.pushReaction(PushReaction.DESTROY));
	public static final DeferredItem<RopeItem> ROPE_ITEM = ITEMS.registerItem(
			"rope",
			properties -> new RopeItem(ROPE.get(), properties),
			() -> new Item.Properties().useBlockDescriptionPrefix());

	public static final DeferredBlock<RopeLadderBlock> ROPE_LADDER = BLOCKS.registerBlock(
			"rope_ladder",
			RopeLadderBlock::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.WOOD)
					.forceSolidOff()
					.noOcclusion()
					.strength(0.4F)
					.sound(SoundType.LADDER)
					.ignitedByLava()
					.pushReaction(PushReaction.DESTROY));
	/**
	 * Both placing items are RopeItem instances and differ only in the block they wrap.
	 */
	public static final DeferredItem<RopeItem> ROPE_LADDER_ITEM = ITEMS.registerItem(
			"rope_ladder",
			properties -> new RopeItem(ROPE_LADDER.get(), properties),
			() -> new Item.Properties().useBlockDescriptionPrefix());

	/** One use unrolls a whole run of rope. */
	public static final DeferredItem<RopeCoilItem> ROPE_COIL = ITEMS.registerItem(
			"rope_coil",
			RopeCoilItem::new,
			() -> new Item.Properties().stacksTo(16));

	/**
	 * NeoForge passes the mod's event bus in here, and the registers must be attached to it before
	 * registration runs.
	 */
	public RopeContent(IEventBus bus) {
		BLOCKS.register(bus);
		ITEMS.register(bus);
		bus.addListener(RopeContent::creative);
		RopeGameTests.install(bus);
	}

	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// The event fires once for every creative tab, so all other tabs are skipped.
		if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
			return;
		}
		// Entries appear in the tab in the order they are accepted.
		event.accept(ROPE_ITEM);
		event.accept(ROPE_COIL);
		event.accept(ROPE_LADDER_ITEM);
	}
}
