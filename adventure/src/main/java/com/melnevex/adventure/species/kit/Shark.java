/*
 * Implements the Shark kit as one shared instance that registers its two conditions and bite sound
 * on the mod bus, then wires game-bus listeners. Once a second per player, a tick handler updates
 * a per-UUID swim tally, and while the eyes are under water it sends nearby creature ids and
 * powered block positions to the client. A condition provider reads the player's water state and
 * that tally to derive Dry Land or Still Water. The Blood Scent skill makes wounded creatures in
 * range glow and gives the shark Dolphin's Grace. The tally map is shared static state, emptied on
 * logout, server stop and onForget.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.energy.PoweredBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Shark kit: Blood Scent, Electroreception, and the conditions that tie
 * the shark to the water.
 */
public final class Shark implements SpeciesKit {

    public static final Shark KIT = new Shark();

    private Shark() {}

    // ---- Electroreception --------------------------------------------
    public static final String SENSE_FX = "shark_sense";

    /**
     * Both registers must be attached to the mod bus in registerMod before the holders below can
     * resolve.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");
    private static final DeferredRegister<SoundEvent> SOUNDS =
        DeferredRegister.create(Registries.SOUND_EVENT,
            "melnevex_adventure");

    /** The shark's bite sound. */
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE =
        SOUNDS.register("species.shark.bite", () ->
            SoundEvent.createVariableRangeEvent(
                KinB.id("species.shark.bite")));

    /** Tired from lying still in the water. */
    public static final DeferredHolder<ConditionKind, ConditionKind> STILL_WATER =
        KINDS.register("still_water", () ->
            ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                .accent(0xFF5E86A8).item(KinA.mc("kelp"))
                .modifier(Attributes.MOVEMENT_SPEED, "tired",
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    (s, v) -> -0.2)
                .modifier(Attributes.ATTACK_DAMAGE, "tired",
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    (s, v) -> -0.2)
                .cure(Component.translatable("condition.melnevex_adventure.still_water.cure"))
                .build());

    /** Out of water, every shark gets this: a fish out of water. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DRY_LAND =
        KINDS.register("dry_land", () ->
            ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                .accent(0xFFB8A27A).item(KinA.mc("sand"))
                .modifier(Attributes.MOVEMENT_SPEED, "beached",
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    (s, v) -> -SharkMath.LAND_SLOW)
                .cure(Component.translatable("condition.melnevex_adventure.dry_land.cure"))
                .build());

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
        SOUNDS.register(modBus);
        SharkGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        // The tick listener drives the tally and the sense. The logout and server-stop listeners
        // drop tally entries so a stale position or count never carries into a new session.
        NeoForge.EVENT_BUS.addListener(Shark::tick);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
            SWIMS.remove(e.getEntity().getUUID()));
        // Still-water clocks are session-scoped.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SWIMS.clear());

        // Derives Dry Land and Still Water from where the shark is.
        Conditions.registerProvider(new ConditionProvider() {
            @Override public Identifier id() { return KinA.id("shark"); }
            // Re-evaluated from current state on each collection. Out of water gives Dry Land; in
            // water gives Still Water only once tired, so the two never come together.
            @Override public void collect(ServerPlayer p, Sink out) {
                if (!SpeciesData.is(p, Species.SHARK)) return;
                if (!p.isInWater()) {
                    out.put(DRY_LAND.getId(), 1, -1.0F, Component.translatable("condition.melnevex_adventure.dry_land.until"),
                        KinA.origin(DRY_LAND.getId(), Species.SHARK, "nature", p));
                } else if (SharkMath.tired(stillSeconds(p) * 20)) {
                    // The tally counts one-second checks, so multiplying by 20 turns it into ticks
                    // for tired: three still checks give 60, which reaches STILL_TICKS.
                    out.put(STILL_WATER.getId(), 1, -1.0F, Component.translatable("condition.melnevex_adventure.still_water.until"),
                        KinA.origin(STILL_WATER.getId(), Species.SHARK, "nature", p));
                }
            }
        });
    }

    // ---- Blood Scent -------------------------------------------------

    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        // Only a press acts; any other phase returns false and does nothing.
        if (phase != Phase.PRESS) return false;
        ServerLevel level = player.level();
        // The box is a cube, so the filter below also compares squared distance to keep only
        // entities within a true 48-block sphere. A box corner 48 blocks out on all three axes,
        // about 83 blocks away, is rejected.
        AABB box = player.getBoundingBox().inflate(SharkMath.BLOOD_RANGE);
        int found = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, other ->
                other != player && other.isAlive() && !(other instanceof ArmorStand)
                    && SharkMath.bleeding(other.getHealth(), other.getMaxHealth())
                    && other.distanceToSqr(player) <= SharkMath.BLOOD_RANGE * SharkMath.BLOOD_RANGE)) {
            // Glowing lasts BLOOD_TICKS, 300 ticks or 15 seconds, with the shark as its source and
            // no particles.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, SharkMath.BLOOD_TICKS, 0, false, false), player);
            found++;
        }
        // Dolphin's Grace is given even when nothing bleeds; the last flag shows its icon.
        player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE,
            SharkMath.GRACE_TICKS, 0, false, false, true));
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR,
            player.getX(), player.getEyeY(), player.getZ(), 6, 0.3, 0.2, 0.3, 0.05);
        level.playSound(null, player.blockPosition(), BITE.get(),
            SoundSource.PLAYERS, 1.0F, 0.9F);
        // Reports the count, or when none was found, the range cut to whole blocks (48).
        player.sendOverlayMessage(found > 0
            ? KinB.say("shark.blood", found)
            : KinB.say("shark.blood.none", (int) SharkMath.BLOOD_RANGE));
        // Every press returns true, whether or not anything was marked.
        return true;
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Clears the tally and ends both conditions, so no still count or shark condition stays
        // with the player after this call.
        SWIMS.remove(player.getUUID());
        Conditions.end(player, STILL_WATER.getId(), EndReason.REMOVED);
        Conditions.end(player, DRY_LAND.getId(), EndReason.REMOVED);
    }

    // ---- the swim tally ----------------------------------------------

    private record Swim(Vec3 at, int still) {}
    /**
     * Holds, per player UUID, the last checked position and the number of consecutive still
     * checks. Written by swim and setStill and read by stillSeconds.
     */
    private static final Map<UUID, Swim> SWIMS = new HashMap<>();

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SpeciesData.is(player, Species.SHARK) || !player.isAlive()) return;
        ServerLevel level = player.level();
        // Runs once every 20 ticks per player, offset by entity id so players spread across ticks.
        // For example, id 7 runs when the game time modulo 20 is 13.
        if ((level.getGameTime() + player.getId()) % 20 != 0) return;

        swim(player);
        // The sense needs the eyes under water, while the tally only uses isInWater.
        if (player.isEyeInFluid(FluidTags.WATER)) {
            sense(level, player);
        }
    }

    static void swim(ServerPlayer player) {
        Vec3 now = player.position();
        Swim before = SWIMS.get(player.getUUID());
        // With no record yet, the count starts at 0 and this first call only stores a position.
        // Otherwise, moved is the horizontal distance squared covered since the previous check.
        double moved = before == null ? 1.0 : now.subtract(before.at()).horizontalDistanceSqr();
        int still = before == null ? 0
            : SharkMath.stillness(before.still(), moved / 400.0, player.isInWater());
        SWIMS.put(player.getUUID(), new Swim(now, still));
    }

    static int stillSeconds(ServerPlayer player) {
        Swim s = SWIMS.get(player.getUUID());
        // Returns the number of still checks, read as seconds, or 0 for a player with no record.
        return s == null ? 0 : s.still();
    }

    /** Test seam. */
    static void setStill(ServerPlayer player, int seconds) {
        // Stores the current position too, so the next swim measures movement from here.
        SWIMS.put(player.getUUID(), new Swim(player.position(), seconds));
    }

    // ---- the sense of it ---------------------------------------------

    static void sense(ServerLevel level, ServerPlayer player) {
        // Skips players without a connection and sends nothing to a client lacking the KitFx
        // channel.
        if (player.connection == null
                || !player.connection.hasChannel(AdventureNetwork.KitFx.TYPE)) return;
        List<Long> ids = new ArrayList<>();
        int creatures = 0;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(SharkMath.SENSE_RANGE), other ->
                other != player && other.isAlive() && !(other instanceof ArmorStand)
                    && other.distanceToSqr(player) <= SharkMath.SENSE_RANGE * SharkMath.SENSE_RANGE)) {
            ids.add((long) e.getId());
            // Stops after the 64th creature; powered blocks are still added afterwards.
            if (++creatures >= 64) break;
        }
        // Finds powered blocks near the player, passing POWER_RANGE 12 and POWER_LIMIT 24.
        for (BlockPos p : PoweredBlocks.near(level, player.blockPosition(),
                SharkMath.POWER_RANGE, SharkMath.POWER_LIMIT)) {
            // Packs block positions as longs into the same list after the entity ids, so creatures
            // marks where the ids end and the positions begin.
            ids.add(p.asLong());
        }
        KitMessages.fx(player, SENSE_FX, creatures, ids);
    }

}
