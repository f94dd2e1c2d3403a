package com.melnevex.environment.body;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The damage types these body conditions deal. Each is its own damage type so the death screen can name the cause.
 */
public final class BodyDamage {

    public static final ResourceKey<DamageType> HYPOXIA =
            key("hypoxia");
    public static final ResourceKey<DamageType> HYPOTHERMIA =
            key("hypothermia");
    public static final ResourceKey<DamageType> FROSTBITE =
            key("frostbite");
    public static final ResourceKey<DamageType> HEAT_STROKE =
            key("heat_stroke");
    public static final ResourceKey<DamageType> DECOMPRESSION =
            key("decompression_sickness");
    public static final ResourceKey<DamageType> OXYGEN_TOXICITY =
            key("oxygen_toxicity");

    public static final ResourceKey<DamageType> CARBON_MONOXIDE =
            key("carbon_monoxide_poisoning");
    public static final ResourceKey<DamageType> HYDROGEN_SULFIDE =
            key("hydrogen_sulfide_poisoning");
    public static final ResourceKey<DamageType> HYPERCAPNIA =
            key("hypercapnia");

    public static final ResourceKey<DamageType> PRESSURE =
            key("pressure");

    private BodyDamage() {
    }

    /**
     * Hurt {@code entity} for {@code amount} of {@code type}, but never below {@code floor} health when a positive
     * floor is given. Returns whether damage was dealt.
     */
    public static boolean hurt(LivingEntity entity, ResourceKey<DamageType> type, float amount, float floor) {
        // Damage is dealt only on the server, only for a positive amount and only to a living
        // entity; any other case reports no damage.
        if (!(entity.level() instanceof ServerLevel level) || amount <= 0.0f || !entity.isAlive()) {
            return false;
        }
        // With a floor, damage is capped at the health above it; at 10 health with floor 4, a
        // 9-point hit deals 6. A floor of 0 or below leaves the amount uncapped.
        float dealt = floor > 0.0f ? Math.min(amount, entity.getHealth() - floor) : amount;
        // Already at or below the floor, nothing is dealt, so floored damage can never kill.
        if (dealt <= 0.0f) {
            return false;
        }
        return entity.hurtServer(level, entity.damageSources().source(type), dealt);
    }

    /**
     * All keys share the melnevex_environment namespace, so each matching damage type must be
     * registered under that namespace with the same path.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("melnevex_environment", path));
    }
}
