/*
 * Declares the environment model's entity tolerance data map, breathing gas data component and
 * realistic-environment game rule as static objects, then hands them to NeoForge registration
 * events under the melnevex_core namespace. The tolerance map decodes and syncs with
 * Tolerance.CODEC, its false flag leaving syncing optional. The gas component is saved with the
 * validating codec and synced with the stream codec. The rule is a boolean that defaults to false
 * and reports 1 or 0 as its integer value.
 */
package com.melnevex.core.environment;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/** The wiring for the environment model: its data map, its gas component, its switch. */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreEnvironment {

    /** What an entity type can stand, synced to clients. */
    public static final DataMapType<EntityType<?>, Tolerance> TOLERANCE =
            DataMapType.builder(id("environment_tolerance"), Registries.ENTITY_TYPE, Tolerance.CODEC)
                    .synced(Tolerance.CODEC, false)
                    .build();

    /** The gas a tank holds. */
    public static final DataComponentType<BreathingGas> BREATHING_GAS = DataComponentType.<BreathingGas>builder()
            .persistent(BreathingGas.CODEC)
            .networkSynchronized(BreathingGas.STREAM_CODEC)
            .build();

    /** Whether the realistic environment model applies; off by default. */
    public static final GameRule<Boolean> REALISTIC_ENVIRONMENT = new GameRule<>(
            GameRuleCategory.PLAYER,
            GameRuleType.BOOL,
            BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean,
            Codec.BOOL,
            value -> value ? 1 : 0,
            false,
            FeatureFlagSet.of()
    );

    private CoreEnvironment() {
    }

    @SubscribeEvent
    public static void registerDataMaps(RegisterDataMapTypesEvent event) {
        // The data map must be registered in this event before its values can be loaded or synced.
        event.register(TOLERANCE);
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry, and each call here only takes effect when the
        // event is for that call's registry.
        event.register(Registries.DATA_COMPONENT_TYPE, id("breathing_gas"), () -> BREATHING_GAS);
        event.register(Registries.GAME_RULE, id("realistic_environment"), () -> REALISTIC_ENVIRONMENT);
    }

    private static Identifier id(String path) {
        // Every id shares the melnevex_core namespace.
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }
}
