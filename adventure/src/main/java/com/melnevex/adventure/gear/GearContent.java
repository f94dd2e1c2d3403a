/*
 * Declares the mod's gear items, the gear and backpack menus and the inlay data component as
 * deferred registrations, and attaches them to the mod and game event buses. Each item constant
 * goes through one of the private helpers below, which cap the stack at one and choose rarity from
 * the legendary flag or the tier-1 path. Static fields initialise in source order, so the
 * registers are built before any item field calls into them. register() must run from mod setup;
 * all() combines the first set with the ring lines and feeds the creative-tab listener.
 */
package com.melnevex.adventure.gear;

import static com.melnevex.adventure.gear.GearItem.base;
import static com.melnevex.adventure.gear.GearItem.flat;
import static com.melnevex.adventure.gear.GearItem.total;

import com.melnevex.adventure.gear.GearItem.Kind;
import com.melnevex.adventure.gear.GearItem.Power;
import com.melnevex.adventure.pack.PackMenu;
import com.melnevex.core.CoreCreativeTabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry home for the gear: items, menus and data components.
 */
public final class GearContent {

    /**
     * Must stay above every item field: the helpers call ITEMS.registerItem while the class
     * initialises, and a field declared earlier would see ITEMS still null.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("melnevex_adventure");

    /**
     * Menus for the gear screen and the backpack (see {@link GearMenu}, {@link PackMenu}).
     */
    public static final DeferredRegister<net.minecraft.world.inventory.MenuType<?>> MENUS =
        DeferredRegister.create(net.minecraft.core.registries.Registries.MENU, "melnevex_adventure");

    /**
     * Data components carried by gear items.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
        DeferredRegister.createDataComponents(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE,
            "melnevex_adventure");

    /**
     * Inlay data on gear items; see {@link Inlay}.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
        net.minecraft.core.component.DataComponentType<?>,
        net.minecraft.core.component.DataComponentType<Inlay>> INLAY =
        COMPONENTS.registerComponentType("inlay",
            b -> b.persistent(Inlay.CODEC).networkSynchronized(Inlay.STREAM_CODEC));

    /**
     * Plain rings use ring() with legendary false, so gear() gives them UNCOMMON rarity; each
     * bonus takes its attribute as a supplier, so the attribute is only read when the supplier is
     * called.
     */
    public static final DeferredItem<GearItem> COPPER_RING = ring("copper_ring", false, Power.NONE,
        flat(() -> Attributes.ARMOR, 1.0, "armor"));

    public static final DeferredItem<GearItem> IRON_RING = ring("iron_ring", false, Power.NONE,
        flat(() -> Attributes.MAX_HEALTH, 2.0, "max_health"));

    /**
     * A ring may list any number of bonuses through the varargs; here one targets a vanilla
     * attribute and one a custom attribute supplied by GearItem.tuft().
     */
    public static final DeferredItem<GearItem> GOLD_RING = ring("gold_ring", false, Power.NONE,
        flat(() -> Attributes.LUCK, 0.5, "luck"),
        flat(GearItem.tuft(), 5.0, "max_tuft"));

    /**
     * tier1() registers a RING with tier 1 and fixed UNCOMMON rarity, and has no legendary
     * parameter, so no tier-1 ring can be legendary.
     */
    public static final DeferredItem<GearItem> RING_OF_VITALITY = tier1("ring_of_vitality", Power.NONE,
        flat(() -> Attributes.MAX_HEALTH, 4.0, "max_health"));

    public static final DeferredItem<GearItem> RING_OF_MIGHT = tier1("ring_of_might", Power.NONE,
        total(() -> Attributes.ATTACK_DAMAGE, 0.05, "attack_damage"));

    public static final DeferredItem<GearItem> RING_OF_SWIFTNESS = tier1("ring_of_swiftness", Power.NONE,
        base(() -> Attributes.MOVEMENT_SPEED, 0.04, "movement_speed"));

    public static final DeferredItem<GearItem> RING_OF_FOCUS = tier1("ring_of_focus", Power.NONE,
        flat(GearItem.tuft(), 20.0, "max_tuft"),
        flat(GearItem.tuftRegen(), 0.3, "tuft_regen"));

    public static final DeferredItem<GearItem> RING_OF_WARDING = tier1("ring_of_warding", Power.NONE,
        flat(() -> Attributes.ARMOR_TOUGHNESS, 1.0, "armor_toughness"),
        flat(() -> Attributes.ARMOR, 0.5, "armor"));

    public static final DeferredItem<GearItem> RING_OF_PRECISION = tier1("ring_of_precision", Power.NONE,
        flat(GearItem.crit(), 0.03, "crit_chance"),
        flat(GearItem.critDamage(), 0.10, "crit_damage"));

    public static final DeferredItem<GearItem> BONE_RING = ring("bone_ring", false, Power.NONE,
        flat(GearItem.crit(), 0.02, "crit_chance"),
        total(() -> Attributes.ATTACK_DAMAGE, 0.03, "attack_damage"));

    public static final DeferredItem<GearItem> FLINT_RING = ring("flint_ring", false, Power.NONE,
        flat(GearItem.crit(), 0.03, "crit_chance"));

    public static final DeferredItem<GearItem> AMETHYST_RING = ring("amethyst_ring", false, Power.NONE,
        flat(GearItem.tuft(), 10.0, "max_tuft"));

    public static final DeferredItem<GearItem> FEATHERFALL_RING = tier1("featherfall_ring", Power.NONE,
        flat(() -> Attributes.SAFE_FALL_DISTANCE, 4.0, "safe_fall"));

    /**
     * Tier-1 rings can still carry a power; the negative amount lowers burning time instead of
     * raising it.
     */
    public static final DeferredItem<GearItem> RING_OF_EMBERS = tier1("ring_of_embers", Power.PHOENIX,
        base(() -> Attributes.BURNING_TIME, -0.25, "burn_time"));

    public static final DeferredItem<GearItem> RING_OF_REACH = ring("ring_of_reach", false, Power.NONE,
        flat(() -> Attributes.BLOCK_INTERACTION_RANGE, 0.5, "reach"),
        flat(() -> Attributes.ENTITY_INTERACTION_RANGE, 0.5, "entity_reach"));

    /**
     * Legendary true makes gear() choose EPIC rarity; this item must also be listed in
     * legendaries(), which is kept by hand.
     */
    public static final DeferredItem<GearItem> RAMS_HORN_BAND = ring("rams_horn_band", true, Power.NONE,
        flat(() -> Attributes.JUMP_STRENGTH, 0.15, "jump_strength"),
        flat(() -> Attributes.SAFE_FALL_DISTANCE, 6.0, "safe_fall"),
        flat(() -> Attributes.ATTACK_KNOCKBACK, 1.0, "attack_knockback"));

    /**
     * Bonus amounts may be negative: this ring trades 2 max health for lifesteal.
     */
    public static final DeferredItem<GearItem> VAMPIRES_SIGNET = ring("vampires_signet", true, Power.NONE,
        flat(GearItem.lifesteal(), 0.06, "lifesteal"),
        flat(() -> Attributes.MAX_HEALTH, -2.0, "max_health"));

    public static final DeferredItem<GearItem> BAND_OF_THE_TIDE = ring("band_of_the_tide", true, Power.TIDE,
        flat(() -> Attributes.WATER_MOVEMENT_EFFICIENCY, 0.5, "water_movement"),
        flat(() -> Attributes.OXYGEN_BONUS, 4.0, "oxygen"));

    public static final DeferredItem<GearItem> WORLDBREAKER = ring("worldbreaker", true, Power.NONE,
        base(() -> Attributes.BLOCK_BREAK_SPEED, 0.40, "break_speed"),
        flat(() -> Attributes.BLOCK_INTERACTION_RANGE, 1.0, "reach"));

    public static final DeferredItem<GearItem> ECHO_LOOP = ring("echo_loop", true, Power.NONE,
        base(GearItem.spellPower(), 0.25, "spell_power"),
        flat(GearItem.tuft(), 30.0, "max_tuft"));

    /**
     * A legendary whose power does the main work, with a single regen bonus.
     */
    public static final DeferredItem<GearItem> OUROBOROS_BAND = ring("ouroboros_band", true, Power.OUROBOROS,
        flat(GearItem.tuftRegen(), 1.0, "tuft_regen"));

    /**
     * Amulets and belts go straight through gear() with an explicit kind rather than through
     * ring().
     */
    public static final DeferredItem<GearItem> AMULET_OF_TUFT = gear("amulet_of_tuft", Kind.AMULET, false, Power.NONE,
        flat(GearItem.tuft(), 40.0, "max_tuft"),
        flat(GearItem.tuftRegen(), 1.0, "tuft_regen"));

    public static final DeferredItem<GearItem> AMULET_OF_VIGOR = gear("amulet_of_vigor", Kind.AMULET, false, Power.NONE,
        flat(() -> Attributes.MAX_HEALTH, 6.0, "max_health"));

    /**
     * The only legendary amulet; it appears in legendaries() like the legendary rings.
     */
    public static final DeferredItem<GearItem> HEART_OF_THE_MOUNTAIN = gear("heart_of_the_mountain", Kind.AMULET, true, Power.WARDING_LIGHT,
        flat(() -> Attributes.ARMOR, 4.0, "armor"),
        flat(() -> Attributes.ARMOR_TOUGHNESS, 2.0, "armor_toughness"),
        flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.5, "knockback_resistance"));

    public static final DeferredItem<GearItem> TRAVELERS_BELT = gear("travelers_belt", Kind.BELT, false, Power.NONE,
        base(() -> Attributes.MOVEMENT_SPEED, 0.08, "movement_speed"));

    public static final DeferredItem<GearItem> MINERS_BELT = gear("miners_belt", Kind.BELT, false, Power.NONE,
        base(() -> Attributes.BLOCK_BREAK_SPEED, 0.25, "break_speed"));

    public static final DeferredItem<GearItem> WARRIORS_BELT = gear("warriors_belt", Kind.BELT, false, Power.NONE,
        total(() -> Attributes.ATTACK_DAMAGE, 0.06, "attack_damage"),
        flat(GearItem.crit(), 0.02, "crit_chance"));

    public static final DeferredItem<GearItem> TOOTH_NECKLACE = gear("tooth_necklace", Kind.AMULET, false, Power.NONE,
        flat(() -> Attributes.ATTACK_DAMAGE, 1.0, "attack_damage"));

    public static final DeferredItem<GearItem> AMULET_OF_WARDING = gear("amulet_of_warding", Kind.AMULET, false, Power.NONE,
        flat(() -> Attributes.ARMOR_TOUGHNESS, 2.0, "armor_toughness"));

    public static final DeferredItem<GearItem> PILGRIMS_PENDANT = gear("pilgrims_pendant", Kind.AMULET, false, Power.NONE,
        flat(() -> Attributes.STEP_HEIGHT, 0.5, "step_height"),
        base(() -> Attributes.MOVEMENT_SPEED, 0.05, "movement_speed"));

    /**
     * The pet collar; see {@link PetCollarItem}.
     */
    public static final DeferredItem<PetCollarItem> PET_COLLAR = ITEMS.registerItem(
        "pet_collar", PetCollarItem::new,
        () -> new Item.Properties().stacksTo(1));

    /**
     * Belts follow the same pattern as amulets: kind BELT, not legendary, so UNCOMMON rarity.
     */
    public static final DeferredItem<GearItem> ROPE_BELT = gear("rope_belt", Kind.BELT, false, Power.NONE,
        flat(() -> Attributes.SAFE_FALL_DISTANCE, 4.0, "safe_fall"),
        flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.1, "knockback_resistance"));

    /**
     * Three bonuses mixing flat and base forms on the tuft and spell-power attributes.
     */
    public static final DeferredItem<GearItem> CASTERS_SASH = gear("casters_sash", Kind.BELT, false, Power.NONE,
        flat(GearItem.tuft(), 15.0, "max_tuft"),
        flat(GearItem.tuftRegen(), 0.5, "tuft_regen"),
        base(GearItem.spellPower(), 0.05, "spell_power"));

    /**
     * The legendary gear items.
     */
    public static List<DeferredItem<GearItem>> legendaries() {
        // Hand-kept list that matches the seven items registered with legendary true; a new
        // legendary item is not picked up here unless added.
        return List.of(RAMS_HORN_BAND, VAMPIRES_SIGNET, BAND_OF_THE_TIDE, WORLDBREAKER,
            ECHO_LOOP, OUROBOROS_BAND, HEART_OF_THE_MOUNTAIN);
    }

    /**
     * Backpacks in three sizes (see {@link BackpackItem}).
     */
    public static final DeferredItem<BackpackItem> LEATHER_BACKPACK = backpack("leather_backpack", 9, Rarity.COMMON);
    /**
     * Slot counts step by nine: 9, 18, 27, with rarity rising COMMON, UNCOMMON, RARE.
     */
    public static final DeferredItem<BackpackItem> IRON_BACKPACK = backpack("iron_backpack", 18, Rarity.UNCOMMON);
    public static final DeferredItem<BackpackItem> DIAMOND_BACKPACK = backpack("diamond_backpack", 27, Rarity.RARE);

    public static List<DeferredItem<BackpackItem>> backpacks() {
        // Only the three backpacks; the same three also sit at the end of firstSet().
        return List.of(LEATHER_BACKPACK, IRON_BACKPACK, DIAMOND_BACKPACK);
    }

    /**
     * Every gear item: the first set plus the ring lines (see {@link RingLines}).
     */
    public static List<DeferredItem<? extends GearItem>> all() {
        // Copied into an ArrayList because List.of returns an immutable list, so addAll on it
        // would throw.
        List<DeferredItem<? extends GearItem>> out = new ArrayList<>(firstSet());
        // Ring-line items follow the first set, so they also come after it in the creative tab.
        out.addAll(RingLines.all());
        return out;
    }

    private static List<DeferredItem<? extends GearItem>> firstSet() {
        // Lists every item field declared in this class exactly once, the pet collar and backpacks
        // included; list order sets creative-tab order, and a new item field shows in the tab only
        // if added here.
        return List.of(COPPER_RING, IRON_RING, GOLD_RING, RING_OF_VITALITY, RING_OF_MIGHT,
            RING_OF_SWIFTNESS, RING_OF_FOCUS, RING_OF_WARDING, RING_OF_PRECISION, RAMS_HORN_BAND, VAMPIRES_SIGNET,
            BAND_OF_THE_TIDE, WORLDBREAKER, ECHO_LOOP, OUROBOROS_BAND, AMULET_OF_TUFT, AMULET_OF_VIGOR,
            HEART_OF_THE_MOUNTAIN, TRAVELERS_BELT, MINERS_BELT, WARRIORS_BELT,
            BONE_RING, FLINT_RING, AMETHYST_RING, FEATHERFALL_RING, RING_OF_EMBERS, RING_OF_REACH,
            TOOTH_NECKLACE, AMULET_OF_WARDING, PILGRIMS_PENDANT,
            PET_COLLAR, ROPE_BELT, CASTERS_SASH,
            LEATHER_BACKPACK, IRON_BACKPACK, DIAMOND_BACKPACK);
    }

    /**
     * The gear menu is built from the window id and player inventory only; the extra buffer
     * argument is ignored.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
        net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<GearMenu>> GEAR_MENU =
        MENUS.register("gear", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension
            .create((id, inv, buf) -> new GearMenu(id, inv)));

    /**
     * Same form for the backpack menu; PackMenu gets no data from the buffer either.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<
        net.minecraft.world.inventory.MenuType<?>, net.minecraft.world.inventory.MenuType<PackMenu>> PACK_MENU =
        MENUS.register("pack", () -> net.neoforged.neoforge.common.extensions.IMenuTypeExtension
            .create((id, inv, buf) -> new PackMenu(id, inv)));

    private static DeferredItem<BackpackItem> backpack(String id, int slots, Rarity rarity) {
        // Backpacks share the one-per-stack rule with gear, but rarity comes from the caller
        // instead of a legendary flag.
        return ITEMS.registerItem(id, p -> new BackpackItem(slots, p),
            () -> new Item.Properties().stacksTo(1).rarity(rarity));
    }

    /**
     * Tier-1 rings are always uncommon.
     */
    private static DeferredItem<GearItem> tier1(String id, Power power,
                                                GearItem.Bonus... bonuses) {
        // Differs from gear() by passing 1 as the extra constructor argument for the tier, and by
        // always using UNCOMMON.
        return ITEMS.registerItem(id, p -> new GearItem(Kind.RING, List.of(bonuses), false, power, 1, p),
            () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    private static DeferredItem<GearItem> ring(String id, boolean legendary, Power power,
                                               GearItem.Bonus... bonuses) {
        // Thin wrapper that fixes the kind to RING.
        return gear(id, Kind.RING, legendary, power, bonuses);
    }

    private static DeferredItem<GearItem> gear(String id, Kind kind, boolean legendary, Power power,
                                               GearItem.Bonus... bonuses) {
        // Example: gear("warriors_belt", BELT, false, ...) gives a one-per-stack UNCOMMON item;
        // the same call with legendary true would give EPIC.
        return ITEMS.registerItem(id,
            p -> new GearItem(kind, List.of(bonuses), legendary, power, p),
            () -> new Item.Properties().stacksTo(1)
                .rarity(legendary ? Rarity.EPIC : Rarity.UNCOMMON));
    }

    public static void register(IEventBus modBus) {
        // Runs first, before the item register is attached to the bus.
        RingLines.load();
        // Each deferred register must be attached to the mod bus to be filled when the game's
        // registries are built.
        ITEMS.register(modBus);
        MENUS.register(modBus);
        // Called after items and menus are attached, before the components register.
        GearPowers.register();
        COMPONENTS.register(modBus);
        // The creative-tab event is a mod-bus event, so this listener goes on modBus, not the game
        // bus.
        modBus.addListener(GearContent::creative);
        // Anvil and name-tag events are game events, so these listeners go on NeoForge.EVENT_BUS.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(Inlays::onAnvil);
        // Pet collar hooks (see PetCollar), on the game bus.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PetCollar::onAnvil);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(PetCollar::onNameTag);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab but the core TOOLS tab returns here, so gear is added to that one tab only.
        if (event.getTabKey() != CoreCreativeTabs.TOOLS.getKey()) {
            return;
        }
        // all() builds a fresh list each call, so the ring lines are included as they stand when
        // the tab is filled.
        for (DeferredItem<? extends GearItem> item : all()) {
            // get() resolves the registered item, which is only valid once registration has
            // finished.
            event.accept(item.get());
        }
    }

    /**
     * Static holder only; never instantiated.
     */
    private GearContent() {
    }
}
