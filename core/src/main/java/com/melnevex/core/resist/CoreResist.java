/*
 * Wires resistance into the game through NeoForge events picked up by the EventBusSubscriber
 * annotation. It declares two data maps: one gives items resistance points, the other ties mob
 * effects to a ResistRule. It registers one ranged attribute per ResistKind and attaches all of
 * them to every living entity type. When a mob effect is about to land on a server-side entity, it
 * looks up the effect's rule, checks the target's points at the effect's amplifier, posts a
 * ResistedEvent and vetoes the effect if it was blocked.
 */
package com.melnevex.core.resist;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Registers the resistance attributes (on every living entity) and the two resistance data maps,
 * and keeps blocked mob effects off their targets.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreResist {

    /** melnevex_core:resistances — the resistance points an item gives while worn. */
    public static final DataMapType<Item, Map<ResistKind, Double>> RESISTANCES =
            DataMapType.builder(id("resistances"), Registries.ITEM,
                    Codec.unboundedMap(ResistKind.CODEC, Codec.DOUBLE)).build();

    /** melnevex_core:resisted_by — the rule a mob effect answers to. */
    public static final DataMapType<MobEffect, ResistRule> RESISTED_BY =
            DataMapType.builder(id("resisted_by"), Registries.MOB_EFFECT, ResistRule.CODEC).build();

    @SubscribeEvent
    static void registerDataMaps(RegisterDataMapTypesEvent event) {
        // Registering the map types here is what lets their entries be read from data packs; a map
        // type never registered is never loaded.
        event.register(RESISTANCES);
        event.register(RESISTED_BY);
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The lambda runs only for the attribute registry's pass of RegisterEvent.
        event.register(Registries.ATTRIBUTE, helper -> {
            for (ResistKind kind : ResistKind.values()) {
                // Registers under the same id each enum constant's DeferredHolder was created
                // with, so kind.attribute() resolves to this instance. Points default to 0 and are
                // bounded to -100..1000, and the syncable flag sends the value to clients.
                helper.register(kind.holder().getId(), new RangedAttribute(
                        "attribute.melnevex_core." + kind.id() + "_resistance", 0.0, -100.0, 1000.0).setSyncable(true));
            }
        });
    }

    /** Every living entity type gets every resistance, so mobs can be warded too. */
    @SubscribeEvent
    static void addToEntities(EntityAttributeModificationEvent event) {
        for (EntityType<? extends LivingEntity> type : event.getTypes()) {
            for (ResistKind kind : ResistKind.values()) {
                // Skips types that already carry the attribute, so each type gets each resistance
                // once.
                if (!event.has(type, kind.attribute())) {
                    event.add(type, kind.attribute());
                }
            }
        }
    }

    /** A mob effect with a rule is checked against the target; a blocked one is not applied. */
    @SubscribeEvent
    static void applicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        // Only the server decides whether an effect is resisted; client-side applications pass
        // unchecked.
        if (target.level().isClientSide()) return;
        MobEffectInstance instance = event.getEffectInstance();
        Optional<ResistRule> rule = ResistRules.forEffect(instance.getEffect());
        // Effects without a resisted_by entry pass untouched and post no event.
        if (rule.isEmpty()) return;
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(instance.getEffect().value());
        // An effect with no registry key gets neither a check nor an event.
        if (id == null) return;
        // The amplifier serves as the zero-based level: amplifier 1 of a rule with strength 20
        // needs 20 + 10 = 30 points to block.
        Resisted result = Resistances.check(target, rule.get(), instance.getAmplifier());
        // Posted before the veto for every checked effect, so listeners see resisted, worsened,
        // immune and neutral results alike.
        NeoForge.EVENT_BUS.post(new ResistedEvent(target, id, instance.getAmplifier(), result));
        if (result.blocked()) {
            // Only an IMMUNE outcome vetoes the effect; this handler changes nothing else about
            // softened or worsened effects.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    private CoreResist() {}
}
