package com.melnevex.environment.body;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentModifier;
import com.melnevex.core.environment.Reading;
import com.melnevex.environment.MelneVexEnvironment;
import com.melnevex.environment.PlayerReadings;
import com.melnevex.environment.gametest.BodyGameTests;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/// The body attachment and the step that turns readings into conditions and effects.
///
/// The step runs after each server tick, once every sample period per player, staggered by entity id.
public final class BodySystem {
    /// How often the body advances, in ticks.
    public static final int SAMPLE_TICKS = 20;

    /// How long a sampled air pocket is trusted before it is read again, in ticks.
    private static final int POCKET_TICKS = 10;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_environment");

    /**
     * The body is copied on death so that it survives the respawn; respawned then resets what a
     * death clears.
     */
    public static final Supplier<AttachmentType<Body>> BODY = ATTACHMENTS.register("body",
            () -> AttachmentType.builder(Body::new)
                    .serialize(Body.MAP_CODEC)
                    .copyOnDeath()
                    .build());

    /// Sampled air pockets, weakly keyed by entity. Each value packs the game time shifted left by one,
    /// with the lowest bit set when the pocket holds air.
    private static final Map<LivingEntity, Long> POCKETS = new WeakHashMap<>();

    private BodySystem() {
    }

    /// Registers the attachment, the condition kinds and provider, and the event listeners.
    public static void init(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
        BodyKinds.register(modBus);
        Conditions.registerProvider(new BodyProvider());
        NeoForge.EVENT_BUS.addListener(BodySystem::tick);
        NeoForge.EVENT_BUS.addListener(BodySystem::breathe);
        NeoForge.EVENT_BUS.addListener(BodySystem::respawned);
        NeoForge.EVENT_BUS.addListener(BodyInputs::onBreak);
        NeoForge.EVENT_BUS.addListener(BodyInputs::onBreakSpeed);
        NeoForge.EVENT_BUS.addListener(BodyInputs::onAttack);
        NeoForge.EVENT_BUS.addListener(MobTolerance::tick);
        BodyGameTests.install(modBus);
    }

    public static Mode mode(ServerLevel level) {
        return Mode.of(level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT));
    }

    /// Whether the body applies to the player at all: alive, and neither creative nor spectator.
    public static boolean affected(ServerPlayer player) {
        return player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /// The player's body, created if it is not there yet.
    public static Body body(ServerPlayer player) {
        return player.getData(BODY);
    }

    private static void tick(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.isRemoved()) {
                continue;
            }
            // the frost hold keeps the frozen ticks from dropping below it, every tick
            Body mine = player.getExistingDataOrNull(BODY.get());
            // This runs before the tick-rate and stagger checks, since vanilla thaws frozen ticks
            // every tick and the hold must be restored just as often.
            if (mine != null && mine.frostHold > 0 && player.getTicksFrozen() < mine.frostHold) {
                player.setTicksFrozen(mine.frostHold);
            }
            ServerLevel level = player.level();
            // a frozen tick rate pauses the body too
            if (!level.tickRateManager().runsNormally()) {
                continue;
            }
            long now = level.getGameTime();
            // The player id staggers the sample so players spread across the 20 ticks; a player
            // with id 3 is sampled at game times 17, 37, 57 and so on.
            if ((now + player.getId()) % SAMPLE_TICKS != 0) {
                continue;
            }
            try {
                sample(player, now);
            } catch (RuntimeException e) {
                // one failing body must not stop the other players from being stepped
                MelneVexEnvironment.LOGGER.error("The body of {} failed to step", player.getName().getString(), e);
            }
        }
    }

    /// Reads the surroundings, steps the body and applies the effects. Returns `null` where the body does
    /// not apply (creative, spectator, dead), after clearing what was left of it.
    ///
    /// The step advances one sample's worth of time, so call it once per sample.
    public static Assessment sample(ServerPlayer player, long now) {
        Body body = body(player);
        if (!affected(player)) {
            // A body that still holds a result or a frost hold has its effects cleared once; later
            // calls find nothing left and skip it.
            if (body.last != null || body.frostHold > 0) {
                body.last = null;
                BodyEffects.clear(player, body);
            }
            return null;
        }
        Reading reading = PlayerReadings.update(player);
        Inputs inputs = BodyInputs.of(player, reading, body, now);
        // The step length 1.0 is one sample period; calling sample more often than once per period
        // would age the body faster.
        Assessment assessment = body.step(inputs, mode(player.level()), 1.0, BodyTraits.of(player));
        BodyEffects.apply(player, body, assessment, now);
        // worn gear reacts to the step
        for (BodyGear gear : BodyGear.all()) {
            gear.afterStep(player, reading, inputs, assessment, 1.0);
        }
        return assessment;
    }

    /// Resets the body after a death respawn; leaving the End keeps it.
    private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        // Leaving the End respawns the player without a death, so the body must not be reset then.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isEndConquered()) {
            return;
        }
        Body body = player.getExistingDataOrNull(BODY.get());
        if (body != null) {
            body.afterDeath();
        }
    }

    /// Lets an entity whose eyes are in water breathe when the environment there reads as an air pocket.
    private static void breathe(LivingBreatheEvent event) {
        // Breathing that is already allowed is never taken away here.
        if (event.canBreathe()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        BlockPos eyes = BlockPos.containing(entity.getEyePosition());
        // where the environment does not reach, leave breathing alone
        if (!EnvironmentModifier.reaches(level, eyes)) {
            return;
        }
        if (!level.getFluidState(eyes).is(FluidTags.WATER)) {
            return;
        }
        if (inAirPocket(level, entity)) {
            event.setCanBreathe(true);
        }
    }

    /// Whether the entity's eyes are in breathable air, cached for a few ticks per entity.
    public static boolean inAirPocket(ServerLevel level, LivingEntity entity) {
        long now = level.getGameTime();
        Long cached = POCKETS.get(entity);
        // Only entries from the last 10 ticks are used; the check against a negative age drops
        // entries stamped in the future, such as after the game time was set back.
        if (cached != null && now - (cached >> 1) >= 0 && now - (cached >> 1) < POCKET_TICKS) {
            return (cached & 1) == 1;
        }
        Reading reading = Environment.read(level, BlockPos.containing(entity.getEyePosition()));
        // Air with no oxygen is not a pocket to breathe in.
        boolean air = reading.medium() == Reading.Medium.AIR && reading.oxygenKpa() > 0;
        // Shifting the time left by one leaves the lowest bit for the air flag; time 100 with air
        // packs to 201.
        POCKETS.put(entity, (now << 1) | (air ? 1 : 0));
        return air;
    }

    /// Drops every cached air pocket.
    public static void forgetPockets() {
        POCKETS.clear();
    }
}
