/*
 * Sells a caster's tuft into an energy store. Only the joules the store accepts are paid for
 * through the cast ledger, and the tuft that was sold builds up as static on the player. The store
 * insert runs inside a root transaction that is committed only after payment succeeds. If the new
 * static goes over MAX_STATIC, the static is zeroed and the player is stunned for DISCHARGE_STUN
 * ticks instead of keeping the static. The static attachment must be registered through register
 * on the mod bus.
 */
package com.melnevex.magic.school.electric;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.magic.cast.CastLedger;
import com.melnevex.magic.cast.TuftStandard;
import com.melnevex.magic.glyph.School;
import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Selling tuft as charge: a caster pours tuft into an energy store at the
 * standard's rate, and what was sold builds up on them as static. Past
 * {@link #MAX_STATIC} the static discharges through the caster.
 */
public final class Exchange {

    /** The most static a caster holds, in tuft sold, before it discharges. */
    public static final double MAX_STATIC = 10.0;
    /** Ticks a discharge leaves the caster stunned. */
    public static final int DISCHARGE_STUN = 30;

    /**
     * What one sale did.
     *
     * @param joules     energy the store took
     * @param tuft       tuft that left the caster for it
     * @param discharged the static built past its limit and went through the caster
     */
    public record Result(long joules, double tuft, boolean discharged) {
        /**
         * Returned whenever nothing was sold: no joules, no tuft, no discharge.
         */
        public static final Result NONE = new Result(0, 0, false);
    }

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** The static a player holds, in tuft sold. */
    public static final Supplier<AttachmentType<Double>> STATIC = ATTACHMENTS.register("static",
            () -> AttachmentType.builder(() -> 0.0).serialize(Codec.DOUBLE.fieldOf("static")).build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** The static {@code player} holds. */
    public static double staticOf(Player player) {
        return player.getExistingData(STATIC).orElse(0.0);
    }

    /** Set the static {@code player} holds. */
    public static void setStatic(Player player, double value) {
        // Negative values are stored as 0, so static never drops below zero.
        player.setData(STATIC, Math.max(0, value));
    }

    /**
     * Sell up to {@code tuft} of the caster's tuft into {@code store}: only what
     * the store takes is charged, through the ledger, and it builds static.
     */
    public static Result sell(ServerPlayer player, EnergyHandler store, double tuft, CastLedger ledger) {
        // Converts tuft to joules at the standard rate, counting negative tuft as none; a rounded
        // result of 0 sells nothing.
        long want = Math.round(Math.max(0, tuft) * TuftStandard.JOULES_PER_TUFT);
        if (want <= 0) return Result.NONE;
        try (Transaction tx = Transaction.openRoot()) {
            // The request is capped at Integer.MAX_VALUE because insert takes an int; the store
            // may accept less than that.
            int took = store.insert((int) Math.min(Integer.MAX_VALUE, want), tx);
            if (took <= 0) return Result.NONE;
            // The tuft charged is worked out from what the store actually took, not from what was
            // asked for: if half the joules fit, half the tuft is charged.
            double sold = took / TuftStandard.JOULES_PER_TUFT;
            // The caster pays for what the store took; without the tuft nothing moves.
            if (!ledger.pay(School.ELECTRIC, sold)) return Result.NONE;
            // Commits only after the ledger has taken payment, so energy and tuft move together or
            // not at all.
            tx.commit();
            double built = staticOf(player) + sold;
            // Strictly greater than the limit: a total of exactly 10.0 is kept, while 9.5 + 1.0 =
            // 10.5 discharges. The energy sale still stands, and the static is reset to 0 rather
            // than keeping the 10.5.
            if (built > MAX_STATIC) {
                discharge(player);
                return new Result(took, sold, true);
            }
            setStatic(player, built);
            return new Result(took, sold, false);
        }
    }

    /** Static past its limit goes through the caster: it is gone, and they are stunned. */
    private static void discharge(ServerPlayer player) {
        setStatic(player, 0);
        // The player is the source of the stun as well as its target.
        Conditions.apply(player, ElectricContent.STUNNED.get(), 1, DISCHARGE_STUN, Origin.of(player, player));
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.static.discharged"));
    }

    private Exchange() {
    }
}
