// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

/** How armour lessens a blow: each effective point takes off 4 %, up to 20 points. */
public final class CombatRules {
    /** The damage left of {@code damage} after {@code armor} points of armour with {@code toughness}. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        // Entity and source are ignored, so the breach enchantment never weakens armour, unlike
        // Minecraft.
        float points = Math.clamp(armor - 4.0F * damage / (toughness + 8.0F), armor * 0.2F, 20.0F);
        return damage * (1.0F - points / 25.0F);
    }

    private CombatRules() {
    }
}
