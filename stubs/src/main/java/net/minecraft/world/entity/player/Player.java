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
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jspecify.annotations.Nullable;

public abstract class Player extends LivingEntity {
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

    @Override
    public void tick() {
        super.tick();
        if (isSleeping()) sleepCounter = Math.min(sleepCounter + 1, 100);
        else sleepCounter = sleepCounter >= 100 && sleepCounter < 110 ? sleepCounter + 1 : 0;
    }

    /** Whether a use is the secondary one: sneaking. */
    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    private final Abilities abilities = new Abilities();

    /** The menu the player has open; null for none in the stand-in, whose players open no screens. */
    public net.minecraft.world.inventory.@org.jspecify.annotations.Nullable AbstractContainerMenu containerMenu;

    public Abilities getAbilities() { return abilities; }

    private final Inventory inventory = new Inventory(this);

    public Inventory getInventory() { return inventory; }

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

    /** Points the current level needs to fill. */
    public int getXpNeededForNextLevel() {
        return 7 + 2 * experienceLevel;
    }

    /** Adds (or with a negative count takes) whole levels, never below zero. */
    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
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

    public Component getDisplayName() { return getName(); }

    /** Adds food exhaustion, as work and damage do. */
    public void causeFoodExhaustion(float exhaustion) { getFoodData().addExhaustion(exhaustion); }

    /** Whether the player may eat now: when hungry, or always if {@code canAlwaysEat}; creative players always may. */
    public boolean canEat(boolean canAlwaysEat) { return isCreative() || canAlwaysEat || getFoodData().needsFood(); }

    /** Whether the player may place and break blocks. */
    public boolean mayBuild() { return getAbilities().mayBuild; }

    /** Throws {@code stack} out in front of the player; null when there is nothing to throw. */
    public net.minecraft.world.entity.item.@Nullable ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setDefaultPickUpDelay();
        level().addFreshEntity(item);
        return item;
    }
}
