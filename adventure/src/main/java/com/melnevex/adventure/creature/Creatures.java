/*
 * Declares every non-species mob as a static constant built through define, which runs each
 * builder and appends the result to ALL in declaration order. register hooks the two deferred
 * registers onto the mod bus and adds listeners that walk ALL to supply attributes, spawn
 * placements, a data map type, spawn eggs and tab entries. of(type) lazily indexes ALL by entity
 * type for reverse lookup. raisedForm uses that index to choose which summoned form a body rises
 * as, and register hands it to Summons.
 */
package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.mob.BigFloppa;
import com.melnevex.adventure.creature.mob.Blobfish;
import com.melnevex.adventure.creature.mob.BoneHound;
import com.melnevex.adventure.creature.mob.Brimwarden;
import com.melnevex.adventure.creature.mob.CarrionWing;
import com.melnevex.adventure.creature.mob.Emberkin;
import com.melnevex.adventure.creature.mob.Gazelle;
import com.melnevex.adventure.creature.mob.HollowThrall;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.Lampwisp;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.creature.mob.Owl;
import com.melnevex.adventure.creature.mob.Seabunny;
import com.melnevex.adventure.creature.mob.Smiler;
import com.melnevex.adventure.creature.mob.Tallymite;
import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.Summons;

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

/**
 * Creatures that are not species: wild animals, summoned things and hostile mobs.
 *
 * <p>To add one: set it up in an {@link #define} line under the others; everything else
 * follows on its own.
 *
 * <p>Name, factory and kind are required; the rest is set through the builder. The behaviour
 * goes into the creature's own class, not here.
 *
 * <p>Attributes, spawn placement, eggs and the creative tab entries: this collects all of that
 * for every creature below, so there is nothing else to register.
 */
public final class Creatures {

    /**
     * Both registers are package-visible, and register attaches them to the mod bus.
     */
    static final DeferredRegister.Entities ENTITIES =
            DeferredRegister.createEntities("melnevex_adventure");
    static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_adventure");

    /**
     * Must stay declared above the creature constants: static initialisers run top to bottom, and
     * define would add to a null list if this came later.
     */
    private static final List<Creature<?>> ALL = new ArrayList<>();

    /**
     * No sounds call here, so whatever the builder does by default applies. The eye height of 0.9
     * sits just under the height argument of 1.
     */
    public static final Creature<BigFloppa> BIG_FLOPPA =
            define("big_floppa", BigFloppa::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.7f, 1).eyeHeight(0.9f)
                            .attributes(BigFloppa::createAttributes)

                    );
    public static final Creature<HoneyBadger> HONEY_BADGER =
            define("honey_badger", HoneyBadger::new, Creature.Kind.NEUTRAL,
                    c -> c.size(0.7f, 0.6f)
                            .attributes(HoneyBadger::createAttributes)
                            .sounds(CreatureSounds.mob("honey_badger", "grunt", "hurt", "death", 1)));
    /**
     * The only creature that sets its spawn category explicitly, to WATER_AMBIENT; all the others
     * keep the builder's default.
     */
    public static final Creature<Seabunny> SEABUNNY =
            define("seabunny", Seabunny::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.35f, 0.25f).movement(Creature.Movement.SWIM)
                            .category(MobCategory.WATER_AMBIENT)
                            .attributes(Seabunny::createAttributes)
                            .sounds(CreatureSounds.of(
                                    null, SoundEvents.TROPICAL_FISH_HURT,
                                    SoundEvents.TROPICAL_FISH_DEATH, 1.3f)));
    public static final Creature<Gazelle> GAZELLE =
            define("gazelle", Gazelle::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.6f, 1.3f)
                            .attributes(Gazelle::createAttributes)
                            .sounds(CreatureSounds.of(
                                    null, SoundEvents.GOAT_HURT,
                                    SoundEvents.GOAT_DEATH, 1.35f)));
    public static final Creature<LeopardSeal> LEOPARD_SEAL =
            define("leopard_seal", LeopardSeal::new, Creature.Kind.NEUTRAL,
                    c -> c.size(1.1f, 0.6f)
                            .movement(Creature.Movement.DIVE)
                            .attributes(LeopardSeal::createAttributes)
                            .sounds(CreatureSounds.mob(
                                    "leopard_seal", null, "hurt", "death", 1)));
    public static final Creature<Owl> OWL =
            define("owl", Owl::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.5f, 0.9f)
                            .movement(Creature.Movement.FLY)
                            .attributes(Owl::createAttributes)
                            .sounds(CreatureSounds.mob(
                                    "owl", "hoot", "screech", "death", 1)));
    public static final Creature<Meerkat> MEERKAT =
            define("meerkat", Meerkat::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.4f, 0.45f)
                            .attributes(Meerkat::createAttributes)
                            .sounds(CreatureSounds.mob(
                                    "meerkat", "chirp", "hurt", "death", 1)));
    public static final Creature<Blobfish> BLOBFISH =
            define("blobfish", Blobfish::new, Creature.Kind.PASSIVE,
                    c -> c.size(0.6f, 0.4f)
                            .movement(Creature.Movement.SWIM)
                            .attributes(Blobfish::createAttributes)
                            .sounds(CreatureSounds.of(
                                    null, SoundEvents.COD_HURT,
                                    SoundEvents.COD_DEATH, 0.8f)));

    /**
     * One of the three forms raisedForm returns: the form for upright bodies.
     */
    public static final Creature<HollowThrall> HOLLOW_THRALL =
            define("hollow_thrall", HollowThrall::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.6f, 1.95f)
                            .attributes(HollowThrall::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.ZOMBIE_AMBIENT,
                                    SoundEvents.ZOMBIE_HURT,
                                    SoundEvents.ZOMBIE_DEATH,
                                    0.8f)));
    /**
     * The fallback form in raisedForm, used for any body that is neither upright nor winged.
     */
    public static final Creature<BoneHound> BONE_HOUND =
            define("bone_hound", BoneHound::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.7f, 0.85f)
                            .attributes(BoneHound::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.SKELETON_AMBIENT,
                                    SoundEvents.SKELETON_HURT,
                                    SoundEvents.SKELETON_DEATH,
                                    1.3f)));

    /**
     * The form raisedForm returns for winged bodies that are not upright.
     */
    public static final Creature<CarrionWing> CARRION_WING =
            define("carrion_wing", CarrionWing::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.6f, 0.6f)
                            .movement(Creature.Movement.FLY)
                            .attributes(CarrionWing::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.PHANTOM_AMBIENT,
                                    SoundEvents.PHANTOM_HURT,
                                    SoundEvents.PHANTOM_DEATH,
                                    1.5f)));
    /**
     * type hands a tweak to the vanilla EntityType builder; fireImmune keeps the mob from taking
     * fire and lava damage.
     */
    public static final Creature<Emberkin> EMBERKIN =
            define("emberkin", Emberkin::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.6f, 1.1f)
                            .glow(Creature.Glow.PULSE)
                            .type(t -> t.fireImmune())
                            .attributes(Emberkin::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.FIRE_AMBIENT,
                                    SoundEvents.BLAZE_HURT,
                                    SoundEvents.FIRE_EXTINGUISH,
                                    1.3f)));
    public static final Creature<Brimwarden> BRIMWARDEN =
            define("brimwarden", Brimwarden::new, Creature.Kind.SUMMONED,
                    c -> c.size(1.3f, 2.6f)
                            .type(t -> t.fireImmune())
                            .attributes(Brimwarden::createAttributes)
                            .sounds(CreatureSounds.of(
                                    null, SoundEvents.IRON_GOLEM_HURT,
                                    SoundEvents.IRON_GOLEM_DEATH, 0.7f)));

    public static final Creature<Lampwisp> LAMPWISP =
            define("lampwisp", Lampwisp::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.4f, 0.5f)
                            .movement(Creature.Movement.FLY)
                            .glow(Creature.Glow.PULSE)
                            .attributes(Lampwisp::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.AMETHYST_BLOCK_CHIME,
                                    SoundEvents.AMETHYST_BLOCK_HIT,
                                    SoundEvents.AMETHYST_BLOCK_BREAK,
                                    1.4f)));

    public static final Creature<Tallymite> TALLYMITE =
            define("tallymite", Tallymite::new, Creature.Kind.SUMMONED,
                    c -> c.size(0.5f, 0.3f)
                            .attributes(Tallymite::createAttributes)
                            .sounds(CreatureSounds.of(
                                    SoundEvents.SILVERFISH_AMBIENT,
                                    SoundEvents.SILVERFISH_HURT,
                                    SoundEvents.SILVERFISH_DEATH,
                                    1.3f)));

    /**
     * The only HOSTILE creature. Its eye height of 2.2 is set explicitly, close to the top of its
     * 2.4 height argument.
     */
    public static final Creature<Smiler> SMILER =
            define("smiler", Smiler::new, Creature.Kind.HOSTILE,
                    c -> c.size(0.6f, 2.4f)
                            .eyeHeight(2.2f)
                            .attributes(Smiler::createAttributes)
                            .sounds(CreatureSounds.mob(
                                    "smiler", "giggle", "hiss", "death", 1)));

    /**
     * Builds a creature from its setup and adds it to the list of all creatures.
     */
    private static <T extends Mob> Creature<T> define(
            String id, EntityType.EntityFactory<T> entity, Creature.Kind kind, UnaryOperator<Creature.Builder<T>> configured) {
        // configured receives a fresh builder and must return a builder, which is then built.
        // Adding to ALL here fixes the order in which every listener below sees the creatures,
        // including the order of eggs in the creative tabs.
        Creature<T> creature = configured.apply(Creature.builder(id, entity, kind)).build();
        ALL.add(creature);
        return creature;
    }

    /**
     * Every defined creature. For lookups; the list this returns cannot be edited.
     */
    public static List<Creature<?>> all() {
        // A read-only view over ALL itself, not a snapshot.
        return Collections.unmodifiableList(ALL);
    }

    /**
     * Reverse index from entity type to creature; stays null until the first call to of.
     */
    private static Map<EntityType<?>, Creature<?>> byType;

    /**
     * The Creature defined for this entity type, or null if there is none.
     */
    @Nullable
    public static Creature<?> of(EntityType<?> type) {
        // Built once, on first use, from ALL. The constants fill ALL during class initialisation,
        // so the list is complete by then. An identity map fits because entity types are
        // singletons compared by reference; if two creatures ever shared a type, the later one in
        // ALL would win.
        if (byType == null) {
            IdentityHashMap<EntityType<?>, Creature<?>> map = new IdentityHashMap<>();
            for (Creature<?> creature : ALL) {
                map.put(creature.type(), creature);
            }
            byType = map;
        }
        return byType.get(type);
    }

    public static void register(IEventBus modBus) {
        // Called before either register is attached to the bus.
        CreatureItems.init();

        ENTITIES.register(modBus);
        ITEMS.register(modBus);

        modBus.addListener(Creatures::attributes);
        modBus.addListener(Creatures::spawnPlacements);
        modBus.addListener(Creatures::creative);
        modBus.addListener(Creatures::dataMaps);
        // Summons receives raisedForm as its callback for choosing the entity type a body rises
        // as.
        Summons.installForms(Creatures::raisedForm);
    }

    /**
     * What a body rises as, by its shape: an upright one (twice as tall as wide) as a hollow thrall,
     * a winged one as a carrion wing, any other as a bone hound.
     */
    private static EntityType<?> raisedForm(EntityType<?> body) {
        // The upright test comes first and takes priority over being winged. Example: a body 0.6
        // wide and 1.95 tall passes, since 1.95 >= 1.2, and rises as a hollow thrall. A body 0.5
        // wide and 0.9 tall fails, since 0.9 < 1.0, and falls through to the winged check.
        if (body.getHeight() >= 2 * body.getWidth()) return HOLLOW_THRALL.type();
        Creature<?> own = of(body);
        // For this mod's own creatures, only the FLY movement counts as winged. For any other
        // entity type, the AMBIENT spawn category is used instead, so a vanilla bat rises as a
        // carrion wing.
        boolean winged = own != null ? own.movement() == Creature.Movement.FLY : body.getCategory() == MobCategory.AMBIENT;
        return winged ? CARRION_WING.type() : BONE_HOUND.type();
    }

    private static void dataMaps(RegisterDataMapTypesEvent event) {
        // Registers the SpawnConditions data map type.
        event.register(SpawnConditions.TYPE);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (Creature<?> creature : ALL) {
            // Each creature supplies its own attribute builder, which may get the water-speed
            // entry before being built.
            AttributeSupplier.Builder stats = creature.attributes();

            // crawling creatures move through water at full speed
            if (creature.movement() == Creature.Movement.CRAWL) {
                stats.add(Attributes.WATER_MOVEMENT_EFFICIENCY, 1.0D);
            }
            // Built only after the crawl tweak so the added attribute is included in what the
            // event stores for this type.
            event.put(creature.type(), stats.build());
        }
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        for (Creature<?> creature : ALL) {
            // Goes through the generic helper because the wildcard Creature<?> cannot link its
            // type, placement and spawn rule to one T on its own.
            placement(event, creature);
        }
    }

    /**
     * Binding T makes the EntityType<T> and the spawn rule for T agree, as the event's register
     * method requires. REPLACE overrides any placement registered earlier for the same type.
     */
    private static <T extends Mob> void placement(RegisterSpawnPlacementsEvent event, Creature<T> creature) {
        event.register(
                creature.type(),
                creature.placement(),
                creature.heightmap(),
                creature.spawnRule(),
                RegisterSpawnPlacementsEvent.Operation.REPLACE
        );
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // eggs and items go into both the creatures tab and vanilla's spawn eggs tab
        boolean drafting = event.getTabKey() == CoreCreativeTabs.CREATURES.getKey();
        boolean vanillaTab = event.getTabKey() == CreativeModeTabs.SPAWN_EGGS;
        if (drafting || vanillaTab) {
            for (Creature<?> creature : ALL) {
                // Eggs go in first, in ALL order; the extra creature items follow. The same
                // entries go into both tabs.
                event.accept(creature.egg());
            }
            for (DeferredItem<? extends Item> item : CreatureItems.all()) {
                event.accept(item.get());
            }
        }
    }

    /**
     * Static-only registry holder; never instantiated.
     */
    private Creatures() {
    }
}
