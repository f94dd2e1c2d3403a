/*
 * Declares Xenomancy's blocks, items, data component, condition kinds and player attachment on
 * deferred registers, and also registers two bond kinds directly while the class initialises. The
 * public holders are filled only after register has attached the registers to the mod bus and the
 * registry events fire. Before then, calling get on any of them fails. The same register method
 * adds two listeners. One puts the school's items into the shared magic creative tab, and the
 * other lets the binding circle carry the Practice block entity. The id helper, the cure text
 * helper and the vanilla id helper feed the static initialisers below.
 */
package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.BondKind;
import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Standing;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Everything Xenomancy registers, sealed in one place.
 *
 * <p>
 * Blocks, items, the binding data component, the pact conditions and the pact book attachment.
 * The binding circle reuses the Practice block entity.
 */
public final class XenoContent {

	/**
	 * All registers use the melnevex_magic namespace, the same one the id helper builds, so
	 * registry names and identifiers line up.
	 */
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
	/**
	 * Items for the chalk, the circle, the writ, the seals and the tools all go through this
	 * register, so it must be attached to the bus along with the blocks.
	 */
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
	/**
	 * Condition kinds go into the core condition registry under this mod's namespace. PACT and
	 * BROKEN_PACT below are its only entries.
	 */
	public static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");
	/**
	 * Holds the bound component type, which item stacks use to carry a Bound value.
	 */
	public static final DeferredRegister.DataComponents COMPONENTS =
			DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_magic");
	/**
	 * Kept private because only PACT_BOOK is registered on it, and other code reaches the type
	 * through that supplier.
	 */
	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

	/** The school's id. */
	public static final Identifier SCHOOL = id("xenomancy");

	/** The Pact bond. */
	public static final BondKind PACT_BOND = BondKinds.register(new BondKind(id("pact"), Standing.ALLIED, true));

	/** The Called bond. */
	public static final BondKind CALLED_BOND = BondKinds.register(new BondKind(id("called"), Standing.ALLIED, true));

	/** The entity type tag {@code #melnevex_magic:from_the_fold}. */
	public static final TagKey<EntityType<?>> FROM_THE_FOLD =
			TagKey.create(Registries.ENTITY_TYPE, id("from_the_fold"));

	// --- Binding: who is holding it, and until when ----------------------------------------------

	/** A binding: its owner and the time it lasts until. */
	public record Bound(UUID owner, long until) {

		/**
		 * Saved form is an object with an owner UUID and an until long. Both fields are required,
		 * so a saved entry missing either one fails to decode.
		 */
		public static final Codec<Bound> CODEC = RecordCodecBuilder.create(i -> i.group(UUIDUtil.CODEC.fieldOf("owner").forGetter(Bound::owner),
				Codec.LONG.fieldOf("until").forGetter(Bound::until)).apply(i, Bound::new));

		/**
		 * Network form writes the UUID first, then until as a variable-length long, and rebuilds
		 * the record in that order. Swapping the two composite pairs would break the wire layout.
		 */
		public static final StreamCodec<ByteBuf, Bound> STREAM_CODEC =
				StreamCodec.composite(UUIDUtil.STREAM_CODEC, Bound::owner, ByteBufCodecs.VAR_LONG, Bound::until, Bound::new);
	}

	/**
	 * Marking it persistent makes the value save with the stack, and network synchronisation sends
	 * it to clients, so both codecs above must stay in step with the record's fields.
	 */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Bound>> BOUND =
			COMPONENTS.registerComponentType("bound", b -> b.persistent(Bound.CODEC).networkSynchronized(Bound.STREAM_CODEC));

	// --- Blocks and block entities ---------------------------------------------------------------

	/** The chalk line: no collision, breaks instantly. */
	public static final DeferredBlock<ChalkLineBlock> CHALK_LINE = BLOCKS.registerBlock(
			"chalk_line",
			ChalkLineBlock::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.SNOW)
					.noCollision()
					.instabreak()
					.sound(SoundType.CALCITE)
					.pushReaction(PushReaction.DESTROY));

	/** The binding circle; gives off light while {@code PracticeBlock.LIT} is set. */
	public static final DeferredBlock<BindingCircleBlock> BINDING_CIRCLE = BLOCKS.registerBlock(
			"binding_circle",
			BindingCircleBlock::new,
			() -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(2.0F, 6.0F)
					.sound(SoundType.STONE)
					.requiresCorrectToolForDrops()
					.lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 5 : 0));

	/**
	 * CHALK_LINE.get() runs inside the factory, so the block is looked up only when the item is
	 * built. Reading it at class load would fail because the holder is still empty then.
	 */
	public static final DeferredItem<BlockItem> BINDING_CHALK =
			ITEMS.registerItem("binding_chalk", p -> new BlockItem(CHALK_LINE.get(), p));
	/**
	 * Reuses the circle block's registry name and gives the item default properties.
	 */
	public static final DeferredItem<BlockItem> BINDING_CIRCLE_ITEM = ITEMS.registerSimpleBlockItem(BINDING_CIRCLE);

	// --- Items -----------------------------------------------------------------------------------

	public static final DeferredItem<Item> WRIT = ITEMS.registerSimpleItem("writ");

	/**
	 * Unlike the writ, this item gets uncommon rarity through a properties supplier.
	 */
	public static final DeferredItem<Item> PACT_SEAL =
			ITEMS.registerSimpleItem("pact_seal", () -> new Item.Properties().rarity(Rarity.UNCOMMON));

	// --- Seals -----------------------------------------------------------------------------------

	public static final DeferredItem<SealItem> EMBERKIN_SEAL = seal("emberkin_seal", () -> Seals.EMBERKIN);

	/**
	 * Every seal goes through the seal helper, so each is a single-stack uncommon item.
	 */
	public static final DeferredItem<SealItem> BRIMWARDEN_SEAL = seal("brimwarden_seal", () -> Seals.BRIMWARDEN);

	/**
	 * The lambda puts off reading the Seals constant until the supplier is called.
	 */
	public static final DeferredItem<SealItem> LAMPWISP_SEAL = seal("lampwisp_seal", () -> Seals.LAMPWISP);

	/**
	 * The tallymite seal is the last of the four seal items. All of them are also added to the
	 * magic tab in creative.
	 */
	public static final DeferredItem<SealItem> TALLYMITE_SEAL = seal("tallymite_seal", () -> Seals.TALLYMITE);

	/**
	 * Takes a supplier rather than a Seal so that this class does not read Seals fields while its
	 * own static fields are being set up.
	 */
	private static DeferredItem<SealItem> seal(String name, Supplier<Seal> seal) {
		// The same supplier object is handed to each SealItem built from this registration.
		return ITEMS.registerItem(name, p -> new SealItem(p, seal), () -> new Item.Properties()
				.stacksTo(1)
				.rarity(Rarity.UNCOMMON));
	}

	// --- The Fold's tools ------------------------------------------------------------------------

	public static final DeferredItem<BoundToolItem> FOLD_PICK = ITEMS.registerItem("fold_pick",
			BoundToolItem::new,
			() -> new Item.Properties().pickaxe(ToolMaterial.IRON, 1.0F, -2.8F).rarity(Rarity.UNCOMMON));

	/**
	 * Built like the pick with the iron material. The two floats are this tool's damage and speed
	 * values: higher damage, slower swing.
	 */
	public static final DeferredItem<BoundToolItem> FOLD_AXE = ITEMS.registerItem("fold_axe",
			BoundToolItem::new,
			() -> new Item.Properties().axe(ToolMaterial.IRON, 6.0F, -3.1F).rarity(Rarity.UNCOMMON));

	/**
	 * The spade uses the shovel properties with its own damage and speed pair.
	 */
	public static final DeferredItem<BoundToolItem> FOLD_SPADE = ITEMS.registerItem("fold_spade",
			BoundToolItem::new,
			() -> new Item.Properties().shovel(ToolMaterial.IRON, 1.5F, -3.0F).rarity(Rarity.UNCOMMON));

	/**
	 * The blade uses the sword properties, with the fastest speed value of the four tools.
	 */
	public static final DeferredItem<BoundToolItem> FOLD_BLADE = ITEMS.registerItem("fold_blade",
			BoundToolItem::new,
			() -> new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F).rarity(Rarity.UNCOMMON));

	// --- Player conditions -----------------------------------------------------------------------

	/** The pact: neutral, two stages. */
	public static final DeferredHolder<ConditionKind, ConditionKind> PACT =
			KINDS.register("pact", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.PACT)
					.accent(School.XENOMANCY.accent())
					.item(mc("writable_book"))
					.school(SCHOOL)
					.stages(2)
					.cure(cure("pact"))
					.build());

	/** A broken pact: a bane that survives death; a new one replaces the old. */
	public static final DeferredHolder<ConditionKind, ConditionKind> BROKEN_PACT =
			KINDS.register("broken_pact", () -> ConditionKind.builder(Polarity.BANE, Family.PACT)
					.accent(School.XENOMANCY.accent())
					.item(mc("paper"))
					.school(SCHOOL)
					.keepOnDeath()
					.stacking(ConditionKind.Stacking.REPLACE)
					.cure(cure("broken_pact"))
					.build());

	// --- Attachments -----------------------------------------------------------------------------

	/** A player's pact book: saved while not empty, and copied on death. */
	public static final java.util.function.Supplier<AttachmentType<PactBook>> PACT_BOOK =
			ATTACHMENTS.register("pact_book", () -> AttachmentType.builder(PactBook::new)
					.serialize(PactBook.CODEC.fieldOf("book"), b -> !b.empty())
					.copyOnDeath()
					.build());

	// --- Registration ----------------------------------------------------------------------------

	public static void register(IEventBus modBus) {
		// Each deferred register must be attached before the registry events fire, or its holders
		// never resolve.
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		KINDS.register(modBus);
		COMPONENTS.register(modBus);
		ATTACHMENTS.register(modBus);
		// Both listeners go on the mod bus because both events are fired there.
		modBus.addListener(XenoContent::creative);
		modBus.addListener(XenoContent::practiceEntity);
	}

	/**
	 * Adds the binding circle to the blocks the shared Practice block entity type accepts, so the
	 * circle can host it.
	 */
	private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
		// Both get calls need their registries filled, which holds by the time this event fires.
		event.modify(ElementsContent.PRACTICE_ENTITY.get(), BINDING_CIRCLE.get());
	}

	/**
	 * Fills the shared magic tab with this school's items.
	 */
	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// Returns early for every other tab, so these items show up only in the magic tab.
		if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
			return;
		}
		// The tab lists items in the order they are accepted: circle, chalk, writ, pact seal, then
		// the four creature seals.
		event.accept(BINDING_CIRCLE_ITEM.get());
		event.accept(BINDING_CHALK.get());
		event.accept(WRIT.get());
		event.accept(PACT_SEAL.get());
		event.accept(EMBERKIN_SEAL.get());
		event.accept(BRIMWARDEN_SEAL.get());
		event.accept(LAMPWISP_SEAL.get());
		event.accept(TALLYMITE_SEAL.get());
	}

	// --- Helpers ---------------------------------------------------------------------------------

	static Component cure(String kind) {
		// A cure text key is built from the condition name, so "pact" gives
		// condition.melnevex_magic.pact.cure; the translation file must hold a matching key.
		return Component.translatable("condition.melnevex_magic." + kind + ".cure");
	}

	/**
	 * Builds an identifier in this mod's namespace. For example, id("pact") gives
	 * melnevex_magic:pact, which PACT_BOND uses.
	 */
	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_magic", path);
	}

	/**
	 * The default namespace is vanilla's, so mc("paper") names the plain paper item used as
	 * BROKEN_PACT's icon.
	 */
	private static Identifier mc(String path) {
		return Identifier.withDefaultNamespace(path);
	}

	/**
	 * The class only holds static fields and methods, so this private constructor stops it being
	 * instantiated.
	 */
	private XenoContent() {
	}
}
