package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.time.LocalTime;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Moth kit: eats its own foods straight from the hand, nibbles worn cloth
 * when hungry, sees by moonlight under an open sky, and at night drifts toward
 * the brightest block light nearby. The skill is a cloud of dust.
 */
public final class Moth implements SpeciesKit {

    /**
     * The one shared instance; the private constructor keeps any other from being made.
     */
    public static final Moth KIT = new Moth();

    /** Items a Moth eats straight from the hand. */
    public static final TagKey<Item> FOOD =
            TagKey.create(Registries.ITEM, KinA.id("moth_food"));

    /** Worn cloth a hungry Moth can nibble. */
    public static final TagKey<Item> CLOTH =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("melnevex_core", "cloth"));

    /** Species-state key holding the game time of the last nibble on worn cloth. */
    public static final String NIBBLED = "moth_nibbled";

    /** Night vision length, refreshed each second while the moon is seen. */
    private static final int SIGHT_TICKS = 240;

    /** Ticks a Moth's hand is busy eating. */
    private static final int EAT_COOLDOWN = 10;

    /**
     * Must be attached by registerMod before WINGS can be resolved.
     */
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melnevex_adventure");

    public static final DeferredHolder<SoundEvent, SoundEvent> WINGS =
            SOUNDS.register("species.moth.wings",
                    () -> SoundEvent.createVariableRangeEvent(KinB.id("species.moth.wings")));

    @Override
    public void registerMod(IEventBus modBus) {
        SOUNDS.register(modBus);
        MothGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Moth::onUseItem);
        NeoForge.EVENT_BUS.addListener(Moth::tick);
    }

    /**
     * Dust the room: every targetable mob within six blocks is slowed and
     * weakened for five seconds, hostile or hunting ones lose their target,
     * and the Moth gets a burst of speed.
     */
    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        if (phase != Phase.PRESS) {
            return false;
        }

        ServerLevel level = player.level();
        int dusted = 0;
        // The box is inflated by 6 and then cut by the squared distance 36, so this is a 6 block
        // sphere.
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(6.0),
                m -> m.isAlive() && m.distanceToSqr(player) <= 36.0
                        && Allegiance.mayTarget(player, m))) {
            // 100 ticks is five seconds; SLOWNESS at amplifier 1 is level II, WEAKNESS at 0 is
            // level I.
            mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 1), player);
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0), player);
            // Passive mobs are slowed but keep their target unless they are hunting this player.
            if (mob instanceof Enemy || KinA.hunting(mob, player)) {
                KinA.drop(mob, player);
            }
            dusted++;
        }
        // Hides the particles but keeps the icon, so the boost is still shown.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 100, 0, false, false, true));

        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST,
                        Blocks.CONCRETE_POWDER.pick(DyeColor.WHITE).defaultBlockState()),
                player.getX(), player.getY() + 1.2, player.getZ(), 60, 2.0, 0.8, 2.0, 0.02);
        level.sendParticles(ParticleTypes.WHITE_ASH, player.getX(), player.getY() + 1.0,
                player.getZ(), 40, 1.5, 0.8, 1.5, 0.05);
        level.playSound(null, player.blockPosition(), WINGS.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);

        player.sendOverlayMessage(KinB.say("moth.dust", dusted));
        return true;
    }

    private static void onUseItem(PlayerInteractEvent.RightClickItem event) {
        Player player = event.getEntity();
        if (!SpeciesData.is(player, Species.MOTH)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        // At full hunger the event goes on, so the item's normal use still applies.
        if (!stack.is(FOOD) || !player.getFoodData().needsFood()) {
            return;
        }
        // A Moth eats at once: no hand action, no held bite.
        event.setCanceled(true);
        // Cancelled on both sides so the client does not start the vanilla use animation; food is
        // only changed on the server.
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (player instanceof ServerPlayer server) {
            eat(server, stack);
        }
    }

    /** Eat one item the Moth's own way - no animation, no held bite. */
    static void eat(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.level();
        Vec3 mouth = player.getEyePosition()
                .add(player.getLookAngle().scale(0.4))
                .subtract(0.0, 0.15, 0.0);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, stack.getItem()),
                mouth.x, mouth.y, mouth.z, 8, 0.1, 0.1, 0.1, 0.05);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EAT.value(),
                SoundSource.PLAYERS, 0.6f, 1.3f);

        // A fixed 2 food and 0.2 saturation, whatever the item is.
        player.getFoodData().eat(2, 0.2f);
        // The cooldown is set before consume, because consuming the last item leaves the stack
        // empty.
        player.getCooldowns().addCooldown(stack, EAT_COOLDOWN);
        stack.consume(1, player);
    }

    /**
     * When MothMath allows it, chew one point of durability out of a worn cloth
     * piece for a bite of food. Returns whether a piece was nibbled.
     */
    static boolean nibble(ServerPlayer player, long now) {
        // The default of Long.MIN_VALUE / 2 makes the first nibble always count as long ago
        // without now - last overflowing.
        long last = SpeciesData.state(player).getLong(NIBBLED, Long.MIN_VALUE / 2);
        if (!MothMath.nibbles(player.getFoodData().getFoodLevel(), now - last)) {
            return false;
        }
        // Chest is tried first, then legs, head and feet; at most one piece is nibbled per call.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.HEAD, EquipmentSlot.FEET}) {
            ItemStack worn = player.getItemBySlot(slot);
            if (worn.isEmpty() || !worn.is(CLOTH) || !worn.isDamageableItem()) {
                continue;
            }
            // A piece with one durability left can break here; the food is still given.
            worn.hurtAndBreak(1, player, slot);
            player.getFoodData().eat(1, 0.0f);
            KinB.edit(player, tag -> tag.putLong(NIBBLED, now));
            player.sendOverlayMessage(KinB.say("moth.nibble", worn.getHoverName()));
            return true;
        }
        return false;
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.MOTH)
                || !player.isAlive()) {
            return;
        }
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Runs once a second, with players staggered by entity id so they do not all tick at once.
        if ((now + player.getId()) % 20L != 0L) {
            return;
        }

        boolean night = night(level, player);
        // The effect is refreshed every second for 240 ticks, so it never flickers out while moon
        // sight lasts.
        if (moonSight(level, player, night)) {
            // Long and quiet: it runs out once the moon is gone instead of toggling.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,
                    SIGHT_TICKS, 0, true, false, false));
        }
        // Creative players do not go hungry, so they never nibble their cloth.
        if (!player.isCreative()) {
            nibble(player, now);
        }
        // Only every other second, so the pull comes in pulses and does not build up steadily.
        if (night && now / 20L % 2L == 0L) {
            pull(level, player);
        }
    }

    static boolean night(ServerLevel level, ServerPlayer player) {
        // Fixed-time dimensions never count as night; otherwise night means the sun is more than 6
        // degrees below the horizon.
        return !level.dimensionType().hasFixedTime()
                && LocalTime.sunElevation(level, player.getX(), player.getZ()) < -6.0;
    }

    /**
     * Moon sight: decided by MothMath from whether it is night, whether the
     * eyes see the sky, and the current moon phase's brightness at the eyes.
     */
    static boolean moonSight(ServerLevel level, ServerPlayer player, boolean night) {
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        MoonPhase moon = level.environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE, eyes);
        // The brightness is indexed by the moon phase's index, so it has to match the phase array.
        float brightness = DimensionType.MOON_BRIGHTNESS_PER_PHASE[moon.index()];
        return MothMath.moonSight(night, level.canSeeSky(eyes), brightness);
    }

    /**
     * A slow drift toward the brightest block light in reach; skipped while
     * crouching or riding.
     */
    static void pull(ServerLevel level, ServerPlayer player) {
        if (player.isCrouching() || player.isPassenger()) {
            return;
        }
        BlockPos light = brightest(level, BlockPos.containing(player.getEyePosition()));
        if (light == null) {
            return;
        }
        Vec3 to = Vec3.atCenterOf(light).subtract(player.getEyePosition());
        // The true and false flags are fixed values passed to MothMath; only light and distance
        // vary here.
        double strength = MothMath.pull(true, false,
                level.getBrightness(LightLayer.BLOCK, light),
                to.length());
        if (strength <= 0.0) {
            return;
        }
        // Unit direction times strength, never downward and only half as much upward:
        // the drift is a nudge, not a launch.
        Vec3 push = to.normalize().scale(strength);
        player.setDeltaMovement(player.getDeltaMovement()
                .add(push.x, Math.max(0.0, push.y) * 0.5, push.z));
        // Server-side velocity changes only reach the client when this flag is set.
        player.syncVelocity = true;
    }

    /** The brightest loaded block within the Moth's reach, if worth flying toward. */
    static @Nullable BlockPos brightest(ServerLevel level, BlockPos centre) {
        BlockPos best = null;
        // Light must be strictly above the start value, so at most 13 counts, and ties keep the
        // first block found.
        int bestLight = 12; // only block light above 12 is worth flying toward
        // Steps of 2 sample 11 × 5 × 11 = 605 points over a ±10, ±4, ±10 box instead of every
        // block.
        for (int dx = -10; dx <= 10; dx += 2) {
            for (int dy = -4; dy <= 4; dy += 2) {
                for (int dz = -10; dz <= 10; dz += 2) {
                    BlockPos p = centre.offset(dx, dy, dz);
                    // Unloaded positions are skipped so the scan never loads chunks.
                    if (!level.isLoaded(p)) {
                        continue;
                    }
                    int light = level.getBrightness(LightLayer.BLOCK, p);
                    if (light > bestLight) {
                        bestLight = light;
                        best = p;
                    }
                }
            }
        }
        return best;
    }

    private Moth() {
    }
}
