package com.melnevex.environment.dive;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.body.BodyGear;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The diving gear: a mask (HEAD), fins (FEET), a wetsuit or drysuit (LEGS) and a scuba tank
 * (CHEST), all plain equippable items, plus a hand pump and the wrist dive computer. A scuba tank
 * carries its {@link BreathingGas} as an item component; the creative tab offers filled variants
 * that differ only in mix.
 */
@Mod("melnevex_environment")
public final class Diving {
	private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_environment");
	private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
			DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_environment");

	// Equipped models for the wearable gear and the tank.
	public static final ResourceKey<EquipmentAsset> MASK_ASSET = asset("dive_mask"),
			FINS_ASSET = asset("fins"), WETSUIT_ASSET = asset("wetsuit"),
			DRYSUIT_ASSET = asset("drysuit"), TANK_ASSET = asset("scuba_tank");

	/** An empty tank: air at 1 atm, the default gas of a freshly made tank. */
	public static final BreathingGas EMPTY_TANK = new BreathingGas(GasMix.AIR.oxygen(), 0.0, 1, 12);

	// The wearable kit.
	public static final DeferredItem<DiveGearItem>
			DIVE_MASK = wearable("dive_mask", DiveGearItem.Kind.MASK, EquipmentSlot.HEAD, MASK_ASSET,
					SoundEvents.ARMOR_EQUIP_LEATHER),
			FINS = wearable("fins", DiveGearItem.Kind.FINS, EquipmentSlot.FEET, FINS_ASSET,
					SoundEvents.ARMOR_EQUIP_LEATHER),
			WETSUIT = wearable("wetsuit", DiveGearItem.Kind.WETSUIT, EquipmentSlot.LEGS, WETSUIT_ASSET,
					SoundEvents.ARMOR_EQUIP_LEATHER),
			DRYSUIT = wearable("drysuit", DiveGearItem.Kind.DRYSUIT, EquipmentSlot.LEGS, DRYSUIT_ASSET,
					SoundEvents.ARMOR_EQUIP_LEATHER);
	// The tank is worn in the CHEST slot and starts out empty.
	public static final DeferredItem<ScubaTankItem> SCUBA_TANK = ITEMS.registerItem("scuba_tank",
			ScubaTankItem::new, () -> new Item.Properties().stacksTo(1)
					.component(CoreEnvironment.BREATHING_GAS, EMPTY_TANK)
					.component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.CHEST)
							.setEquipSound(SoundEvents.ARMOR_EQUIP_IRON).setAsset(TANK_ASSET)
							.setDamageOnHurt(false).build()));

	/**
	 * Single-stack like all the other gear.
	 */
	public static final DeferredItem<HandPumpItem> HAND_PUMP = ITEMS.registerItem("hand_pump",
			HandPumpItem::new, () -> new Item.Properties().stacksTo(1));

	// The wrist dive computer, registered under its {@link Instrument} id.
	public static final DeferredItem<DiveComputerItem> DIVE_COMPUTER = ITEMS.registerItem(Instrument.DIVE_COMPUTER.id(),
			DiveComputerItem::new, () -> new Item.Properties().stacksTo(1));

	/**
	 * The diver's instrument readout. Synced only to the player it is attached to.
	 */
	public static final Supplier<AttachmentType<DiveReadout>> READOUT = ATTACHMENTS.register("dive_readout",
			() -> AttachmentType.builder(() -> DiveReadout.NONE)
					.sync((holder, to) -> holder == to && to.connection != null, DiveReadout.STREAM_CODEC)
					.build());
	/** Per-player dive state; not synced. */
	public static final Supplier<AttachmentType<DiveGear.State>> STATE = ATTACHMENTS.register("dive_state",
			() -> AttachmentType.builder(DiveGear.State::new).build());

	/**
	 * Registries must be hooked to the mod bus before it fires registration, so both registers
	 * come first; the items and attachment types are resolved only through them.
	 */
	public Diving(IEventBus modBus) {
		ITEMS.register(modBus);
		ATTACHMENTS.register(modBus);
		modBus.addListener(Diving::creativeTabs);
		// Register the dive gear with the shared body-gear registry.
		BodyGear.register(DiveGear.INSTANCE);
		// These handlers go on the game event bus, not the mod bus, since they react to in-game
		// events.
		NeoForge.EVENT_BUS.addListener(DiveGear::breathe);
		NeoForge.EVENT_BUS.addListener(DiveGear::playerTick);
		// The game tests are hooked to the mod bus passed in here.
		DiveGameTests.install(modBus);
	}

	/**
	 * Registers a single-stack item equippable in the given slot with the given model and sound;
	 * setDamageOnHurt(false) keeps the gear from losing durability when the wearer is hit.
	 */
	private static DeferredItem<DiveGearItem> wearable(String name, DiveGearItem.Kind kind,
			EquipmentSlot slot, ResourceKey<EquipmentAsset> asset, Holder<SoundEvent> sound) {
		return ITEMS.registerItem(name, p -> new DiveGearItem(kind, p), () -> new Item.Properties()
				.stacksTo(1).component(DataComponents.EQUIPPABLE, Equippable.builder(slot)
						.setEquipSound(sound).setAsset(asset).setDamageOnHurt(false).build()));
	}

	/**
	 * The creative tab uses this order, so reordering the list reorders the tab.
	 */
	public static List<DeferredItem<? extends Item>> items() {
		return List.of(DIVE_MASK, SCUBA_TANK, WETSUIT, DRYSUIT, FINS, DIVE_COMPUTER, HAND_PUMP);
	}

	/**
	 * Builds a tank holding the given mix at the given pressure, overwriting the empty default gas
	 * set in the item properties. The tank volume, 12 L, matches that of EMPTY_TANK.
	 */
	public static ItemStack filledTank(GasMix mix, double atm) {
		ItemStack tank = new ItemStack(SCUBA_TANK.get());
		tank.set(CoreEnvironment.BREATHING_GAS, new BreathingGas(mix.oxygen(), mix.helium(), atm, 12));
		return tank;
	}

	private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
		// Both the vanilla tools tab and the core tools tab receive the same entries, so the items
		// appear in either; any other tab is left untouched.
		if (event.getTabKey() != CreativeModeTabs.TOOLS_AND_UTILITIES && event.getTabKey() != CoreCreativeTabs.TOOLS.getKey()) return;
		for (DeferredItem<? extends Item> item : items()) {
			event.accept(item.get());
			// The filled variants are listed right after the plain tank, each at 200 atm, and
			// differ only in their gas mix; the empty tank itself stays the first entry.
			if (item == SCUBA_TANK) for (GasMix mix : List.of(GasMix.AIR, GasMix.EAN32, GasMix.EAN50,
					GasMix.OXYGEN, GasMix.TRIMIX_18_45, GasMix.HELIOX_10_90)) event.accept(filledTank(mix, 200));
		}
	}

	/**
	 * Equipment models are looked up under this mod's namespace, so each name must match an
	 * equipment asset file shipped with the mod.
	 */
	private static ResourceKey<EquipmentAsset> asset(String name) {
		return ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("melnevex_environment", name));
	}
}
