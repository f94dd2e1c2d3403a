/*
 * A tamable cat-like mob: untamed, it stalks food-holding players, flees other players and hunts
 * small prey; tamed, it follows, defends and sits for its owner. Goal priorities pick the
 * behaviour, and customServerAiStep reads the move control's speed modifier to show it, crouching
 * at stalk speed and sprinting at sprint speed or faster. Collar colour lives in synced entity
 * data, is saved under "CollarColor" and is reported only once tame. Wild ones are tamed by
 * feeding on the server with a one-in-three chance, and owners can dye the collar, heal with food
 * or toggle sitting. Every sound comes from the classic cat sound set, baby or adult, at lowered
 * pitch.
 */
package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.Collared;
import com.melnevex.adventure.creature.Creatures;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.TemptGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NonTameRandomTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.OwnerHurtTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.feline.CatSoundVariant;
import net.minecraft.world.entity.animal.feline.CatSoundVariants;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jspecify.annotations.Nullable;

public class BigFloppa  extends TamableAnimal implements Collared {

    /**
     * Used as the tempt speed and compared exactly in customServerAiStep, so only a modifier of
     * exactly 0.6 makes it crouch; changing the constant keeps both uses in step.
     */
    private static final double STALK_SPEED = 0.6;
    /**
     * Any modifier at or above this sets sprinting: melee at 1.3 and panic at 1.5 both sprint,
     * while following at 1.0 does not.
     */
    private static final double SPRINT_SPEED = 1.3;

    /**
     * Holds the dye id as an int so clients see collar changes; it is registered in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR = SynchedEntityData.defineId(BigFloppa.class, EntityDataSerializers.INT);
    private static final DyeColor DEFAULT_COLLAR_COLOR = DyeColor.RED;

    public BigFloppa(EntityType<? extends BigFloppa> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 6);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(1, new TamableAnimal.TamableAnimalPanicGoal(this, 1.5, DamageTypeTags.PANIC_ENVIRONMENTAL_CAUSES));
        this.goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        this.goalSelector.addGoal(3, new TemptGoal(this, STALK_SPEED, this::isFood, true));
        // Ranks above leaping and melee, so an untamed one backs away from players before it turns
        // to hunting.
        this.goalSelector.addGoal(4, new BigFloppa.WaryOfPeopleGoal(this));
        this.goalSelector.addGoal(5, new LeapAtTargetGoal(this, 0.5f));
        this.goalSelector.addGoal(6, new MeleeAttackGoal(this, SPRINT_SPEED, true));
        // Starts following when the owner is more than 10 blocks away and stops within 3.
        this.goalSelector.addGoal(7, new FollowOwnerGoal(this, 1.0, 10.0f, 3.0f));
        this.goalSelector.addGoal(8, new BreedGoal(this, 0.8));
        this.goalSelector.addGoal(9, new WaterAvoidingRandomStrollGoal(this, 0.8, 1.0E-5f));
        this.goalSelector.addGoal(10, new LookAtPlayerGoal(this, Player.class, 10.0f));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        this.targetSelector.addGoal(1, new OwnerHurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new OwnerHurtTargetGoal(this));
        // An empty class array means no attacker type is excluded from retaliation.
        this.targetSelector.addGoal(3, new HurtByTargetGoal(this, new Class[0]));
        this.targetSelector.addGoal(4, new NonTameRandomTargetGoal<>(this, Chicken.class, false, null));
        this.targetSelector.addGoal(4, new NonTameRandomTargetGoal<>(this, Rabbit.class, false, null));
        this.targetSelector.addGoal(4, new NonTameRandomTargetGoal<>(this, Meerkat.class, false, null));
        // Non-tame goals only run while untamed; gazelles are targeted only as babies, the other
        // prey at any age.
        this.targetSelector.addGoal(4, new NonTameRandomTargetGoal<>(this, Gazelle.class, false, (entity, level) -> entity.isBaby()));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every new entity starts with a red collar until dyed or loaded.
        builder.define(DATA_COLLAR_COLOR, DEFAULT_COLLAR_COLOR.getId());
    }

    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("CollarColor", DyeColor.LEGACY_ID_CODEC, getCollarColor());
    }

    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save with no collar entry falls back to red instead of failing.
        setCollarColor(input.read("CollarColor", DyeColor.LEGACY_ID_CODEC).orElse(DEFAULT_COLLAR_COLOR));
    }

    public DyeColor getCollarColor() {
        return DyeColor.byId(this.entityData.get(DATA_COLLAR_COLOR));
    }

    @Override
    public @Nullable DyeColor collarColor() {
        // Wild ones report no collar even though the synced value still holds red.
        return isTame() ? getCollarColor() : null;
    }

    private void setCollarColor(DyeColor color) {
        this.entityData.set(DATA_COLLAR_COLOR, color.getId());
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // With no movement wanted the speed counts as 1.0, so an idle one stands and does not
        // sprint; tempted at 0.6 it crouches, attacking at 1.3 it sprints.
        double speed = this.getMoveControl().hasWanted() ? this.getMoveControl().getSpeedModifier() : 1.0;
        this.setPose(speed == STALK_SPEED ? Pose.CROUCHING : Pose.STANDING);
        this.setSprinting(speed >= SPRINT_SPEED);
    }

    public boolean isFood(ItemStack stack) {
        return stack.is(Creatures.BIG_FLOPPA.food);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack itemInHand = player.getItemInHand(hand);
        if (this.isTame()) {
            // Non-owners get only the parent's handling: no dyeing, healing or sit toggle.
            if (!this.isOwnedBy(player)) {
                return super.mobInteract(player, hand);
            }
            if (itemInHand.is(ItemTags.CAT_COLLAR_DYES)) {
                DyeColor newColor = itemInHand.get(DataComponents.DYE);
                // Dyeing to the colour it already has falls through to the parent and then to the
                // sit toggle below.
                if (newColor != null && newColor != getCollarColor()) {
                    // The client only reports success; the server changes the colour and uses up
                    // one dye, and the synced data carries the change back.
                    if (!this.level().isClientSide()) {
                        setCollarColor(newColor);
                        itemInHand.consume(1, player);
                        setPersistenceRequired();
                    }
                    return InteractionResult.SUCCESS;
                }
            } else if (isFood(itemInHand) && this.getHealth() < this.getMaxHealth()) {
                if (!this.level().isClientSide()) eat(player, hand, itemInHand);
                return InteractionResult.SUCCESS;
            }

            InteractionResult interactionResult = super.mobInteract(player, hand);
            // Only when the parent used nothing does it toggle sitting; clearing the jump, path
            // and target stops it from carrying on with what it was doing.
            if (!interactionResult.consumesAction()) {
                if (!this.level().isClientSide()) {
                    this.setOrderedToSit(!this.isOrderedToSit());
                    this.jumping = false;
                    this.navigation.stop();
                    this.setTarget(null);
                }
                return InteractionResult.SUCCESS;
            }

            return interactionResult;
        }

        // Wild branch: every piece of food is used up, but taming succeeds on a one-in-three roll
        // and only if the NeoForge tame event is not cancelled.
        if (this.isFood(itemInHand)) {
            if (!this.level().isClientSide()) {
                this.usePlayerItem(player, hand, itemInHand);
                this.playEatingSound();
                this.setPersistenceRequired();
                if (this.random.nextInt(3) == 0 && !EventHooks.onAnimalTame(this, player)) {
                    this.tame(player);
                    this.navigation.stop();
                    this.setTarget(null);
                    this.setOrderedToSit(true);
                    // Entity event 7 plays the taming hearts; event 6 below plays the
                    // failed-taming smoke.
                    this.level().broadcastEntityEvent(this, (byte)7);
                } else {
                    this.level().broadcastEntityEvent(this, (byte)6);
                }
            }
            return InteractionResult.SUCCESS;
        }

        return super.mobInteract(player, hand);
    }

    private void eat(Player player, InteractionHand hand, ItemStack stack) {
        FoodProperties foodProperties = stack.get(DataComponents.FOOD);
        this.usePlayerItem(player, hand, stack);
        // Heals by the item's nutrition, or by 2 if the stack has no food component.
        this.heal(foodProperties != null ? foodProperties.nutrition() : 2.0F);
        this.playEatingSound();
        this.gameEvent(GameEvent.EAT);
    }

    /**
     * Checked by the owner-linked target goals: creepers, ghasts, armour stands, tamed horses,
     * tame pets and players the owner may not harm are never chosen.
     */
    public boolean wantsToAttack(LivingEntity target, LivingEntity owner) {
        if (!(target instanceof Creeper) && !(target instanceof Ghast) && !(target instanceof ArmorStand)) {
            if (target instanceof Player player) {
                if (owner instanceof Player player2 && !player2.canHarmPlayer(player)) return false;
            }
            return !(target instanceof AbstractHorse horse && horse.isTamed())
                    && !(target instanceof TamableAnimal pet && pet.isTame());
        }
        return false;
    }

    @Override
    public void setTarget(@Nullable LivingEntity mob) {
        // Taken before the change so the hiss plays only when it gains a target from none;
        // switching between targets stays silent.
        boolean noTarget = this.getTarget() == null;
        super.setTarget(mob);
        if (noTarget && this.getTarget() != null && !this.level().isClientSide()) {
            this.makeSound(sounds().hissSound().value());
        }
    }

    @Override
    public boolean canMate(Animal partner) {
        // Both partners must be tame BigFloppa, then the parent's own mating checks must also
        // pass.
        return this.isTame()
                && partner instanceof BigFloppa cat
                && cat.isTame()
                && super.canMate(partner);
    }

    @Override
    public @Nullable BigFloppa getBreedOffspring(ServerLevel level, AgeableMob partner) {
        BigFloppa offspring = Creatures.BIG_FLOPPA.type().create(level, EntitySpawnReason.BREEDING);
        // Only a tame parent hands on its owner and a collar mixed from both parents' colours;
        // otherwise the offspring starts wild with the default collar.
        if (offspring != null && this.isTame() && partner instanceof BigFloppa cat) {
            offspring.setOwnerReference(this.getOwnerReference());
            offspring.setTame(true, true);
            offspring.setCollarColor(DyeColor.getMixedColor(level, this.getCollarColor(), cat.getCollarColor()));
        }
        return offspring;
    }

    private CatSoundVariant.CatSoundSet sounds() {
        // The classic set is always used; only age chooses between baby and adult sounds.
        CatSoundVariant variant = SoundEvents.CAT_SOUNDS.get(CatSoundVariants.SoundSet.CLASSIC);
        return isBaby() ? variant.babySounds() : variant.adultSounds();
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Strays use the stray call; tame ones purr while in love or sitting, otherwise one time
        // in four they purreow and else make the normal ambient sound.
        return !isTame()
                ? sounds().strayAmbientSound().value()
                : (isInLove() || isInSittingPose()) ? sounds().purrSound().value() :
                  this.random.nextInt(4) == 0 ? sounds().purreowSound().value() : sounds().ambientSound().value();
    }

    @Override
    public int getAmbientSoundInterval() {
        // 240 ticks, three times the mob default of 80, makes ambient sounds rarer.
        return 240;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource damageSource) {
        return sounds().hurtSound().value();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return sounds().deathSound().value();
    }

    protected void playEatingSound() {
        this.playSound(sounds().eatSound().value(), 1.0F, this.getVoicePitch());
    }

    @Override
    public float getVoicePitch() {
        // Twenty percent lower than the inherited pitch; the eating sound uses this pitch as well.
        return super.getVoicePitch() * 0.8F;
    }

    @Override
    public boolean isSteppingCarefully() {
        // Crouching while stalking also counts as stepping carefully.
        return isCrouching() || super.isSteppingCarefully();
    }

    public Vec3 getLeashOffset() {
        // The leash attaches at 60% of eye height and 40% of body width forward.
        return new Vec3(0.0, (double)(0.6F * this.getEyeHeight()), (double)(this.getBbWidth() * 0.4F));
    }

    /**
     * Avoids players within 12 blocks, walking off at 0.8 and sprinting at SPRINT_SPEED when
     * close, which also sets the sprint flag in customServerAiStep.
     */
    private static final class WaryOfPeopleGoal extends AvoidEntityGoal<Player> {
        private final BigFloppa floppa;

        WaryOfPeopleGoal(BigFloppa floppa) {
            super(floppa, Player.class, 12.0f, 0.8, SPRINT_SPEED);
            this.floppa = floppa;
        }

        @Override
        public boolean canUse() {
            // toAvoid is filled in by super.canUse, so the food check has to come after it.
            return !this.floppa.isTame() && super.canUse() && !holdsFood(this.toAvoid);
        }

        @Override
        public boolean canContinueToUse() {
            // Food is not checked again here, so a player who brings out food mid-retreat is still
            // avoided until the goal ends.
            return !this.floppa.isTame() && super.canContinueToUse();
        }

        private boolean holdsFood(@Nullable LivingEntity entity) {
            return entity != null && (this.floppa.isFood(entity.getMainHandItem()) || this.floppa.isFood(entity.getOffhandItem()));
        }
    }
}
