/*
 * Runs the whole life of a summon. summon checks the caster's room, creates the mob, binds it,
 * stores its terms in the SUMMON attachment and indexes it by caster. Every EVERY ticks the tick
 * handler rereads those terms, ends the service when time, dawn or the caster's absence says so,
 * and otherwise carries out the stored order. The index in BY_CASTER is only in memory: it is
 * rebuilt from the attachment as summons are checked and pruned lazily by summonsOf.
 */
package com.melnevex.core.bond;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Calls creatures into service. A summon is bound to its caster ({@link Bonds}) and carries its
 * {@link Summon} terms; once a second it keeps them: it ends when its time runs out, at dawn if
 * it keeps dawn, and when its caster is gone; and it follows, stays or attacks as ordered.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class Summons {

    /** Most summons one caster may have at once. */
    public static final int MAX_PER_CASTER = 32;
    /** Ticks between checks of a summon's terms. */
    static final int EVERY = 20;
    /** Blocks from its caster a following summon starts to close in. */
    static final double FOLLOW_FROM = 6.0;

    /** The summon's terms, saved with it. */
    public static final AttachmentType<Summon> SUMMON = AttachmentType.<Summon>builder(() -> null)
            .serialize(Summon.CODEC.fieldOf("summon"))
            .build();

    /** Loaded summons by caster. */
    private static final Map<UUID, Set<Mob>> BY_CASTER = new ConcurrentHashMap<>();

    /** What a body rises as when raised; null where it does not rise. */
    private static volatile Function<EntityType<?>, EntityType<?>> forms = type -> null;

    /**
     * How a summon is to serve.
     *
     * @param ticks    how long; 0 for no time limit
     * @param returns  goes back when its caster is gone, instead of falling apart
     * @param dawn     falls apart at the next dawn
     * @param bondKind the bond it serves under
     */
    public record Terms(int ticks, boolean returns, boolean dawn, BondKind bondKind) {

        /** Serves for {@code ticks} (0: no limit), falling apart when its caster is gone. */
        public static Terms lasting(int ticks) {
            // Negative lengths are clamped to 0, so lasting(-5) serves with no time limit, just as
            // lasting(0) does.
            return new Terms(Math.max(0, ticks), false, false, BondKinds.SUMMON);
        }

        /** Goes back when its caster is gone, to be called again. */
        public Terms returning() {
            // Each builder returns a new record with one field changed, so terms chain, e.g.
            // lasting(200).returning().untilDawn().
            return new Terms(ticks, true, dawn, bondKind);
        }

        /** Falls apart at the next dawn. */
        public Terms untilDawn() {
            return new Terms(ticks, returns, true, bondKind);
        }

        /** Serves under {@code kind} instead of a plain summon bond. */
        public Terms bond(BondKind kind) {
            return new Terms(ticks, returns, dawn, kind);
        }
    }

    /** A summoning's outcome: the summon, or why there is none. */
    public record Result(boolean ok, @Nullable Mob summon, Component message) {
    }

    /**
     * Registers the attachment so a summon's saved terms load back with the mob.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, BondKinds.id("summon"), () -> SUMMON);
    }

    // ── calling ─────────────────────────────────────────────────────────

    /** Why the caster could not call a summon to {@code at}; null when nothing stands in the way. */
    public static Summon.@Nullable Refusal check(ServerPlayer caster, ServerLevel level, Vec3 at) {
        // The place is checked before the crowd, so an unloaded spot reports UNLOADED even for a
        // caster already at the cap.
        if (!level.isLoaded(BlockPos.containing(at))) {
            return Summon.Refusal.UNLOADED;
        }
        // count prunes dead entries first; with MAX_PER_CASTER at 32, a caster with 31 living
        // summons may call one more and one with 32 may not.
        if (count(caster.getUUID()) >= MAX_PER_CASTER) {
            return Summon.Refusal.CROWDED;
        }
        return null;
    }

    /**
     * Calls a creature of {@code type} to {@code at} in the caster's service. {@code prepare} runs on
     * it before it enters the world.
     */
    public static Result summon(ServerPlayer caster, EntityType<?> type, ServerLevel level, Vec3 at, Terms terms,
                                Consumer<Mob> prepare) {
        Summon.Refusal refusal = check(caster, level, at);
        if (refusal != null) {
            return new Result(false, null, Component.translatable(refusal.langKey()));
        }
        // The entity is made but not yet in the world, so prepare, the bond and the terms are all
        // in place before addFreshEntity adds it.
        Entity made = type.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (!(made instanceof Mob mob)) {
            if (made != null) made.discard();
            return new Result(false, null, Component.translatable("message.melnevex_core.summon.not_a_creature"));
        }
        mob.snapTo(at.x, at.y, at.z, caster.getYRot(), 0.0F);
        prepare.accept(mob);
        Bonds.bind(mob, caster, terms.bondKind());
        long now = level.getGameTime();
        // A timed summon ends at an absolute game time, e.g. now 1000 and 200 ticks give 1200, and
        // -1 marks no limit. The current day is kept for the dawn check, and every summon starts
        // out following.
        mob.setData(SUMMON, new Summon(caster.getUUID(), terms.ticks() > 0 ? now + terms.ticks() : -1,
                day(level), terms.dawn(), terms.returns() ? Summon.Away.RETURN : Summon.Away.CRUMBLE,
                Summon.Order.FOLLOW));
        if (!level.addFreshEntity(mob)) {
            return new Result(false, null, Component.translatable("message.melnevex_core.summon.no_room"));
        }
        // Indexing comes only after the mob is in the world, so a failed add never counts toward
        // the caster's cap.
        index(mob, caster.getUUID());
        return new Result(true, mob, mob.getDisplayName());
    }

    // ── reading ─────────────────────────────────────────────────────────

    public static Optional<Summon> of(Entity entity) {
        return entity.getExistingData(SUMMON);
    }

    /** Whether the entity is serving as a summon. */
    public static boolean summoned(Entity entity) {
        return entity.hasData(SUMMON);
    }

    /** The caster's loaded, living summons. */
    public static List<Mob> summonsOf(UUID caster) {
        Set<Mob> set = BY_CASTER.get(caster);
        if (set == null) {
            return List.of();
        }
        // Stale entries are dropped here rather than when they die or unload: removed, dead and
        // no-longer-summoned mobs all go, and the returned copy does not change with the index.
        set.removeIf(m -> m.isRemoved() || !m.isAlive() || !summoned(m));
        return List.copyOf(set);
    }

    public static int count(UUID caster) {
        return summonsOf(caster).size();
    }

    /** The summon's order; {@link Summon.Order#FOLLOW} for one that is not a summon. */
    public static Summon.Order order(Mob mob) {
        return of(mob).map(Summon::order).orElse(Summon.Order.FOLLOW);
    }

    // ── changing ────────────────────────────────────────────────────────

    /** Orders the summon; an attack on one it may not hurt, or an order to a non-summon, is refused. */
    public static boolean command(Mob mob, Summon.Order order) {
        Optional<Summon> summon = of(mob);
        if (summon.isEmpty()) {
            return false;
        }
        if (order.kind() == Summon.Order.Kind.ATTACK) {
            // The foe is looked up through Bonds by UUID; an id that finds nothing, or no id at
            // all, refuses the order.
            Entity target = order.target().map(id -> Bonds.find(mob, id)).orElse(null);
            if (!(target instanceof LivingEntity living) || !Allegiance.mayTarget(mob, living)) {
                return false;
            }
            // The target is set at once rather than at the next check.
            mob.setTarget(living);
        }
        // FOLLOW and STAY are stored without any check; the attachment is replaced with a new
        // Summon.
        mob.setData(SUMMON, summon.get().withOrder(order));
        return true;
    }

    /** Gives the summon {@code ticks} more from now. */
    public static void renew(Mob mob, int ticks) {
        // The end is counted from the current game time, not added to the old end: renew(mob, 0)
        // sets it to now, so the summon expires at its next check, and a summon without limit
        // becomes a timed one.
        of(mob).ifPresent(s -> mob.setData(SUMMON, s.withEndsAt(mob.level().getGameTime() + Math.max(0, ticks))));
    }

    /** Sends the summon away. */
    public static void dismiss(Mob mob) {
        if (summoned(mob)) {
            // end runs while the mob is still in the world, so listeners of the Ended event see it
            // before it is discarded.
            end(mob, Summon.End.DISMISSED);
            mob.discard();
        }
    }

    /** Lets the summon stay on as an ordinary creature: no longer a summon, nor bound. */
    public static void settle(Mob mob) {
        if (summoned(mob)) {
            // The mob is not discarded; with its terms and bond gone, the tick handler passes over
            // it from then on.
            end(mob, Summon.End.SETTLED);
        }
    }

    // ── raising ─────────────────────────────────────────────────────────

    /** What a body of {@code type} rises as; null where it does not. */
    public static @Nullable EntityType<?> raisedForm(EntityType<?> type) {
        // Until installForms is called, the default function answers null for every type, so
        // nothing rises.
        return forms.apply(type);
    }

    /** Sets what bodies rise as. */
    public static void installForms(Function<EntityType<?>, EntityType<?>> raisedForms) {
        forms = raisedForms;
    }

    /** Whether the body may be raised: not a player, not named, not a summon, and of a form that rises. */
    public static boolean mayRaise(LivingEntity body) {
        // Both the summon attachment and the bond are checked, so a body bound as a summon but
        // without terms still cannot rise.
        return !(body instanceof Player) && !body.hasCustomName() && !summoned(body) && !Bonds.isSummon(body)
                && raisedForm(body.getType()) != null;
    }

    // ── keeping the terms ───────────────────────────────────────────────

    @SubscribeEvent
    static void tick(EntityTickEvent.Post event) {
        // Checks are staggered by entity id: with EVERY at 20, a mob with id 7 is checked when the
        // game time is 13, 33, 53 and so on, so summons do not all act on one tick.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || (level.getGameTime() + mob.getId()) % EVERY != 0) {
            return;
        }
        Optional<Summon> terms = of(mob);
        if (terms.isEmpty() || !mob.isAlive()) {
            return;
        }
        Summon s = terms.get();
        // A summon loaded back from disk is indexed on its first check.
        index(mob, s.caster());
        long now = level.getGameTime();
        // Expiry is checked first, then dawn, then the caster, so a summon whose time and caster
        // both ran out ends as EXPIRED.
        if (s.endsAt() >= 0 && now >= s.endsAt()) {
            finish(mob, Summon.End.EXPIRED);
            return;
        }
        // The day number is compared, not the time of day: a summon made late on day 0 ends at its
        // first check on day 1.
        if (s.untilDawn() && day(level) > s.day()) {
            finish(mob, Summon.End.DAWN);
            return;
        }
        Entity caster = Bonds.find(mob, s.caster());
        if (caster == null) {
            // Either way the mob is discarded; RETURN only changes the reason told to listeners,
            // from ORPHANED to AWAY.
            finish(mob, s.away() == Summon.Away.RETURN ? Summon.End.AWAY : Summon.End.ORPHANED);
            return;
        }
        obey(mob, s, caster);
    }

    /**
     * A summon that dies ends its service. It runs last, so the death's other listeners still see a
     * summon; its terms and bond stay on the body.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    static void died(LivingDeathEvent event) {
        // Canceled deaths and client-side copies are skipped, so only a death on the server ends
        // the service.
        if (!event.isCanceled() && event.getEntity() instanceof Mob mob && !mob.level().isClientSide()) {
            of(mob).ifPresent(s -> {
                Set<Mob> set = BY_CASTER.get(s.caster());
                // Only the index entry and the event are handled here; unlike end, the terms are
                // not removed and the bond is not released.
                if (set != null) set.remove(mob);
                NeoForge.EVENT_BUS.post(new SummonEvent.Ended(mob, s.caster(), Summon.End.DIED));
            });
        }
    }

    /** A summon never takes a foe it may not hurt. */
    @SubscribeEvent
    static void target(LivingChangeTargetEvent event) {
        LivingEntity next = event.getNewAboutToBeSetTarget();
        // Clearing a target to null is always allowed; only a new target the summon may not hurt
        // is canceled.
        if (next != null && summoned(event.getEntity()) && !Allegiance.mayTarget(event.getEntity(), next)) {
            event.setCanceled(true);
        }
    }

    private static void obey(Mob mob, Summon s, Entity caster) {
        // A summon never keeps a foe it may not hurt.
        LivingEntity target = mob.getTarget();
        // This runs even for a mob without AI, so a forbidden target goes whatever the mob can do.
        if (target != null && !Allegiance.mayTarget(mob, target)) {
            mob.setTarget(null);
        }
        // A mob without AI keeps its stored order but is neither moved nor given a target.
        if (mob.isNoAi()) {
            return;
        }
        Summon.Order order = s.order();
        switch (order.kind()) {
            case ATTACK -> {
                Entity foe = order.target().map(id -> Bonds.find(mob, id)).orElse(null);
                if (foe instanceof LivingEntity living && living.isAlive()) {
                    mob.setTarget(living);
                } else {
                    // The foe is gone: back to the caster's side.
                    mob.setData(SUMMON, s.withOrder(Summon.Order.FOLLOW));
                }
            }
            case STAY -> order.pos().ifPresent(pos -> {
                // The squared distance 4.0 is two blocks: a staying summon walks back to the
                // centre of its block only once it has drifted farther than that.
                if (mob.distanceToSqr(Vec3.atBottomCenterOf(pos)) > 4.0) {
                    mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 1.0);
                }
            });
            case FOLLOW -> {
                // A summon with a target fights instead of following, and one in a different level
                // from its caster does not try to path there.
                if (mob.getTarget() == null && caster.level() == mob.level()
                        && mob.distanceTo(caster) > FOLLOW_FROM) {
                    mob.getNavigation().moveTo(caster, 1.0);
                }
            }
        }
    }

    /** Ends the service and removes the summon from the world. */
    private static void finish(Mob mob, Summon.End why) {
        end(mob, why);
        mob.discard();
    }

    /** Ends the service: the terms and the bond go, and the end is told. */
    private static void end(Mob mob, Summon.End why) {
        // The caster is read before removeData, since the terms are the only place it is kept.
        UUID caster = of(mob).map(Summon::caster).orElse(null);
        mob.removeData(SUMMON);
        Bonds.release(mob);
        if (caster != null) {
            Set<Mob> set = BY_CASTER.get(caster);
            if (set != null) set.remove(mob);
        }
        NeoForge.EVENT_BUS.post(new SummonEvent.Ended(mob, caster, why));
    }

    private static void index(Mob mob, UUID caster) {
        BY_CASTER.computeIfAbsent(caster, k -> ConcurrentHashMap.newKeySet()).add(mob);
    }

    /** The day number of the level's clock; a new day begins at dawn. */
    private static long day(ServerLevel level) {
        // floorDiv rounds down, so a clock time of 23999 is day 0, 24000 is day 1, and a negative
        // time still falls in the day before.
        return Math.floorDiv(level.getDefaultClockTime(), 24000L);
    }

    private Summons() {}
}
