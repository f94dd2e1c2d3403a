package com.melnevex.environment.hazard;

import com.melnevex.core.environment.CoreEnvironment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * The two mine disasters never kill a player outright.
 *
 * <p>Off under {@code realisticEnvironment}, on otherwise.</p>
 */
public final class MineDamage {

    /** Damage from a firedamp explosion. */
    public static final ResourceKey<DamageType> FIREDAMP_EXPLOSION =
            key("firedamp_explosion");

    /** Damage from a rock burst. */
    public static final ResourceKey<DamageType> ROCK_BURST =
            key("rock_burst");

    /**
     * The health a mine hazard leaves a player with, at least, when the player had more.
     */
    public static final float FORGIVING_FLOOR = 2.0F;

    private MineDamage() {
    }

    /**
     * Caps, rather than cancels, firedamp and rock burst damage so the player keeps at least
     * {@link #FORGIVING_FLOOR} health.
     */
    static void cap(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof Player player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!event.getSource().is(FIREDAMP_EXPLOSION) && !event.getSource().is(ROCK_BURST)) return;
        if (level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT)) return;
        // A player already at or below the floor has room 0, so hits of these types do nothing
        // rather than kill.
        float room = Math.max(0.0F, player.getHealth() - FORGIVING_FLOOR);
        // Damage is only lowered, never raised, and a hit below the room passes through unchanged.
        if (event.getNewDamage() > room) {
            event.setNewDamage(room);
        }
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("melnevex_environment", path));
    }
}
