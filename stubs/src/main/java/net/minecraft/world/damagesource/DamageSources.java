// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;

/** Makes the damage sources of a level, by damage type. */
public class DamageSources {
    /** A source of the given type, named by the type's path. */
    public DamageSource source(ResourceKey<DamageType> type) {
        return new DamageSource(type, null, null);
    }

    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity causing) {
        return new DamageSource(type, causing, causing);
    }

    public DamageSource source(ResourceKey<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(type, direct, causing);
    }

    public DamageSource lightningBolt() {
        // Sources made from a bare name carry no damage type, so type and tag checks give false
        // for them, unlike Minecraft, where every source has a registered type.
        return new DamageSource("lightningBolt", null, null);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource("mob", mob, mob);
    }

    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource hotFloor() {
        return new DamageSource("hotFloor", null, null);
    }

    public DamageSource dryOut() {
        return new DamageSource("dryout", null, null);
    }

    public DamageSource generic() {
        return new DamageSource("generic", null, null);
    }

    public DamageSource magic() {
        return new DamageSource("magic", null, null);
    }

    public DamageSource wither() {
        return new DamageSource("wither", null, null);
    }

    /** Magic cast by {@code causing}, landing through {@code direct}. */
    public DamageSource indirectMagic(@Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource("indirectMagic", direct, causing);
    }

    public DamageSource onFire() {
        return new DamageSource("onFire", null, null);
    }


    /** Damage that kills outright, as /kill deals. */
    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource inFire() {
        return new DamageSource("inFire", null, null);
    }

    public DamageSource lava() {
        return new DamageSource("lava", null, null);
    }

    public DamageSource freeze() {
        return new DamageSource("freeze", null, null);
    }

    public DamageSource arrow(net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow, @Nullable Entity owner) {
        return new DamageSource("arrow", arrow, owner);
    }

    public DamageSource thorns(Entity source) {
        return new DamageSource("thorns", source, source);
    }

    public DamageSource fall() {
        return new DamageSource("fall", null, null);
    }

    public DamageSource starve() {
        return new DamageSource("starve", null, null);
    }
}
