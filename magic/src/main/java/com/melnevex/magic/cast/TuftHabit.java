package com.melnevex.magic.cast;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Magic's habit policy. Casting often within a rolling window earns a tuft rush with faster tuft
 * regen; when the rush expires, a withdrawal follows that raises spell cost for a while.
 *
 * <p>The counter is an in-memory tick deque per player, cleared on logout and server stop.
 */
public final class TuftHabit {

    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    public static final Identifier TUFT_RUSH = id("tuft_rush");
    public static final Identifier WITHDRAWAL = id("withdrawal");

    /** Casts within the window that earn a rush. */
    public static final int RUSH_CASTS = 10;
    /** The rolling window the casts are counted over. */
    public static final int WINDOW_TICKS = 2400; // two minutes
    /** How long the rush lasts once earned. */
    public static final int RUSH_TICKS = 2400;
    /** Withdrawal length before habit resist shortens it. */
    public static final int WITHDRAWAL_TICKS = 6000;

    /** Extra tuft regen during a rush. */
    public static final double RUSH_REGEN = 0.5;
    /** Extra spell cost during withdrawal. */
    public static final double WITHDRAWAL_COST = 0.3;

    static {
        // The rush multiplies the total tuft regen by 1.5 through an added-multiplier modifier,
        // and starts a withdrawal when it ends.
        TUFT_RUSH_KIND = KINDS.register("tuft_rush", () -> ConditionKind.builder(Polarity.BOON, Family.HABIT)
                .accent(0xFFC8A0FF)
                .item(Identifier.fromNamespaceAndPath("melnevex_core", "tuft_shard"))
                .modifier(MagicAttributes.TUFT_REGEN, "rush", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, a) -> RUSH_REGEN)
                .onEnd(TuftHabit::rushEnded)
                .build());

        // Withdrawal raises spell cost by 30% of its total; it carries a cure text and no end
        // hook, so it chains into nothing.
        WITHDRAWAL_KIND = KINDS.register("withdrawal", () -> ConditionKind.builder(Polarity.BANE, Family.HABIT)
                .accent(0xFF7A6A92)
                .item(Identifier.fromNamespaceAndPath("melnevex_core", "tuft_shard"))
                .modifier(PlayerTraits.SPELL_COST, "withdrawal", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, a) -> WITHDRAWAL_COST)
                .cure(Component.translatable("condition.melnevex_magic.withdrawal.cure"))
                .build());
    }

    /**
     * Assigned in the static block above, which runs before any use since both are static finals.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> TUFT_RUSH_KIND;
    public static final DeferredHolder<ConditionKind, ConditionKind> WITHDRAWAL_KIND;

    /**
     * Keyed by player UUID; a plain HashMap, so reads and writes are expected on the server thread
     * only.
     */
    private static final Map<UUID, ArrayDeque<Long>> CASTS = new HashMap<>();

    private TuftHabit() {}

    public static void init(IEventBus modBus) {
        KINDS.register(modBus);
        // Count every cast the caster makes.
        SpellCaster.hook(new SpellCaster.Hook() {
            @Override
            public void cast(ServerPlayer caster, Spell spell) {
                // Casts are stamped with the caster's level game time, the same clock the window
                // is measured in.
                TuftHabit.cast(caster, caster.level().getGameTime());
            }
        });
        // Logout drops the player's window, so casts never carry across sessions.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> CASTS.remove(e.getEntity().getUUID()));
        // A stopped server clears every window, so an integrated server reopened in the same
        // process starts fresh.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> CASTS.clear());
    }

    /** One cast occurred at the given tick. */
    public static void cast(ServerPlayer caster, long now) {
        // Creative casts never count.
        if (caster.isCreative()) {
            return;
        }
        ArrayDeque<Long> casts = CASTS.computeIfAbsent(caster.getUUID(), k -> new ArrayDeque<>());
        casts.addLast(now);
        // Drops casts at or before now minus the window, so with a window of 2400 a cast at tick
        // 1000 is gone by a cast at tick 3400.
        while (!casts.isEmpty() && casts.peekFirst() <= now - WINDOW_TICKS) {
            casts.pollFirst();
        }
        // A rush or a withdrawal already running blocks a new rush.
        if (casts.size() < RUSH_CASTS || Conditions.has(caster, TUFT_RUSH) || Conditions.has(caster, WITHDRAWAL)) {
            return;
        }
        // Clearing the deque means a new rush needs ten fresh casts after this one ends, rather
        // than the old casts counting again.
        casts.clear();
        Conditions.apply(caster, TUFT_RUSH_KIND.get(), 1, RUSH_TICKS, Origin.unknown(caster));
    }

    /** Withdrawal length, shortened by habit resist. */
    public static int withdrawalTicks(double resist) {
        // Resist is clamped to 0..1, so 0.25 gives round(6000 * 0.75) = 4500 ticks and a resist of
        // 1 or more gives 0.
        return (int) Math.round(WITHDRAWAL_TICKS * (1.0 - Math.clamp(resist, 0.0, 1.0)));
    }

    private static void rushEnded(LivingEntity holder, Condition c, EndReason reason) {
        // Only an expired rush leads to withdrawal.
        if (reason != EndReason.EXPIRED || holder.level().isClientSide()) {
            return;
        }
        int ticks = withdrawalTicks(PlayerTraits.value(holder, PlayerTraits.HABIT_RESIST, 0.0));
        // Full resist yields zero ticks, and no withdrawal is applied rather than one of zero
        // length.
        if (ticks > 0) {
            // The withdrawal keeps the rush's origin, so both are traced to the same source.
            Conditions.apply(holder, WITHDRAWAL_KIND.get(), 1, ticks, c.origin());
        }
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
