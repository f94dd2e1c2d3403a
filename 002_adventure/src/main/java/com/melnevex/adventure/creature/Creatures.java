/*
 * Builds every creature during class initialisation through define, which appends each one to ALL
 * in declaration order. register then attaches the deferred entity and item registers to the mod
 * bus and adds listeners that each walk ALL: one supplies attributes, one registers spawn
 * placements, one fills the creative tabs and one registers the spawn-condition data map type.
 * Lookup by entity type goes through an identity map built from ALL on first use.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.mob.BigFloppa;
import com.melnevex.adventure.creature.mob.Gazelle;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.creature.mob.Owl;
import com.melnevex.adventure.creature.mob.Seabunny;
import com.melnevex.core.CoreCreativeTabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

import org.jspecify.annotations.Nullable;

/** Central registry for all creatures; each creature is one static entry here. */
public final class Creatures {
	static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_adventure");
	static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");

	/**
	 * ALL must stay above the creature fields: static initialisers run in text order, so define
	 * would otherwise add to a list that doesn't exist yet.
	 */
	private static final List<Creature<?>> ALL = new ArrayList<>();

	/**
	 * Declaration order below is the order of ALL, so it is also the order in which spawn eggs
	 * appear in both creative tabs.
	 */
	public static final Creature<BigFloppa> BIG_FLOPPA = define("big_floppa", BigFloppa::new, Creature.Kind.PASSIVE,
		c -> c.size(0.7F, 1.0F).eyeHeight(0.9F).attributes(BigFloppa::createAttributes));

	public static final Creature<HoneyBadger> HONEY_BADGER = define("honey_badger", HoneyBadger::new, Creature.Kind.NEUTRAL,
		c -> c.size(0.7F, 0.6F).attributes(HoneyBadger::createAttributes)
			.sounds(CreatureSounds.mob("honey_badger", "grunt", "hurt", "death", 1.0F)));

	public static final Creature<Seabunny> SEABUNNY = define("seabunny", Seabunny::new, Creature.Kind.PASSIVE,
		c -> c.size(0.35F, 0.25F).movement(Creature.Movement.SWIM).category(MobCategory.WATER_AMBIENT).attributes(Seabunny::createAttributes)
			.sounds(CreatureSounds.of(null, SoundEvents.TROPICAL_FISH_HURT, SoundEvents.TROPICAL_FISH_DEATH, 1.3F)));

	public static final Creature<Gazelle> GAZELLE = define("gazelle", Gazelle::new, Creature.Kind.PASSIVE,
		c -> c.size(0.6F, 1.3F).attributes(Gazelle::createAttributes)
			.sounds(CreatureSounds.of(null, SoundEvents.GOAT_HURT, SoundEvents.GOAT_DEATH, 1.35F)));

	public static final Creature<LeopardSeal> LEOPARD_SEAL = define("leopard_seal", LeopardSeal::new, Creature.Kind.NEUTRAL,
		c -> c.size(1.1F, 0.6F).movement(Creature.Movement.DIVE).attributes(LeopardSeal::createAttributes)
			.sounds(CreatureSounds.mob("leopard_seal", null, "hurt", "death", 1.0F)));

	public static final Creature<Owl> OWL = define("owl", Owl::new, Creature.Kind.PASSIVE,
		c -> c.size(0.5F, 0.9F).movement(Creature.Movement.FLY).attributes(Owl::createAttributes)
			.sounds(CreatureSounds.mob("owl", "hoot", "screech", "death", 1.0F)));

	public static final Creature<Meerkat> MEERKAT = define("meerkat", Meerkat::new, Creature.Kind.PASSIVE,
		c -> c.size(0.4F, 0.45F).attributes(Meerkat::createAttributes)
			.sounds(CreatureSounds.mob("meerkat", "chirp", "hurt", "death", 1.0F)));

	private static <T extends Mob> Creature<T> define(final String id, final EntityType.EntityFactory<T> factory,
			final Creature.Kind kind, final UnaryOperator<Creature.Builder<T>> setup) {
		// Each creature gets a fresh builder from Creature.builder; setup applies its per-creature
		// options before build, and the built creature is added to ALL.
		final Creature<T> creature = setup.apply(Creature.builder(id, factory, kind)).build();
		ALL.add(creature);
		return creature;
	}

	public static List<Creature<?>> all() {
		// A read-only view backed by ALL, so callers cannot add or remove creatures.
		return Collections.unmodifiableList(ALL);
	}

	/**
	 * Keyed by identity, so an entity type matches only the exact instance a creature reports from
	 * type().
	 */
	private static Map<EntityType<?>, Creature<?>> byType;

	/** The creature owning this entity type, if any. */
	public static @Nullable Creature<?> of(final EntityType<?> type) {
		// Built lazily on the first lookup, after class initialisation has filled ALL; if two
		// creatures reported the same type, the later one in ALL would win.
		if (byType == null) {
			final IdentityHashMap<EntityType<?>, Creature<?>> map = new IdentityHashMap<>();
			for (final Creature<?> creature : ALL) map.put(creature.type(), creature);
			byType = map;
		}
		// Returns null for any entity type not owned by a creature here.
		return byType.get(type);
	}

	public static void register(final IEventBus modBus) {
		// CreatureItems is initialised before either deferred register is attached to the bus.
		CreatureItems.init();
		ENTITIES.register(modBus);
		ITEMS.register(modBus);
		modBus.addListener(Creatures::attributes);
		modBus.addListener(Creatures::spawnPlacements);
		modBus.addListener(Creatures::creative);
		modBus.addListener(Creatures::dataMaps);
	}

	private static void dataMaps(final RegisterDataMapTypesEvent event) {
		event.register(SpawnConditions.TYPE);
	}

	private static void attributes(final EntityAttributeCreationEvent event) {
		for (final Creature<?> creature : ALL) {
			final AttributeSupplier.Builder stats = creature.attributes();
			// Only CRAWL creatures get water movement efficiency 1.0 on top of their own
			// attributes; every other movement uses its supplier unchanged.
			if (creature.movement() == Creature.Movement.CRAWL) stats.add(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0);
			event.put(creature.type(), stats.build());
		}
	}

	private static void spawnPlacements(final RegisterSpawnPlacementsEvent event) {
		for (final Creature<?> creature : ALL) {
			placement(event, creature);
		}
	}

	/**
	 * The generic parameter captures T, so type(), placement() and spawnRule() agree in type for
	 * event.register; the wildcard loop above cannot make this call directly.
	 */
	private static <T extends Mob> void placement(final RegisterSpawnPlacementsEvent event, final Creature<T> creature) {
		// REPLACE overrides any placement already registered for the same entity type.
		event.register(creature.type(), creature.placement(), creature.heightmap(), creature.spawnRule(),
			RegisterSpawnPlacementsEvent.Operation.REPLACE);
	}

	private static void creative(final BuildCreativeModeTabContentsEvent event) {
		// The mod's own tab and the vanilla spawn-egg tab get identical contents: every creature's
		// egg in ALL order, then every CreatureItems entry.
		if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey() || event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
			for (final Creature<?> creature : ALL) event.accept(creature.egg());
			for (final DeferredItem<? extends Item> item : CreatureItems.all()) event.accept(item.get());
		}
	}

	/**
	 * Only static members; never instantiated.
	 */
	private Creatures() {}
}
