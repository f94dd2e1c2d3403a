package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.magic.SafeBlink;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Bunny — a hop that stacks and a burrow that hides.
 *
 * <ul>
 *   <li><b>Passive — Bounce:</b> a jump started soon enough after landing adds a stage, up to five, raising
 *       speed and jump strength together; standing on the ground too long ends the chain. At five a Binky
 *       starts, during which a hit from an entity is cancelled and the chain resets.</li>
 *   <li><b>Active — Burrow:</b> a short blink along the look direction with a burst of dirt at both ends,
 *       brief invisibility, the Burrowed condition, and nearby hunters losing their target.</li>
 * </ul>
 */
public final class Bunny implements SpeciesKit {

    public static final Bunny KIT = new Bunny();

    /** Burrow's blink range along the look direction. */
    public static final double BURROW_RANGE = 10.0D;

    /** Ticks of invisibility and Burrowed on Burrow. */
    static final int BURROW_TICKS = 3 * 20;
    /** How long the Binky holds once reached. */
    static final int BINKY_TICKS = 3 * 20;
    /** Radius within which hunters lose track of a burrowing Bunny. */
    static final double HUNT_RANGE = 48.0D;

    static final int ACCENT = 0xFF9ED36A;

    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Passive ledger — one ladder that raises speed and jump together. <b>Replace</b>, never sum. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BOUNCE =
            KINDS.register("bounce", () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .stages(5)
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .accent(ACCENT)
                    .item(KinA.mc("rabbit_foot"))
                    // +7% speed and +0.01 jump per stage.
                    .modifier(Attributes.MOVEMENT_SPEED, "speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, (s, sev) -> 0.07D * s)
                    .modifier(Attributes.JUMP_STRENGTH, "jump", AttributeModifier.Operation.ADD_VALUE, (s, sev) -> 0.01D * s)
            .build());

    /** Marks a burrowed Bunny; mobs may not target it while it lasts. */
    public static final DeferredHolder<ConditionKind, ConditionKind> BURROWED =
            KINDS.register("burrowed", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(ACCENT)
                    .item(KinA.mc("rooted_dirt"))
            .build());

    /**
     * Per-player hop state. {@code landedAt} is the game time of the last landing.
     *
     * <p>{@code airborne} is our own flag rather than {@code !onGround} so that the landing is seen once.
     *
     * <p>{@code binkyUntil} is {@code > 0} while a Binky is running.
     */
    private static final class Hop {
        /**
         * Set only when the tick sees the player off the ground, and cleared only on the first
         * grounded tick after that, so landedAt records each landing once instead of every tick
         * spent standing.
         */
        boolean airborne;
        /**
         * Half of Long.MIN_VALUE keeps now - landedAt from overflowing, so a player who has never
         * landed reads as having stood a very long time rather than wrapping to a negative gap.
         */
        long landedAt = Long.MIN_VALUE / 2;
        long binkyUntil;
        int bounce;
    }

    /**
     * Weak keys let an entry go once its player object is no longer referenced; onForget removes
     * it explicitly as well.
     */
    private static final Map<ServerPlayer, Hop> HOPS =
            new WeakHashMap<>();

    private Bunny() {
    }

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Bunny::onTick);
        NeoForge.EVENT_BUS.addListener(Bunny::onJump);
        NeoForge.EVENT_BUS.addListener(Bunny::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(Bunny::onChangeTarget);
    }

    // ———————————————————————————————————————————— Burrow

    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        if (phase != Phase.PRESS) return false;
        // Aim up to BURROW_RANGE blocks along the look direction.
        Vec3 aim = player.getEyePosition().add(player.getLookAngle().scale(BURROW_RANGE));
        SafeBlink.Plan plan = SafeBlink.plan(player, aim, SafeBlink.Source.ABILITY);
        // NO_ROOM gets an overlay message; any other outcome that doesn't move returns silently
        // below.
        if (plan.outcome() == SafeBlink.Outcome.NO_ROOM) {
            // Tell the player why the burrow found nowhere to go.
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.bunny.no_room"));
        }
        if (!plan.moves()) return false;
        ServerLevel level = player.level();
        Vec3 feet = plan.feet();

        // Dirt at the starting spot is sent before the teleport, so both ends of the blink show
        // the burst.
        dirt(level, player.position());
        // Leave any mount before teleporting.
        if (player.isPassenger()) player.stopRiding();

        player.teleportTo(feet.x, feet.y, feet.z);
        // Clearing fall distance keeps a blink that ends lower down from counting as a fall.
        player.resetFallDistance();
        dirt(level, feet);

        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, BURROW_TICKS, 0, false, false, true), player);

        Conditions.apply(player, (ConditionKind) BURROWED.get(), 1, BURROW_TICKS,
                KinA.origin(BURROWED.getId(), Species.BUNNY, "skill", player));

        // Hunters within HUNT_RANGE lose their target now, and onChangeTarget keeps new targeting
        // refused while Burrowed lasts.
        KinA.loseHunters(player, 0.0D, HUNT_RANGE);
        return true;
    }

    @Override
    public void onForget(ServerPlayer player) {
        Conditions.end(player, BOUNCE.getId(), EndReason.REMOVED);
        Conditions.end(player, BURROWED.getId(), EndReason.REMOVED);
        // The hop state is dropped together with both conditions so a later Bunny starts from a
        // fresh ledger.
        HOPS.remove(player);
    }

    private static void dirt(ServerLevel level, Vec3 at) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState()),
                at.x, at.y + 0.2D, at.z, 30, 0.35D, 0.2D, 0.35D, 0.15D);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.ROOTED_DIRT_BREAK, SoundSource.PLAYERS, 1.0F, 0.9F);
    }

    // ———————————————————————————————————————————— Bounce

    private static Hop hop(ServerPlayer player) {
        return HOPS.computeIfAbsent(player, p -> new Hop());
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.BUNNY)) return;
        Hop h = hop(player);
        long now = player.level().getGameTime();
        boolean ground = player.onGround();

        if (ground && h.airborne) {
            h.airborne = false;
            h.landedAt = now;
        } else if (!ground) {
            h.airborne = true;
        }

        // With no chain there is nothing to end, but landing bookkeeping above still runs so the
        // first jump sees the right ground time.
        if (h.bounce <= 0) return;
        // A running Binky ends on its own clock; otherwise the chain ends after 20 ticks on the ground.
        boolean binkyOver = h.binkyUntil > 0 && now >= h.binkyUntil;
        // The ground timer only runs while no Binky is active (binkyUntil == 0), so a Binky that
        // lands and stands still keeps its stage until its own clock runs out.
        boolean stopped = h.binkyUntil == 0 && !h.airborne && now - h.landedAt > 20L;
        // Death also resets the chain so the stage and Binky do not carry over to a respawn.
        if (binkyOver || stopped || !player.isAlive()) reset(player, h);
    }

    private static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.BUNNY)) return;
        Hop h = hop(player);
        long now = player.level().getGameTime();
        // How long they'd stood — read before the flag flips, or every jump looks like one from the air.
        long groundTicks = h.airborne ? 0 : now - h.landedAt;
        h.airborne = true;

        // During a Binky jumps add no stage.
        if (h.binkyUntil > 0) return;

        int next = KinAMath.bounceAfterJump(h.bounce, groundTicks);
        // An unchanged stage means no condition call and no new Binky, so repeated jumps at stage
        // five cannot restart the Binky clock.
        if (next == h.bounce) return;
        h.bounce = next;

        // Update the running stage, or start the condition if it isn't there.
        if (!Conditions.setStage(player, BOUNCE.getId(), next)) {
            Conditions.applyUntil(player, (ConditionKind) BOUNCE.get(), next,
                    Component.translatable("condition.melnevex_adventure.bounce.until"),
                    KinA.origin(BOUNCE.getId(), Species.BUNNY, "passive", player));
        }
        // Stage five starts the Binky; jumps that follow add nothing until reset because
        // binkyUntil is then above zero.
        if (next >= 5) binky(player, h, now);
    }

    private static void binky(ServerPlayer player, Hop h, long now) {
        h.binkyUntil = now + BINKY_TICKS;
        twist(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.RABBIT_JUMP, SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    /** A rising spiral of cloud particles around the player. */
    private static void twist(ServerPlayer player) {
        ServerLevel level = player.level();
        for (int i = 0; i < 12; i++) {
            // Twelve steps of π/6 make one full turn, each step 0.12 blocks higher, so the spiral
            // climbs about 1.3 blocks.
            double a = i * Math.PI / 6.0D;
            double r = 0.6D;
            level.sendParticles(ParticleTypes.CLOUD, player.getX() + Math.cos(a) * r,
                    player.getY() + 0.15D + i * 0.12D, player.getZ() + Math.sin(a) * r,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static void reset(ServerPlayer player, Hop h) {
        h.bounce = 0;
        h.binkyUntil = 0;
        Conditions.end(player, BOUNCE.getId(), EndReason.EXPIRED);
    }

    /**
     * A hit from an entity during a Binky is cancelled, and the Bounce chain resets.
     *
     * <p>Damage tagged {@link DamageTypeTags#BYPASSES_INVULNERABILITY}, or with no causing entity, goes through.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.BUNNY)) return;
        Hop h = HOPS.get(player);
        // A Binky whose end time has passed but which the tick handler has not reset yet gives no
        // protection; the game time is checked here as well as in onTick.
        if (h == null || h.binkyUntil <= 0 || player.level().getGameTime() >= h.binkyUntil) return;

        DamageSource src = event.getSource();
        if (src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || (src.getEntity() == null && src.getDirectEntity() == null)) return;

        // Cancelling spends the Binky: reset drops the stage to 0 and clears binkyUntil, so only
        // the first qualifying hit is absorbed.
        event.setCanceled(true);
        twist(player);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.RABBIT_ATTACK, SoundSource.PLAYERS, 0.8F, 1.6F);
        reset(player, h);
    }

    // ———————————————————————————————————————————— hunt claim

    /** A burrowed Bunny cannot become a mob's new target. */
    private static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
        if (SpeciesData.is(player, Species.BUNNY) && burrowed(player)) {
            KinA.refuse(event, player);
        }
    }

    /** Whether an unexpired Burrowed condition is present. */
    static boolean burrowed(ServerPlayer player) {
        long now = player.level().getGameTime();
        return Conditions.get(player, BURROWED.getId())
                .filter(c -> !c.expired(now)).isPresent();
    }
}
