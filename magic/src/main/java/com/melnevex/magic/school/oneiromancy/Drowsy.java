package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.magic.school.mind.MindRules;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * The Drowsy condition and the window that governs it: repeated drowsings inside a narrow window land
 * with less force, and any real damage ends Drowsy.
 */
public final class Drowsy {

    /** Base length of one Drowsy step, in ticks. */
    public static final int TICKS = 60;

    /**
     * since is when the window opened; hits counts drowsings laid inside it.
     */
    private record Window(long since, int hits) {
    }

    /**
     * Concurrent because drowse and the damage listener may be reached from different paths; the
     * entry is replaced, never changed in place.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, Drowsy::hitEnds);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                WINDOWS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> WINDOWS.clear());
    }

    /**
     * Lays one Drowsy step, diminished by the window; the lasting time, 0 when fully diminished, or -1
     * when the condition did not land.
     */
    static int drowse(ServerPlayer target, Function<Integer, Optional<Condition>> apply) {
        long now = target.level().getGameTime();
        Window w = WINDOWS.get(target.getUUID());
        // A window opens at the first drowsing and lasts 360 ticks; after that the count starts
        // again from 0.
        if (w == null || now - w.since() > 360) {
            w = new Window(now, 0);
        }
        double factor = MindRules.diminishing(w.hits());
        // The hit is counted before the zero-factor check, so drowsings that are fully diminished
        // still count.
        WINDOWS.put(target.getUUID(), new Window(w.since(), w.hits() + 1));
        if (factor <= 0) {
            return 0;
        }
        // At least 1 tick whenever the factor is positive; for example, a factor of 0.5 gives
        // round(60 * 0.5) = 30 ticks.
        int lasting = (int) Math.max(1, Math.round(TICKS * factor));
        return apply.apply(lasting).isPresent() ? lasting : -1;
    }

    /** Stops the holder from sprinting. */
    static void noSprint(LivingEntity holder) {
        if (holder.isSprinting()) {
            holder.setSprinting(false);
        }
    }

    private static void hitEnds(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Only real, positive, uncancelled damage on the server ends Drowsy.
        if (holder.level().isClientSide() || event.isCanceled() || event.getAmount() <= 0) {
            return;
        }
        if (DreamConditions.has(holder, DreamConditions.DROWSY)) {
            Conditions.end(holder, DreamConditions.DROWSY.getId(), EndReason.REMOVED);
        }
    }

    private Drowsy() {
    }
}
