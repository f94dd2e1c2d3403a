package com.melnevex.core.condition;

import com.melnevex.core.MelneVexCore;
import com.melnevex.core.resist.ResistedEvent;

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
 * Wires conditions in at mod construction: registers kinds and data, hooks the event listeners, and
 * runs a server tick that collects every online player through the registered
 * {@link ConditionProvider}s and reconciles the result onto the player's attachment.
 */
public final class ConditionSystem {

    /** Ticks between slow scans: stale origin purges and modifier re-derivation. */
    private static final int CHECK_EVERY = 20;

    private ConditionSystem() {
    }

    /**
     * Kinds and data are registered on the mod bus first, and the gameplay listeners then go on
     * the global NeoForge bus.
     */
    public static void init(IEventBus modBus) {
        ConditionKinds.register(modBus);
        ConditionData.register(modBus);
        RadiationSickness.register(modBus);
        ConditionGameTests.install(modBus);
        ConditionResistGameTests.install(modBus);
        CureGameTests.install(modBus);

        NeoForge.EVENT_BUS.addListener(EffectBridge::onAdded);
        NeoForge.EVENT_BUS.addListener(EffectBridge::onRemove);
        NeoForge.EVENT_BUS.addListener(EffectBridge::onExpired);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::resisted);
        NeoForge.EVENT_BUS.addListener(Cures::onFinishUsing);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::tickEntity);
        NeoForge.EVENT_BUS.addListener(ConditionSystem::tickServer);
        // Sending on login and on start of tracking gives the client the current list before any
        // tick has changed it.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                Conditions.resync(sp);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) {
                Conditions.resync(sp);
            }
        });
        NeoForge.EVENT_BUS.addListener(ConditionSystem::respawned);
    }

    /** On a regular death, keeps only {@code keepOnDeath} conditions and reapplies their modifiers. Leaving the End keeps everything. */
    private static void respawned(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Conquering the End brings the same conditions back, so only a real death filters them;
        // modifiers are reapplied because the respawned player is a new entity without them.
        if (!event.isEndConquered()) {
            ConditionList list = ConditionData.get(player);
            ConditionList kept = list.survivors(ConditionKinds::keepsOnDeath);
            // Writes only when something was dropped, which avoids an attachment write and a sync
            // on each respawn.
            if (!kept.equals(list)) {
                ConditionData.set(player, kept);
            }
            for (Condition c : kept.stored()) {
                ConditionKinds.get(c.kind()).ifPresent(k -> Conditions.applyModifiers(player, k, c));
            }
        }
        Conditions.resync(player);
    }

    /** End of every living entity's tick, server side: expiry, stage escalation, ticker, re-sync. */
    private static void tickEntity(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity holder) || !(holder.level() instanceof ServerLevel level)) {
            return;
        }
        // Direct attachment peek: entities that never carried conditions exit here.
        ConditionList list = holder.getExistingDataOrNull(ConditionData.CONDITIONS.get());
        if (list == null) {
            return;
        }
        long now = level.getGameTime();
        // Adding the entity id spreads the slow scan over the twenty ticks so that not all
        // entities do it on the same tick.
        boolean check = (now + holder.getId()) % CHECK_EVERY == 0;
        // Origins fade with their causing mob effect.
        if (check && !list.effects().isEmpty()) {
            dropStaleOrigins(holder, list);
        }
        // Read again after the purge, which may have replaced the attachment.
        List<Condition> stored = ConditionData.get(holder).stored();
        if (stored.isEmpty()) {
            return;
        }
        // Expired conditions are gathered and finished after the loop, so the list being iterated
        // is not changed underneath it.
        List<Condition> ending = new ArrayList<>();
        for (Condition c : stored) {
            if (c.expired(now)) {
                ending.add(c);
                continue;
            }
            Optional<ConditionKind> kind = ConditionKinds.get(c.kind());
            if (kind.isEmpty()) {
                // A condition whose kind is no longer registered stays stored but is skipped for
                // staging, ticking and modifiers.
                continue;
            }
            ConditionKind k = kind.get();
            if (k.stageTicks() > 0) {
                int stage = ConditionRules.stageAt(
                        c.stage(),
                        c.startedAt(),
                        ConditionResist.stageTicks(k.stageTicks(), c),
                        k.stages(),
                        now);
                // Resistance may hold the stage back here.
                stage = ConditionResist.openStage(holder, c, stage);
                if (stage != c.stage()) {
                    Conditions.setStage(holder, c.kind(), stage);
                }
            }
            // The now > startedAt check stops the ticker from firing on the tick the condition
            // began, since zero elapsed time also passes the modulo test.
            if (k.ticker().isPresent() && (now - c.startedAt()) % k.tickEvery() == 0 && now > c.startedAt()) {
                // A stage change earlier in this pass may have replaced the stored condition, so
                // the live copy is read rather than the snapshot.
                Condition current = Conditions.get(holder, c.kind()).orElse(c);
                k.ticker().get().tick(level, holder, current);
            }
            // Stages can change without a re-application, so re-derive the modifier amounts on the slow scan too.
            if (check && !k.modifiers().isEmpty()) {
                Conditions.applyModifiers(holder, k, Conditions.get(holder, c.kind()).orElse(c));
            }
        }
        for (Condition c : ending) {
            // Checked again before finishing because a ticker or stage change above may have
            // replaced or refreshed the condition.
            Conditions.get(holder, c.kind())
                    .filter(e -> e.expired(now))
                    .ifPresent(e -> Conditions.finish(holder, e, EndReason.EXPIRED));
        }
    }

    /** A blocked application on a player is remembered as a recent end. */
    static void resisted(ResistedEvent event) {
        if (!event.getResult().blocked() || !(event.getTarget() instanceof ServerPlayer target)) {
            return;
        }
        Identifier id = event.getAilment();
        Optional<ConditionKind> kind = ConditionKinds.get(id);
        // The id is looked up as a mob effect only when no condition kind has it, so a condition
        // kind wins when both share an id.
        Optional<Holder.Reference<MobEffect>> effect = kind.isPresent()
                ? Optional.empty()
                : BuiltInRegistries.MOB_EFFECT.get(id);
        Polarity polarity = effect.map(e -> Polarity.of(e.value().getCategory()))
                .orElseGet(() -> kind.map(ConditionKind::polarity).orElse(Polarity.BANE));
        // Mob-effect levels arrive zero-based and are kept that way, while condition levels are
        // stored one higher; a level of 0 becomes 1.
        int level = effect.isPresent() ? event.getLevel() : event.getLevel() + 1;
        long now = target.level().getGameTime();
        RecentEnd blocked = new RecentEnd(
                id, effect.isPresent(), level, polarity, EndReason.RESISTED, now, Optional.of(ConditionResist.blockedBy(event.getResult())));
        ConditionData.set(target, ConditionData.get(target).withRecent(blocked, now));
    }

    /** Drops mob-effect origins whose effect is gone. */
    private static void dropStaleOrigins(LivingEntity holder, ConditionList list) {
        ConditionList next = list;
        for (Identifier id : list.effects().keySet()) {
            Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.get(id);
            // An id that is no longer registered counts as gone, as well as an effect the entity
            // no longer has.
            if (effect.isEmpty() || !holder.hasEffect(effect.get())) {
                next = next.withoutEffect(id);
            }
        }
        // The with-methods return a new list only when something changed, so comparing references
        // is enough to skip a write.
        if (next != list) {
            ConditionData.set(holder, next);
        }
    }

    private static void tickServer(ServerTickEvent.Post event) {
        List<ConditionProvider> providers = Conditions.providers();
        if (providers.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            long now = player.level().getGameTime();
            for (ConditionProvider provider : providers) {
                // Clamped to at least one so a provider that reports zero or a negative period
                // still runs each tick and never divides by zero.
                int period = Math.max(1, provider.period());
                if ((now + player.getId()) % period != 0L) {
                    continue; // staggered across players
                }
                try {
                    collect(player, provider, now);
                } catch (RuntimeException e) {
                    // A bad provider must not take the server tick (or the other providers) down.
                    MelneVexCore.LOGGER
                            .error("Condition provider {} failed for {}", provider.id(), player.getName().getString(), e);
                }
            }
        }
    }

    /**
     * Folds one provider's report into one player. A provider owns exactly the kinds it reported:
     * reported kinds are added or updated, kinds of the provider's that are no longer reported are
     * finished.
     */
    static void collect(ServerPlayer player, ConditionProvider provider, long now) {
        Map<Identifier, Condition> reported = new LinkedHashMap<>();
        provider.collect(player, new ConditionProvider.Sink() {
            @Override
            public Condition put(Identifier kind, int stage, float severity, Component until, Origin origin) {
                Polarity polarity = ConditionKinds.get(kind).map(ConditionKind::polarity).orElse(Polarity.BANE);
                Condition c = Condition.of(kind, polarity, origin, now, -1)
                        .withStage(stage)
                        .withSeverity(severity);
                if (until != null) {
                    c = c.withUntil(until);
                }
                put(c);
                // The condition just stored is returned, so a caller sees the form with the
                // provider attached rather than its own input.
                return reported.get(kind); // the stored form, with the provider attached
            }

            @Override
            public void put(Condition condition) {
                // When a kind is reported twice in one poll, the later report wins.
                reported.put(condition.kind(), condition.withProvider(provider.id()));
            }
        });
        // Finish owned conditions the provider no longer reports.
        for (Condition old : ConditionData.get(player).stored()) {
            // Only conditions this provider owns are finished; ones applied by other sources or
            // providers are left in place.
            if (old.provider().equals(Optional.of(provider.id())) && !reported.containsKey(old.kind())) {
                Conditions.finish(player, old, EndReason.PROVIDER);
            }
        }
        for (Condition c : reported.values()) {
            Optional<Condition> old = Conditions.get(player, c.kind());
            if (old.isPresent() && same(old.get(), c)) {
                continue; // already exactly as reported: skip the churn and the sync
            }
            // Carry the original "when" and start time across an update from the same provider,
            // so a poll that only changes the stage or severity does not reset them.
            Condition next = old.filter(o -> o.provider().equals(c.provider()))
                    .map(o -> c.withStartedAt(o.startedAt())
                            .withOrigin(c.origin().withWhen(o.origin().when())))
                    .orElse(c);
            // The same-provider test here has to agree with the filter above; otherwise a
            // carried-over start time would go through apply instead of update.
            if (old.isPresent() && old.get().provider().equals(c.provider())) {
                Conditions.update(player, c.kind(), o -> next);
            } else {
                Conditions.apply(player, next);
            }
        }
    }

    /** Equal in everything a provider can change between polls (severity rounded to hundredths). */
    static boolean same(Condition a, Condition b) {
        // Start time and origin are not compared because collect carries them over; comparing them
        // would make every poll look changed.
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
