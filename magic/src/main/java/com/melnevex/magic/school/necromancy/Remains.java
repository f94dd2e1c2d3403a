/*
 * Keeps an in-memory list of remains for each dimension. Death events add to it, near lists the
 * remains close to a point, and take spends one. Expired or burning remains are pruned every
 * second and again before each near query. The map is concurrent, and each list is guarded by
 * synchronizing on the list itself. Every list is cleared when the server stops, so remains never
 * outlive a server session.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Summons;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * What the dead leave where they fell: a remain, for a minute, that
 * Necromancy can raise, ask or burst. Named creatures, summons and players
 * leave none; fire erases a remain.
 */
public final class Remains {

    /** Ticks a remain lasts: a minute. */
    public static final long LASTS = 1_200L;

    /**
     * One remain.
     *
     * @param body    what kind of creature died
     * @param died    the game time it died
     * @param expires the game time it is gone
     * @param name    what it was called
     * @param how     how it died
     */
    public record Remain(UUID id, EntityType<?> body, Vec3 pos, long died, long expires, Component name, Component how) {
    }

    /**
     * Lists are created lazily by of and are only dropped by the clear on server stop. Any read or
     * write of a list must hold that list's monitor.
     */
    private static final Map<ResourceKey<Level>, List<Remain>> BY_LEVEL = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Client-side deaths are ignored. leave does any further filtering.
            if (e.getEntity().level() instanceof ServerLevel level) leave(level, e.getEntity(), e.getSource());
        });
        NeoForge.EVENT_BUS.addListener(Remains::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> BY_LEVEL.clear());
    }

    private static List<Remain> of(ServerLevel level) {
        return BY_LEVEL.computeIfAbsent(level.dimension(), k -> new ArrayList<>());
    }

    /** A body dies here: it leaves a remain, if it may be raised at all. */
    public static @Nullable Remain leave(ServerLevel level, LivingEntity dead, DamageSource source) {
        // When Summons.mayRaise refuses the body, no remain is stored and null is returned.
        if (!Summons.mayRaise(dead)) return null;
        long now = level.getGameTime();
        // The remain expires LASTS ticks after death. For example, a death at game time 5,000
        // expires at 6,200.
        Remain remain = new Remain(dead.getUUID(), dead.getType(), dead.position(), now, now + LASTS,
                dead.getName(), source.getLocalizedDeathMessage(dead));
        add(level, remain);
        return remain;
    }

    public static void add(ServerLevel level, Remain remain) {
        List<Remain> list = of(level);
        synchronized (list) {
            list.add(remain);
        }
    }

    /** The remains within {@code radius} of a point, nearest first. */
    public static List<Remain> near(ServerLevel level, Vec3 at, double radius) {
        // Pruning first means an expired or burning remain never appears here, even between the
        // once-a-second ticks.
        prune(level);
        List<Remain> out = new ArrayList<>();
        List<Remain> list = of(level);
        synchronized (list) {
            // Comparing squared distances avoids a square root. At radius 4 the limit is 16, and
            // the boundary counts as inside.
            for (Remain r : list) if (r.pos().distanceToSqr(at) <= radius * radius) out.add(r);
        }
        // The sort works on the copy, outside the lock.
        out.sort(java.util.Comparator.comparingDouble(r -> r.pos().distanceToSqr(at)));
        return out;
    }

    /** Spend a remain. Whether it was still there. */
    public static boolean take(ServerLevel level, Remain remain) {
        List<Remain> list = of(level);
        synchronized (list) {
            // remove matches by record equality across all components. It returns false once the
            // remain has been pruned or taken already.
            return list.remove(remain);
        }
    }

    /** Every second: remains past their time, or lying in fire, are gone. */
    private static void tick(LevelTickEvent.Post event) {
        // Runs on every twentieth game tick of the level.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 20L == 0L) prune(level);
    }

    private static void prune(ServerLevel level) {
        long now = level.getGameTime();
        List<Remain> list = of(level);
        synchronized (list) {
            // Expiry is inclusive, so a remain is gone at the exact tick now equals expires.
            list.removeIf(r -> now >= r.expires() || burning(level, BlockPos.containing(r.pos())));
        }
    }

    private static boolean burning(ServerLevel level, BlockPos pos) {
        // A position in an unloaded chunk counts as not burning. Such a remain lasts until it
        // expires, and the chunk is not loaded to check.
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA);
    }

    private Remains() {
    }
}
