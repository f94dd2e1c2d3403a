/*
 * Runs the Pact lifecycle for beings summoned at a Binding Circle. offer needs two presses: the
 * first shows the terms and any refusal, and the second calls sign. sign summons the being, takes
 * the writ and first wage, and records a Pact in the caster's PactBook unless the Circle's tier is
 * below the seal's. Every 20 player ticks, tick advances each Pact: it recalls a missing being,
 * runs down the Term, collects wages or runs a grace period, and counts a broken Taboo toward
 * breach. breach looses the being and records a reparation that repair clears. register must run
 * once to wire the listeners that keep the book in step with summon endings and entity
 * interactions.
 */
package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.Summon;
import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.necromancy.Command;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Xenomancy's Pacts: a being signed at a Binding Circle serves for a Term,
 * paid with a Wage and bound by a Taboo; a broken Pact sets it loose.
 */
public final class Pacts {

    /** Ticks a missed wage may stay unpaid before the Pact breaks. */
    public static final int GRACE = 1_200;

    /** Ticks a Taboo may stay broken before the Pact breaks. */
    public static final int TABOO_GRACE = 60;

    /**
     * Only shown to the caster, as seconds, in the breach message: 1200 / 20 = 60.
     */
    public static final int UNBOUND_TICKS = 20 * 60;

    /** Multiplier on the first wage while a Broken Pact is carried. */
    public static final double BROKEN_SURCHARGE = 1.5;

    /** Ticks a Pact's being may be missing before it is recalled. */
    public static final int RECALL_AFTER = 2 * 20;

    /** How long an offer stays open for signing. */
    public static final int OFFER_TICKS = 5 * 20;

    /**
     * An open offer holds the seal that was read, the Circle where it was read, and the last game
     * time at which a second press still signs it.
     */
    private record Offer(Seal seal, GlobalPos circle, long until) {}

    /**
     * Holds at most one offer per player UUID, since a new press overwrites the old entry. Entries
     * are removed on signing, logout and server stop.
     */
    private static final Map<UUID, Offer> OFFERS = new HashMap<>();

    private Pacts() {}

    /**
     * The interaction listener runs at HIGH priority, so its cancellation comes before
     * normal-priority listeners see the event. The provider makes report's Pact status appear
     * among the player's conditions.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(Pacts::playerTick);
        NeoForge.EVENT_BUS.addListener(Pacts::ended);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Pacts::interact);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                OFFERS.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> OFFERS.clear());
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return XenoContent.PACT.getId();
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                Pacts.report(player, out);
            }
        });
    }

    /**
     * Unlike the getExistingDataOrNull calls in the tick, report and keptAt paths, getData creates
     * the book if the player has none.
     */
    public static PactBook book(Player caster) {
        return caster.getData(XenoContent.PACT_BOOK);
    }

    /**
     * Sets the limit on non-familiar Pacts. Arcana 0–24 allows 1, 25–49 allows 2, and 50 or more
     * allows 3; for example, level 30 gives 2.
     */
    public static int limitAt(int arcana) {
        return arcana >= 50 ? 3 : arcana >= 25 ? 2 : 1;
    }

    /**
     * Gives the multiplier on the seal's first-wage count for a reparation. breach increments the
     * count before calling this, so a first breach owes 1×, a second 2×, and a third or later 10×.
     */
    public static int reparationTimes(int breaches) {
        return breaches <= 1 ? 1 : breaches == 2 ? 2 : 10;
    }

    /**
     * A Circle whose tier equals the seal's tier still holds it.
     */
    public static boolean holds(int tier, Seal seal) {
        return tier >= seal.tier();
    }

    /** The first press reads the terms at a Circle; a second press within {@link #OFFER_TICKS} signs. */
    public static InteractionResult offer(ServerPlayer caster, ServerLevel level,
                                           BlockPos pos, Seal seal) {
        long now = level.getGameTime();
        GlobalPos circle = GlobalPos.of(level.dimension(), pos);
        Offer open = OFFERS.get(caster.getUUID());
        // The second press must name the same seal at the same Circle, with the same dimension and
        // position, no later than the offer's until time. Any other press starts a fresh offer.
        if (open != null && open.seal() == seal && open.circle().equals(circle)
                && now <= open.until()) {
            // The offer is removed before signing, so a failed signing leaves nothing open. sign
            // runs refusal again, because the inventory or world may have changed since the first
            // press.
            OFFERS.remove(caster.getUUID());
            caster.sendOverlayMessage(sign(caster, level, pos, seal).message());
            return InteractionResult.SUCCESS;
        }
        // The offer is stored even when a refusal follows. A second press then goes through sign,
        // which returns that same refusal.
        OFFERS.put(caster.getUUID(), new Offer(seal, circle, now + OFFER_TICKS));
        for (Component line : Writs.terms(seal, caster)) caster.sendSystemMessage(line);
        int tier = BindingCircleBlock.tier(level, pos);
        Component why = refusal(caster, level, pos, seal);
        // A refusal takes precedence. Otherwise a tier too low only warns: signing is still
        // allowed, but the being comes unbound.
        if (why != null) {
            caster.sendSystemMessage(Component.translatable(
                    "message.melnevex_magic.pact.cannot", why));
        } else if (!holds(tier, seal)) {
            caster.sendSystemMessage(Component.translatable("message.melnevex_magic.pact.fails",
                    tier, seal.tier()));
        } else {
            caster.sendSystemMessage(Component.translatable("message.melnevex_magic.pact.holds",
                    tier, seal.tier()));
        }
        // The prompt to press again is shown only when signing is possible. OFFER_TICKS / 20 gives
        // 5 seconds.
        if (why == null) {
            caster.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.pact.again", OFFER_TICKS / 20));
        }
        return InteractionResult.SUCCESS;
    }

    /** The result of signing: the being, whether it came unbound, and the message to show. */
    public record Signed(@Nullable Mob being, boolean unbound, Component message) {}

    /**
     * @return {@code null} if the Pact can be signed here, otherwise the reason it cannot
     */
    public static @Nullable Component refusal(ServerPlayer caster, ServerLevel level,
                                               BlockPos pos, Seal seal) {
        // The checks run in order, and the first one that fails supplies the reason. If every
        // check passes, the result is null.
        Optional<EntityType<?>> type = seal.type();
        if (type.isEmpty()) {
            return Component.translatable("message.melnevex_magic.pact.no_being",
                    Component.translatable(seal.langKey()));
        }
        PactBook book = book(caster);
        // A familiar seal allows one Pact per seal id. Every other kind counts against limitAt of
        // the caster's level.
        if (seal.kind() == Seal.Kind.FAMILIAR) {
            if (book.pacts.stream().anyMatch(p -> p.seal.equals(seal.id()))) {
                return Component.translatable("message.melnevex_magic.pact.familiar_held",
                        Component.translatable(seal.langKey()));
            }
        } else {
            // Pacts whose seal no longer resolves are left out of the count.
            long held = book.pacts.stream()
                    .filter(p -> p.seal() != null && p.seal().kind() != Seal.Kind.FAMILIAR)
                    .count();
            int limit = limitAt(CasterProgress.get().level(caster));
            if (held >= limit) {
                return Component.translatable("message.melnevex_magic.pact.limit", held, limit);
            }
        }
        // Command.room must allow another being of this type for the caster. Command.full supplies
        // the refusal text.
        if (!Command.room(caster, type.get())) {
            return Command.full(caster, type.get());
        }
        // Summons.check is given the same spot that sign will summon at.
        Summon.Refusal caps = Summons.check(caster, level, spot(pos));
        if (caps != null) return Component.translatable(caps.langKey());
        // Creative casters skip the item checks. sign skips taking the items on the same
        // condition.
        if (!caster.isCreative()) {
            if (count(caster.getInventory(), s -> s.is(XenoContent.WRIT.get())) < 1) {
                return Component.translatable("message.melnevex_magic.pact.no_writ");
            }
            // The surcharged first wage is checked here, so the amount checked matches what sign
            // later takes.
            Seal.Wage first = firstWage(caster, seal);
            if (count(caster.getInventory(), first.accepts()) < first.count()) {
                return Component.translatable("message.melnevex_magic.pact.no_wage",
                        first.describe());
            }
        }
        return null;
    }

    /**
     * Signs the Pact at a Circle: summons the being, takes the writ and the first wage,
     * and binds the being if the Circle's tier holds the seal.
     */
    public static Signed sign(ServerPlayer caster, ServerLevel level,
                               BlockPos pos, Seal seal) {
        // Signing can be reached without offer, so every precondition is checked again here.
        Component why = refusal(caster, level, pos, seal);
        if (why != null) return new Signed(null, false, why);
        EntityType<?> type = seal.type().orElseThrow();
        // The name is drawn before summoning, so the spawn callback, the Pact and the messages all
        // use the same one.
        String name = Names.of(caster.getRandom());
        Summons.Result called = Summons.summon(caster, type, level, spot(pos), terms(),
                being -> being.setCustomName(Component.literal(name)));
        // Nothing has been taken yet when the summon fails, so the caster loses no items.
        if (!called.ok() || called.summon() == null) {
            return new Signed(null, false, called.message());
        }
        Mob being = called.summon();
        // The writ and wage are taken only after a successful summon. They are taken even when the
        // being then comes unbound.
        if (!caster.isCreative()) {
            take(caster.getInventory(), s -> s.is(XenoContent.WRIT.get()), 1);
            Seal.Wage first = firstWage(caster, seal);
            take(caster.getInventory(), first.accepts(), first.count());
        }
        Progression.met(caster, School.XENOMANCY);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                being.getX(), being.getY() + 0.5, being.getZ(), 20, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.8f, 0.7f);
        // A Circle too weak for the seal lets the being loose.
        int tier = BindingCircleBlock.tier(level, pos);
        // An unbound being gets no Pact entry, so it is neither ticked nor recalled.
        if (!holds(tier, seal)) {
            Unbound.loose(being, caster);
            return new Signed(being, true, Component.translatable(
                    "message.melnevex_magic.pact.came_unbound", name, tier, seal.tier()));
        }
        PactBook.Pact pact = new PactBook.Pact(UUID.randomUUID(), seal.id(), name,
                GlobalPos.of(level.dimension(), pos), seal.term(), seal.wageEvery(), -1);
        // This UUID is the link that byBeing uses to find the Pact from the mob, in ended, release
        // and name.
        pact.being = being.getUUID();
        book(caster).pacts.add(pact);
        post(being, pact, seal);
        return new Signed(being, false,
                Component.translatable("message.melnevex_magic.pact.signed", name,
                        Component.translatable(seal.langKey())));
    }

    /** The summon terms for a Pact being. */
    static Summons.Terms terms() {
        // The first summon and every recall use these same terms, so a recalled being carries the
        // Pact bond again.
        return Summons.Terms.lasting(0).returning().bond(XenoContent.PACT_BOND);
    }

    /** A Warden in its Circle's dimension is ordered to stay above the Circle. */
    static void post(Mob being, PactBook.Pact pact, Seal seal) {
        // Only a Warden whose Circle lies in the being's current dimension gets the stay order. A
        // recall in another dimension leaves it without one.
        if (seal.kind() != Seal.Kind.WARDEN || pact.circle == null
                || pact.circle.dimension() != being.level().dimension()) return;
        Summons.command(being, Summon.Order.stay(pact.circle.pos().above()));
    }

    /** The first Wage, surcharged if you carry a Broken Pact. */
    static Seal.Wage firstWage(Player caster, Seal seal) {
        // With a Broken Pact carried, a first wage of 4 would ask 1.5 × 4 = 6, subject to how
        // Wage.times rounds.
        return Conditions.has(caster, XenoContent.BROKEN_PACT.getId())
                ? seal.first().times(BROKEN_SURCHARGE) : seal.first();
    }

    /** The spot above a Circle where the being appears. */
    static Vec3 spot(BlockPos pos) {
        // This is the bottom center of the block above the Circle.
        return Vec3.atBottomCenterOf(pos.above());
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        // The call uses the player's own tickCount and passes 20, so every Pact counter moves in
        // steps of 20 ticks.
        if (caster.tickCount % 20 == 0) tick(caster, 20);
    }

    /** Advances every Pact in the caster's book. */
    public static void tick(ServerPlayer caster, int ticks) {
        // getExistingDataOrNull avoids creating a book for players who never signed a Pact.
        PactBook book = caster.getExistingDataOrNull(XenoContent.PACT_BOOK);
        if (book == null || book.pacts.isEmpty()) return;
        // The loop runs over a copy because keep, breach and the missing-seal case below remove
        // entries from book.pacts.
        for (PactBook.Pact pact : List.copyOf(book.pacts)) {
            Seal seal = pact.seal();
            if (seal == null) {
                // The Pact's seal no longer exists.
                book.pacts.remove(pact);
                continue;
            }
            tickPact(caster, book, pact, seal, ticks);
        }
    }

    private static void tickPact(ServerPlayer caster, PactBook book,
                                  PactBook.Pact pact, Seal seal, int ticks) {
        Mob being = beingOf(caster, pact);
        // While the being is missing, away grows and neither the Term nor the wages move. In steps
        // of 20, recall fires when away first reaches 40, then each time away crosses a multiple
        // of 100: 100, 200, and so on.
        if (being == null) {
            pact.being = null;
            int before = pact.away;
            pact.away += ticks;
            if (pact.away >= RECALL_AFTER
                    && (before < RECALL_AFTER || pact.away / 100 != before / 100)) {
                recall(caster, pact, seal);
            }
            return;
        }
        // With the being present, the away count resets and the Term runs down. At zero or below,
        // keep ends the Pact.
        pact.away = 0;
        pact.termLeft -= ticks;
        if (pact.termLeft <= 0) {
            keep(caster, book, pact, being);
            return;
        }
        Optional<Seal.Wage> wage = seal.wage();
        if (wage.isPresent()) {
            // pact.due() picks this branch. A missed wage sets grace to GRACE, and a later payment
            // sets it back to -1. Each failed check removes 20, so a breach comes after 1200 / 20
            // = 60 checks without payment.
            if (pact.due()) {
                if (pay(caster, wage.get())) {
                    pact.grace = -1;
                    pact.wageIn = seal.wageEvery();
                    caster.sendOverlayMessage(Component.translatable(
                            "message.melnevex_magic.pact.paid", pact.name, wage.get().describe()));
                } else {
                    pact.grace -= ticks;
                    if (pact.grace <= 0) {
                        breach(caster, book, pact, being, "wage");
                        return;
                    }
                }
            } else {
                // wageIn counts down, and payment is tried once it reaches zero or below. A failed
                // payment leaves wageIn as it is and starts the grace period, announced as GRACE /
                // 20 = 60 seconds.
                pact.wageIn -= ticks;
                if (pact.wageIn <= 0) {
                    if (pay(caster, wage.get())) {
                        pact.wageIn = seal.wageEvery();
                    } else {
                        // The wage was missed: the grace period starts.
                        pact.grace = GRACE;
                        caster.sendSystemMessage(Component.translatable(
                                "message.melnevex_magic.pact.due", pact.name, wage.get().describe(),
                                GRACE / 20));
                    }
                }
            }
        }
        // The warning is sent only on the first check of a run of broken-Taboo checks. With
        // TABOO_GRACE at 60, the counter reads 20, 40 and then 60, so breach comes on the third
        // check in a row. Any check without a broken Taboo resets the counter.
        if (seal.taboo().broken(caster)) {
            if (pact.taboo == 0) {
                caster.sendOverlayMessage(Component.translatable(
                        "message.melnevex_magic.pact.taboo_warn", pact.name,
                        Component.translatable("writ.melnevex_magic.taboo." + seal.taboo().id())));
            }
            pact.taboo += ticks;
            if (pact.taboo >= TABOO_GRACE) breach(caster, book, pact, being, "taboo");
        } else {
            pact.taboo = 0;
        }
    }

    /** True when the wage was paid; creative casters always pay. */
    static boolean pay(ServerPlayer caster, Seal.Wage wage) {
        // The count is checked before anything is taken, so a wage is never partly paid.
        if (caster.isCreative()) return true;
        if (count(caster.getInventory(), wage.accepts()) < wage.count()) return false;
        take(caster.getInventory(), wage.accepts(), wage.count());
        return true;
    }

    /** The Term ran out: the Pact ends and the being is dismissed. */
    static void keep(ServerPlayer caster, PactBook book, PactBook.Pact pact, Mob being) {
        // The Pact is removed before dismissal. If dismissal posts a SummonEvent.Ended, ended then
        // finds no Pact and sends no second message.
        book.pacts.remove(pact);
        Summons.dismiss(being);
        caster.sendSystemMessage(Component.translatable("message.melnevex_magic.pact.kept", pact.name));
    }

    /** Ends the caster's Pact with this being and dismisses it; false if there is none. */
    public static boolean release(ServerPlayer caster, Mob being) {
        // Nothing happens to mobs without a Pact in this caster's book, so interact lets the
        // normal interaction go on.
        PactBook book = book(caster);
        PactBook.Pact pact = book.byBeing(being.getUUID());
        if (pact == null) return false;
        book.pacts.remove(pact);
        Summons.dismiss(being);
        caster.sendOverlayMessage(
                Component.translatable("message.melnevex_magic.pact.released", pact.name));
        return true;
    }

    /**
     * Breaks the Pact: the being is set loose and the caster carries a Broken Pact
     * until a reparation, which grows with each breach, is paid.
     */
    public static void breach(ServerPlayer caster, PactBook book,
                               PactBook.Pact pact, Mob being, String why) {
        // breaches is incremented before the reparation is set. The owed fields are overwritten,
        // so a new breach replaces any earlier unpaid reparation. For example, a first wage of 3
        // on a second breach owes 3 × 2 = 6.
        book.pacts.remove(pact);
        Seal seal = pact.seal();
        book.breaches++;
        if (seal != null) {
            book.owedSeal = seal.id();
            book.owed = seal.first().count() * reparationTimes(book.breaches);
        }
        Unbound.loose(being, caster);
        Origin origin = Origin.of(being, caster);
        // The magnitude is updated only when the condition was applied and book.owed() yields a
        // Wage built from the stored fields.
        Conditions.applyUntil(caster, XenoContent.BROKEN_PACT.get(), 1,
                        Component.translatable(
                                "condition.melnevex_magic.broken_pact.until"), origin)
                .ifPresent(c -> book.owed().ifPresent(owed -> Conditions.update(caster,
                        XenoContent.BROKEN_PACT.getId(), cond -> cond.withMagnitude(
                                Component.translatable("condition.melnevex_magic.broken_pact.magnitude",
                                        owed.describe(), book.breaches)))));
        caster.sendSystemMessage(Component.translatable(
                "message.melnevex_magic.pact.broken." + why, pact.name, UNBOUND_TICKS / 20));
        caster.level().playSound(null, being.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.HOSTILE, 1f, 0.6f);
    }

    /**
     * Pays the owed reparation with the offered stack.
     *
     * @return {@code true} when the stack was taken as (or too short for) the reparation
     */
    public static boolean repair(ServerPlayer caster, ItemStack offered) {
        PactBook book = book(caster);
        Optional<Seal.Wage> owed = book.owed();
        // A false result means nothing is owed or the stack does not match, and the book is left
        // untouched.
        if (owed.isEmpty() || !owed.get().accepts().test(offered)) return false;
        // A stack that is too small takes nothing, but the result is still true. Only the offered
        // stack pays; the rest of the inventory is not searched.
        if (!caster.isCreative() && offered.getCount() < owed.get().count()) {
            caster.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.pact.reparation_short", owed.get().describe()));
            return true;
        }
        if (!caster.isCreative()) offered.shrink(owed.get().count());
        // The owed fields are cleared, but breaches is kept, so the next breach's reparation still
        // grows.
        book.owed = 0;
        book.owedSeal = "";
        Conditions.end(caster, XenoContent.BROKEN_PACT.getId(), EndReason.CURED);
        caster.sendOverlayMessage(Component.translatable("message.melnevex_magic.pact.repaired"));
        return true;
    }

    /** Counts the working Pacts kept at this Circle whose being is present and whose wage is not due. */
    public static int keptAt(ServerLevel level, BlockPos at) {
        GlobalPos circle = GlobalPos.of(level.dimension(), at);
        int kept = 0;
        // Only online players' books are scanned. pact.being is non-null only if the being was
        // found on the last tick, because tickPact clears it when the being is missing.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            PactBook book = p.getExistingDataOrNull(XenoContent.PACT_BOOK);
            if (book == null) continue;
            for (PactBook.Pact pact : book.pacts) {
                Seal seal = pact.seal();
                if (seal != null && seal.works() && circle.equals(pact.circle)
                        && pact.being != null && !pact.due()) kept++;
            }
        }
        return kept;
    }

    /** The Pact's being if it is alive and still summoned in any level. */
    public static @Nullable Mob beingOf(ServerPlayer caster, PactBook.Pact pact) {
        if (pact.being == null) return null;
        // Every level is searched because the being may sit in another dimension. It counts only
        // if it is alive, not removed, and still summoned.
        for (ServerLevel level : caster.level().getServer().getAllLevels()) {
            Entity e = level.getEntity(pact.being);
            if (e instanceof Mob mob && mob.isAlive() && !mob.isRemoved()
                    && Summons.summoned(mob)) return mob;
        }
        return null;
    }

    /** Summons the Pact's being again near the caster, if there is room and a free spot. */
    static void recall(ServerPlayer caster, PactBook.Pact pact, Seal seal) {
        Optional<EntityType<?>> type = seal.type();
        // Each early return leaves away growing in tickPact, so the recall is tried again at the
        // next 100-tick boundary.
        if (type.isEmpty() || !Command.room(caster, type.get())) return;
        ServerLevel level = caster.level();
        // The being returns near the caster, in the caster's current level, not at its Circle.
        Optional<Vec3> at = near(level, caster, type.get());
        if (at.isEmpty()) return;
        Summons.Result r = Summons.summon(caster, type.get(), level, at.get(), terms(),
                b -> b.setCustomName(Component.literal(pact.name)));
        if (!r.ok() || r.summon() == null) return;
        // The new UUID replaces the old link, and away resets so the recall cadence starts over.
        pact.being = r.summon().getUUID();
        pact.away = 0;
        post(r.summon(), pact, seal);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                at.get().x, at.get().y + 0.5, at.get().z, 12, 0.3, 0.5, 0.3, 0.02);
    }

    /** A free, sturdy spot for the being near its caster. */
    static Optional<Vec3> near(ServerLevel level, Entity around, EntityType<?> type) {
        BlockPos base = around.blockPosition();
        // The search covers square rings of radius 2 and then 3, each at the same height, then one
        // above, then one below. The edge test keeps only the ring's cells: 16 at r = 2 and 24 at
        // r = 3. The first cell found, by radius, then height, then dx and dz, is returned.
        for (int r = 2; r <= 3; r++) {
            for (int dy : new int[] {0, 1, -1}) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos spot = base.offset(dx, dy, dz);
                        if (!level.isLoaded(spot) || !level.getFluidState(spot).isEmpty()) continue;
                        if (!level.getBlockState(spot.below())
                                .isFaceSturdy(level, spot.below(), Direction.UP)) continue;
                        Vec3 at = Vec3.atBottomCenterOf(spot);
                        // The entity type's own bounding box is tested at the bottom center of the
                        // cell.
                        if (level.noCollision(type.getDimensions().makeBoundingBox(at))) {
                            return Optional.of(at);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private static void ended(SummonEvent.Ended event) {
        UUID caster = event.getCaster();
        // A caster who is offline, or no server, leaves the Pact unchanged. tickPact later finds
        // the being missing and starts recalling it.
        if (caster == null || event.getSummon().level().getServer() == null) return;
        ServerPlayer player = event.getSummon().level().getServer()
                .getPlayerList().getPlayer(caster);
        if (player == null) return;
        PactBook book = player.getExistingDataOrNull(XenoContent.PACT_BOOK);
        PactBook.Pact pact = book == null ? null : book.byBeing(event.getSummon().getUUID());
        if (pact == null) return;
        // A death or a dismissal ends the Pact with a message, and SETTLED ends it silently. Any
        // other reason only clears the link, so tickPact counts away and recalls the being.
        switch (event.getReason()) {
            case DIED -> {
                book.pacts.remove(pact);
                player.sendSystemMessage(Component.translatable(
                        "message.melnevex_magic.pact.driven_back", pact.name));
            }
            case DISMISSED -> {
                book.pacts.remove(pact);
                player.sendSystemMessage(Component.translatable(
                        "message.melnevex_magic.pact.banished", pact.name));
            }
            case SETTLED -> book.pacts.remove(pact);
            // Otherwise the being is only gone for now and may be recalled.
            default -> pact.being = null;
        }
    }

    /**
     * A Name Tag names a summoned or loose being; shift-using an empty main hand
     * releases a Pact being.
     */
    private static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof Mob mob)) return;
        ItemStack tag = event.getItemStack();
        // The event is cancelled whether or not name succeeds, so a named tag used on these mobs
        // never takes its normal effect.
        if (tag.is(Items.NAME_TAG) && tag.has(DataComponents.CUSTOM_NAME)
                && (Summons.summoned(mob) || Unbound.is(mob))) {
            name(player, mob, tag);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // Cancellation happens only when release found a Pact. Other shift-uses go on as normal.
        if (player.isShiftKeyDown() && tag.isEmpty()
                && event.getHand() == InteractionHand.MAIN_HAND && release(player, mob)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Turns a Pact being into a bonded subordinate, paid with the Name Tag and a Pact Seal.
     */
    public static boolean name(ServerPlayer caster, Mob being, ItemStack tag) {
        PactBook book = book(caster);
        PactBook.Pact pact = book.byBeing(being.getUUID());
        if (pact == null) {
            // Tell why this being cannot be named.
            String why = Unbound.is(being) ? "unbound"
                    : !Bonds.boundTo(being, caster) ? "not_yours"
                    : Bonds.of(being).map(b -> b.kind().equals(XenoContent.CALLED_BOND.id()))
                    .orElse(false) ? "servitor" : "no_name_left";
            caster.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.name." + why));
            return false;
        }
        // Besides the Name Tag, the price is one Pact Seal from anywhere in the inventory, which
        // creative casters do not pay.
        if (!caster.isCreative()
                && count(caster.getInventory(), s -> s.is(XenoContent.PACT_SEAL.get())) < 1) {
            caster.sendOverlayMessage(Component.translatable("message.melnevex_magic.name.price"));
            return false;
        }
        // The custom name is read before the tag is consumed below.
        Component named = tag.get(DataComponents.CUSTOM_NAME);
        // The Pact is removed before settling, so ended finds no Pact for this being.
        // setPersistenceRequired keeps the now-bonded mob from despawning.
        book.pacts.remove(pact);
        Summons.settle(being);
        Bonds.bind(being, caster, BondKinds.SUBORDINATE);
        if (named != null) being.setCustomName(named);
        being.setPersistenceRequired();
        if (!caster.isCreative()) {
            tag.shrink(1);
            take(caster.getInventory(), s -> s.is(XenoContent.PACT_SEAL.get()), 1);
        }
        caster.level().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                being.getX(), being.getY(0.8), being.getZ(), 10, 0.4, 0.4, 0.4, 0.02);
        // Both the Pact's old name and the being's current name go into the message.
        caster.sendSystemMessage(Component.translatable("message.melnevex_magic.name.named",
                pact.name, being.getName()));
        return true;
    }

    /** Reports the first due Pact, or else the first Pact, as a condition. */
    private static void report(ServerPlayer player, ConditionProvider.Sink out) {
        PactBook book = player.getExistingDataOrNull(XenoContent.PACT_BOOK);
        if (book == null || book.pacts.isEmpty()) return;
        // A due Pact is shown first. Otherwise the book's first Pact is shown.
        PactBook.Pact pact = book.pacts.stream().filter(PactBook.Pact::due)
                .findFirst().orElse(book.pacts.getFirst());
        Seal seal = pact.seal();
        if (seal == null) return;
        // served is the fraction of the Term already used. A Term of 24000 with 6000 left gives 1
        // − 0.25 = 0.75. A negative termLeft is clamped to 0, which gives 1.
        float served = 1f - (float) Math.max(0, pact.termLeft) / seal.term();
        // The level is 2 while a wage is due and 1 otherwise. The magnitude also shows how many
        // other Pacts the book holds: size − 1.
        Condition covenant = out.put(XenoContent.PACT.getId(),
                pact.due() ? 2 : 1, served,
                Component.translatable("condition.melnevex_magic.pact.until"),
                Origin.ability(XenoContent.PACT.getId(), Component.translatable(
                        "condition.melnevex_magic.pact.of", pact.name), player));
        Component terms = Component.translatable(
                pact.due() ? "condition.melnevex_magic.pact.magnitude.due"
                        : "condition.melnevex_magic.pact.magnitude",
                pact.name, Component.translatable(seal.langKey()),
                Writs.wage(seal, null),
                Component.translatable("writ.melnevex_magic.taboo." + seal.taboo().id()),
                book.pacts.size() - 1);
        out.put(covenant.withMagnitude(terms));
    }

    /**
     * The stacks of every matching slot are summed. An empty stack adds 0 even if it matches.
     */
    static int count(Inventory inv, Predicate<ItemStack> what) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (what.test(inv.getItem(i))) n += inv.getItem(i).getCount();
        }
        return n;
    }

    /**
     * Matching stacks are shrunk in slot order until count is met. Callers check count first, so
     * normally the whole amount is taken; if it falls short, take removes what there is.
     * setChanged marks the inventory dirty once at the end.
     */
    static void take(Inventory inv, Predicate<ItemStack> what, int count) {
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !what.test(s)) continue;
            int n = Math.min(count, s.getCount());
            s.shrink(n);
            count -= n;
        }
        inv.setChanged();
    }
}
