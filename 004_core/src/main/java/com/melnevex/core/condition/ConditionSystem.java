package com.melnevex.core.condition;

import com.melnevex.core.MelneVexCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the condition manager onto the game bus: the effect bridge, per-entity ticking,
 * provider polling, resync and respawn handling.
 *
 * <p>Timed work is staggered by {@code (gameTime + entityId) % n} so holders do not all
 * do it on the same tick.
 */
public final class ConditionSystem
{

    /** The timed-work cadence, in ticks. */
    private static final int CHECK_EVERY = 20;

    private ConditionSystem()
    {
    }

    /** Register the registry and data attachment, then the game-bus listeners. */
    public static void init(IEventBus modBus)
    {
        ConditionKinds.register(modBus);
        // The attachment has to be registered alongside the registry on the mod bus before any
        // game-bus handler reads it.
        ConditionData.register(modBus);
        // Game tests for the module.
        ConditionGameTests.install(modBus);

        IEventBus bus = NeoForge.EVENT_BUS;
        // Effect bridge.
        bus.addListener(EffectBridge::onAdded);
        bus.addListener(EffectBridge::onRemove);
        bus.addListener(EffectBridge::onExpired);
        // Timed manager work (stage clocks, kind tickers, modifier upkeep, expiry).
        bus.addListener(ConditionSystem::tickEntity);
        // Providers.
        bus.addListener(ConditionSystem::tickServer);
        // Players get the full list when they log in or change dimension.
        bus.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player)
            {
                Conditions.resync(player);
            }
        });
        bus.addListener(PlayerEvent.PlayerChangedDimensionEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer player)
            {
                Conditions.resync(player);
            }
        });
        // Respawn: only conditions kept on death survive, and their modifiers are
        // re-applied to the new player object. Leaving the End keeps everything.
        bus.addListener(PlayerEvent.PlayerRespawnEvent.class, ConditionSystem::respawned);
    }

    private static void respawned(PlayerEvent.PlayerRespawnEvent event)
    {
        if (!(event.getEntity() instanceof ServerPlayer player))
        {
            return;
        }
        // Leaving the End is a respawn without a death, so the full list is kept as it is.
        if (!event.isEndConquered())
        {
            ConditionList list = ConditionData.get(player);
            ConditionList kept = list.survivors(ConditionKinds::keepsOnDeath);
            if (!kept.equals(list))
            {
                ConditionData.set(player, kept);
            }
            for (Condition c : kept.stored())
            {
                // Modifiers are reapplied because the respawned player is a new entity without the
                // old attribute modifiers.
                ConditionKinds.get(c.kind()).ifPresent(k -> Conditions.applyModifiers(player, k, c));
            }
        }
        // Resync runs on both paths so the client matches the new entity.
        Conditions.resync(player);
    }

    /**
     * The entity tick: advance stage clocks, run kind tickers, re-apply modifiers on the
     * cadence, and finish what has expired. Holders without the attachment are skipped.
     */
    private static void tickEntity(EntityTickEvent.Post event)
    {
        if (!(event.getEntity() instanceof LivingEntity holder) || !(holder.level() instanceof ServerLevel level))
        {
            return;
        }
        // Reads the attachment without creating it, so entities that never had a condition get no
        // attachment.
        ConditionList list = holder.getExistingDataOrNull(ConditionData.CONDITIONS.get());
        if (list == null)
        {
            return;
        }
        long now = level.getGameTime();
        // Adding the entity id spreads this work over 20 ticks instead of running it for everyone
        // on the same tick.
        boolean check = (now + holder.getId()) % CHECK_EVERY == 0L;
        // Effect origins are checked on the cadence.
        if (check && !list.effects().isEmpty())
        {
            dropStaleOrigins(holder, list);
        }
        // Read again because dropStaleOrigins may just have written a new list.
        List<Condition> stored = ConditionData.get(holder).stored();
        if (stored.isEmpty())
        {
            return;
        }

        List<Condition> ending = new ArrayList<>();
        for (Condition c : stored)
        {
            // Expired conditions are only collected here and finished after the loop, so the
            // stored list is not changed mid-iteration by this path.
            if (c.expired(now))
            {
                ending.add(c);
                continue;
            }
            Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
            if (kind.isEmpty())
            {
                continue; // never evaluate an unknown kind
            }
            ConditionKind k = kind.get();
            if (k.stageTicks() > 0)
            {
                int stage = ConditionRules.stageAt(c.stage(), c.startedAt(), k.stageTicks(), k.stages(), now);
                if (stage != c.stage())
                {
                    Conditions.setStage(holder, c.kind(), stage);
                }
            }
            // Fires every tickEvery ticks after the start, never on the start tick itself.
            if (k.ticker().isPresent() && (now - c.startedAt()) % k.tickEvery() == 0 && now > c.startedAt())
            {
                // Re-read the live condition so a stage promoted this very tick is the one it acts on.
                Condition current = Conditions.get(holder, c.kind()).orElse(c);
                k.ticker().get().tick(level, holder, current);
            }
            if (check && !k.modifiers().isEmpty())
            {
                Conditions.applyModifiers(holder, k, Conditions.get(holder, c.kind()).orElse(c));
            }
        }
        for (Condition c : ending)
        {
            // Re-read: an earlier finish may have replaced this condition; judge the current one.
            Conditions.get(holder, c.kind()).filter(cur -> cur.expired(now)).ifPresent(cur -> Conditions.finish(holder, cur, EndReason.EXPIRED));
        }
    }

    /** Drop the recorded origins of any effect the holder no longer has. */
    private static void dropStaleOrigins(LivingEntity holder, ConditionList list)
    {
        ConditionList next = list;
        for (Identifier id : list.effects().keySet())
        {
            // An id that no longer resolves to an effect counts as stale and its origins are
            // dropped.
            Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.get(id);
            if (effect.isEmpty() || !holder.hasEffect(effect.get()))
            {
                next = next.withoutEffect(id);
            }
        }
        // Checking identity is enough here: withoutEffect returns the same list when nothing
        // changed, so the data is written only after a real drop.
        if (next != list)
        {
            ConditionData.set(holder, next);
        }
    }

    /** Run registered {@link ConditionProvider}s, each on its own cadence. */
    private static void tickServer(ServerTickEvent.Post event)
    {
        List<ConditionProvider> providers = Conditions.providers();
        if (providers.isEmpty())
        {
            return;
        }
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers())
        {
            long now = player.level().getGameTime();
            for (ConditionProvider provider : providers)
            {
                // A period below 1 is raised to 1 so the modulo never divides by zero.
                int period = Math.max(1, provider.period());
                if ((now + player.getId()) % period != 0)
                {
                    continue;
                }
                // A provider throwing must not take the server tick down with it.
                try
                {
                    collect(player, provider, now);
                }
                catch (RuntimeException e)
                {
                    MelneVexCore.LOGGER.error("Condition provider {} failed for {}", provider.id(), player.getName().getString(), e);
                }
            }
        }
    }

    /**
     * One provider's pass: finish what it sourced before and no longer reports, then apply
     * every condition it reported. Unchanged re-reports are left alone; a changed re-report
     * from the same provider keeps the stored {@code startedAt} and origin time.
     */
    static void collect(ServerPlayer player, ConditionProvider provider, long now)
    {
        // Keeps report order; a kind reported twice keeps the last report.
        Map<Identifier, Condition> reported = new LinkedHashMap<>();
        provider.collect(player, new ConditionProvider.Sink()
        {
            @Override
            public Condition put(Identifier kind, int stage, float severity, Component until, Origin origin)
            {
                // An unregistered kind is treated as a bane.
                Polarity polarity = ConditionKinds.get(kind).map(ConditionKind::polarity).orElse(Polarity.BANE);
                // Provider reports never expire on their own (-1); they end when the provider
                // omits them.
                Condition c = Condition.of(kind, polarity, origin, now, -1).withStage(stage).withSeverity(severity);
                if (until != null)
                {
                    c = c.withUntil(until);
                }
                put(c);
                return reported.get(kind);
            }

            @Override
            public void put(Condition condition)
            {
                reported.put(condition.kind(), condition.withProvider(provider.id()));
            }
        });

        // Finish conditions this provider sourced that it no longer reports.
        for (Condition old : ConditionData.get(player).stored())
        {
            // Only conditions stamped with this provider are revoked, so other sources of the same
            // kind are left alone.
            if (old.provider().equals(Optional.of(provider.id())) && !reported.containsKey(old.kind()))
            {
                Conditions.finish(player, old, EndReason.PROVIDER);
            }
        }
        // Apply the reports, preserving the onset across re-reports.
        for (Condition c : reported.values())
        {
            Optional<Condition> old = Conditions.get(player, c.kind());
            // Unchanged reports are skipped, which avoids a write and a sync every poll.
            if (old.isPresent() && same(old.get(), c))
            {
                continue;
            }
            Condition next = old
                    .filter(o -> o.provider().equals(c.provider()))
                    .map(o -> c.withStartedAt(o.startedAt()).withOrigin(c.origin().withWhen(o.origin().when())))
                    .orElse(c);
            // Only this provider's own earlier report is updated in place; anything else goes
            // through apply and its stacking rules.
            if (old.isPresent() && old.get().provider().equals(c.provider()))
            {
                Conditions.update(player, c.kind(), o -> next);
            }
            else
            {
                Conditions.apply(player, next);
            }
        }
    }

    /**
     * Whether two conditions are the same in everything but {@code startedAt} and the
     * origin. Severity compares to the percent.
     */
    static boolean same(Condition a, Condition b)
    {
        // Severity is compared rounded to a hundredth, so small float noise does not count as a
        // change.
        return a.stage() == b.stage()
                && a.until().equals(b.until())
                && a.magnitude().equals(b.magnitude())
                && Math.round(a.severity() * 100) == Math.round(b.severity() * 100)
                && a.hidden() == b.hidden()
                && a.polarity() == b.polarity()
                && a.cures().equals(b.cures())
                && a.contagious() == b.contagious()
                && a.provider().equals(b.provider())
                && a.endsAt() == b.endsAt();
    }

}
