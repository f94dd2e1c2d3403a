/*
 * Keeps frightened creatures away from their frightener, and limits how often a player can be
 * daunted. Dread's ticker calls flee, which drops a mob's aim at the entity named in the
 * condition's origin and steers the mob away from it. noCloser, a high-priority target-change
 * listener, cancels any new target that is that same entity. Players take daunt instead: its
 * length shrinks with each hit in a per-player window kept in WINDOWS, a concurrent map. An entry
 * leaves the map when its player logs out, and the whole map is emptied when the server stops.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;

/**
 * Fear: a dreaded creature keeps away from whoever frightened it and will not
 * go after them; a player is only daunted, and repeated daunts within a
 * window diminish to nothing.
 */
public final class Fear {

    /** Ticks a daunt window stays open after the first daunt. */
    public static final long WINDOW = 360;
    /** How far a frightened creature runs, blocks. */
    public static final double FLEE = 8.0;

    /** The daunts a player has taken in the current window. */
    private record Window(long since, int hits) {
    }

    /**
     * Keyed by player UUID. An entry is replaced, never dropped when it expires, so daunt
     * recognises a stale window by its age.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();

    static void register() {
        // HIGH priority lets the cancel happen before normal-priority listeners see the target
        // change.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, LivingChangeTargetEvent.class, Fear::noCloser);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                WINDOWS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> WINDOWS.clear());
    }

    /**
     * Lays one Daunt, diminished by the window: the lasting time, 0 when fully
     * diminished, or -1 when the condition did not land.
     */
    public static int daunt(ServerPlayer target, int ticks, Function<Integer, Optional<Condition>> apply) {
        long now = target.level().getGameTime();
        Window w = WINDOWS.get(target.getUUID());
        // A window is measured from its first daunt, and later daunts do not extend it; once it is
        // older than WINDOW ticks, a fresh one starts with no hits.
        if (w == null || now - w.since() > WINDOW) {
            w = new Window(now, 0);
        }
        // Hit counts of 0, 1, and 2 or more give factors of 1.0, 0.5 and 0.0.
        double factor = MindRules.diminishing(w.hits());
        // Every daunt counts toward the window, even one that came to nothing.
        WINDOWS.put(target.getUUID(), new Window(w.since(), w.hits() + 1));
        if (factor <= 0) {
            return 0;
        }
        // For 100 ticks, the first daunt lasts 100 and the second 50; a positive factor never
        // rounds below one tick.
        int lasting = (int) Math.max(1, Math.round(ticks * factor));
        // The apply function lays the condition. An empty result means it did not land, reported
        // as -1, while the hit has still been counted.
        return apply.apply(lasting).isPresent() ? lasting : -1;
    }

    /** Who a fear or charm came from: the entity its origin names, if it is loaded here. */
    public static @Nullable Entity frightener(ServerLevel level, Condition condition) {
        return condition.origin().entity().map(level::getEntity).orElse(null);
    }

    /** Dread's tick: the holder drops any aim at its frightener and runs from it. */
    static void flee(ServerLevel level, LivingEntity holder, Condition condition) {
        if (!(holder instanceof Mob mob)) return;
        Entity from = frightener(level, condition);
        // A frightener that is gone, unloaded or in another level leaves the mob alone.
        if (from == null || from.level() != level) return;
        if (mob.getTarget() == from) mob.setTarget(null);
        Vec3 away = mob.position().subtract(from.position());
        // When the two stand in nearly the same spot there is no direction to normalise, so the
        // mob does not move.
        if (away.lengthSqr() < 1.0E-4) return;
        // The goal is FLEE blocks straight away from the frightener, walked at a speed factor of
        // 1.3.
        Vec3 to = mob.position().add(away.normalize().scale(FLEE));
        mob.getNavigation().moveTo(to.x, to.y, to.z, 1.3);
    }

    /** A dreaded creature will not take its frightener as a target. */
    private static void noCloser(LivingChangeTargetEvent event) {
        LivingEntity holder = event.getEntity();
        LivingEntity next = event.getNewAboutToBeSetTarget();
        // Changes that clear a target, and any change outside a server level, pass through
        // unchanged.
        if (next == null || !(holder.level() instanceof ServerLevel level)) return;
        Conditions.get(holder, MindConditions.DREAD.getId()).ifPresent(c -> {
            // The comparison is by identity, so only the exact frightener is refused and every
            // other target still passes.
            if (frightener(level, c) == next) event.setCanceled(true);
        });
    }

    private Fear() {
    }
}
