/*
 * Declares the deferred registrations for the Drill item, its eleven part items, the two data
 * components that hold a stack's charge and installed parts, and the Drill's parts menu. Items go
 * through ToolContent's shared item register, while components and menus use their own registers.
 * install attaches those two registers, the capability listener and the game tests to the mod bus.
 * starter and creative call get() on the item holders, so they only work once registration has
 * finished.
 */
package com.melnevex.tech.tool;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the Drill, its parts, its data components and its menu. */
public final class DrillContent {

	public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
			Registries.DATA_COMPONENT_TYPE,
			"melnevex_tech");

	public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");

	/**
	 * ToolContent's register, which install does not attach. It is declared above the item fields
	 * because static fields initialize in text order, and the tip, battery and motor helpers read
	 * it.
	 */
	private static final DeferredRegister.Items ITEMS = ToolContent.ITEMS;

	/** The Drill's charge, in mJ (see {@link DrillMath}). */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> ENERGY = COMPONENTS
			.registerComponentType(
					"drill_energy",
					b -> b.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

	/** The parts installed in a Drill. */
	public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> PARTS = COMPONENTS
			.registerComponentType(
					"drill_parts",
					b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));

	/**
	 * The Drill carries its own parts and charge, so it never stacks.
	 */
	public static final DeferredItem<DrillItem> DRILL = ITEMS.registerItem(
			"drill",
			DrillItem::new,
			() -> new Item.Properties().stacksTo(1));

	/** Drill tips, one per harvest tier. */
	public static final DeferredItem<DrillPartItem> TIP_STONE = tip("drill_tip_stone", DrillMath.Tip.STONE);
	/**
	 * Tips are registered through tip(), so each stacks to 16 and has no fire resistance.
	 */
	public static final DeferredItem<DrillPartItem> TIP_IRON = tip("drill_tip_iron", DrillMath.Tip.IRON);
	public static final DeferredItem<DrillPartItem> TIP_GOLD = tip("drill_tip_gold", DrillMath.Tip.GOLD);
	public static final DeferredItem<DrillPartItem> TIP_DIAMOND = tip("drill_tip_diamond", DrillMath.Tip.DIAMOND);

	/** The netherite tip is fire resistant. */
	public static final DeferredItem<DrillPartItem> TIP_NETHERITE = ITEMS.registerItem(
			"drill_tip_netherite",
			p -> DrillPartItem.tip(p, DrillMath.Tip.NETHERITE),
			() -> new Item.Properties().stacksTo(16).fireResistant());

	/** Batteries, numbered by tier. */
	public static final DeferredItem<DrillPartItem> BATTERY_1 = battery(DrillMath.Battery.LEAD_ACID);
	/**
	 * Each id comes from the battery's number(), not from the field name.
	 */
	public static final DeferredItem<DrillPartItem> BATTERY_2 = battery(DrillMath.Battery.NICKEL_IRON);
	public static final DeferredItem<DrillPartItem> BATTERY_3 = battery(DrillMath.Battery.SILVER_ZINC);

	/**
	 * Each id comes from the motor's number(), not from the field name.
	 */
	public static final DeferredItem<DrillPartItem> MOTOR_1 = motor(DrillMath.Motor.SMALL);
	public static final DeferredItem<DrillPartItem> MOTOR_2 = motor(DrillMath.Motor.GEARED);
	public static final DeferredItem<DrillPartItem> MOTOR_3 = motor(DrillMath.Motor.HIGH_SPEED);

	/** The Drill's parts menu. */
	public static final DeferredHolder<MenuType<?>, MenuType<DrillMenu>> DRILL_MENU = MENUS.register(
			"drill",
			() -> IMenuTypeExtension.create(DrillMenu::new));

	private DrillContent() {
	}

	private static DeferredItem<DrillPartItem> tip(String name, DrillMath.Tip tip) {
		return ITEMS.registerItem(name, p -> DrillPartItem.tip(p, tip), () -> new Item.Properties().stacksTo(16));
	}

	/**
	 * Battery stacks hold their own stored charge, so each stacks to 1. Two batteries with the
	 * same number() would produce the same id, and the register rejects duplicate names.
	 */
	private static DeferredItem<DrillPartItem> battery(DrillMath.Battery battery) {
		return ITEMS.registerItem(
				"drill_battery_" + battery.number(),
				p -> DrillPartItem.battery(p, battery),
				() -> new Item.Properties().stacksTo(1));
	}

	private static DeferredItem<DrillPartItem> motor(DrillMath.Motor motor) {
		return ITEMS.registerItem(
				"drill_motor_" + motor.number(),
				p -> DrillPartItem.motor(p, motor),
				() -> new Item.Properties().stacksTo(16));
	}

	/** Every part: tips, then batteries, then motors, each low tier to high. */
	public static List<DeferredItem<DrillPartItem>> parts() {
		// Builds a new immutable list on every call. creative adds parts to the tab in this order.
		return List.of(TIP_STONE, TIP_IRON, TIP_GOLD, TIP_DIAMOND, TIP_NETHERITE,
				BATTERY_1, BATTERY_2, BATTERY_3, MOTOR_1, MOTOR_2, MOTOR_3);
	}

	/** Registers the components, menus, capabilities and game tests on the mod bus. */
	static void install(IEventBus bus) {
		COMPONENTS.register(bus);
		MENUS.register(bus);
		// Capabilities are only registered when this mod-bus event fires, so the item energy
		// handlers exist only after that.
		bus.addListener(DrillContent::capabilities);
		DrillGameTests.install(bus);
	}

	/**
	 * The provider ignores the stack it is given. DrillEnergy reads through the access, so each
	 * query sees the item's current contents.
	 */
	private static void capabilities(RegisterCapabilitiesEvent event) {
		// The Drill and loose batteries are energy items, sized by their battery.
		event.registerItem(
				Capabilities.Energy.ITEM,
				(stack, access) -> new DrillEnergy(access),
				DRILL.get(),
				BATTERY_1.get(),
				BATTERY_2.get(),
				BATTERY_3.get());
	}

	/** A complete, fully charged starter Drill: stone tip, lead-acid battery, small motor. */
	public static ItemStack starter() {
		ItemStack battery = new ItemStack(BATTERY_1.get());
		// The battery is charged before it is installed. After setParts, the Drill's charge is the
		// charge of the battery at parts index 1.
		DrillPartItem.setStoredMj(battery, DrillMath.Battery.LEAD_ACID.capacityMj());
		ItemStack drill = new ItemStack(DRILL.get());
		// The part order is tip, battery, motor, which puts them at indices 0, 1 and 2. The game
		// tests replace index 0 to swap the tip.
		DrillItem.setParts(drill, List.of(new ItemStack(TIP_STONE.get()), battery, new ItemStack(MOTOR_1.get())));

		return drill;
	}

	/** Everything the tool adds to the creative tab. */
	static void creative(BuildCreativeModeTabContentsEvent event) {
		// Adds a bare Drill with no parts, then a full starter Drill.
		event.accept(DRILL.get());
		event.accept(starter());
		for (DeferredItem<DrillPartItem> part : parts()) {
			event.accept(part.get());
		}
	}
}
