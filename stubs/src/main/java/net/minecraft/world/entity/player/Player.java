// Stand-in for Minecraft's net.minecraft.world.entity.player.Player
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jspecify.annotations.Nullable;

public abstract class Player extends net.minecraft.world.entity.Avatar {
    private final GameProfile gameProfile;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }

    /** Ticks the player has been asleep, up to 100; on waking it runs on to 110, then back to 0. */
    protected int sleepCounter;

    public int getSleepTimer() { return sleepCounter; }

    /** One tick of the sleep timer, on either side. */
    protected void tickSleepTimer() {
        // Here a counter below 100 drops straight to 0 once the player is awake; Minecraft keeps
        // counting it up to 110 as well.
        sleepCounter = isSleeping() ? Math.min(sleepCounter + 1, 100) : sleepCounter >= 100 && sleepCounter < 110 ? sleepCounter + 1 : 0;
    }

    @Override
    public void tick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        super.tick();
        attackStrengthTicker++;
        // Unlike Minecraft, where the server ticks the food data from here, this stub never ticks
        // it.
        tickSleepTimer();
        if (isSleeping()) {
            // Sleep goes on while the bed stands and its rule allows sleep now; listeners may decide otherwise.
            if (level() instanceof net.minecraft.server.level.ServerLevel server) {
                net.minecraft.core.BlockPos bed = getSleepingPos().orElseThrow();
                boolean may = server.getBlockState(bed).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock block
                        && block.getBedRule(server, bed).canSleep(server);
                var event = new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this, may);
                if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).mayContinueSleeping()) stopSleepInBed(false, true);
            }
        } else {
            awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST));
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    /** Whether a use is the secondary one: sneaking. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    private final Abilities abilities = new Abilities();

    /** The menu the player has open; their own inventory's when nothing else is. */
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;

    public Abilities getAbilities() { return abilities; }

    /** A player that may fly lands without fall damage. */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, net.minecraft.world.damagesource.DamageSource source) {
        return !abilities.mayfly && super.causeFallDamage(fallDistance, multiplier, source);
    }

    /** The speed a flying player moves at: the abilities' flying speed. */
    protected float getFlyingSpeed() { return getAbilities().getFlyingSpeed(); }

    /** Moves one tick; while flying, the vertical speed is carried over with a 0.6 drag instead of gravity. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {
        if (getAbilities().flying && !isPassenger()) {
            double vy = getDeltaMovement().y;
            super.travel(input);
            setDeltaMovement(getDeltaMovement().with(net.minecraft.core.Direction.Axis.Y, vy * 0.6));
        } else {
            super.travel(input);
        }
    }

    /** A flier's keys move it at its flying speed. */
    @Override
    protected float getFrictionInfluencedSpeed() {
        // Minecraft doubles the flying speed while the player sprints; this stub's getFlyingSpeed
        // never does.
        return getAbilities().flying && !isPassenger() ? getFlyingSpeed() : super.getFrictionInfluencedSpeed();
    }

    /** A flier feels no gravity (the game pulls after the move, and flight sets the vertical speed afresh). */
    @Override
    protected double getEffectiveGravity() {
        return getAbilities().flying && !isPassenger() ? 0.0 : super.getEffectiveGravity();
    }

    private final Inventory inventory = new Inventory(this);

    public Inventory getInventory() { return inventory; }

    /** Saves the inventory by slot (what is worn with it) and the experience. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput.ValueOutputList items = output.childrenList("Inventory");
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) continue;
            ValueOutput item = items.addChild();
            item.putInt("Slot", slot);
            item.store("item", ItemStack.CODEC, inventory.getItem(slot));
        }
        // Minecraft also saves the selected slot, score, abilities, food data and ender chest;
        // this stub saves only the inventory and experience.
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        for (ValueInput item : input.childrenListOrEmpty("Inventory")) {
            item.read("item", ItemStack.CODEC).ifPresent(stack -> inventory.setItem(item.getIntOr("Slot", -1), stack));
        }
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
    }

    /** Whether this player may hurt {@code other}; the stand-in has no teams, so any other player. */
    public boolean canHarmPlayer(Player other) {
        return other != this;
    }

    /** The player's luck attribute. */
    public float getLuck() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.LUCK);
    }

    private net.minecraft.world.entity.@org.jspecify.annotations.Nullable Pose forcedPose;

    /** A pose forced on the player regardless of movement, or null. */
    public net.minecraft.world.entity.@org.jspecify.annotations.Nullable Pose getForcedPose() { return forcedPose; }

    public void setForcedPose(net.minecraft.world.entity.@org.jspecify.annotations.Nullable Pose pose) {
        this.forcedPose = pose;
        if (pose != null) setPose(pose);
    }

    /** The player's own menu: inventory, armour and the 2x2 crafting grid. */
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, this);

    {
        containerMenu = inventoryMenu;
    }

    /** Closes the open menu and goes back to the player's own. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    private final net.minecraft.world.inventory.PlayerEnderChestContainer enderChestInventory =
            new net.minecraft.world.inventory.PlayerEnderChestContainer();

    public net.minecraft.world.inventory.PlayerEnderChestContainer getEnderChestInventory() { return enderChestInventory; }

    /** Whether a block is within the player's block reach, plus {@code buffer} blocks. */
    public boolean isWithinBlockInteractionRange(net.minecraft.core.BlockPos pos, double buffer) {
        double reach = getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.BLOCK_INTERACTION_RANGE) + buffer;
        return new net.minecraft.world.phys.AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** Shows a line above the hotbar; drawn on the client, so nothing happens here. */
    public void sendOverlayMessage(Component message) {
    }

    private final FoodData foodData = new FoodData();

    public FoodData getFoodData() { return foodData; }

    private final net.minecraft.world.item.ItemCooldowns cooldowns =
            new net.minecraft.world.item.ItemCooldowns(() -> level() == null ? 0L : level().getGameTime());

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }

    /** Creative players build without using up what they hold. */
    public boolean hasInfiniteMaterials() { return isCreative(); }

    /** A player's equipment lives in the inventory: the selected hotbar slot, 36-39 armour, 40 offhand. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedItem();
            case OFFHAND -> inventory.getItem(40);
            case FEET, LEGS, CHEST, HEAD -> inventory.getItem(36 + slot.getIndex());
            default -> super.getItemBySlot(slot);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.getSelectedSlot(), stack);
            case OFFHAND -> inventory.setItem(40, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.setItem(36 + slot.getIndex(), stack);
            default -> super.setItemSlot(slot, stack);
        }
    }

    /** The game mode's flags; survival until a game mode sets them. */
    protected boolean creative;
    protected boolean spectator;

    public boolean isCreative() { return creative; }
    public boolean isSpectator() { return spectator; }

    /** Whole experience levels; the points into the next level are experienceProgress of its span. */
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;

    /** Points the current level needs to fill: 2 more per level below 15, 5 more up to 30, then 9 more. */
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + 2 * experienceLevel;
    }

    /** Adds (or with a negative count takes) whole levels, never below zero. */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Minecraft resets progress and total only when the level would go below zero; this stub
        // also wipes them when a level is taken down to exactly zero, as giveExperiencePoints does
        // when it drains level 1.
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    /** The attributes of a player, on top of those of every living entity. */
    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.ENTITY_INTERACTION_RANGE)
                .add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.MINING_EFFICIENCY).add(Attributes.SNEAKING_SPEED)
                .add(Attributes.ATTACK_KNOCKBACK).add(NeoForgeMod.SWIM_SPEED).add(NeoForgeMod.GLIDING_FLIGHT);
    }

    @Override
    public Component getName() { return Component.literal(gameProfile.name()); }

    /**
     * Minecraft formats the name with the player's team and adds hover and click actions; this
     * stub returns the bare name.
     */
    public Component getDisplayName() { return getName(); }

    /** Adds food exhaustion, as work and damage do. */
    public void causeFoodExhaustion(float exhaustion) { getFoodData().addExhaustion(exhaustion); }

    /** Whether the player may eat now: when hungry, or always if {@code canAlwaysEat}; creative players always may. */
    public boolean canEat(boolean canAlwaysEat) { return isCreative() || canAlwaysEat || getFoodData().needsFood(); }

    /** Whether the player may place and break blocks. */
    public boolean mayBuild() { return getAbilities().mayBuild; }

    /** Throws {@code stack} out in front of the player; null when there is nothing to throw. */
    public net.minecraft.world.entity.item.@Nullable ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // Unlike Minecraft, which gives the item a 40-tick pickup delay, a push along the look
        // direction and, with includeThrowerName, the thrower, this stub spawns it at rest with
        // the default delay and ignores includeThrowerName.
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        return item;
    }

    /** Opens a menu; only a server player really does (see ServerPlayer). */
    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider) {
        return java.util.OptionalInt.empty();
    }

    /** NeoForge's menu opening with extra data written for the client menu. */
    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider,
            java.util.function.@org.jspecify.annotations.Nullable Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider,
            net.minecraft.core.BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }


    /** Gets out of bed; wakeImmediately skips the waking delay, updateLevelForSleepingPlayers recounts sleepers. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevelForSleepingPlayers));
        stopSleeping();
        sleepCounter = wakeImmediately ? 0 : 100;
        if (updateLevelForSleepingPlayers && level() instanceof net.minecraft.server.level.ServerLevel server) {
            server.updateSleepingPlayerList();
        }
    }

    /** How far the player reaches to entities, in blocks. */
    public double entityInteractionRange() {
        // Minecraft reads the entity interaction range attribute here; this stub always gives 3.0
        // whatever the attribute holds.
        return 3.0;
    }

    /** How far the player reaches to blocks, in blocks. */
    public double blockInteractionRange() {
        // Minecraft reads the block interaction range attribute here; this stub always gives 4.5,
        // though isWithinBlockInteractionRange does read the attribute.
        return 4.5;
    }

    /** Whether the held item cannot strike yet: it is still cooling down. */
    public boolean cannotAttackWithItem(net.minecraft.world.item.ItemStack stack, int graceTicks) {
        return false;
    }

    /** Strikes the entity with the held item, as a left click does. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (level() instanceof net.minecraft.server.level.ServerLevel server) {
            // The attack damage attribute, with what the held item adds to it in the main hand.
            double[] damage = {getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)};
            var held = getMainHandItem().get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
            if (held != null) held.forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
                if (attribute.equals(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
                        && modifier.operation() == net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE) {
                    damage[0] += modifier.amount();
                }
            });
            // Minecraft scales the damage by the swing's charge and adds crits, sweeps, knockback
            // and enchantment bonuses; this stub deals the flat sum of the attribute and the held
            // item's additive modifiers, however charged.
            target.hurtServer(server, damageSources().playerAttack(this), (float) damage[0]);
        }
        resetAttackStrengthTicker();
    }

    /**
     * Uses the held item on the entity, as a right click does: the interact event may take it over; then the
     * entity is used (a mob's own use: feeding, taming, scooping), and where that passes the item is used on a
     * living target.
     */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        if (isSpectator()) return net.minecraft.world.InteractionResult.PASS;
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResult used = target.interact(this, hand, location);
        if (used.consumesAction()) return used;
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || !(target instanceof net.minecraft.world.entity.LivingEntity living)) return net.minecraft.world.InteractionResult.PASS;
        // In Minecraft, after such a use a creative player's held stack is kept as it was and an
        // emptied stack is cleared from the hand; this stub does neither.
        return stack.getItem().interactLivingEntity(stack, this, living, hand);
    }

    /** Whether the game mode forbids the player changing the block: spectators, and adventure without the tool. */
    public boolean blockActionRestricted(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.GameType gameType) {
        if (gameType == net.minecraft.world.level.GameType.SPECTATOR) return true;
        // In adventure mode Minecraft still allows it when the main-hand item's can-break list
        // matches the block; this stub ignores the held item.
        return gameType == net.minecraft.world.level.GameType.ADVENTURE && !mayBuild();
    }

    /** Tells the other side the player's abilities changed (a server's player tells its client). */
    public void onUpdateAbilities() {
    }

    /** Counts one towards a statistic; only the server keeps the counts. */
    public void awardStat(net.minecraft.stats.Stat<?> stat) {
    }

    /** Whether the player may use the item on the face of that block: spectators and adventure mode may not build. */
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face,
            net.minecraft.world.item.ItemStack stack) {
        // Minecraft still lets a player who may not build use an item whose can-place-on list
        // matches the block; this stub ignores the stack, face and position.
        return !isSpectator() && mayBuild();
    }

    /** Ticks since the last swing. */
    protected int attackStrengthTicker;

    /** Ticks a swing takes to recharge: 20 over the attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    /** How charged the next attack is, 0 to 1: the ticks since the last swing over the recharge time. */
    public float getAttackStrengthScale(float partialTick) {
        return Math.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    /** Starts the swing recharge over. */
    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /** The player's game mode; a player not on the server plays survival unless creative or spectating. */
    public net.minecraft.world.level.GameType gameMode() {
        return isSpectator() ? net.minecraft.world.level.GameType.SPECTATOR
                : isCreative() ? net.minecraft.world.level.GameType.CREATIVE : net.minecraft.world.level.GameType.SURVIVAL;
    }

    /** Whether the player's own client moves it, as a connected player's does; the server moves it otherwise. */
    public boolean isClientAuthoritative() {
        return true;
    }

    /** Throws {@code stack} out; how it is predicted on the client does not matter to the stand-in. */
    public net.minecraft.world.entity.item.@Nullable ItemEntity drop(ItemStack stack, boolean includeThrowerName,
            net.minecraft.util.Prediction prediction) {
        return drop(stack, includeThrowerName);
    }

    /** Adds (or with a negative count takes) experience points, rolling levels up or down, as {@code PlayerXpEvent.XpChange}'s listeners leave them. */
    public void giveExperiencePoints(int amount) {
        var change = new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.XpChange(this, amount);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(change).isCanceled()) return;
        amount = change.getAmount();
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + amount, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0.0F) {
            float points = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + points / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Whether the player may change the block at {@code pos}: allowed to build and the level lets them. */
    public boolean mayInteract(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {
        return mayBuild() && level.mayInteract(this, pos);
    }

    /**
     * How fast the player breaks {@code state} with what is in hand: the tool's speed, slowed
     * in the air, then as listeners of the break-speed event set it (a cancelled event gives -1).
     */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos) {
        float speed = getMainHandItem().getDestroySpeed(state);
        // Minecraft also adds mining efficiency and applies haste, mining fatigue, the block break
        // speed attribute and the slowdown under water; this stub keeps only the air penalty.
        if (!onGround()) speed /= 5.0F;
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, speed);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return -1.0F;
        return event.getNewSpeed();
    }

    /** Whether the player gets drops from {@code state}: it needs no tool, or the one in hand is right; listeners may change it. */
    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        boolean right = !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
        var event = new net.neoforged.neoforge.event.entity.player.PlayerEvent.HarvestCheck(this, state, right);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        return event.canHarvest();
    }

    /** Why a player cannot sleep. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE,
        NOT_POSSIBLE_NOW,
        TOO_FAR_AWAY,
        OBSTRUCTED,
        OTHER_PROBLEM,
        NOT_SAFE
    }

    /** Whether blocks the player breaks drop nothing: in creative they do not. */
    public boolean preventsBlockDrops() {
        return isCreative();
    }

    /** Puts as much of the stack as fits into the inventory; the stack shrinks by what went in. */
    public boolean addItem(ItemStack stack) {
        // Minecraft's canEat checks the invulnerable ability, where this stub's checks creative
        // mode.
        return getInventory().add(stack);
    }

    /** The part of a tick shared by every player kind; the stand-in's players do all of it in {@link #tick()}. */
    public void commonTick() {
    }
}
