/*
 * Turns game events on the NeoForge game bus into favour changes. Each handler finds the acting
 * ServerPlayer, checks its conditions, and calls deed or taboo, and both of these hand off to
 * Favour.add with a source and a witness flag. Exploring reads and updates the visited-region set
 * held in FavourState. The only state kept here is each player's last household-taboo time, which
 * is dropped on logout and cleared when the server stops. register must run for any of this to
 * fire.
 */
package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Grants favour for deeds and takes it for taboos, driven by game events:
 * smelting and sleeping (Hearth), breeding and taming (Herd), trading and
 * exploring new regions (Road), killing undead (Rest). Killing villagers,
 * baby animals or named non-monsters, hurting allies, and raising the dead
 * ({@link #raised}) are taboos.
 */
public final class Deeds {

    /**
     * Measured in game ticks: at 20 ticks per second, 100 ticks is five seconds.
     */
    private static final long HOUSEHOLD_COOLDOWN = 100L; // 5 seconds

    /**
     * Keyed by attacker UUID, it holds the game time of that player's last household taboo.
     * Entries are removed on logout, so they only live while their player is online.
     */
    private static final Map<UUID, Long> LAST_HOUSEHOLD = new ConcurrentHashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Deeds::smelted);
        NeoForge.EVENT_BUS.addListener(Deeds::slept);
        NeoForge.EVENT_BUS.addListener(Deeds::bred);
        NeoForge.EVENT_BUS.addListener(Deeds::tamed);
        NeoForge.EVENT_BUS.addListener(Deeds::traded);
        NeoForge.EVENT_BUS.addListener(Deeds::walked);
        NeoForge.EVENT_BUS.addListener(Deeds::killed);
        NeoForge.EVENT_BUS.addListener(Deeds::household);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> LAST_HOUSEHOLD.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> LAST_HOUSEHOLD.clear());
    }

    /** Adds favour for a deed; whether it was witnessed is decided by {@link Favour#witnessed}. */
    public static float deed(ServerPlayer player, Power power, float base) {
        // Deeds pass Favour.witnessed(player) as the witness flag, and the amount returned is
        // whatever Favour.add returns.
        return Favour.add(player, power, base, Favour.Source.DEED,
                Favour.witnessed(player));
    }

    /** Records a taboo against a power, the counterpart of {@link #deed}. */
    public static float taboo(ServerPlayer player, Power power, float base) {
        // Taboos always pass false as the witness flag.
        return Favour.add(player, power, base, Favour.Source.TABOO, false);
    }

    /** Raising the dead is a taboo against Rest. */
    public static void raised(ServerPlayer player) {
        taboo(player, Power.REST, 3F);
    }

    private static void smelted(PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Favour scales with stack size: a stack of 8 gives 0.8. A count of 0 still gives the
            // 0.1 floor through Math.max.
            deed(p, Power.HEARTH, 0.1F * Math.max(1, event.getSmelting().getCount()));
        }
    }

    private static void slept(PlayerWakeUpEvent event) {
        // Only a full night's sleep counts, not being woken at once.
        if (event.getEntity() instanceof ServerPlayer p
                && !event.wakeImmediately()) {
            // One full night grants two powers: Hearth 2 and Rest 1.
            deed(p, Power.HEARTH, 2F);
            deed(p, Power.REST, 1F);
        }
    }

    private static void bred(BabyEntitySpawnEvent event) {
        if (event.getCausedByPlayer() instanceof ServerPlayer p) {
            deed(p, Power.HERD, 2F);
        }
    }

    private static void tamed(AnimalTameEvent event) {
        if (event.getTamer() instanceof ServerPlayer p) {
            deed(p, Power.HERD, 3F);
        }
    }

    private static void traded(TradeWithVillagerEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            deed(p, Power.ROAD, 1F);
        }
    }

    private static void walked(PlayerTickEvent.Post event) {
        // Checked every 100 ticks (5 seconds).
        if (event.getEntity() instanceof ServerPlayer p
                && p.tickCount % 100 == 0
                && !p.isSpectator()) {
            // Shifting right by 6 gives 64-block regions, and the arithmetic shift floors
            // negatives: block x 130 gives region 2, and block x -1 gives region -1.
            long region = region(
                    p.level().dimension().identifier().hashCode(),
                    p.getBlockX() >> 6, p.getBlockZ() >> 6);
            FavourState s = FavourState.of(p);
            // A region already visited adds nothing and leaves the state unchanged.
            if (s.walked(region)) {
                return;
            }
            // Remember the region; the very first one gives no favour.
            FavourState.set(p, s.walking(region));
            // s is the state from before the update, so an empty region set means this is the
            // player's first region.
            if (!s.regions().isEmpty()) {
                deed(p, Power.ROAD, 1F);
            }
        }
    }

    /** A 64-block region in a world, flattened to a key. */
    public static long region(int world, int cx, int cz) {
        // The dimension hash is shifted 40 bits, x is masked to 20 bits and shifted 20, and z is
        // masked to the low 20 bits. For cx 2 and cz 3 the key is (world << 40) ^ (2 << 20) ^ 3.
        // Region -1 becomes 0xFFFFF after masking.
        return ((long) world << 40
                ^ (long) (cx & 0xFFFFF) << 20
                ^ (cz & 0xFFFFF));
    }

    private static void killed(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Only kills on the server whose source entity is a ServerPlayer count; mob and
        // environmental deaths return here.
        if (dead.level().isClientSide()
                || !(event.getSource().getEntity() instanceof ServerPlayer p)) {
            return;
        }

        // Only the first matching branch applies. Undead are tested first, so a named undead
        // counts only as an undead kill, and undead that Hallows reports as raised give no favour
        // at all.
        if (dead.typeHolder().is(EntityTypeTags.UNDEAD)) {
            if (Hallows.raised(dead)) {
                return;
            }
            deed(p, Power.REST, 0.5F);
        } else if (dead instanceof AbstractVillager) {
            taboo(p, Power.ROAD, 10F);
        } else if (dead instanceof Animal animal && animal.isBaby()) {
            taboo(p, Power.HERD, 5F);
        } else if (dead.hasCustomName() && !(dead instanceof Enemy)) {
            taboo(p, Power.HERD, 5F);
        }
    }

    private static void household(LivingIncomingDamageEvent event) {
        LivingEntity hurt = event.getEntity();
        // Cancelled damage and self-inflicted damage are ignored. Only hits by a ServerPlayer on a
        // living target go on to the allegiance check.
        if (hurt.level().isClientSide() || event.isCanceled()
                || !(event.getSource().getEntity() instanceof ServerPlayer p) || p == hurt) {
            return;
        }
        if (!Allegiance.allied(p, hurt)) {
            return;
        }

        // For example, with a taboo at tick 1000, a hit at 1050 (50 ticks on) is skipped, while a
        // hit at 1100 applies and resets the timer.
        long now = p.level().getGameTime();
        Long last = LAST_HOUSEHOLD.get(p.getUUID());
        if (last != null && now - last < HOUSEHOLD_COOLDOWN) {
            return;
        }
        // The timestamp is refreshed only when a taboo is applied. Steady hits on allies therefore
        // cost at most one Hearth taboo per 100 ticks.
        LAST_HOUSEHOLD.put(p.getUUID(), now);

        taboo(p, Power.HEARTH, 2F);
    }

    private Deeds() {
    }
}
