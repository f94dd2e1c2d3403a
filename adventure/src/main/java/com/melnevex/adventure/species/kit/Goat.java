/*
 * A goat species kit with two abilities. Pressing the skill starts a windup that halves movement
 * speed and stores the charge start in species data. Releasing, or holding for 60 ticks, launches
 * the player along the flattened look direction with a power taken from the ticks held. For the
 * next RUN_TICKS player ticks, each tick strikes living entities in a box stretched ahead, and a
 * full-power ram that runs into a wall ends in a daze. Per-player ram state lives in a weak map,
 * and right-clicking food- or meal-tagged items eats them while the food bar has room.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.core.bond.Allegiance;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Goat — Ram: press to brace, release to charge head-down. Impact knocks
 * targets back and damages them, scaling with charge and level. Hitting a wall
 * during a full-power charge leaves the goat dazed.
 *
 * Also: food-tagged items in hand are eaten on right-click while the food bar
 * has room.
 */
public final class Goat implements SpeciesKit {
   /**
    * The only instance; the constructor is private.
    */
   public static final Goat KIT = new Goat();

   /** Food items give 1 point; meals give 3. */
   public static final TagKey<Item> FOOD = TagKey.create(Registries.ITEM,
           KinA.id("goat_food"));
   public static final TagKey<Item> MEALS = TagKey.create(Registries.ITEM,
           KinA.id("goat_meals"));

   /** Nutrition and saturation modifiers passed to the food data when eating. */
   static final int FOOD_POINTS = 1;
   static final int MEAL_POINTS = 3;
   /**
    * BITE_TICKS is the item cooldown after each bite, RUN_TICKS is how many ticks a launched ram
    * keeps striking, and DAZE_TICKS is how long both daze effects last.
    */
   static final int BITE_TICKS = 10;
   static final int RUN_TICKS = 10;
   static final int DAZE_TICKS = 20;
   static final float FOOD_SATURATION = 0.1f;
   static final float MEAL_SATURATION = 0.3f;

   /**
    * Per-player ram state: the game time the windup started, the strike ticks left, the unit
    * horizontal direction, the launch power, whether the scream has played, and the ids of
    * entities already hit.
    */
   private static final class Ram {
      long chargeStart = -1; // >= 0 while preparing; -1 = idle
      int runTicks;
      Vec3 dir = Vec3.ZERO;
      float power;
      boolean screamed;
      final Set<Integer> hit = new HashSet<>();
   }

   /**
    * Weak keys let an entry go once nothing else holds the player; onForget also removes it
    * explicitly.
    */
   private static final Map<ServerPlayer, Ram> RAMS = new WeakHashMap<>();

   /**
    * A fixed id makes addOrUpdateTransientModifier replace the slowdown instead of stacking it,
    * and lets endWindup remove it by id.
    */
   private static final Identifier WINDUP_SLOW = KinA.id("goat_ram_windup");

   @Override public void registerGame() {
      NeoForge.EVENT_BUS.addListener(Goat::onUseItem);
      NeoForge.EVENT_BUS.addListener(Goat::onTick);
   }

   /**
    * PRESS only starts a windup and returns false. A release launches, starts the cooldown and
    * returns true, but only if a windup is pending.
    */
   @Override public boolean skill(ServerPlayer player, Phase phase) {
      long now = player.level().getGameTime();
      if (phase == Phase.PRESS) {
         Ram ram = RAMS.computeIfAbsent(player, p -> new Ram());
         // A second press while charging or mid-run is ignored.
         if (ram.chargeStart >= 0 || ram.runTicks > 0) return false;
         ram.chargeStart = now;
         long start = now;
         // Records the start time and a tick count in species data; endWindup removes both keys.
         SpeciesData.update(player, s -> s.withData(tag -> {
            tag.putLong("skill_charge_start", start);
            tag.putInt("skill_charge_ticks", 24);
         }));
         AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
         if (speed != null) {
            // ADD_MULTIPLIED_TOTAL with -0.5 multiplies total speed by 0.5 during the windup.
            speed.addOrUpdateTransientModifier(new AttributeModifier(WINDUP_SLOW,
                    -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
         }
         player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                 SoundEvents.GOAT_PREPARE_RAM, SoundSource.PLAYERS, 0.8f, 1f);
         return false;
      } else {
         Ram ram = RAMS.get(player);
         // After an auto-launch at 60 ticks, chargeStart is already -1, so the later release does
         // nothing and starts no second cooldown.
         if (ram == null || ram.chargeStart < 0) return false;
         launch(player, ram, now);
         SpeciesSkills.startCooldown(player);
         return true;
      }
   }

   @Override public void onForget(ServerPlayer player) {
      endWindup(player);
      RAMS.remove(player);
   }

   // ---- MEAL: food-tagged items are eaten on right-click ----

   private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
      Player player = event.getEntity();
      // Only goat players eat tagged items this way.
      if (!SpeciesData.is(player, Species.GOAT)) return;
      ItemStack stack = event.getItemStack();
      boolean meal = stack.is(MEALS);
      if (!meal && !stack.is(FOOD)) return;
      // Only eat when the food bar has room; otherwise the click goes through as usual.
      if (!player.getFoodData().needsFood()) return;
      // The click is cancelled on both sides with SUCCESS so the item's normal use does not run;
      // the actual eating happens only for the server player.
      event.setCanceled(true);
      event.setCancellationResult(InteractionResult.SUCCESS);
      if (player instanceof ServerPlayer server) {
         eat(server, stack, meal);
      }
   }

   static void eat(ServerPlayer player, ItemStack stack, boolean meal) {
      ServerLevel level = player.level();
      // Crumbs at the mouth, slightly in front of and below the eyes, plus a munch sound.
      Vec3 mouth = player.getEyePosition()
              .add(player.getLookAngle().scale(0.4)).subtract(0, 0.15, 0);
      level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.getItem()),
              mouth.x, mouth.y, mouth.z, 8, 0.1, 0.1, 0.1, 0.05);
      level.playSound(null, player.getX(), player.getY(), player.getZ(),
              SoundEvents.GENERIC_EAT, SoundSource.PLAYERS, 0.7f,
              0.9f + level.getRandom().nextFloat() * 0.3f);
      // A meal gives 3 points with 0.3 saturation; plain food gives 1 with 0.1.
      player.getFoodData().eat(meal ? MEAL_POINTS : FOOD_POINTS,
              meal ? MEAL_SATURATION : FOOD_SATURATION);
      player.gameEvent(GameEvent.EAT);
      // Short item cooldown between bites.
      player.getCooldowns().addCooldown(stack, BITE_TICKS);
      // The cooldown is set before consuming, while the stack still holds its item, since
      // consuming the last one empties it.
      stack.consume(1, player);
   }

   private static void onTick(PlayerTickEvent.Post event) {
      if (!(event.getEntity() instanceof ServerPlayer player)
              || !SpeciesData.is(player, Species.GOAT)) return;
      long now = player.level().getGameTime();
      Ram ram = RAMS.get(player);

      // Charge data left behind without an active windup gets cleared.
      if ((ram == null || ram.chargeStart < 0)
              && SpeciesData.state(player).data().contains("skill_charge_start")) {
         endWindup(player);
      }

      if (ram == null || !player.isAlive()) return;

      // Auto-release after holding for 3 s.
      if (ram.chargeStart >= 0 && now - ram.chargeStart >= 60L) {
         launch(player, ram, now);
         SpeciesSkills.startCooldown(player);
      }

      if (ram.runTicks <= 0) return;
      // Decrementing before strike means the first strike sees RUN_TICKS - 1 = 9, so the wall
      // check, which needs fewer than 9, can first fire on the second tick.
      ram.runTicks--;
      strike(player, ram);
   }

   private static void launch(ServerPlayer player, Ram ram, long now) {
      // Power must be read before chargeStart is reset, since the reset discards the start time.
      float power = KinAMath.ramPower(now - ram.chargeStart);
      ram.chargeStart = -1;
      endWindup(player);

      Vec3 look = player.getLookAngle();
      Vec3 flat = new Vec3(look.x, 0, look.z);
      // Looking almost straight up or down leaves a near-zero horizontal vector, so the direction
      // falls back to the body yaw.
      flat = flat.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0, player.getYRot())
              : flat.normalize();

      double speed = KinAMath.ramSpeed(power);
      // The upward kick grows with power, e.g. 0.2 + 0.1 × 1 = 0.3 at full power.
      player.setDeltaMovement(flat.x * speed, 0.2 + 0.1 * power, flat.z * speed);
      // Marks the new motion to be sent to the client.
      player.syncVelocity = true;

      ram.dir = flat;
      ram.power = power;
      ram.runTicks = RUN_TICKS;
      ram.screamed = false;
      // Clearing hit ids lets a new ram strike the same entities again.
      ram.hit.clear();

      ServerLevel level = player.level();
      level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2,
              player.getZ(), 10, 0.3, 0.05, 0.3, 0.03);
      level.playSound(null, player.getX(), player.getY(), player.getZ(),
              SoundEvents.GOAT_LONG_JUMP, SoundSource.PLAYERS, 0.8f, 0.9f);
   }

   private static void strike(ServerPlayer player, Ram ram) {
      ServerLevel level = player.level();
      // The player box grows 0.5 sideways and 0.1 vertically, then stretches 0.8 blocks along the
      // ram direction.
      AABB reach = player.getBoundingBox().inflate(0.5, 0.1, 0.5)
              .expandTowards(ram.dir.scale(0.8));
      float damage = KinAMath.ramDamage(ram.power,
              AdventureData.get(player).level());

      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
              e -> e != player && e.isAlive() && !e.isSpectator()
                      && !ram.hit.contains(e.getId())
                      && Allegiance.mayTarget(player, e))) {
         // Recording the id first makes later ticks of this ram skip the entity.
         ram.hit.add(e.getId());
         e.hurtServer(level, level.damageSources().playerAttack(player), damage);
         // At power 1 this passes 2.0 and 0.5.
         KinA.throwAlong(e, ram.dir, 1.0 + ram.power, 0.35 + 0.15 * ram.power);
         level.playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.GOAT_RAM_IMPACT,
                 SoundSource.PLAYERS, 1f, 1f);
         // The scream plays once per ram, on the first entity struck.
         if (!ram.screamed) {
            ram.screamed = true;
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.GOAT_SCREAMING_AMBIENT, SoundSource.PLAYERS, 1f, 1f);
         }
      }

      // Full ram + wall = dazed. Once per ram, after the charge is underway.
      if (ram.power >= 1f && ram.runTicks < RUN_TICKS - 1
              && blockedAhead(player, ram.dir)) {
         // Zeroing runTicks ends the run, so a ram dazes at most once.
         ram.runTicks = 0;
         daze(player, ram.dir);
      }
   }

   static boolean blockedAhead(ServerPlayer player, Vec3 dir) {
      // The box moves 0.35 blocks ahead and 0.01 up so the floor does not count; a wall must also
      // block at step height, so ledges the player could step onto don't daze.
      AABB ahead = player.getBoundingBox().move(dir.x * 0.35, 0.01, dir.z * 0.35);
      return !player.level().noCollision(player, ahead)
              && !player.level().noCollision(player, ahead.move(0, player.maxUpStep(), 0));
   }

   private static void daze(ServerPlayer player, Vec3 dir) {
      // Slowness V and Mining Fatigue III for 20 ticks, without particles but with a HUD icon.
      player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, DAZE_TICKS, 4,
              false, false, true), player);
      player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, DAZE_TICKS, 2,
              false, false, true), player);
      // Bounces the player 0.3 back against the ram direction with a small lift.
      player.setDeltaMovement(-dir.x * 0.3, 0.15, -dir.z * 0.3);
      player.syncVelocity = true;

      ServerLevel level = player.level();
      level.sendParticles(ParticleTypes.CRIT, player.getX(), player.getEyeY() + 0.3,
              player.getZ(), 14, 0.3, 0.2, 0.3, 0.1);
      level.playSound(null, player.getX(), player.getY(), player.getZ(),
              SoundEvents.GOAT_RAM_IMPACT, SoundSource.PLAYERS, 1f, 0.6f);
      player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.goat.dazed"));
   }

   /**
    * Called on launch, on forget and for stale data; it removes both the slowdown and the stored
    * charge keys.
    */
   private static void endWindup(ServerPlayer player) {
      AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
      if (speed != null) speed.removeModifier(WINDUP_SLOW);
      SpeciesData.update(player, s -> s.withData(tag -> {
         tag.remove("skill_charge_start");
         tag.remove("skill_charge_ticks");
      }));
   }

   private Goat() {}
}
