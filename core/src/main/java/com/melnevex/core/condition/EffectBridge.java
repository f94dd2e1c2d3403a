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
 * The {@code MobEffectEvent} listeners that record where a player's effects came from in the
 * {@link EffectLedger} and archive effects as they end. Server side, players only; effects without
 * an id from {@link Conditions#effectId} are skipped.
 */
final class EffectBridge {

    // Effect durations a beacon pulse grants; together with the ambient and visible flags they
    // form the beacon signature.
    private static final int[] BEACON_TICKS = { 220, 260, 300, 340 };
    /**
     * Horizontal reach in blocks of an active beacon's square area, along each axis.
     */
    private static final int BEACON_RANGE = 50;
    /**
     * Horizontal search radius in blocks for an active conduit.
     */
    private static final int CONDUIT_RANGE = 96;

    private EffectBridge() {}

    // --- The records ------------------------------------------------------

    static void onAdded(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        // Client copies and non-player entities keep no ledger, so they are left alone.
        if (target.level().isClientSide() || !(target instanceof ServerPlayer)) return;
        MobEffectInstance incoming = event.getEffectInstance();
        MobEffectInstance old = event.getOldEffectInstance();
        Identifier id = Conditions.effectId(incoming.getEffect()).orElse(null);
        if (id == null) return;

        EffectLedger.Dose oldDose = old == null ? null
                : new EffectLedger.Dose(old.getAmplifier(), old.getDuration());
        EffectLedger.Dose dose = new EffectLedger.Dose(incoming.getAmplifier(), incoming.getDuration());
        // An incoming dose the ledger would discard leaves the stored list untouched and skips
        // origin resolution.
        if (EffectLedger.outcome(oldDose, dose) == EffectLedger.Outcome.IGNORED) return;

        long now = target.level().getGameTime();
        ConditionList list = ConditionData.get(target);
        List<EffectOrigin> ledger = list.origins(id);
        Origin origin = resolve(target, incoming, event.getEffectSource(), ledger, now);
        List<EffectOrigin> next = EffectLedger.record(ledger, oldDose, dose, origin, now,
                incoming.isAmbient());
        // Saves only on a real change; a null or equal list means nothing new to store.
        if (next != null && !next.equals(ledger)) {
            ConditionData.set(target, list.withOrigins(id, next));
        }
    }

    static void onRemove(MobEffectEvent.Remove event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide() || !(target instanceof ServerPlayer)) return;
        MobEffectInstance instance = event.getEffectInstance();
        Holder<MobEffect> effect =
                instance != null ? instance.getEffect() : event.getEffect();
        // With no instance and no active effect there is no amplifier to read, so the event is
        // skipped.
        if (instance == null && !target.hasEffect(effect)) return;       // nothing to remove
        int amplifier = instance != null
                ? instance.getAmplifier() : target.getEffect(effect).getAmplifier();
        // An effect removed while the player is mid-use of an item is credited to that item as a
        // cure, named by its hover name.
        boolean cured = target.isUsingItem() && !target.getUseItem().isEmpty();
        ended(target, effect, amplifier, cured ? EndReason.CURED : EndReason.REMOVED,
                cured ? Optional.of(target.getUseItem().getHoverName()) : Optional.empty());
    }

    static void onExpired(MobEffectEvent.Expired event) {
        LivingEntity target = event.getEntity();
        // Expired events without an instance carry nothing to archive.
        if (target.level().isClientSide() || !(target instanceof ServerPlayer)
                || event.getEffectInstance() == null) return;
        ended(target, event.getEffectInstance().getEffect(),
                event.getEffectInstance().getAmplifier(), EndReason.EXPIRED, Optional.empty());
    }

    /**
     * Drops the effect's ledger and writes its recently-ended archive row.
     */
    private static void ended(LivingEntity target, Holder<MobEffect> effect,
                              int amplifier, EndReason reason, Optional<Component> by) {
        // Unregistered effects have no ledger to drop, so nothing is archived.
        Identifier id = Conditions.effectId(effect).orElse(null);
        if (id == null) return;
        long now = target.level().getGameTime();
        ConditionList list = ConditionData.get(target).withoutEffect(id)
                .withRecent(new RecentEnd(id, true, amplifier,
                        Polarity.of(effect.value().getCategory()), reason, now, by), now);
        ConditionData.set(target, list);
    }

    // --- Origin resolution -------------------------------------------------

    /** The most likely origin of an incoming effect, most certain sources first. */
    static Origin resolve(LivingEntity target, MobEffectInstance incoming,
                          @Nullable Entity source, List<EffectOrigin> ledger, long now) {
        // 0. A declared attribution in scope wins outright.
        Origin scoped = Conditions.scoped();
        // A scoped attribution beats every inferred source, including a causing entity.
        if (scoped != null) return scoped;
        // 1. Something else put it there.
        if (source != null) return Origin.of(source, target);

        Holder<MobEffect> effect = incoming.getEffect();

        // 2. The item the player is using, if it grants the effect.
        if (target.isUsingItem() && grants(target.getUseItem(), effect)) {
            return Origin.item(target.getUseItem(), target);
        }

        // 3. Known block sources — signature plus proximity. A current ledger entry already
        //    attributed to the same block is reused.
        if (beaconSignature(incoming) || conduitSignature(incoming)) {
            // Reusing the current block entry avoids a chunk scan on every beacon pulse once the
            // source is known.
            Optional<EffectOrigin> top = EffectLedger.current(ledger, incoming.getAmplifier(), now);
            Identifier block = BuiltInRegistries.BLOCK.getKey(
                    beaconSignature(incoming) ? Blocks.BEACON : Blocks.CONDUIT);
            if (top.isPresent() && top.get().origin().type() == Origin.Type.BLOCK
                    && top.get().origin().what().equals(Optional.of(block))) {
                return top.get().origin();
            }
            // A beacon counts only with beam sections and a conduit only while active, so dormant
            // blocks in range are ignored.
            BlockPos at = beaconSignature(incoming)
                    // A beacon covers a square area, so the search circle encloses that square and
                    // the predicate keeps only beacons whose square reaches the target.
                    ? nearest(target, (int) Math.ceil(BEACON_RANGE * Math.sqrt(2)), be -> be instanceof BeaconBlockEntity b
                            && !b.getBeamSections().isEmpty()
                            && Math.abs(be.getBlockPos().getX() + 0.5 - target.getX()) <= BEACON_RANGE
                            && Math.abs(be.getBlockPos().getZ() + 0.5 - target.getZ()) <= BEACON_RANGE)
                    : nearest(target, CONDUIT_RANGE, be -> be instanceof ConduitBlockEntity c
                            && c.isActive());
            if (at != null) {
                return Origin.block(beaconSignature(incoming) ? Blocks.BEACON : Blocks.CONDUIT,
                        at, target.level());
            }
        }
        // 4. A wither rose the entity stands in.
        if (Conditions.sameEffect(effect, MobEffects.WITHER)
                && incoming.getDuration() == 40 && !incoming.isAmbient()) {
            BlockPos rose = witherRose(target);
            if (rose != null) return Origin.block(Blocks.WITHER_ROSE, rose, target.level());
        }
        // 5. Worn turtle helmet: hidden, non-ambient water breathing of its duration.
        if (Conditions.sameEffect(effect, MobEffects.WATER_BREATHING)
                && incoming.getDuration() == 200 && !incoming.isAmbient() && !incoming.isVisible()) {
            // Checks every slot, so a turtle helmet held rather than worn also matches.
            for (EquipmentSlot slot : EquipmentSlot.VALUES) {
                ItemStack worn = target.getItemBySlot(slot);
                if (worn.is(Items.TURTLE_HELMET)) return Origin.worn(worn, target);
            }
        }
        // 6. Ridden nautilus.
        if (Conditions.sameEffect(effect, MobEffects.BREATH_OF_THE_NAUTILUS)
                && target.getVehicle() instanceof AbstractNautilus nautilus) {
            return Origin.of(nautilus, target);
        }
        // 7. Truthful floor: we know THAT it happened, not by whom.
        return Origin.unknown(target);
    }

    /** True when {@code stack} grants {@code effect} — through potion contents, stew data, the
     *  ominous bottle's Bad Omen, or a consumable that applies this exact effect. */
    static boolean grants(ItemStack stack,
                          Holder<MobEffect> effect) {
        PotionContents potion =
                stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            // Holder equality, so only the exact effect matches, not one that merely shares a
            // category.
            for (MobEffectInstance e : potion.getAllEffects()) {
                if (e.getEffect().equals(effect)) return true;
            }
        }
        SuspiciousStewEffects stew =
                stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS);
        if (stew != null) {
            for (SuspiciousStewEffects.Entry e : stew.effects()) {
                if (e.effect().equals(effect)) return true;
            }
        }
        // Ominous bottles carry their Bad Omen in their own component, not in potion contents.
        if (stack.has(DataComponents.OMINOUS_BOTTLE_AMPLIFIER)
                && Conditions.sameEffect(effect, MobEffects.BAD_OMEN)) return true;
        Consumable consumable =
                stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) {
            for (ConsumeEffect c : consumable.onConsumeEffects()) {
                if (c instanceof ApplyStatusEffectsConsumeEffect apply) {
                    for (MobEffectInstance e : apply.effects()) {
                        if (e.getEffect().equals(effect)) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Ambient, visible, amplifier at most one, a beacon power effect and one of the beacon
     *  durations. */
    static boolean beaconSignature(MobEffectInstance e) {
        if (!e.isAmbient() || !e.isVisible() || e.getAmplifier() > 1) return false;
        // Any row of the beacon's effect table counts, primary or secondary.
        boolean power = BeaconBlockEntity.BEACON_EFFECTS
                .stream().anyMatch(row -> row.contains(e.getEffect()));
        if (!power) return false;
        for (int t : BEACON_TICKS) if (e.getDuration() == t) return true;
        return false;
    }

    /** Conduit power that is ambient, visible, amplifier zero and of the conduit's duration. */
    static boolean conduitSignature(MobEffectInstance e) {
        return Conditions.sameEffect(e.getEffect(), MobEffects.CONDUIT_POWER)
                && e.isAmbient() && e.isVisible() && e.getAmplifier() == 0
                && e.getDuration() == 260;
    }

    /** Nearest block entity matching {@code test} within horizontal {@code range}, searching
     *  loaded chunks only. */
    private static @Nullable BlockPos nearest(LivingEntity target, int range,
                                              Predicate<BlockEntity> test) {
        if (!(target.level() instanceof ServerLevel level)) return null;
        BlockPos at = target.blockPosition();
        ChunkPos centre = ChunkPos.containing(at);
        // Chunks to scan each way from the player's chunk; the extra one covers an off-centre
        // player. With range 50 this is 4, a 9 by 9 grid.
        int reach = (range >> 4) + 1;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                LevelChunk chunk = level.getChunkSource()
                        .getChunkNow(centre.x() + dx, centre.z() + dz);
                // getChunkNow returns null for unloaded chunks, which are skipped rather than
                // loaded.
                if (chunk == null) continue;
                for (Map.Entry<BlockPos, BlockEntity> entry : chunk.getBlockEntities().entrySet()) {
                    BlockPos pos = entry.getKey();
                    // Distance runs from the block centre to the player, horizontally only; height
                    // is ignored.
                    double ddx = pos.getX() + 0.5 - target.getX();
                    double ddz = pos.getZ() + 0.5 - target.getZ();
                    double dist = ddx * ddx + ddz * ddz;
                    // Rejects out-of-range and farther entries before the costlier predicate; ties
                    // keep the first found.
                    if (dist > (double) range * range || dist >= bestDist) continue;
                    if (test.test(entry.getValue())) {
                        best = pos;
                        bestDist = dist;
                    }
                }
            }
        }
        return best;
    }

    /** A wither rose inside the entity's bounding box, if any. */
    private static @Nullable BlockPos witherRose(LivingEntity target) {
        AABB box = target.getBoundingBox();
        // Closed bounds cover every block the box touches, edges included.
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            // betweenClosed reuses one mutable position, so the match is copied before returning.
            if (target.level().getBlockState(pos).is(Blocks.WITHER_ROSE)) return pos.immutable();
        }
        return null;
    }
}
