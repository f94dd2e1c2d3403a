/*
 * Carries the state of one spell cast and gives effects the helpers they act through: checks for
 * editing blocks and harming entities, damage and mob effects credited to the caster, and
 * conditions traced back to the spell by an Origin. That Origin names the spell by a matching
 * shipped example, else by an id from its form or first step, with a fixed fallback.
 */
package com.melnevex.magic.cast;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One cast in progress: who casts what where, the forced target, whether it
 * runs quietly, the caster's spell power, the place read for it and the
 * ledger its charges go into.
 */
public record CastContext(LivingEntity caster, ServerLevel level, Spell spell, @Nullable LivingEntity forced,
        boolean quiet, double spellPower, Place place, CastLedger ledger) {

    /** The caster as a player, or null. */
    public @Nullable ServerPlayer player() {
        return caster instanceof ServerPlayer p ? p : null;
    }

    /** Where the caster looks from. */
    public Vec3 eye() {
        return caster.getEyePosition();
    }

    /** Where the caster looks. */
    public Vec3 look() {
        return caster.getLookAngle();
    }

    /** Whether the caster may change the block at {@code pos}. */
    public boolean mayEdit(BlockPos pos) {
        // Positions outside the level's height or beyond its world border are refused for every
        // caster, before any player check.
        if (!level.isInWorldBounds(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        // A player needs build permission and the level's interaction check at pos; a caster that
        // is not a player may edit any block inside those bounds.
        if (caster instanceof Player p) return p.mayBuild() && level.mayInteract(p, pos);
        return true;
    }

    /** Whether the caster may harm {@code target}. */
    public boolean mayHarm(Entity target) {
        return Aim.mayTarget(caster, target, null);
    }

    /** Magic damage dealt by the caster. */
    public DamageSource magicDamage() {
        // The caster is passed as both the direct and the causing entity.
        return level.damageSources().indirectMagic(caster, caster);
    }

    /** Give {@code target} a mob effect from the caster. */
    public boolean effect(LivingEntity target, MobEffectInstance effect) {
        return target.addEffect(effect, caster);
    }

    /** Apply a condition to {@code target}, traced to this cast; empty when it did not take. */
    public Optional<Condition> condition(LivingEntity target, ConditionKind kind, int stage, int ticks) {
        // The result is empty when Conditions.apply does not apply the condition.
        return Conditions.apply(target, kind, stage, ticks, origin(target));
    }

    /** Where something this cast does to {@code target} came from: this spell, by this caster. */
    public Origin origin(LivingEntity target) {
        // A shipped example is named by its own id; another spell by its first effect.
        SpellExamples.Example example = SpellExamples.matching(spell.glyphs());
        // The id is chosen in order: a matching example's id under melnevex_magic; else, when the
        // form has an id, that id if the spell has no steps or otherwise the first step's effect
        // id; else melnevex_magic:spell, which is also used when the form has no id even if steps
        // exist.
        Identifier id = example != null ? Identifier.fromNamespaceAndPath("melnevex_magic", example.id())
                : spell.form() != null && spell.form().id() != null
                ? spell.steps().isEmpty() ? spell.form().id() : spell.steps().getFirst().effect().id()
                : Identifier.fromNamespaceAndPath("melnevex_magic", "spell");
        return Origin.spell(id, SpellExamples.nameOf(spell), caster, target);
    }
}
