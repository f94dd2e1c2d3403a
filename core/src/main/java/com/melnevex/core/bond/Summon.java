/*
 * Holds the terms a summon was called under, saved through a codec whose optional fields fall back
 * to defaults: no time limit, day 0, not until dawn, crumble when away, and follow. The with
 * methods return copies with one field changed. The nested enums name what a summon does when its
 * caster is gone, why its service ended and why a call was refused. Order pairs an order kind with
 * an optional target or spot.
 */
package com.melnevex.core.bond;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;

/**
 * The terms a summon serves under, saved with it.
 *
 * @param caster    who called it
 * @param endsAt    game time it ends; -1 for no time limit
 * @param day       the day it was called on, for {@link #untilDawn}
 * @param untilDawn whether it falls apart at the next dawn
 * @param away      what it does when its caster is gone
 * @param order     what it is doing for its caster
 */
public record Summon(UUID caster, long endsAt, long day, boolean untilDawn, Away away, Order order) {

    /**
     * Only caster is required, so a summon saved with no other terms reads back as unlimited, not
     * until dawn, crumbling when away and following.
     */
    public static final Codec<Summon> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("caster").forGetter(Summon::caster),
            Codec.LONG.optionalFieldOf("ends_at", -1L).forGetter(Summon::endsAt),
            Codec.LONG.optionalFieldOf("day", 0L).forGetter(Summon::day),
            Codec.BOOL.optionalFieldOf("until_dawn", false).forGetter(Summon::untilDawn),
            Away.CODEC.optionalFieldOf("away", Away.CRUMBLE).forGetter(Summon::away),
            Order.CODEC.optionalFieldOf("order", Order.FOLLOW).forGetter(Summon::order)
    ).apply(i, Summon::new));

    /** Ticks left at {@code now}; -1 with no time limit. */
    public long ticksLeft(long now) {
        // Any negative endsAt means unlimited; otherwise the count stops at 0 once the end has
        // passed. With endsAt 1200, now 1000 gives 200 and now 1500 gives 0.
        return endsAt < 0 ? -1 : Math.max(0, endsAt - now);
    }

    public Summon withEndsAt(long endsAt) {
        // Copies every other term unchanged.
        return new Summon(caster, endsAt, day, untilDawn, away, order);
    }

    public Summon withOrder(Order order) {
        return new Summon(caster, endsAt, day, untilDawn, away, order);
    }

    /** What a summon does when its caster is gone. */
    public enum Away implements StringRepresentable {
        /** It falls apart. */
        CRUMBLE,
        /** It goes back whence it came, to be called again. */
        RETURN;

        /**
         * fromEnum reads and writes by getSerializedName, so the saved form is crumble or return.
         */
        public static final Codec<Away> CODEC = StringRepresentable.fromEnum(Away::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Why a summon's service ended. */
    public enum End {
        /** It was killed. */
        DIED,
        /** Its caster sent it away. */
        DISMISSED,
        /** It stays on, no longer a summon. */
        SETTLED,
        /** Its time ran out. */
        EXPIRED,
        /** Dawn came. */
        DAWN,
        /** Its caster was gone, and it went back. */
        AWAY,
        /** Its caster was gone, and it fell apart. */
        ORPHANED
    }

    /** Why a summon cannot be called. */
    public enum Refusal {
        /** The spot is not loaded. */
        UNLOADED,
        /** The caster has too many summons already. */
        CROWDED;

        public String langKey() {
            // For CROWDED this gives message.melnevex_core.summon.crowded.
            return "message.melnevex_core.summon." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * What a summon is told to do: follow its caster, stay at a spot, or attack one target.
     */
    public record Order(Kind kind, Optional<UUID> target, Optional<BlockPos> pos) {

        /**
         * A shared follow order with neither target nor spot, also used as the codec's default.
         */
        public static final Order FOLLOW = new Order(Kind.FOLLOW, Optional.empty(), Optional.empty());

        /**
         * kind is required; target and pos are optional, and empty ones are left out of the saved
         * form.
         */
        public static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
                Kind.CODEC.fieldOf("kind").forGetter(Order::kind),
                UUIDUtil.CODEC.optionalFieldOf("target").forGetter(Order::target),
                BlockPos.CODEC.optionalFieldOf("pos").forGetter(Order::pos)
        ).apply(i, Order::new));

        public enum Kind implements StringRepresentable {
            FOLLOW,
            STAY,
            ATTACK;

            /**
             * Like Away, each kind is saved as its lowercase name, such as follow or attack.
             */
            public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

            @Override
            public String getSerializedName() {
                return name().toLowerCase(Locale.ROOT);
            }
        }

        public static Order stay(BlockPos pos) {
            // A STAY order carries the spot and no target.
            return new Order(Kind.STAY, Optional.empty(), Optional.of(pos));
        }

        public static Order attack(Entity target) {
            // An ATTACK order keeps only the target's UUID, so it can be saved whether or not the
            // target is loaded.
            return new Order(Kind.ATTACK, Optional.of(target.getUUID()), Optional.empty());
        }
    }
}
