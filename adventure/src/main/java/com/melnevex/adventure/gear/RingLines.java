/*
 * Declares tiered ring items, queues each on GearContent.ITEMS, and groups them into named upgrade
 * lines. Every field goes through ring(), which picks a rarity from the tier and builds a GearItem
 * of kind RING with one power and its bonuses; the fields are set when the class initializes,
 * which load() is there to trigger. all() returns the 40 rings declared here, and lines() arranges
 * them, together with five lower-tier rings held in GearContent, into 16 Line records of three
 * tiers each.
 */
package com.melnevex.adventure.gear;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Tiered ring families: the rings registered here and the upgrade lines they form.
 */
public final class RingLines {
    /**
     * A ring family; its tiers are listed lowest first.
     */
    public record Line(String id, List<Supplier<? extends Item>> tiers) {
    }

    // -- Vitality --------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_VITALITY = ring("greater_ring_of_vitality", 2, GearItem.Power.NONE, GearItem.flat(() -> Attributes.MAX_HEALTH, 8.0, "max_health"));
    /**
     * Vitality declares only tiers 2 and 3 here, giving RARE and EPIC; its tier-1 ring is
     * GearContent.RING_OF_VITALITY, which lines() puts in front of these two.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_VITALITY = ring("grand_ring_of_vitality", 3, GearItem.Power.NONE, GearItem.flat(() -> Attributes.MAX_HEALTH, 12.0, "max_health"));

    // -- Might -----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_MIGHT = ring("greater_ring_of_might", 2, GearItem.Power.NONE, GearItem.total(() -> Attributes.ATTACK_DAMAGE, 0.09, "attack_damage"));
    /**
     * The grand tier adds a second bonus, knockback, on top of the larger damage bonus, so the
     * number of bonuses can differ between tiers of one line; ring() accepts any count through its
     * varargs.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_MIGHT = ring("grand_ring_of_might", 3, GearItem.Power.NONE, GearItem.total(() -> Attributes.ATTACK_DAMAGE, 0.14, "attack_damage"), GearItem.flat(() -> Attributes.ATTACK_KNOCKBACK, 0.5, "attack_knockback"));

    // -- Swiftness -------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_SWIFTNESS = ring("greater_ring_of_swiftness", 2, GearItem.Power.NONE, GearItem.base(() -> Attributes.MOVEMENT_SPEED, 0.07, "movement_speed"));
    /**
     * Grand Swiftness keeps the movement-speed bonus and adds step height as a second, flat bonus.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_SWIFTNESS = ring("grand_ring_of_swiftness", 3, GearItem.Power.NONE, GearItem.base(() -> Attributes.MOVEMENT_SPEED, 0.10, "movement_speed"), GearItem.flat(() -> Attributes.STEP_HEIGHT, 0.5, "step_height"));

    // -- Focus -----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_FOCUS = ring("greater_ring_of_focus", 2, GearItem.Power.NONE, GearItem.flat(GearItem.tuft(), 35.0, "max_tuft"), GearItem.flat(GearItem.tuftRegen(), 0.6, "tuft_regen"));
    /**
     * Focus bonuses target attributes reached through GearItem's own suppliers rather than vanilla
     * Attributes lambdas; the grand tier carries three bonuses, the most of any ring declared
     * here.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_FOCUS = ring("grand_ring_of_focus", 3, GearItem.Power.NONE, GearItem.flat(GearItem.tuft(), 50.0, "max_tuft"), GearItem.flat(GearItem.tuftRegen(), 1.0, "tuft_regen"), GearItem.base(GearItem.spellPower(), 0.05, "spell_power"));

    // -- Warding ---------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_WARDING = ring("greater_ring_of_warding", 2, GearItem.Power.NONE, GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 2.0, "armor_toughness"), GearItem.flat(() -> Attributes.ARMOR, 1.0, "armor"));
    /**
     * Both warding tiers carry the same two attributes, toughness first and armor second, only
     * with larger amounts.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_WARDING = ring("grand_ring_of_warding", 3, GearItem.Power.NONE, GearItem.flat(() -> Attributes.ARMOR_TOUGHNESS, 3.0, "armor_toughness"), GearItem.flat(() -> Attributes.ARMOR, 1.5, "armor"));

    // -- Precision -------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GREATER_RING_OF_PRECISION = ring("greater_ring_of_precision", 2, GearItem.Power.NONE, GearItem.flat(GearItem.crit(), 0.05, "crit_chance"), GearItem.flat(GearItem.critDamage(), 0.18, "crit_damage"));
    /**
     * Precision bonuses also use GearItem suppliers; chance and damage both rise from the greater
     * to the grand tier.
     */
    public static final DeferredItem<GearItem> GRAND_RING_OF_PRECISION = ring("grand_ring_of_precision", 3, GearItem.Power.NONE, GearItem.flat(GearItem.crit(), 0.08, "crit_chance"), GearItem.flat(GearItem.critDamage(), 0.25, "crit_damage"));

    // -- Lodestone -------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> LODESTONE_RING = ring("lodestone_ring", 1, GearItem.Power.MAGNET, GearItem.flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.05, "knockback_resistance"));
    /**
     * Lodestone is one of the families whose three tiers all live in this class; every tier shares
     * Power.MAGNET, and the bonus steps 0.05, 0.10, 0.15 with the tier.
     */
    public static final DeferredItem<GearItem> LODESTONE_BAND = ring("lodestone_band", 2, GearItem.Power.MAGNET, GearItem.flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.10, "knockback_resistance"));
    /**
     * Tier 3 makes this ring EPIC through the rarity rule in ring().
     */
    public static final DeferredItem<GearItem> LODESTAR_SIGNET = ring("lodestar_signet", 3, GearItem.Power.MAGNET, GearItem.flat(() -> Attributes.KNOCKBACK_RESISTANCE, 0.15, "knockback_resistance"));

    // -- Tinker ----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> TINKERS_RING = ring("tinkers_ring", 1, GearItem.Power.MENDING, GearItem.base(() -> Attributes.BLOCK_BREAK_SPEED, 0.05, "break_speed"));
    /**
     * Tinker tiers share Power.MENDING and use base() on block break speed, stepping 0.05, 0.10,
     * 0.15.
     */
    public static final DeferredItem<GearItem> ARTIFICERS_RING = ring("artificers_ring", 2, GearItem.Power.MENDING, GearItem.base(() -> Attributes.BLOCK_BREAK_SPEED, 0.10, "break_speed"));
    /**
     * The third tier of the tinker line; lines() lists these three in this order.
     */
    public static final DeferredItem<GearItem> MASTER_ARTIFICERS_SEAL = ring("master_artificers_seal", 3, GearItem.Power.MENDING, GearItem.base(() -> Attributes.BLOCK_BREAK_SPEED, 0.15, "break_speed"));

    // -- Hearth ----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> HEARTH_RING = ring("hearth_ring", 1, GearItem.Power.SATIETY, GearItem.flat(() -> Attributes.MAX_HEALTH, 1.0, "max_health"));
    /**
     * Hearth tiers share Power.SATIETY and add a small flat health bonus of 1.0, 2.0 and 3.0.
     */
    public static final DeferredItem<GearItem> HARVEST_RING = ring("harvest_ring", 2, GearItem.Power.SATIETY, GearItem.flat(() -> Attributes.MAX_HEALTH, 2.0, "max_health"));
    /**
     * Tier 3, so EPIC, with the largest health bonus of the hearth line.
     */
    public static final DeferredItem<GearItem> RING_OF_PLENTY = ring("ring_of_plenty", 3, GearItem.Power.SATIETY, GearItem.flat(() -> Attributes.MAX_HEALTH, 3.0, "max_health"));

    // -- Briar -----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> BRIAR_RING = ring("briar_ring", 1, GearItem.Power.THORNS, GearItem.flat(() -> Attributes.ARMOR, 0.5, "armor"));
    /**
     * Briar tiers share Power.THORNS and add flat armor in half-point steps: 0.5, 1.0, 1.5.
     */
    public static final DeferredItem<GearItem> BRAMBLE_BAND = ring("bramble_band", 2, GearItem.Power.THORNS, GearItem.flat(() -> Attributes.ARMOR, 1.0, "armor"));
    public static final DeferredItem<GearItem> THORNHEART_SIGNET = ring("thornheart_signet", 3, GearItem.Power.THORNS, GearItem.flat(() -> Attributes.ARMOR, 1.5, "armor"));

    // -- Ember -----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> KINDLED_BAND = ring("kindled_band", 2, GearItem.Power.PHOENIX, GearItem.base(() -> Attributes.BURNING_TIME, -0.40, "burn_time"));
    /**
     * Ember bonuses are negative amounts, -0.40 and -0.60; the line's tier-1 ring is
     * GearContent.RING_OF_EMBERS, so only tiers 2 and 3 are declared here.
     */
    public static final DeferredItem<GearItem> PHOENIX_BAND = ring("phoenix_band", 3, GearItem.Power.PHOENIX, GearItem.base(() -> Attributes.BURNING_TIME, -0.60, "burn_time"));

    // -- Delver ----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> DELVERS_RING = ring("delvers_ring", 1, GearItem.Power.DELVER, GearItem.flat(() -> Attributes.MINING_EFFICIENCY, 1.0, "mining_efficiency"));
    /**
     * Delver tiers share Power.DELVER and add flat mining efficiency of 1.0, 2.0 and 3.0.
     */
    public static final DeferredItem<GearItem> DEEPDELVERS_BAND = ring("deepdelvers_band", 2, GearItem.Power.DELVER, GearItem.flat(() -> Attributes.MINING_EFFICIENCY, 2.0, "mining_efficiency"));
    public static final DeferredItem<GearItem> DEEPKINGS_SIGNET = ring("deepkings_signet", 3, GearItem.Power.DELVER, GearItem.flat(() -> Attributes.MINING_EFFICIENCY, 3.0, "mining_efficiency"));

    // -- Gull ------------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> GULLS_RING = ring("gulls_ring", 2, GearItem.Power.GULL, GearItem.flat(() -> Attributes.SAFE_FALL_DISTANCE, 6.0, "safe_fall"));
    /**
     * Gull's tier-1 ring is GearContent.FEATHERFALL_RING; the top tier here adds jump strength
     * alongside a larger safe fall distance.
     */
    public static final DeferredItem<GearItem> STORMCROW_BAND = ring("stormcrow_band", 3, GearItem.Power.GULL, GearItem.flat(() -> Attributes.SAFE_FALL_DISTANCE, 10.0, "safe_fall"), GearItem.flat(() -> Attributes.JUMP_STRENGTH, 0.1, "jump_strength"));

    // -- Scholar ---------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> SCHOLARS_RING = ring("scholars_ring", 1, GearItem.Power.SCHOLAR, GearItem.flat(GearItem.tuft(), 5.0, "max_tuft"));
    /**
     * Scholar tiers share Power.SCHOLAR and add the same GearItem.tuft() attribute as Focus, in
     * steps of 5.0.
     */
    public static final DeferredItem<GearItem> SAGES_RING = ring("sages_ring", 2, GearItem.Power.SCHOLAR, GearItem.flat(GearItem.tuft(), 10.0, "max_tuft"));
    public static final DeferredItem<GearItem> LOREMASTERS_SIGNET = ring("loremasters_signet", 3, GearItem.Power.SCHOLAR, GearItem.flat(GearItem.tuft(), 15.0, "max_tuft"));

    // -- Verdant ---------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> SPROUT_RING = ring("sprout_ring", 1, GearItem.Power.VERDANT, GearItem.flat(() -> Attributes.LUCK, 0.25, "luck"));
    /**
     * Verdant luck doubles from tier to tier: 0.25, 0.50, 1.00.
     */
    public static final DeferredItem<GearItem> VERDANT_BAND = ring("verdant_band", 2, GearItem.Power.VERDANT, GearItem.flat(() -> Attributes.LUCK, 0.50, "luck"));
    public static final DeferredItem<GearItem> GREENHEART_SIGNET = ring("greenheart_signet", 3, GearItem.Power.VERDANT, GearItem.flat(() -> Attributes.LUCK, 1.00, "luck"));

    // -- Siphon ----------------------------------------------------------------------------------
    public static final DeferredItem<GearItem> SIPHON_RING = ring("siphon_ring", 1, GearItem.Power.SIPHON, GearItem.base(GearItem.spellPower(), 0.03, "spell_power"));
    /**
     * Siphon tiers share Power.SIPHON and use base() on the spell power supplier, stepping 0.03,
     * 0.06, 0.10.
     */
    public static final DeferredItem<GearItem> SOULSIPPER_BAND = ring("soulsipper_band", 2, GearItem.Power.SIPHON, GearItem.base(GearItem.spellPower(), 0.06, "spell_power"));
    public static final DeferredItem<GearItem> TUFTDRINKER_SIGNET = ring("tuftdrinker_signet", 3, GearItem.Power.SIPHON, GearItem.base(GearItem.spellPower(), 0.10, "spell_power"));

    /**
     * Lists every ring declared in this class, 40 in all, family by family in declaration order;
     * the GearContent rings used as first tiers in lines() are not included. A ring added above
     * but left out here is also absent from whatever iterates this list.
     */
    public static List<DeferredItem<GearItem>> all() {
        // List.of builds a new unmodifiable list on each call, so callers cannot add or remove
        // rings through it.
        return List.of(
                GREATER_RING_OF_VITALITY, GRAND_RING_OF_VITALITY, GREATER_RING_OF_MIGHT,
                GRAND_RING_OF_MIGHT, GREATER_RING_OF_SWIFTNESS, GRAND_RING_OF_SWIFTNESS, GREATER_RING_OF_FOCUS,
                GRAND_RING_OF_FOCUS, GREATER_RING_OF_WARDING, GRAND_RING_OF_WARDING,
                GREATER_RING_OF_PRECISION, GRAND_RING_OF_PRECISION, LODESTONE_RING, LODESTONE_BAND,
                LODESTAR_SIGNET, TINKERS_RING, ARTIFICERS_RING, MASTER_ARTIFICERS_SEAL,
                HEARTH_RING, HARVEST_RING, RING_OF_PLENTY, BRIAR_RING, BRAMBLE_BAND,
                THORNHEART_SIGNET, KINDLED_BAND, PHOENIX_BAND, DELVERS_RING, DEEPDELVERS_BAND,
                DEEPKINGS_SIGNET, GULLS_RING, STORMCROW_BAND, SCHOLARS_RING, SAGES_RING,
                LOREMASTERS_SIGNET, SPROUT_RING, VERDANT_BAND, GREENHEART_SIGNET,
                SIPHON_RING, SOULSIPPER_BAND, TUFTDRINKER_SIGNET);
    }

    /**
     * Returns 16 lines, each with exactly three tiers where index 0 is the lowest; every ring from
     * all() appears in exactly one line.
     */
    public static List<Line> lines() {
        // Five lines start with a GearContent ring: vitality, might, swiftness, focus and warding,
        // precision, ember and gull take their first tier from there, the others use three rings
        // from this class.
        return List.of(
                // Where a base ring exists in GearContent, it is the first tier of its line.
                line("vitality", GearContent.RING_OF_VITALITY, GREATER_RING_OF_VITALITY, GRAND_RING_OF_VITALITY),
                line("might", GearContent.RING_OF_MIGHT, GREATER_RING_OF_MIGHT, GRAND_RING_OF_MIGHT),
                line("swiftness", GearContent.RING_OF_SWIFTNESS, GREATER_RING_OF_SWIFTNESS, GRAND_RING_OF_SWIFTNESS),
                line("focus", GearContent.RING_OF_FOCUS, GREATER_RING_OF_FOCUS, GRAND_RING_OF_FOCUS),
                line("warding", GearContent.RING_OF_WARDING, GREATER_RING_OF_WARDING, GRAND_RING_OF_WARDING),
                line("precision", GearContent.RING_OF_PRECISION, GREATER_RING_OF_PRECISION, GRAND_RING_OF_PRECISION),
                line("lodestone", LODESTONE_RING, LODESTONE_BAND, LODESTAR_SIGNET),
                line("tinker", TINKERS_RING, ARTIFICERS_RING, MASTER_ARTIFICERS_SEAL),
                line("hearth", HEARTH_RING, HARVEST_RING, RING_OF_PLENTY),
                line("briar", BRIAR_RING, BRAMBLE_BAND, THORNHEART_SIGNET),
                line("ember", GearContent.RING_OF_EMBERS, KINDLED_BAND, PHOENIX_BAND),
                line("delver", DELVERS_RING, DEEPDELVERS_BAND, DEEPKINGS_SIGNET),
                line("gull", GearContent.FEATHERFALL_RING, GULLS_RING, STORMCROW_BAND),
                line("scholar", SCHOLARS_RING, SAGES_RING, LOREMASTERS_SIGNET),
                line("verdant", SPROUT_RING, VERDANT_BAND, GREENHEART_SIGNET),
                line("siphon", SIPHON_RING, SOULSIPPER_BAND, TUFTDRINKER_SIGNET));
    }

    /**
     * Loads the class so the rings above get registered.
     */
    static void load() {
    }

    /**
     * Builds a line from its tiers, lowest first.
     */
    @SafeVarargs
    private static Line line(String id, Supplier<? extends Item>... tiers) {
        // List.of copies the varargs array into an unmodifiable list and throws
        // NullPointerException if any tier is null, so every supplier passed in must already be
        // set.
        return new Line(id, List.of(tiers));
    }

    /**
     * Registers an unstackable ring; rarity follows the tier.
     */
    private static DeferredItem<GearItem> ring(String id, int tier, GearItem.Power power, GearItem.Bonus... bonuses) {
        // Tier 3 or higher gives EPIC, exactly 2 gives RARE, and any other value, including 1, 0
        // or a negative tier, gives UNCOMMON; for example tier 2 falls through the first test and
        // matches the second.
        Rarity rarity = tier >= 3 ? Rarity.EPIC : tier == 2 ? Rarity.RARE : Rarity.UNCOMMON;
        // The item factory receives the registered properties and builds a GearItem of kind RING
        // with the bonuses copied into a list, the power and the tier; the properties supplier
        // limits each stack to one item.
        return GearContent.ITEMS.registerItem(id,
                props -> new GearItem(GearItem.Kind.RING, List.of(bonuses), false, power, tier, props),
                () -> new Item.Properties().stacksTo(1).rarity(rarity));
    }

    /**
     * A private constructor keeps the class from being instantiated, since it only holds static
     * fields and methods.
     */
    private RingLines() {
    }
}
