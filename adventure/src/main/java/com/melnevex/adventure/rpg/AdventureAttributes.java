/*
 * Registers three ranged, client-synced attributes in the mod namespace and attaches them to the
 * player type during attribute modification, while re-exposing core's Tuft and spell holders under
 * local names. register must run with the mod bus for both the registry entries and the listener
 * to exist.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.core.magic.MagicAttributes;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The combat attributes Adventure adds to players (critical chance and damage, lifesteal). The
 * Tuft and spell attributes are core's: the names here point at them, so a Focus rank or a ring
 * raises the very pool and power that core's Tuft and the magic mod read.
 */
public final class AdventureAttributes {

    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "melnevex_adventure");

    /** Chance, 0..1, that a player's hit is a critical one. */
    public static final DeferredHolder<Attribute, Attribute> CRIT_CHANCE = ATTRIBUTES.register("crit_chance",
            () -> ranged("crit_chance", 0.0, 0.0, 1.0));
    /** Damage multiplier of a critical hit. */
    public static final DeferredHolder<Attribute, Attribute> CRIT_DAMAGE = ATTRIBUTES.register("crit_damage",
            () -> ranged("crit_damage", 1.5, 1.0, 10.0));
    /** Share, 0..1, of damage dealt that heals the attacker. */
    public static final DeferredHolder<Attribute, Attribute> LIFESTEAL = ATTRIBUTES.register("lifesteal",
            () -> ranged("lifesteal", 0.0, 0.0, 1.0));

    /**
     * These fields reference core's own holders, so a modifier keyed by MAX_TUFT lands on the same
     * attribute core reads.
     */
    public static final DeferredHolder<Attribute, Attribute> MAX_TUFT = MagicAttributes.MAX_TUFT;
    public static final DeferredHolder<Attribute, Attribute> TUFT_REGEN = MagicAttributes.TUFT_REGEN;
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = MagicAttributes.SPELL_POWER;

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(AdventureAttributes::addToPlayers);
    }

    private static void addToPlayers(EntityAttributeModificationEvent event) {
        // Only Adventure's own three attributes are attached here.
        for (DeferredHolder<Attribute, Attribute> attribute : List.of(CRIT_CHANCE, CRIT_DAMAGE, LIFESTEAL)) {
            // The has check skips an attribute another listener already added, so none is attached
            // twice.
            if (!event.has(EntityTypes.PLAYER, attribute)) {
                event.add(EntityTypes.PLAYER, attribute);
            }
        }
    }

    private static Attribute ranged(String id, double defaultValue, double min, double max) {
        // The description id doubles as the attribute's language key, and setSyncable has values
        // sent to clients.
        return new RangedAttribute("attribute.melnevex_adventure." + id, defaultValue, min, max).setSyncable(true);
    }

    private AdventureAttributes() {
    }
}
