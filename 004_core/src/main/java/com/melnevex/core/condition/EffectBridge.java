/*
 * Keeps each server player's effect ledger in step with vanilla mob-effect events. On an add, it
 * turns the old and new instances into ledger doses and skips changes the ledger ignores. It then
 * works out who caused the effect and stores the new origin list, but only if that list changed.
 * On a removal or expiry, it drops the effect's ledger entry and adds a recent-end record. Each
 * handler reads game time from the target's level and goes through ConditionData, so the handlers
 * share no state of their own.
 */
package com.melnevex.core.condition;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ConduitBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the {@linkplain EffectLedger attribution ledger} in step with vanilla effects on
 * server players: each added effect is resolved to an {@link Origin} and recorded through the
 * ledger, and each removed or expired effect drops its ledger entry and leaves a recent-end
 * record.
 */
final class EffectBridge {
    /**
     * Half-width in blocks of the square area a beacon covers. It is used directly for the
     * per-axis check. Multiplied by the square root of two and rounded up, it gives a search
     * radius of 71.
     */
    private static final int BEACON_RANGE = 50;
    /**
     * Radius of the horizontal circle searched for an active conduit. nearest compares squared
     * distances against 96 * 96 = 9216.
     */
    private static final int CONDUIT_RANGE = 96;

    private EffectBridge() {}

    /**
     * Client-side events and non-player entities are skipped. An effect with no registry
     * identifier cannot key a ledger entry, so it is skipped too.
     */
    static void onAdded(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !(target instanceof ServerPlayer)) {
            return;
        }
        MobEffectInstance incoming = event.getEffectInstance();
        MobEffectInstance old = event.getOldEffectInstance();
        Identifier id = Conditions.effectId(incoming.getEffect()).orElse(null);
        if (id == null) {
            return;
        }
        // A null old instance means the effect was not held, so oldDose stays null and the ledger
        // sees a fresh dose.
        EffectLedger.Dose oldDose = old == null ? null : new EffectLedger.Dose(old.getAmplifier(), old.getDuration());
        EffectLedger.Dose dose = new EffectLedger.Dose(incoming.getAmplifier(), incoming.getDuration());
        if (EffectLedger.outcome(oldDose, dose) == EffectLedger.Outcome.IGNORED) {
            return; // nothing for the ledger to record
        }

        long now = target.level().getGameTime();
        ConditionList list = ConditionData.get(target);
        List<EffectOrigin> ledger = list.origins(id);
        // Resolution runs only after the IGNORED check, so chunk scans and block lookups happen
        // only for changes the ledger will record.
        Origin origin = resolve(target, incoming, event.getEffectSource(), ledger, now);
        List<EffectOrigin> next = EffectLedger.record(ledger, oldDose, dose, origin, now, incoming.isAmbient());
        // record may return null or an equal list. In either case the player's data is left
        // untouched.
        if (next != null && !next.equals(ledger)) {
            ConditionData.set(target, list.withOrigins(id, next));
        }
    }

    /**
     * Client-side events and non-players are skipped, as in onAdded.
     */
    static void onRemove(MobEffectEvent.Remove event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !(target instanceof ServerPlayer)) {
            return;
        }
        MobEffectInstance instance = event.getEffectInstance();
        // The event may carry no instance. The effect then comes from the event, and its amplifier
        // is read from the target's live effect, which must exist.
        Holder<MobEffect> effect = instance != null ? instance.getEffect() : event.getEffect();
        if (instance == null && !target.hasEffect(effect)) {
            return;
        }
        int amplifier = instance != null ? instance.getAmplifier() : target.getEffect(effect).getAmplifier();
        // A removal while the target is using a non-empty item counts as a cure by that item, and
        // the item's hover name is recorded as the cause.
        boolean cured = target.isUsingItem() && !target.getUseItem().isEmpty();
        ended(target, effect, amplifier,
                cured ? EndReason.CURED : EndReason.REMOVED,
                cured ? Optional.of(target.getUseItem().getHoverName()) : Optional.empty());
    }

    /**
     * An expiry event with no instance has nothing to end and is dropped.
     */
    static void onExpired(MobEffectEvent.Expired event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !(target instanceof ServerPlayer) || event.getEffectInstance() == null) {
            return;
        }
        ended(target, event.getEffectInstance().getEffect(),
                event.getEffectInstance().getAmplifier(), EndReason.EXPIRED, Optional.empty());
    }

    /**
     * Removes the effect's ledger entry and adds a recent-end record in one data write. The true
     * flag separates this record from the ones Conditions.finish leaves for conditions, which pass
     * false. Polarity comes from the effect's category.
     */
    private static void ended(LivingEntity target, Holder<MobEffect> effect, int amplifier,
            EndReason reason, Optional<Component> by) {
        Identifier id = Conditions.effectId(effect).orElse(null);
        if (id == null) {
            return;
        }
        long now = target.level().getGameTime();
        // the effect is gone: drop its ledger entry and leave a recent-end record
        ConditionList list = ConditionData.get(target)
                .withoutEffect(id)
                .withRecent(new RecentEnd(id, true, amplifier,
                        Polarity.of(effect.value().getCategory()), reason, now, by), now);
        ConditionData.set(target, list);
    }

    /**
     * Tries the numbered sources in order and returns the first that matches. Anything unmatched
     * falls through to Origin.unknown, so the result is never null.
     */
    static Origin resolve(LivingEntity target, MobEffectInstance incoming, @Nullable Entity source,
            List<EffectOrigin> ledger, long now) {
        // 1. a mod that knows what it is claims the effect (see Conditions.withOrigin)
        Origin scoped = Conditions.scoped();
        if (scoped != null) {
            return scoped;
        }
        // 2. an entity the event names as the source
        if (source != null) {
            return Origin.of(source, target);
        }
        Holder<MobEffect> effect = incoming.getEffect();
        // 3. a potion or consumable in the target's hand is the source
        if (target.isUsingItem() && grants(target.getUseItem(), effect)) {
            return Origin.item(target.getUseItem(), target);
        }
        // 4. beacon or conduit signatures: a block already credited with the current dose
        // keeps it; otherwise the nearest active one is credited.
        if (beaconSignature(incoming) || conduitSignature(incoming)) {
            // Keeping a block that is already credited for the current amplifier stops a periodic
            // refresh from moving the credit to another nearby beacon or conduit.
            Optional<EffectOrigin> top = EffectLedger.current(ledger, incoming.getAmplifier(), now);
            Identifier block = BuiltInRegistries.BLOCK.getKey(
                    beaconSignature(incoming) ? Blocks.BEACON : Blocks.CONDUIT);
            if (top.isPresent() && top.get().origin().type() == Origin.Type.BLOCK
                    && top.get().origin().what().equals(Optional.of(block))) {
                return top.get().origin();
            }
            // For a beacon the radius is 71. A beacon offset (50, 50) from the target is about
            // 70.7 away, so it is inside the circle and passes both axis checks. One at (51, 0) is
            // inside the circle but fails the X check. Only beacons with at least one beam section
            // count.
            BlockPos at = beaconSignature(incoming)
                    // A beacon covers a square area, so the search circle encloses that square and
                    // the predicate keeps only beacons whose square reaches the target.
                    ? nearest(target, (int) Math.ceil(BEACON_RANGE * Math.sqrt(2)),
                    be -> be instanceof BeaconBlockEntity beacon && !beacon.getBeamSections().isEmpty()
                    && Math.abs(be.getBlockPos().getX() + 0.5 - target.getX()) <= BEACON_RANGE
                    && Math.abs(be.getBlockPos().getZ() + 0.5 - target.getZ()) <= BEACON_RANGE)
                    : nearest(target, CONDUIT_RANGE, be -> be instanceof ConduitBlockEntity conduit && conduit.isActive());
            // If no active block is found, resolution falls through to the later checks.
            if (at != null) {
                return Origin.block(beaconSignature(incoming) ? Blocks.BEACON : Blocks.CONDUIT, at, target.level());
            }
        }
        // Matches only a non-ambient wither dose of exactly 40 ticks, which the code treats as the
        // wither-rose signature.
        if (Conditions.sameEffect(effect, MobEffects.WITHER)
                && incoming.getDuration() == 40 && !incoming.isAmbient()) {
            // 5. a wither rose the target is standing in
            BlockPos rose = witherRose(target);
            if (rose != null) {
                return Origin.block(Blocks.WITHER_ROSE, rose, target.level());
            }
        }
        // A hidden, non-ambient water-breathing dose of exactly 200 ticks is credited to the first
        // worn turtle helmet. The slots are checked in EquipmentSlot.VALUES order.
        if (Conditions.sameEffect(effect, MobEffects.WATER_BREATHING)
                && incoming.getDuration() == 200 && !incoming.isAmbient() && !incoming.isVisible()) {
            // 6. a worn turtle helmet
            for (EquipmentSlot slot : EquipmentSlot.VALUES) {
                ItemStack worn = target.getItemBySlot(slot);
                if (worn.is(Items.TURTLE_HELMET)) {
                    return Origin.worn(worn, target);
                }
            }
        }
        // 7. the nautilus the target is riding
        if (Conditions.sameEffect(effect, MobEffects.BREATH_OF_THE_NAUTILUS)
                && target.getVehicle() instanceof AbstractNautilus nautilus) {
            return Origin.of(nautilus, target);
        }
        return Origin.unknown(target);
    }

    /** Whether consuming {@code stack} grants the effect. */
    static boolean grants(ItemStack stack, Holder<MobEffect> effect) {
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            for (MobEffectInstance e : potion.getAllEffects()) {
                if (e.getEffect().equals(effect)) {
                    return true;
                }
            }
        }
        SuspiciousStewEffects stew = stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
        if (stew != null) {
            for (SuspiciousStewEffects.Entry e : stew.effects()) {
                if (e.effect().equals(effect)) {
                    return true;
                }
            }
        }
        // Any stack carrying the ominous-bottle amplifier component grants bad omen, whatever its
        // amplifier value.
        if (stack.has(DataComponents.OMINOUS_BOTTLE_AMPLIFIER)
                && Conditions.sameEffect(effect, MobEffects.BAD_OMEN)) {
            return true;
        }
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) {
            for (ConsumeEffect c : consumable.onConsumeEffects()) {
                if (c instanceof ApplyStatusEffectsConsumeEffect apply) {
                    for (MobEffectInstance e : apply.effects()) {
                        if (e.getEffect().equals(effect)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Beacon effects arrive ambient and visible at amplifier 0-1 with one of these durations. */
    private static final int[] BEACON_TICKS = {220, 260, 300, 340};

    /**
     * All conditions must hold. The dose must be ambient and visible, have amplifier 0 or 1, be an
     * effect listed in some beacon power row, and last exactly one of BEACON_TICKS. For example,
     * amplifier 1 for 260 ticks passes, while 261 ticks or amplifier 2 fails.
     */
    static boolean beaconSignature(MobEffectInstance e) {
        if (!e.isAmbient() || !e.isVisible() || e.getAmplifier() > 1) {
            return false;
        }
        boolean power = BeaconBlockEntity.BEACON_EFFECTS.stream().anyMatch(row -> row.contains(e.getEffect()));
        if (!power) {
            return false;
        }
        for (int t : BEACON_TICKS) {
            if (e.getDuration() == t) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an exact match counts: conduit power, ambient and visible, amplifier 0, 260 ticks.
     */
    static boolean conduitSignature(MobEffectInstance e) {
        return Conditions.sameEffect(e.getEffect(), MobEffects.CONDUIT_POWER)
                && e.isAmbient() && e.isVisible()
                && e.getAmplifier() == 0 && e.getDuration() == 260;
    }

    /**
     * Returns null when the level is not a ServerLevel, and also when nothing matches. getChunkNow
     * only returns chunks that are already loaded; a null chunk is skipped, so unloaded areas are
     * never searched or loaded.
     */
    private static @Nullable BlockPos nearest(LivingEntity target, int range,
            Predicate<BlockEntity> test) {
        if (!(target.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos at = target.blockPosition();
        ChunkPos centre = ChunkPos.containing(at);
        // The range is converted to chunks plus one, so the search covers blocks near chunk edges.
        // A range of 71 gives 5, an 11 by 11 grid. A range of 96 gives 7, a 15 by 15 grid.
        int reach = (range >> 4) + 1;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(centre.x() + dx, centre.z() + dz);
                if (chunk == null) {
                    continue;
                }
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    double ddx = pos.getX() + 0.5 - target.getX();
                    double ddz = pos.getZ() + 0.5 - target.getZ();
                    // Distance is horizontal only: height is ignored, and squared values avoid a
                    // square root.
                    double dist = ddx * ddx + ddz * ddz;
                    // Positions out of range or no closer than the best so far are skipped before
                    // the predicate runs. On a tie, the first position found is kept.
                    if (dist > (double) range * range || dist >= bestDist) {
                        continue;
                    }
                    if (test.test(entry.getValue())) {
                        best = pos;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    /** The first wither rose inside the target's bounding box, if any. */
    private static @Nullable BlockPos witherRose(LivingEntity target) {
        // The box corners are converted to block positions, and every block between them is
        // checked, corners included.
        AABB box = target.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (target.level().getBlockState(pos).is(Blocks.WITHER_ROSE)) {
                // betweenClosed reuses one mutable position while iterating, so a fixed copy is
                // returned.
                return pos.immutable();
            }
        }
        return null;
    }
}
