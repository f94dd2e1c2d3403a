// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal
package net.minecraft.world.entity;

import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An animal that can belong to a player, sit when told and follow its owner. */
public abstract class TamableAnimal extends Animal implements OwnableEntity {
    private boolean tame;
    private boolean orderedToSit;
    private boolean inSittingPose;
    private @Nullable EntityReference<LivingEntity> owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean isTame() { return tame; }

    public void setTame(boolean tame, boolean applySideEffects) {
        // The applySideEffects flag is ignored here; Minecraft applies the type's taming side
        // effects when it is true.
        this.tame = tame;
    }

    public void tame(Player player) {
        setTame(true, true);
        setOwnerReference(EntityReference.of(player));
    }

    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean orderedToSit) { this.orderedToSit = orderedToSit; }
    public boolean isInSittingPose() { return inSittingPose; }
    public void setInSittingPose(boolean sitting) { this.inSittingPose = sitting; }

    public @Nullable EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public void setOwnerReference(@Nullable EntityReference<LivingEntity> owner) { this.owner = owner; }

    @Override
    public @Nullable LivingEntity getOwner() {
        return owner == null || level() == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.matches(entity);
    }

    /** Whether a tame animal may attack {@code target} on behalf of {@code owner}. */
    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        // Minecraft's base version returns true; this stub refuses only the owner.
        return target != owner;
    }

    /** Panic for a tame animal: only from damage of the given kinds, or when untamed and hurt. */
    public static class TamableAnimalPanicGoal extends PanicGoal {
        public TamableAnimalPanicGoal(PathfinderMob mob, double speedModifier, TagKey<DamageType> panicCausingDamageTypes) {
            // The damage-type tag is ignored in this stub, so panic comes only from fire or from
            // being hurt while untamed; Minecraft uses the tag to decide.
            super(mob, speedModifier);
        }


        @Override
        protected boolean shouldPanic() {
            return mob.isOnFire() || (mob.getLastHurtByMob() != null && !(mob instanceof TamableAnimal t && t.isTame()));
        }
    }
}
