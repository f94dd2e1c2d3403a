/*
 * Declares three player attributes as deferred holders whose ids are fixed up front, then creates
 * the actual ranged attributes when the attribute registry event fires. The holders are bound only
 * once register has run for that registry.
 */
package com.melnevex.core.magic;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The magic attributes every player carries: the Tuft pool, its regeneration and spell power.
 * {@link CoreMagic} registers them and adds them to players.
 */
public final class MagicAttributes {

    /** Size of the Tuft pool. */
    public static final DeferredHolder<Attribute, Attribute> MAX_TUFT = holder("max_tuft");
    /** Tuft regained per second. */
    public static final DeferredHolder<Attribute, Attribute> TUFT_REGEN = holder("tuft_regen");
    /** Multiplier on what spells do. */
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = holder("spell_power");

    /** Every magic attribute, in field order. */
    public static List<DeferredHolder<Attribute, Attribute>> all() {
        return List.of(MAX_TUFT, TUFT_REGEN, SPELL_POWER);
    }

    /** Registers each attribute as a syncable ranged attribute. */
    public static void register(RegisterEvent event) {
        event.register(Registries.ATTRIBUTE, helper -> {
            // Each attribute is registered under its holder's own id, so the holder binds to it.
            // The string passed to ranged only builds the translation key, so it has to be kept in
            // step with the holder id by hand. Defaults and bounds: the pool is 100 within 0 to
            // 10000, regen is 1 within 0 to 100, and power is 1 within 0 to 100.
            helper.register(MAX_TUFT.getId(), ranged("max_tuft", 100.0, 0.0, 10000.0));
            helper.register(TUFT_REGEN.getId(), ranged("tuft_regen", 1.0, 0.0, 100.0));
            helper.register(SPELL_POWER.getId(), ranged("spell_power", 1.0, 0.0, 100.0));
        });
    }

    private static Attribute ranged(String id, double defaultValue, double min, double max) {
        // RangedAttribute clamps values into its bounds, and syncable sends a player's values to
        // their client.
        return new RangedAttribute("attribute.melnevex_core." + id, defaultValue, min, max).setSyncable(true);
    }

    private static DeferredHolder<Attribute, Attribute> holder(String id) {
        return DeferredHolder.create(Registries.ATTRIBUTE, Identifier.fromNamespaceAndPath("melnevex_core", id));
    }

    private MagicAttributes() {}
}
