/*
 * Defines the player trait attributes: twenty-two deferred holders, each created at class load
 * under the melnevex_core namespace. When the attribute registry is filled, each holder's id is
 * bound to a syncable ranged attribute with its own default and bounds. When entity attributes are
 * modified, every holder listed by all() is attached to the player entity type. The value and has
 * helpers then read a trait from any entity, falling back when the entity carries no such
 * attribute.
 */
package com.melnevex.core.trait;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Player traits as attributes: registered as syncable ranged attributes and
 * added to every player.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class PlayerTraits {
    // Body & environment.
    public static final DeferredHolder<Attribute, Attribute> HEAT_TOLERANCE = holder("heat_tolerance");
    public static final DeferredHolder<Attribute, Attribute> COLD_TOLERANCE = holder("cold_tolerance");
    public static final DeferredHolder<Attribute, Attribute> THIN_AIR = holder("thin_air");
    public static final DeferredHolder<Attribute, Attribute> GILLS = holder("gills");
    public static final DeferredHolder<Attribute, Attribute> BREATHLESS = holder("breathless");
    public static final DeferredHolder<Attribute, Attribute> PRESSURE_TOLERANCE = holder("pressure_tolerance");
    public static final DeferredHolder<Attribute, Attribute> VEIN_REACH = holder("vein_reach");

    // Skill-flavored.
    public static final DeferredHolder<Attribute, Attribute> WORKMANSHIP = holder("workmanship");
    public static final DeferredHolder<Attribute, Attribute> RESEARCH_SPEED = holder("research_speed");
    public static final DeferredHolder<Attribute, Attribute> PRACTICE_RATE = holder("practice_rate");
    public static final DeferredHolder<Attribute, Attribute> SPELL_COST = holder("spell_cost");
    public static final DeferredHolder<Attribute, Attribute> BLOOD_CASTING = holder("blood_casting");

    // Cross-cutting common cases.
    public static final DeferredHolder<Attribute, Attribute> BAD_AIR_UPTAKE = holder("bad_air_uptake");
    public static final DeferredHolder<Attribute, Attribute> VEIN_SEALING = holder("vein_sealing");
    public static final DeferredHolder<Attribute, Attribute> WAND_NOTCHES = holder("wand_notches");
    public static final DeferredHolder<Attribute, Attribute> QUICK_SWITCH = holder("quick_switch");

    public static final DeferredHolder<Attribute, Attribute> SKY_HUNGER = holder("sky_hunger");
    public static final DeferredHolder<Attribute, Attribute> FRESH_HUNGER = holder("fresh_hunger");
    public static final DeferredHolder<Attribute, Attribute> HABIT_RESIST = holder("habit_resist");
    public static final DeferredHolder<Attribute, Attribute> LUNG_FILTER = holder("lung_filter");
    public static final DeferredHolder<Attribute, Attribute> NIGHT_LENS = holder("night_lens");
    public static final DeferredHolder<Attribute, Attribute> NEURAL_LINK = holder("neural_link");

    /**
     * This list is the only thing addToPlayers walks, so a new holder field must be added here as
     * well as to register, or it is registered but never attached to players.
     */
    public static List<DeferredHolder<Attribute, Attribute>> all() {
        return List.of(HEAT_TOLERANCE, COLD_TOLERANCE, THIN_AIR, GILLS, BREATHLESS, PRESSURE_TOLERANCE, VEIN_REACH,
            WORKMANSHIP, RESEARCH_SPEED, PRACTICE_RATE, SPELL_COST, BLOOD_CASTING,
            BAD_AIR_UPTAKE, VEIN_SEALING, WAND_NOTCHES, QUICK_SWITCH,
            SKY_HUNGER, FRESH_HUNGER, HABIT_RESIST, LUNG_FILTER, NIGHT_LENS, NEURAL_LINK);
    }

    /**
     * Registers every trait in {@code Registries.ATTRIBUTE} as a syncable
     * ranged attribute with its default and bounds.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // Each attribute is registered under its holder's id; the string passed to ranged only
        // forms the translation key, so the two are kept equal by hand.
        event.register(Registries.ATTRIBUTE, helper -> {
            // RangedAttribute clamps values to its bounds: here 0 by default, and a computed value
            // of 250 reads back as 200.
            helper.register(HEAT_TOLERANCE.getId(), ranged("heat_tolerance", 0.0, -100.0, 200.0));
            helper.register(COLD_TOLERANCE.getId(), ranged("cold_tolerance", 0.0, -100.0, 200.0));
            // Traits bounded 0 to 1 with a default of 0, like this one, read as absent through
            // has() until modifiers raise them to at least 0.5.
            helper.register(THIN_AIR.getId(), ranged("thin_air", 0.0, 0.0, 1.0));
            helper.register(GILLS.getId(), ranged("gills", 0.0, 0.0, 1.0));
            helper.register(BREATHLESS.getId(), ranged("breathless", 0.0, 0.0, 1.0));
            helper.register(PRESSURE_TOLERANCE.getId(), ranged("pressure_tolerance", 0.0, 0.0, 1000.0));
            // Unlike the zero-default traits, this starts at 1.0, and anything computed below 0.1
            // is clamped up to 0.1.
            helper.register(VEIN_REACH.getId(), ranged("vein_reach", 1.0, 0.1, 10.0));
            helper.register(WORKMANSHIP.getId(), ranged("workmanship", 0.0, 0.0, 1.0));
            helper.register(RESEARCH_SPEED.getId(), ranged("research_speed", 1.0, 0.0, 10.0));
            helper.register(PRACTICE_RATE.getId(), ranged("practice_rate", 1.0, 0.0, 10.0));
            // A computed spell_cost below 0.05 reads back as 0.05, so this trait never reaches 0.
            helper.register(SPELL_COST.getId(), ranged("spell_cost", 1.0, 0.05, 10.0));
            helper.register(BLOOD_CASTING.getId(), ranged("blood_casting", 0.0, 0.0, 1.0));
            helper.register(BAD_AIR_UPTAKE.getId(), ranged("bad_air_uptake", 1.0, 0.0, 4.0));
            helper.register(VEIN_SEALING.getId(), ranged("vein_sealing", 0.0, 0.0, 1.0));
            helper.register(WAND_NOTCHES.getId(), ranged("wand_notches", 0.0, 0.0, 8.0));
            helper.register(QUICK_SWITCH.getId(), ranged("quick_switch", 0.0, 0.0, 1.0));
            helper.register(SKY_HUNGER.getId(), ranged("sky_hunger", 1.0, 0.0, 4.0));
            helper.register(FRESH_HUNGER.getId(), ranged("fresh_hunger", 1.0, 0.0, 4.0));
            helper.register(HABIT_RESIST.getId(), ranged("habit_resist", 0.0, 0.0, 1.0));
            helper.register(LUNG_FILTER.getId(), ranged("lung_filter", 0.0, 0.0, 1.0));
            helper.register(NIGHT_LENS.getId(), ranged("night_lens", 0.0, 0.0, 1.0));
            helper.register(NEURAL_LINK.getId(), ranged("neural_link", 0.0, 0.0, 1.0));
        });
    }

    @SubscribeEvent
    public static void addToPlayers(EntityAttributeModificationEvent event) {
        for (DeferredHolder<Attribute, Attribute> trait : all()) {
            // The has check skips a trait the player type already carries, so an attribute is
            // never added twice.
            if (!event.has(EntityTypes.PLAYER, trait))
                event.add(EntityTypes.PLAYER, trait);
        }
    }

    /** The trait's value on an entity, or the fallback when absent (or not living). */
    public static double value(Entity entity, Holder<Attribute> attribute, double fallback) {
        // Entities that are not living have no attribute map, so they always get the fallback.
        if (entity instanceof LivingEntity living) {
            AttributeInstance instance = living.getAttribute(attribute);

            // getAttribute yields null when the entity's type lacks the attribute, for example a
            // living mob that is not a player, since addToPlayers attaches traits only to players.
            return instance == null ? fallback : instance.getValue();
        }

        return fallback;
    }

    /** Boolean traits: present at level >= 0.5. */
    public static boolean has(Entity entity, Holder<Attribute> flag) {
        // An absent trait reads 0.0 and so is false. A value of 0.4 is false and 0.5 is true.
        return value(entity, flag, 0.0) >= 0.5;
    }

    private static Attribute ranged(String id, double defaultValue, double min, double max) {
        // The translation key becomes attribute.melnevex_core.<id>. Marking the attribute syncable
        // lets its value be sent to clients.
        return new RangedAttribute("attribute.melnevex_core." + id, defaultValue, min, max).setSyncable(true);
    }

    /** A holder for an attribute that {@link #register} registers. */
    private static DeferredHolder<Attribute, Attribute> holder(String id) {
        // The holder only names melnevex_core:<id> and is bound to an attribute once register has
        // run.
        return DeferredHolder.create(Registries.ATTRIBUTE, Identifier.fromNamespaceAndPath("melnevex_core", id));
    }

    private PlayerTraits() {}
}
