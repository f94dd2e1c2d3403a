package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.kit.SnakeMath.Blood;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * The Snake.
 *
 * <p>The Snake's warmth follows its surroundings (air temperature, sun, fire, water) and sets its
 * blood state: torpid when cold, sun-warmed when hot, warm in between. The blood state decides how
 * far the Snake reaches and how much venom a bite carries.</p>
 *
 * <p>The skill is a lunging bite that injects staged venom; at a high enough stage the victim is
 * also paralysed. Taking damage can wear the skin, and a worn skin is shed once health is full,
 * clearing harmful effects and ailments and dropping a shed skin.</p>
 *
 * <p>Tagged meals feed extra on top of their normal value; other food is reworked through
 * {@link SnakeMath#plantFed} from the food bar as it was before eating.</p>
 */
public final class Snake implements SpeciesKit {

    /** The single instance. */
    public static final Snake KIT = new Snake();
    /** The warmth scalar, stored rounded in the species data. */
    public static final String WARMTH = "snake_warmth";
    /** The ordinal of the blood {@link SnakeMath.Blood state} in force. */
    public static final String BLOOD = "snake_blood";
    /** Set while the skin is worn and ready to shed. */
    public static final String WORN = "snake_worn";
    /** The game time of the last shed. */
    public static final String SHED_AT = "snake_shed_at";

    /** Torpid's accent. */
    static final int TORPID_ACCENT = 0xFF7FA3C8;
    /** Sun-warmed's accent. */
    static final int SUN_ACCENT = 0xFFF2C94C;
    /** Venom's accent. */
    static final int VENOM_ACCENT = 0xFF9ACD32;
    /** Paralysed's accent. */
    static final int PARALYSED_ACCENT = 0xFFC8D86A;
    /** The colour of venom's dust particles. */
    static final int VENOM_RGB = 0xB8D23A;

    /** Foods the Snake eats as meat. */
    public static final TagKey<Item> MEALS = TagKey.create(Registries.ITEM, KinB.id("snake_meals"));
    /** Damage type of venom ticks credited to a living snake; otherwise venom deals magic damage (see {@link #venomTick}). */
    public static final ResourceKey<DamageType> VENOM_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, KinB.id("venom"));

    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melnevex_adventure");

    public static final DeferredHolder<SoundEvent, SoundEvent> HISS = sound("species.snake.hiss");
    public static final DeferredHolder<SoundEvent, SoundEvent> RATTLE = sound("species.snake.rattle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SLOUGH = sound("species.snake.slough");

    private static DeferredHolder<SoundEvent, SoundEvent> sound(String name) {
        return SOUNDS.register(name, () -> SoundEvent.createVariableRangeEvent(KinB.id(name)));
    }

    /** Cold blood: slower movement and attacks. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TORPID = KINDS.register("torpid", () ->
            ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                    .accent(TORPID_ACCENT)
                    .item(KinA.mc("snowball"))
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> -0.20)
                    .modifier(Attributes.ATTACK_SPEED, "stiff",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> -0.25)
                    .cure(Component.translatable("condition.melnevex_adventure.torpid.cure"))
                    .build());

    /** The neutral middle band between torpid and sun-warmed. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WARM = KINDS.register("warm", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.ENVIRONMENT)
                    .accent(Species.SNAKE.color())
                    .item(KinA.mc("torchflower"))
                    .build());

    /** Sun-warmed: quicker movement and attacks. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SUN_WARMED = KINDS.register("sun_warmed", () ->
            ConditionKind.builder(Polarity.BOON, Family.ENVIRONMENT)
                    .accent(SUN_ACCENT)
                    .item(KinA.mc("sunflower"))
                    .modifier(Attributes.MOVEMENT_SPEED, "quick",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> 0.1)
                    .modifier(Attributes.ATTACK_SPEED, "quick",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> 0.15)
                    .build());

    /** Shown while the skin is worn and waiting to be shed. */
    public static final DeferredHolder<ConditionKind, ConditionKind> OLD_SKIN = KINDS.register("old_skin", () ->
            ConditionKind.builder(Polarity.NEUTRAL, Family.AILMENT)
                    .accent(0xFFD8CDB0)
                    .item(KinA.id("shed_skin"))
                    .cure(Component.translatable("condition.melnevex_adventure.old_skin.cure"))
                    .build());

    /**
     * Venom: up to three stages, each bite adding stages, resisted through toxin resistance. It ticks
     * once a second for stage-scaled damage ({@link #venomTick}).
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> VENOM = KINDS.register("venom", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .stages(3)
                    .stacking(ConditionKind.Stacking.ADD_STAGE)
                    .hurts()
                    .accent(VENOM_ACCENT)
                    .item(KinA.mc("spider_eye"))
                    .resist(ResistRule.of(ResistKind.TOXIN, 80.0))
                    .ticker(20, Snake::venomTick)
                    .cure(Component.translatable("condition.melnevex_adventure.venom.cure"))
                    .build());

    /**
     * Paralysis: movement, attack damage and jumping all but stopped, resisted through toxin
     * resistance. Reapplying refreshes it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> PARALYSED = KINDS.register("paralysed", () ->
            ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .accent(PARALYSED_ACCENT)
                    .item(KinA.mc("fermented_spider_eye"))
                    .resist(ResistRule.of(ResistKind.TOXIN, 80.0))
                    .modifier(Attributes.MOVEMENT_SPEED, "still",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> -0.9)
                    .modifier(Attributes.ATTACK_DAMAGE, "limp",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> -0.8)
                    .modifier(Attributes.JUMP_STRENGTH, "still",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, mag) -> -1.0)
                    .ticker(2, (level, holder, c) -> {
                        // Keep a held mob from pathing anywhere.
                        if (holder instanceof Mob mob) mob.getNavigation().stop();
                    })
                    .cure(Component.translatable("condition.melnevex_adventure.paralysed.cure"))
                    .build());

    /** A strike in flight: the target, the game time it was launched, and the blood it was launched in. */
    private record Strike(LivingEntity target, long at, SnakeMath.Blood blood) {}

    /**
     * Per-player state kept only in memory and held weakly: the exact warmth, the lunge in flight,
     * and the food bar as it was when eating began.
     */
    private static final class Body {
        /** The exact warmth; NaN until seeded. */
        double warmth = Double.NaN;
        /**
         * The target in flight; null when no lunge is pending.
         */
        @Nullable Strike strike;
        /**
         * -1 means no food bar was captured; non-tagged food then leaves the bar as vanilla set
         * it.
         */
        int foodBefore = -1;
        float saturationBefore;
    }

    /**
     * Weak keys let a player's body be dropped once the player object is gone; onForget also
     * removes it directly.
     */
    private static final Map<ServerPlayer, Body> BODIES = new WeakHashMap<>();

    private Snake() {}

    @Override
    public void registerMod(IEventBus bus) {
        KINDS.register(bus);
        SOUNDS.register(bus);
        // Game tests go on the same mod bus as the registries.
        SnakeGameTests.install(bus);
    }

    @Override
    public void registerGame() {
        // Listeners are registered on the game bus; the condition kinds and sounds go on the mod
        // bus in registerMod.
        NeoForge.EVENT_BUS.addListener(Snake::onTick);
        NeoForge.EVENT_BUS.addListener(Snake::onDamaged);
        NeoForge.EVENT_BUS.addListener(Snake::onStartEating);
        NeoForge.EVENT_BUS.addListener(Snake::onAte);
        NeoForge.EVENT_BUS.addListener(Snake::onRespawn);
        Conditions.registerProvider(new Provider());
    }

    // ---- claiming and forgetting -----------------------------------------------------------------

    @Override
    public void onWake(ServerPlayer player) {
        // Seed the warmth from the surrounding air and derive the blood from it.
        double warmth = SnakeMath.airWarmth(airC(player));
        // Computed from warm as the starting state, because a freshly woken Snake has no prior
        // blood.
        Blood blood = SnakeMath.blood(Blood.WARM, warmth);
        KinB.edit(player, tag -> {
            tag.putInt(WARMTH, (int) Math.round(warmth));
            tag.putInt(BLOOD, blood.ordinal());
        });
        // Seeds the in-memory exact warmth alongside the stored rounded value, so the next second
        // continues from the unrounded figure.
        body(player).warmth = warmth;
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Clears the stored state before ending icons; the provider stops adding them once the
        // player is no longer a Snake.
        KinB.clear(player, WARMTH, BLOOD, WORN, SHED_AT);
        // End the passive icons so they don't linger once the species is gone.
        for (DeferredHolder<ConditionKind, ConditionKind> kind : List.of(TORPID, WARM, SUN_WARMED, OLD_SKIN)) {
            Conditions.end(player, kind.getId(), EndReason.REMOVED);
        }
        // Drops any pending strike and captured food bar along with the warmth.
        BODIES.remove(player);
    }

    private static Body body(ServerPlayer player) {
        return BODIES.computeIfAbsent(player, p -> new Body());
    }

    /** The stored warmth, 50 when none is stored. */
    public static int warmth(Player player) {
        return SpeciesData.state(player).getInt(WARMTH, 50);
    }

    /** The stored blood state, warm when none is stored. */
    public static Blood blood(Player player) {
        // An ordinal out of range or missing (-1) falls back to warm.
        return Blood.byOrdinal(SpeciesData.state(player).getInt(BLOOD, -1), Blood.WARM);
    }

    /** The air temperature at the player's eyes, in degrees Celsius. */
    private static double airC(ServerPlayer player) {
        return Environment.read(player.level(), BlockPos.containing(player.getEyePosition())).temperatureC();
    }

    /** On fire, in lava, or within three blocks of a hot block. */
    static boolean byFire(ServerPlayer player) {
        if (player.isOnFire() || player.isInLava()) return true;
        ServerLevel level = player.level();
        BlockPos at = player.blockPosition();
        int r = 3;
        // The box runs one block higher than it runs down, to cover the player's head; about 7 × 8
        // × 7 blocks.
        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-r, -r, -r), at.offset(r, r + 1, r))) {
            // Unloaded positions are skipped so the scan never loads chunks.
            if (level.isLoaded(pos) && Hellcat.hot(level.getBlockState(pos))) return true;
        }
        return false;
    }

    // ---- the body, once a second ---------------------------------------------------------------

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.SNAKE)
                || !player.isAlive()) {
            return;
        }
        Body body = body(player);
        // The strike is checked every tick, not once a second, so the ten-tick lunge window is
        // watched tick by tick.
        if (body.strike != null) lunging(player, body);

        long now = player.level().getGameTime();
        // Staggers the once-a-second work by entity id so players don't all run it on the same
        // tick; each player still gets exactly one pass every 20 ticks.
        if ((now + player.getId()) % 20L != 0L) return;
        second(player, airC(player), KinB.fullSun(player), byFire(player), player.isInWaterOrRain());
        // Shedding waits for full health, so a worn skin can sit for many seconds; WORN alone
        // drives the OLD_SKIN icon meanwhile.
        if (SpeciesData.state(player).data().getBooleanOr(WORN, false)
                && player.getHealth() >= player.getMaxHealth()) {
            slough(player);
        }
    }

    /**
     * One second of warmth, with the surroundings passed in: the air temperature, full sun, fire
     * nearby and wetness.
     */
    static void second(ServerPlayer player, double airC, boolean sun, boolean fire, boolean wet) {
        Body body = body(player);
        // A body seeded as NaN (fresh after login or a reload) picks up the stored, rounded
        // warmth, so the exact value resumes from at most half a degree off.
        if (Double.isNaN(body.warmth)) body.warmth = warmth(player);
        body.warmth = SnakeMath.warm(body.warmth, airC, sun, fire, wet, 1.0);
        setWarmth(player, body.warmth);
    }

    /**
     * Sets the exact warmth in memory, stores the rounded warmth and the blood state when either
     * changes, and tells the player when the blood state changes.
     */
    static void setWarmth(ServerPlayer player, double warmth) {
        body(player).warmth = warmth;
        Blood before = blood(player);
        // Takes the previous blood along so SnakeMath.blood can decide from both the old state and
        // the warmth.
        Blood now = SnakeMath.blood(before, warmth);
        // Nothing to write while the shown whole number and the blood stay the same.
        int shown = (int) Math.round(warmth);
        // The contains check forces a first write when no blood has ever been stored, even though
        // the defaults (50 warmth, warm blood) would otherwise match.
        if (shown == warmth(player) && now == before && SpeciesData.state(player).data().contains(BLOOD)) {
            return;
        }
        KinB.edit(player, tag -> {
            tag.putInt(WARMTH, shown);
            tag.putInt(BLOOD, now.ordinal());
        });
        // Only a change of blood state messages the player; a warmth change alone is stored
        // silently.
        if (now == before) return;
        ServerLevel level = player.level();
        switch (now) {
            case TORPID -> player.sendOverlayMessage(KinB.say("snake.torpid"));
            case WARM -> player.sendOverlayMessage(
                    KinB.say(before == Blood.TORPID ? "snake.warm" : "snake.cooling"));
            case SUN_WARMED -> {
                player.sendOverlayMessage(KinB.say("snake.sun_warmed"));
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        RATTLE.get(), SoundSource.PLAYERS, 0.35f, 1.25f);
            }
        }
    }

    // ---- the hand ----------------------------------------------------------------------------------

    /**
     * Strikes at the first strikable living entity along the look, within the current blood's
     * {@link SnakeMath#reach reach}; says so when there is none.
     */
    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        if (phase != SpeciesKit.Phase.PRESS) return false;
        Blood blood = blood(player);
        double reach = SnakeMath.reach(blood);
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(player,
                entity -> entity instanceof LivingEntity living && strikable(player, living), reach);
        if (hit instanceof EntityHitResult found && found.getEntity() instanceof LivingEntity target) {
            strike(player, target, blood);
            return true;
        }
        player.sendOverlayMessage(KinB.say("snake.strike.none", (int) reach));
        return false;
    }

    /** A target a Snake will strike: not itself, alive, not spectating, not an armor stand, and allowed by allegiance. */
    static boolean strikable(ServerPlayer player, LivingEntity e) {
        return e != player && e.isAlive() && !e.isSpectator() && !(e instanceof ArmorStand)
                && Allegiance.mayTarget(player, e);
    }

    /** Lunges toward the target with a hiss and tracks the strike until it lands or runs out. */
    static void strike(ServerPlayer player, LivingEntity target, Blood blood) {
        ServerLevel level = player.level();
        // Aims from body centre to body centre so the lunge heads for mid-height on targets of any
        // size.
        Vec3 from = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(from);
        double flat = Math.hypot(to.x, to.z);
        double[] v = SnakeMath.lunge(flat, to.y);
        // When the target is straight above or below, the flat distance is near zero, so no
        // horizontal push is applied and only the vertical speed is used.
        Vec3 dir = flat < 0.0001 ? Vec3.ZERO : new Vec3(to.x / flat, 0.0, to.z / flat);
        player.setDeltaMovement(dir.x * v[0], v[1], dir.z * v[0]);
        // Marks the new velocity to be sent to the client; a server-side velocity change on a
        // player otherwise does not take effect.
        player.syncVelocity = true;
        // The lunge itself should not cause fall damage.
        player.resetFallDistance();
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                HISS.get(), SoundSource.PLAYERS, 1.0f, 1.1f);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, player.getX() + dir.x, player.getEyeY() - 0.3,
                player.getZ() + dir.z, 1, 0.0, 0.0, 0.0, 0.0);

        Body body = body(player);
        body.strike = new Strike(target, level.getGameTime(), blood);
        // Checked at once so a target already within reach is bitten on the same tick as the
        // press.
        lunging(player, body);
    }

    /**
     * Checks a strike in flight: bites once the target's box is within 2.5 blocks of the eyes,
     * gives up after ten ticks, and drops the strike if the target is dead or in another level.
     */
    private static void lunging(ServerPlayer player, Body body) {
        Strike strike = body.strike;
        if (strike == null) return;
        LivingEntity target = strike.target();
        // A strike holds a strong reference to its target; clearing it here lets the target be
        // released.
        if (!target.isAlive() || target.level() != player.level()) {
            // Dead or in another level: the strike has nothing left to do.
            body.strike = null;
            return;
        }
        // The distance is measured to the box, not its centre, so large targets are bitten sooner;
        // 2.5 squared is 6.25.
        if (target.getBoundingBox().distanceToSqr(player.getEyePosition()) <= 2.5 * 2.5) {
            body.strike = null;
            // The strike is cleared before biting, so the bite cannot run twice for one strike.
            bite(player, target, strike.blood());
            return;
        }
        // The lunge gives up once ten ticks have passed since launch.
        if (player.level().getGameTime() - strike.at() >= 10L) {
            body.strike = null;
            player.sendOverlayMessage(KinB.say("snake.strike.short"));
        }
    }

    /**
     * The bite: a swing, 4 damage, and the blood's doses of venom. Returns what {@link #envenom}
     * returns.
     */
    static int bite(ServerPlayer player, LivingEntity target, SnakeMath.Blood blood) {
        ServerLevel level = player.level();
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        target.hurtServer(level, level.damageSources().playerAttack(player), 4.0f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.PLAYERS, 0.8f, 1.5f);
        // Uses the blood captured at launch, so a blood change during the lunge does not change
        // the dose.
        return envenom(player, target, SnakeMath.doses(blood));
    }

    /** Whether venom can take hold in a body: not a golem, and something poison can affect. */
    public static boolean bleeds(LivingEntity e) {
        return !(e instanceof AbstractGolem)
                && e.canBeAffected(new MobEffectInstance(MobEffects.POISON, 20));
    }

    /**
     * Injects {@code doses} of venom and tells the player what became of it. Returns the venom's
     * stage now, {@code 0} if it was resisted, {@code -1} if the target doesn't bleed. At a high
     * enough stage ({@link SnakeMath#paralyses}) the target is also paralysed.
     */
    static int envenom(ServerPlayer player, LivingEntity target, int doses) {
        if (!bleeds(target)) {
            player.sendOverlayMessage(KinB.say("snake.strike.bloodless", target.getDisplayName()));
            return -1;
        }
        Origin origin = Origin.of(player, target);
        // Doses add stages under ADD_STAGE stacking, capped at three; 240 ticks is twelve seconds.
        // An empty result means it was resisted.
        Optional<Condition> venom = Conditions.apply(target, VENOM.get(), doses,
                240, origin);
        if (venom.isEmpty()) {
            player.sendOverlayMessage(KinB.say("snake.strike.resisted", target.getDisplayName()));
            return 0;
        }
        int now = venom.get().stage();
        ServerLevel level = player.level();
        // More doses, more dust.
        level.sendParticles(new DustParticleOptions(VENOM_RGB, 1.1f),
                target.getX(), target.getY(0.6), target.getZ(),
                10 * doses, target.getBbWidth() * 0.4, target.getBbHeight() * 0.25,
                target.getBbWidth() * 0.4, 0.0);
        if (SnakeMath.paralyses(now)
                && Conditions.apply(target, PARALYSED.get(), 1, 40, origin).isPresent()) {
            player.sendOverlayMessage(KinB.say("snake.strike.paralysed", target.getDisplayName()));
        } else {
            player.sendOverlayMessage(KinB.say("snake.strike.venom",
                    target.getDisplayName(), now, 3));
        }
        return now;
    }

    /**
     * Venom's tick: dust scaled by the stage, and half a point of damage per stage scaled by the
     * holder's resistance. The damage is credited to the snake when it is alive and not the holder,
     * and is plain magic damage otherwise.
     */
    private static void venomTick(ServerLevel level, LivingEntity holder, Condition c) {
        level.sendParticles(new DustParticleOptions(VENOM_RGB, 0.8f),
                holder.getX(), holder.getY(0.5), holder.getZ(),
                2 + c.stage(), holder.getBbWidth() * 0.35, holder.getBbHeight() * 0.3,
                holder.getBbWidth() * 0.35, 0.0);
        // Example: stage 3 with a resist factor of 0.5 deals 0.5 × 3 × 0.5 = 0.75 damage each
        // second.
        float dealt = (float) (0.5f * c.stage() * ConditionResist.factor(c));
        // Near-zero damage is skipped, so heavily resisted venom shows dust but never hurts.
        if (dealt < 0.01f) return;
        // The snake is looked up by id at each tick; if it has unloaded or left the level, this
        // yields null and the damage falls back to magic.
        Entity snake = c.origin().entity().map(level::getEntity).orElse(null);
        // Never credit the holder itself or a dead snake.
        DamageSource source = snake instanceof LivingEntity l && l.isAlive() && l != holder
                ? level.damageSources().source(VENOM_DAMAGE, null, snake)
                : level.damageSources().magic();
        holder.hurtServer(level, source, dealt);
    }

    // ---- the shed, end to end ------------------------------------------------------------------------

    /** Taking damage may wear the skin. */
    private static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.SNAKE)
                || !player.isAlive()) {
            return;
        }
        wear(player);
    }

    /**
     * Marks the skin worn when {@link SnakeMath#worn} allows it for the current health and the time
     * since the last shed. Returns whether the skin is worn.
     */
    static boolean wear(ServerPlayer player) {
        CompoundTag data = SpeciesData.state(player).data();
        // A skin already worn stays worn until shed; health and time are checked again only after
        // a shed clears it.
        if (data.getBooleanOr(WORN, false)) return true;
        // With no shed recorded, the default of Long.MIN_VALUE / 2 makes "since" huge without the
        // subtraction overflowing, as the full Long.MIN_VALUE would.
        long since = player.level().getGameTime() - data.getLongOr(SHED_AT, Long.MIN_VALUE / 2);
        if (!SnakeMath.worn(player.getHealth(), since)) return false;
        KinB.edit(player, tag -> tag.putBoolean(WORN, true));
        player.sendOverlayMessage(KinB.say("snake.worn"));
        return true;
    }

    /**
     * The shed: removes every harmful effect and ends all ailment conditions, records the time,
     * and drops a shed skin beside the player.
     */
    static void slough(ServerPlayer player) {
        ServerLevel level = player.level();
        int shed = 0;
        // Iterates a copy, because removing effects while walking the live collection would change
        // it mid-iteration.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                    && player.removeEffect(effect.getEffect())) {
                shed++;
            }
        }
        // OLD_SKIN is ended on its own before the ailment sweep, so it is not counted among the
        // cleansed ailments.
        Conditions.end(player, OLD_SKIN.getId(), EndReason.CURED);
        // The message count adds removed harmful effects to ended ailment conditions; zero gives
        // the plain shed message.
        shed += Conditions.endFamily(player, Family.AILMENT, EndReason.CURED);
        long now = level.getGameTime();
        KinB.edit(player, tag -> {
            tag.remove(WORN);
            tag.putLong(SHED_AT, now);
        });
        ItemEntity skin = new ItemEntity(level, player.getX(), player.getY() + 0.2, player.getZ(),
                new ItemStack(AdventureItems.SHED_SKIN.get()));
        skin.setDefaultPickUpDelay();
        level.addFreshEntity(skin);
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, AdventureItems.SHED_SKIN.get()),
                player.getX(), player.getY(0.5), player.getZ(), 24, 0.3, 0.6, 0.3, 0.05);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SLOUGH.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
        player.sendOverlayMessage(shed > 0 ? KinB.say("snake.slough.cleansed", shed) : KinB.say("snake.slough"));
    }

    /** A respawn starts with an unworn skin. */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.SNAKE)) {
            return;
        }
        KinB.clear(player, WORN);
    }

    // ---- food --------------------------------------------------------------------------------------------

    private static void onStartEating(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.SNAKE)) {
            return;
        }
        // The bar is captured only for food items, so a non-food use cannot leave a stale capture.
        if (event.getItem().get(DataComponents.FOOD) == null) return;
        Body body = body(player);
        body.foodBefore = player.getFoodData().getFoodLevel();
        body.saturationBefore = player.getFoodData().getSaturationLevel();
    }

    /** Hands the food bar as it was before eating to {@link #ate}, and forgets it. */
    private static void onAte(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.SNAKE)) {
            return;
        }
        // get, not computeIfAbsent, so finishing an item never creates a body; a missing body
        // means no bar was captured.
        Body body = BODIES.get(player);
        int before = body == null ? -1 : body.foodBefore;
        // The capture is reset after one use, so the next meal cannot reuse an old bar.
        if (body != null) body.foodBefore = -1;
        // With no body, the food level of -1 makes ate skip its plant rework.
        ate(player, event.getItem(), before, body == null ? 0f : body.saturationBefore);
    }

    /**
     * The two ways of eating, done to the player's own {@link FoodData}.
     *
     * <p><b>Meat</b> (tagged {@link #MEALS}): the extra from {@link SnakeMath#meatExtra} is eaten on
     * top of the food's normal value.</p>
     *
     * <p><b>Anything else</b>: when the bar before eating is known, the bar is set to what
     * {@link SnakeMath#plantFed} makes of the bar before and after.</p>
     */
    static void ate(ServerPlayer player, ItemStack stack, int foodBefore, float saturationBefore) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null) return;
        FoodData bar = player.getFoodData();
        // Tagged meals have already been eaten normally; this adds the extra on top instead of
        // replacing the bar.
        if (stack.is(MEALS)) {
            float[] extra = SnakeMath.meatExtra(food.nutrition(), food.saturation());
            // The extra nutrition is cut to a whole number; the last flag marks it as food that
            // cannot always be eaten.
            bar.eat(new FoodProperties((int) extra[0], extra[1], false));
            return;
        }
        // Without a captured bar the plant rework cannot compare before with after, so vanilla's
        // result stands.
        if (foodBefore < 0) return;
        float[] fed = SnakeMath.plantFed(foodBefore, saturationBefore,
                bar.getFoodLevel(), bar.getSaturationLevel(), food.nutrition(), food.saturation());
        // The computed nutrition is cut to a whole number; the bar is set outright, overriding
        // what vanilla added.
        bar.setFoodLevel((int) fed[0]);
        bar.setSaturation(fed[1]);
    }

    // ---- the icons --------------------------------------------------------------------------------------

    private static final class Provider implements ConditionProvider {
        private static final Identifier ID = KinA.id("snake");

        @Override
        public Identifier id() {
            return ID;
        }

        @Override
        public void collect(ServerPlayer player, Sink out) {
            if (!SpeciesData.is(player, Species.SNAKE)) return;
            // One icon for the blood state, its magnitude the warmth out of a hundred.
            Blood blood = Snake.blood(player);
            Identifier kind = switch (blood) {
                case TORPID -> TORPID.getId();
                case WARM -> WARM.getId();
                case SUN_WARMED -> SUN_WARMED.getId();
            };
            Component until = Component.translatable("condition.melnevex_adventure." + kind.getPath() + ".until");
            // The magnitude is the rounded warmth over a hundred; for example, a warmth of 73
            // gives 0.73.
            Condition c = out.put(kind, 1, warmth(player) / 100.0f, until,
                    KinA.origin(kind, Species.SNAKE, "passive", player));
            // How far the Snake reaches in its current blood.
            out.put(c.withMagnitude(
                    Component.translatable("condition.melnevex_adventure.cold_blood.reach", (int) SnakeMath.reach(blood))));
            if (SpeciesData.state(player).data().getBooleanOr(WORN, false)) {
                // A magnitude of -1 is passed for the old-skin icon, since it has no warmth to
                // show.
                out.put(OLD_SKIN.getId(), 1, -1f,
                        Component.translatable("condition.melnevex_adventure.old_skin.until"),
                        KinA.origin(OLD_SKIN.getId(), Species.SNAKE, "", player));
            }
        }
    }
}
