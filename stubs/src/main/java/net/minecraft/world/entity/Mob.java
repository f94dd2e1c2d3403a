// Stand-in for Minecraft's net.minecraft.world.entity.Mob
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.pathfinder.PathType;

import org.jspecify.annotations.Nullable;

/** A living entity with a mind of its own: a target, a path, and whether it thinks at all. */
public abstract class Mob extends LivingEntity {
    private @Nullable LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    protected PathNavigation navigation;
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    /** The attributes every mob has: those of living entities plus how far it follows and its knockback. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    /** Makes the mob young or grown, for mobs that have young; nothing for the others. */
    public void setBaby(boolean baby) {
    }

    /** The loot table the mob drops from: its type's. */
    public java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    /** Where subclasses add their goals; runs once, from the constructor, on the server. */
    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }

    @Override
    public void tick() {
        super.tick();
        // On the ground when its feet rest on a block's collision top, as a move against the blocks finds it.
        net.minecraft.core.BlockPos under = net.minecraft.core.BlockPos.containing(getX(), getY() - 1.0E-3, getZ());
        net.minecraft.world.phys.shapes.VoxelShape floor = level().getBlockState(under).getCollisionShape(level(), under);
        // Here ground contact is worked out each tick from the block just below the feet, within
        // 0.001 of its collision top; Minecraft sets it from the collisions found when the entity
        // moves.
        setOnGround(!floor.isEmpty() && Math.abs(under.getY() + floor.max(net.minecraft.core.Direction.Axis.Y) - getY()) < 1.0E-3);
        aiStep();
    }

    /** One tick of thinking on the server: targets, goals, path, body, the mob's own step, then its move. */
    @Override
    public void aiStep() {
        super.aiStep();
        // Minecraft also ticks the mob's sensing and jump control in this step; this stub does
        // not.
        if (level() instanceof ServerLevel server && !noAi && isAlive()) {
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            customServerAiStep(server);
            moveControl.tick();
            lookControl.tick();
            if (!isPassenger()) travel(new net.minecraft.world.phys.Vec3(xxa, 0.0, zza));
        }
    }

    /** Strikes {@code target} for the mob's attack damage. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (!(target instanceof LivingEntity living)) return false;
        // Only the attack damage attribute is dealt here; Minecraft also applies knockback and
        // weapon and enchantment effects.
        float damage = (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE);
        boolean hurt = living.hurtServer(level, level.damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    /** A mob's own server-side step, after its goals. */
    protected void customServerAiStep(ServerLevel level) {
    }

    /** Whether the mob may despawn when no player is near. */
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return true;
    }

    public boolean requiresCustomPersistence() {
        return false;
    }

    public boolean checkSpawnObstruction(LevelReader level) {
        // Always true in this stub, whereas Minecraft checks that the mob's box holds no liquid
        // and is not blocked by other entities.
        return true;
    }

    /** A player used the mob: a living mob's own use. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        // Minecraft first handles important item uses, such as a spawn egg in the hand; this stub
        // goes straight to mobInteract.
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    /** A player used this mob with a hand; PASS when nothing happens. */
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Ticks between ambient sounds, on average. */
    public int getAmbientSoundInterval() {
        return 80;
    }

    /** How far, in degrees, the head may turn from the body. */
    public int getMaxHeadYRot() {
        return 75;
    }

    /** Plays {@code sound} from the mob at its voice pitch. */
    public void makeSound(@Nullable SoundEvent sound) {
        if (sound != null) playSound(sound, getSoundVolume(), getVoicePitch());
    }

    /** The sound of the mob eating. */
    protected void playEatingSound() {
        makeSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT.value());
    }

    /** Told when the mob has eaten, as a grazing animal does. */
    public void ate() {
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    public @Nullable LivingEntity getTarget() { return target; }

    /** Sets the target, as the change-target event leaves it; a cancelled event keeps the old one. */
    public void setTarget(@Nullable LivingEntity target) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(
                this, target, net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (!event.isCanceled()) this.target = event.getNewAboutToBeSetTarget();
    }

    /** The target as stored, without the checks {@link #getTarget} may make. */
    public @Nullable LivingEntity getTargetUnchecked() { return target; }

    public boolean isNoAi() { return noAi; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public PathNavigation getNavigation() { return navigation; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isPersistenceRequired() { return persistenceRequired; }

    /** What the mob is tied to by a lead, if anything. */
    protected @org.jspecify.annotations.Nullable Entity leashHolder;

    public boolean isLeashed() { return leashHolder != null; }
}
