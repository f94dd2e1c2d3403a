package com.melnevex.magic.school.mind;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.bond.Bond;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.nerve.Minds;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.magic.cast.CastContext;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.spell.Spell;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Beguile: binds a mob to the caster for a while. A beguiled mob never
 * targets the caster or the caster's allies, fights whatever threatens
 * the caster, and follows the caster when idle. Harm from the caster's
 * side breaks the charm, and a broken charm leaves the mob Resentful.
 */
public final class Charms {

    /** caster uuid → charmed mobs, oldest first. */
    private static final Map<UUID, Deque<UUID>> HELD = new ConcurrentHashMap<>();

    /**
     * Beguile hooks are registered once at load. Target vetting runs at HIGH so a forbidden target
     * is cancelled before lower-priority listeners see it; the harm check runs at LOWEST so it
     * sees the final cancel state and amount.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
                LivingChangeTargetEvent.class, Charms::guardTarget);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingIncomingDamageEvent.class, Charms::harmEnds);

        // an unresolved nerve break or logging out releases every charm
        NeoForge.EVENT_BUS.addListener(NerveEvent.Broke.class, e -> {
            // A break that resolves keeps the charms; only an unresolved one releases them.
            if (!e.resolve()) releaseAll(e.getPlayer());
        });
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            if (e.getEntity() instanceof ServerPlayer p) releaseAll(p);
        });

        // casting any spell without a beguile step releases the charms
        SpellCaster.hook(new SpellCaster.Hook() {
            @Override
            public void cast(ServerPlayer caster, Spell spell) {
                // Only CAST-triggered spells count, and one that has any beguile step keeps the
                // current charms, so recasting beguile adds to the pack instead of clearing it.
                if (spell.trigger() == Spell.Trigger.CAST
                        && spell.steps().stream().noneMatch(s ->
                        s.effect() == MindGlyphs.BEGUILE.get())) {
                    releaseAll(caster);
                }
            }
        });
    }

    // --- who qualifies ------------------------------------------------

    /** Why the target can't be beguiled, translated; null if it can. */
    public static @Nullable Component whyNot(ServerPlayer caster,
                                             LivingEntity target, double power) {
        // Checks run in a fixed order, so the message always names the first rule that fails;
        // players are refused before the mindless check runs.
        if (target instanceof Player) return say("charm.player");
        if (Minds.mindless(target)) return Minds.noMind(target);
        if (!(target instanceof Mob)) return say("charm.not_a_mob", target.getName());
        if (target.is(Tags.EntityTypes.BOSSES) || target.getType() == EntityTypes.WARDEN)
            return say("charm.boss", target.getName());
        if (target instanceof OwnableEntity pet) {
            EntityReference<LivingEntity> owner = pet.getOwnerReference();
            // An owned pet is refused whoever owns it, with a separate message when the owner is
            // the caster.
            if (owner != null)
                return say(owner.getUUID().equals(caster.getUUID())
                        ? "charm.yours" : "charm.pet", target.getName());
        }

        Optional<Bond> bond = Bonds.of(target);
        // Any bond blocks the charm except an existing beguile bond to this same caster, which
        // lets a recast refresh the charm.
        if (bond.isPresent() && !(bond.get().kind().equals(MindContent.BEGUILED.id())
                && bond.get().master().equals(caster.getUUID())))
            return say("charm.bound", target.getName());
        if (target.hasCustomName()) return say("charm.named", target.getName());
        if (MindConditions.has(target, MindConditions.RESENTFUL))
            return say("charm.resentful", target.getName());

        MobRank.Rank rank = MobRank.of(target);
        if (rank.champion()) return say("charm.champion", target.getName());
        // The cap comes from arcana and power; the rank check still applies even when the cap is
        // the unlimited value.
        int cap = levelCap(caster, power);
        if (!MindRules.withinCap(rank.level(), rank.elite(), cap))
            return say("charm.too_strong", target.getName(), rank.level(), cap);
        return null;
    }

    /** Fear asks less than beguile: only mindlessness, non-mobs, bosses,
     * other players' pets, champions and strength keep a target out of reach. */
    public static @Nullable Component whyNotFear(ServerPlayer caster,
                                                 LivingEntity target, double power) {
        // Unlike beguile, players, named mobs, bonded mobs, resentful mobs and the caster's own
        // pets are not refused here.
        if (Minds.mindless(target)) return Minds.noMind(target);
        if (!(target instanceof Mob)) return say("charm.not_a_mob", target.getName());
        if (target.is(Tags.EntityTypes.BOSSES) || target.getType() == EntityTypes.WARDEN)
            return say("charm.boss", target.getName());
        if (target instanceof OwnableEntity pet) {
            EntityReference<LivingEntity> owner = pet.getOwnerReference();
            if (owner != null && !owner.getUUID().equals(caster.getUUID()))
                return say("charm.pet", target.getName());
        }
        MobRank.Rank rank = MobRank.of(target);
        if (rank.champion()) return say("charm.champion", target.getName());
        int cap = levelCap(caster, power);
        if (!MindRules.withinCap(rank.level(), rank.elite(), cap))
            return say("charm.too_strong", target.getName(), rank.level(), cap);
        return null;
    }

    /** Without caster progression the level cap is effectively unlimited. */
    static int levelCap(ServerPlayer caster, double power) {
        // The large value stands for no limit; it only has to exceed any mob level, so withinCap
        // always passes.
        if (CasterProgress.get() == CasterProgress.NONE)
            return 1_000_000;
        return MindRules.levelCap(Grimoire.arcana(caster), power);
    }

    // --- charms ---------------------------------------------------------

    /** Bind the will; a mob already targeting the caster may resist. */
    static boolean beguile(CastContext ctx, ServerPlayer caster,
                           LivingEntity target, double power, double duration) {
        Component why = whyNot(caster, target, power);
        if (why != null) {
            if (!ctx.quiet()) caster.sendOverlayMessage(why);
            return false;
        }
        Mob mob = (Mob) target;
        // A mob already hunting the caster resists half the time, even when every other check
        // passes.
        if (mob.getTarget() == caster && ctx.level().getRandom().nextDouble() < 0.5) {
            if (!ctx.quiet()) caster.sendOverlayMessage(say("charm.saved", target.getName()));
            return false;
        }

        // The base length is 600 ticks scaled by duration. An empty result means the condition
        // would not take, so nothing is bound or recorded.
        Optional<Condition> charm = ctx.condition(target, MindConditions.BEGUILED.get(),
                1, MindRules.ticks(600, duration));
        if (charm.isEmpty()) {
            if (!ctx.quiet()) caster.sendOverlayMessage(say("charm.held", target.getName()));
            return false;
        }
        Bonds.bind(target, caster, MindContent.BEGUILED);
        // Clears aggression aimed at the caster right away; other targets are left for tick to
        // sort out.
        if (mob.getTarget() == caster) mob.setTarget(null);
        hold(caster, target);
        ctx.level().sendParticles(ParticleTypes.HEART, target.getX(),
                target.getY() + target.getBbHeight() + 0.3, target.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
        return true;
    }

    /** Records a charm; beyond the caster's charm cap the oldest ones break. */
    private static void hold(ServerPlayer caster, LivingEntity target) {
        // Removing before appending moves a recharmed mob to the newest end, so it is the last to
        // break when the cap is exceeded.
        Deque<UUID> held = HELD.computeIfAbsent(caster.getUUID(), k -> new ArrayDeque<>());
        held.remove(target.getUUID());
        held.addLast(target.getUUID());
        int cap = MindRules.charmCap(Grimoire.arcana(caster));
        // Overflow breaks the oldest first. A charm whose mob is unloaded in this level is still
        // dropped from the list, but its condition is not ended here.
        while (held.size() > cap) {
            UUID oldest = held.pollFirst();
            // Ending the condition calls ended, which looks for the id in HELD; the id is already
            // polled by then, so that removal finds nothing.
            Entity e = caster.level().getEntity(oldest);
            if (e instanceof LivingEntity living)
                Conditions.end(living, MindConditions.BEGUILED.getId(), EndReason.REMOVED);
        }
    }

    /** The caster's charmed mobs that are loaded in the caster's level. */
    public static List<LivingEntity> held(ServerPlayer caster) {
        List<LivingEntity> out = new ArrayList<>();
        Deque<UUID> held = HELD.get(caster.getUUID());
        if (held == null) return out;
        // Ids whose mob is unloaded, in another level, or no longer beguiled are skipped but kept
        // in the deque.
        for (UUID id : held)
            if (caster.level().getEntity(id) instanceof LivingEntity living
                    && MindConditions.has(living, MindConditions.BEGUILED))
                out.add(living);
        return out;
    }

    /** Ends every charm the caster holds, in any level. */
    public static void releaseAll(ServerPlayer caster) {
        // Removing the entry first means the ended callbacks find no deque to edit while this loop
        // walks over it.
        Deque<UUID> held = HELD.remove(caster.getUUID());
        if (held == null) return;
        // Each id is ended in the first level where it is found; mobs that are not loaded anywhere
        // keep their condition.
        for (UUID id : held)
            for (ServerLevel level : caster.level().getServer().getAllLevels())
                if (level.getEntity(id) instanceof LivingEntity living) {
                    Conditions.end(living, MindConditions.BEGUILED.getId(), EndReason.REMOVED);
                    break;
                }
    }

    // --- the handlers -----------------------------------------------------

    /**
     * Keeps the charmed mob on the caster's side: the charm ends when the
     * caster is gone, dead, in another level or too far away; otherwise
     * the mob drops forbidden targets, picks a foe of the caster, and
     * follows the caster when idle.
     */
    static void tick(ServerLevel level, LivingEntity holder, Condition condition) {
        Entity master = Bonds.masterEntity(holder);
        // The master must be an online player in this level, alive, and within 32 blocks, or the
        // charm ends. Ending it here leaves the mob Resentful.
        if (!(master instanceof ServerPlayer caster) || caster.level() != level
                || !caster.isAlive() || caster.distanceTo(holder) > 32.0) {
            Conditions.end(holder, MindConditions.BEGUILED.getId(), EndReason.REMOVED);
            return;
        }
        if (!(holder instanceof Mob mob)) return;

        LivingEntity target = mob.getTarget();
        // A dead target, the caster, or an ally is dropped, and the mob then looks for a new foe
        // in the same tick.
        if (target != null && (!target.isAlive() || target == caster
                || Allegiance.allied(target, caster))) {
            mob.setTarget(null);
            target = null;
        }
        if (target == null) {
            LivingEntity foe = foe(level, caster, mob);
            if (foe != null) mob.setTarget(foe);
        }

        // follow the caster when there is nothing to fight
        if (mob.getTarget() == null && mob.distanceTo(caster) > 5.0)
            mob.getNavigation().moveTo(caster, 1.1);
        // Particles show once every 40 ticks, counted from the start of the condition rather than
        // from the world clock.
        if ((level.getGameTime() - condition.startedAt()) % 40L == 0L)
            level.sendParticles(ParticleTypes.HEART, holder.getX(),
                    holder.getY() + holder.getBbHeight() + 0.3, holder.getZ(),
                    1, 0.2, 0.1, 0.2, 0.0);
    }

    /** The nearest of: what last hurt the caster, what the caster last
     * hurt, and mobs targeting the caster — never the charmed mob itself,
     * the caster, or the caster's allies. */
    private static @Nullable LivingEntity foe(ServerLevel level,
                                              ServerPlayer caster, Mob mob) {
        List<LivingEntity> seen = new ArrayList<>();
        // Last-hurt entries may be far away or in another level; the distance and level filter
        // below removes those.
        if (caster.getLastHurtByMob() != null) seen.add(caster.getLastHurtByMob());
        if (caster.getLastHurtMob() != null) seen.add(caster.getLastHurtMob());
        seen.addAll(level.getEntitiesOfClass(Mob.class,
                new AABB(caster.blockPosition()).inflate(16.0),
                m -> m.getTarget() == caster));
        // The nearest candidate to the charmed mob wins, not the one nearest the caster. All
        // candidates must also be within 16 blocks of the caster.
        return seen.stream()
                .filter(t -> t != mob && t != caster && t.isAlive()
                        && t.level() == level && t.distanceTo(caster) <= 16.0)
                .filter(t -> !Allegiance.allied(t, caster) && Allegiance.mayTarget(mob, t))
                .min(Comparator.comparingDouble(t -> t.distanceToSqr(mob)))
                .orElse(null);
    }

    /** Releases the bond; a holder that is still alive and didn't die
     * is left Resentful. */
    static void ended(LivingEntity holder, Condition condition, EndReason reason) {
        // Only a beguile bond is released, so a different bond set later is kept.
        Bonds.of(holder).filter(b -> b.kind().equals(MindContent.BEGUILED.id())).ifPresent(b -> {
            Deque<UUID> held = HELD.get(b.master());
            if (held != null) held.remove(holder.getUUID());
            Bonds.release(holder);
        });
        // Any end other than death leaves a living mob Resentful for 6000 ticks with the same
        // origin, even when the caster releases it on purpose.
        if (reason != EndReason.DIED && holder.isAlive())
            Conditions.apply(holder, MindConditions.RESENTFUL.get(), 1, 6000, condition.origin());
    }

    // --- resentment ------------------------------------------------------

    /** For the first minute, a hostile mob without a target goes after
     * its former charmer. */
    static void resentful(ServerLevel level, LivingEntity holder, Condition condition) {
        // Only hostile mobs that have no current target are steered.
        if (!(holder instanceof Mob mob) || !(holder instanceof Enemy)
                || mob.getTarget() != null) return;
        // The condition lasts 6000 ticks, but it only drives targeting for the first 1200.
        if (level.getGameTime() - condition.startedAt() > 1200L) return;
        // the charmer is read from the condition's origin, as Fear does
        Entity charmer = Fear.frightener(level, condition);
        // Creative and spectator players are never targeted, and the charmer must be alive in this
        // level within 16 blocks.
        if (charmer instanceof LivingEntity c && c.level() == level && c.isAlive()
                && c.distanceTo(holder) <= 16.0 && Allegiance.mayTarget(mob, c)
                && !(c instanceof Player p && (p.isCreative() || p.isSpectator())))
            mob.setTarget(c);
    }

    // --- the event handlers ----------------------------------------------

    /** A beguiled mob may not target its master, the master's allies,
     * or players it isn't allowed to target. */
    private static void guardTarget(LivingChangeTargetEvent event) {
        LivingEntity holder = event.getEntity();
        LivingEntity next = event.getNewAboutToBeSetTarget();
        // Setting no target is never blocked here; the BEGUILED check also means an ended charm
        // stops vetoing at once.
        if (next == null || holder.level().isClientSide()
                || !MindConditions.has(holder, MindConditions.BEGUILED)) return;
        Entity caster = Bonds.masterEntity(holder);
        if (caster == null) return;
        // Players are blocked only when the allegiance rules forbid targeting them; other mobs
        // need only not be the master or an ally.
        if (next == caster || Allegiance.allied(next, caster)
                || (next instanceof Player && !Allegiance.mayTarget(holder, next)))
            event.setCanceled(true);
    }

    /** Damage from the master or the master's allies breaks the charm. */
    private static void harmEnds(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Damage that is already cancelled or has no amount does not break the charm;
        // self-inflicted damage is ignored below.
        if (holder.level().isClientSide() || event.isCanceled()
                || event.getAmount() <= 0) return;
        if (!MindConditions.has(holder, MindConditions.BEGUILED)) return;
        Entity attacker = event.getSource().getEntity();
        Entity caster = Bonds.masterEntity(holder);
        if (attacker == null || caster == null || attacker == holder) return;
        if (attacker == caster || Allegiance.allied(attacker, caster))
            Conditions.end(holder, MindConditions.BEGUILED.getId(), EndReason.REMOVED);
    }

    // --- text -------------------------------------------------------------

    static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.mind." + key, args);
    }

    private Charms() {}
}
