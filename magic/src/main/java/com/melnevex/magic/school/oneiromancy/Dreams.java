/*
 * Runs one dream session per sleeping player, kept in a static map keyed by UUID and driven by
 * player tick events. A session is opened on the first sleeping tick. Once the sleep timer reaches
 * 100, start decides whether a dream happens at all, and then during cues script lines, lets a
 * nightmare catch the sleeper and links nearby dreamers. Damage, the sleep check and caught record
 * a wake reason in the session's kick field. finish, reached from the wake event or from tick,
 * applies that reason once: it removes the session, clears the dream conditions, updates
 * DreamerState, awards practice and sends the remembered lines. The last wake reason and
 * remembered lines outlive the session, until logout or server stop.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Dream sessions for sleeping players. Once a sleeper has settled, a dream may open: it is calm, lucid
 * or a nightmare, its scripted lines are cued to the client one by one, nearby dreamers are linked, and
 * on waking the dreamer is told what they remember.
 */
public final class Dreams {

    /**
     * The ordinal is sent to the client in DreamEnd, and the lowercased name forms the recall key,
     * so reordering or renaming constants changes both.
     */
    public enum Wake {
        DAWN, LEFT, HIT, CAUGHT, DISTURBED;
    }

    /**
     * Used both as the id of the nightmare's environment origin and as the id of the Nerve attack
     * in caught.
     */
    static final Identifier NIGHTMARE_ID = Identifier.fromNamespaceAndPath("melnevex_magic", "nightmare");

    /** One dream, from bed to wake. */
    static final class Session {
        /**
         * The sleeping position, or the player's block position if there is none; start uses it
         * for the loom lookup and the incubation answer.
         */
        final BlockPos bed;
        /**
         * The TIME_SINCE_REST stat, read once when the session is created; it feeds livedADay and
         * nightmareChance.
         */
        final int sinceRest;
        boolean dreaming;
        /**
         * Set when start declines to dream, so that tick does not call start again every tick for
         * the rest of the sleep.
         */
        boolean dreamless;
        boolean first;
        boolean lucid;
        boolean returning;
        boolean nightmare;
        /**
         * True when a lucid dreamer ended a nightmare at once; passed to the script builder.
         */
        boolean faced;
        boolean warded;
        boolean loom;
        long dreamStart;
        long nextCue;
        /**
         * Only meaningful while nightmare is true.
         */
        long catchAt;
        /**
         * Index of the next script line to cue.
         */
        int cue;
        List<DreamScript.Line> script = List.of();
        @Nullable Component gate;
        /**
         * The first wake reason wins, because sleepOn and hit only set it while it is null.
         */
        @Nullable Wake kick;
        /**
         * Every line shown, in order, except kinds 7 and 8.
         */
        final List<DreamScript.Line> remembered = new ArrayList<>();
        /**
         * Filled on both sides of a meeting, so each pair is linked once.
         */
        final Set<UUID> met = new HashSet<>();

        Session(BlockPos bed, int sinceRest) {
            this.bed = bed;
            this.sinceRest = sinceRest;
        }

        /**
         * nightmare is checked before lucid, although start never sets both.
         */
        DreamRules.Kind kind() {
            return nightmare ? DreamRules.Kind.NIGHTMARE
                    : lucid ? DreamRules.Kind.LUCID : DreamRules.Kind.CALM;
        }

        /**
         * Same precedence as kind, encoded as 2, 1 or 0 for DreamCue.
         */
        int state() {
            return nightmare ? 2 : lucid ? 1 : 0;
        }
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Wake> LAST_WAKE = new HashMap<>();
    private static final Map<UUID, List<Component>> LAST_REMEMBERED = new HashMap<>();
    /**
     * start consumes the flag even when a first or warded dream keeps it from forcing anything.
     */
    private static final Set<UUID> NIGHTMARE_NEXT = new HashSet<>();

    /**
     * sleepOn and hit listen at LOWEST priority, so they see the final mayContinueSleeping answer
     * and any cancellation made by other listeners.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(Dreams::tick);
        NeoForge.EVENT_BUS.addListener(Dreams::woke);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CanContinueSleepingEvent.class, Dreams::sleepOn);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LivingIncomingDamageEvent.class, Dreams::hit);
        NeoForge.EVENT_BUS.addListener(Dreams::login);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            LAST_WAKE.remove(e.getEntity().getUUID());
            LAST_REMEMBERED.remove(e.getEntity().getUUID());
        });
        // Clears all four maps, so nothing carries over into the next server run.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            SESSIONS.clear();
            LAST_WAKE.clear();
            LAST_REMEMBERED.clear();
            NIGHTMARE_NEXT.clear();
        });
    }

    public static boolean dreaming(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dreaming;
    }

    public static boolean lucid(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dreaming && s.lucid;
    }

    public static boolean nightmare(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dreaming && s.nightmare;
    }

    /**
     * Returns 0 for a player who has no session or whose session is not dreaming.
     */
    public static double threadRate(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dreaming ? DreamRules.threadRate(s.kind()) : 0;
    }

    public static @Nullable Wake lastWake(ServerPlayer player) {
        return LAST_WAKE.get(player.getUUID());
    }

    public static List<Component> lastRemembered(ServerPlayer player) {
        return LAST_REMEMBERED.getOrDefault(player.getUUID(), List.of());
    }

    /**
     * Returns the whole script, including lines that have not been cued yet.
     */
    public static List<DreamScript.Line> script(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.dreaming ? s.script : List.of();
    }

    /** The next dream, if any happens, is a nightmare unless it is the first one or the dreamer is warded. */
    public static void nightmareNext(ServerPlayer player) {
        // Adding the same player twice has no further effect, since the flag is a set entry.
        NIGHTMARE_NEXT.add(player.getUUID());
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        long now = player.level().getGameTime();
        Session s = SESSIONS.get(player.getUUID());
        if (player.isSleeping()) {
            if (s == null) {
                // Captured before the session exists, so later changes to the stat during sleep do
                // not affect this dream.
                int since = player.getStats().getValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST));
                s = new Session(player.getSleepingPos().orElse(player.blockPosition()), since);
                SESSIONS.put(player.getUUID(), s);
            }
            // The 100-tick wait means a sleeper who gets up earlier never dreams, and their
            // session closes without any effect.
            if (!s.dreaming && !s.dreamless && player.getSleepTimer() >= 100) {
                start(player, s, now);
            }
            if (s.dreaming) {
                during(player, s, now);
            }
        } else {
            // A session still present once the player is awake was not closed by the wake event,
            // so it ends as DISTURBED, and DISTURBED carries back nothing.
            if (s != null) {
                finish(player, s, Wake.DISTURBED);
            } else if (player.tickCount % 20 == 0 && Conditions.has(player, DreamConditions.DREAMING.getId())) {
                /* Dream conditions without a session are stale: clear them. */
                clearDreamConditions(player, EndReason.REMOVED);
            }
            // Residue is sampled only on ticks when the player is awake.
            Residue.sample(player);
        }
    }

    private static void start(ServerPlayer player, Session s, long now) {
        DreamerState state = DreamerState.of(player);
        boolean lived = DreamRules.livedADay(s.sinceRest);
        // A wake time of 0 means no earlier wake was recorded, so the elapsed time is not tested.
        boolean returning = state.lastWake() > 0
                && DreamRules.backToBed(now - state.lastWake(), state.lastReturn());
        // A dreamless session stays in the map until waking, and finish then returns early without
        // touching any state.
        if (!lived && !returning) {
            s.dreamless = true;
            return;
        }
        ServerLevel level = player.level();
        s.dreaming = true;
        s.dreamStart = now;
        s.returning = returning;
        // Lucidity comes only from going back to bed soon after a wake.
        s.lucid = returning;
        s.first = lived && !state.firstDreamt();
        s.warded = DreamConditions.has(player, DreamConditions.WARDED);
        s.loom = SleepLoomBlock.loomOver(level, s.bed) != null;

        Origin self = Origin.of(player, player);
        Component until = Component.translatable("condition.melnevex_magic.dreaming.until");
        Conditions.applyUntil(player, DreamConditions.DREAMING.get(), 1, until, self);
        if (s.lucid) {
            Conditions.applyUntil(player, DreamConditions.LUCID.get(), 1, until, self);
        }
        boolean heldOff = false;
        // remove runs first, so the pending flag is consumed even when a first or warded dream
        // keeps it from forcing a nightmare.
        boolean forced = NIGHTMARE_NEXT.remove(player.getUUID()) && !s.first && !s.warded;
        // Both ratios divide by at least 1; for example, 10 health of 20 max gives 0.5, and a max
        // of 0 divides by 1 instead of 0.
        double chance = forced ? 1 : DreamRules.nightmareChance(s.sinceRest, state.deaths(),
                player.getHealth() / Math.max(1.0F, player.getMaxHealth()),
                Nerve.get(player) / Math.max(1.0F, Nerve.max(player)), s.first, s.warded);
        if (chance > 0 && player.getRandom().nextDouble() < chance) {
            Component what = Component.translatable("condition.melnevex_magic.nightmare.origin");
            /* Resistance is read off the condition as it landed. */
            Optional<Condition> landed = Conditions.applyUntil(player, DreamConditions.NIGHTMARE.get(), 1, until,
                    Origin.environment(NIGHTMARE_ID, what, player));
            if (landed.isEmpty()) {
                /* The nightmare was held off before it landed; the script is told so. */
                heldOff = true;
            } else if (s.lucid) {
                /* A lucid dreamer faces the nightmare and ends it at once, so it never catches them. */
                s.faced = true;
                // Ended as CURED.
                Conditions.end(player, DreamConditions.NIGHTMARE.getId(), EndReason.CURED);
            } else {
                s.nightmare = true;
                // The catch delay comes from the resistance factor of the condition as applied.
                s.catchAt = now + DreamRules.catchTicks(ConditionResist.factor(landed.get()));
            }
        }
        if (s.first) {
            Progression.met(player, School.ONEIROMANCY);
            state = state.withFirstDreamt();
        }
        // A pending question is answered only when a loom is over the bed, and it is then cleared
        // so it is not asked again.
        if (state.question().isPresent() && s.loom) {
            s.gate = Incubation.answer(level, s.bed, state.question().get(), s.lucid);
            state = state.asking(Optional.empty());
        }
        // Written once, after both the first-dream and question changes.
        DreamerState.set(player, state);

        // The seed combines the UUID's low bits with the day number now / 24000, so dreams on the
        // same day draw the same sequence; for example, now 50000 gives day 2.
        RandomSource random = RandomSource.create(
                player.getUUID().getLeastSignificantBits() ^ (now / 24000));
        s.script = DreamScript.build(Residue.nouns(state), Residue.happenings(state),
                s.first, s.kind(), s.faced, heldOff, s.warded, s.loom, s.gate, random);
        // Cues the first line at once and schedules the next one 300 ticks later.
        cue(player, s, now);
    }

    private static void during(ServerPlayer player, Session s, long now) {
        if (now >= s.nextCue) {
            cue(player, s, now);
        }
        // The check on kick keeps a nightmare from catching a sleeper who has already been woken
        // for another reason.
        if (s.nightmare && now >= s.catchAt && s.kick == null) {
            caught(player, s);
            // Returning here skips meet, because the session has already been closed.
            return;
        }
        /* Look for nearby dreamers once a second. */
        if ((now - s.dreamStart) % 20 == 0) {
            // Timed from dreamStart, so the check falls on whole seconds of the dream rather than
            // of the game clock.
            meet(player, s, now);
        }
    }

    private static void cue(ServerPlayer player, Session s, long now) {
        // Advanced even after the script runs out, so during checks again only every 300 ticks (15
        // seconds at 20 ticks a second).
        s.nextCue = now + 300;
        if (s.cue >= s.script.size()) {
            return;
        }
        // Post-increment moves the index past the line being shown.
        DreamScript.Line line = s.script.get(s.cue++);
        show(player, s, line);
    }

    private static void show(ServerPlayer player, Session s, DreamScript.Line line) {
        if (line.kind() != 7 && line.kind() != 8) {
            s.remembered.add(line);
        }
        OneiroNetwork.send(player, new OneiroNetwork.DreamCue(line.text(), line.kind(), s.state()));
    }

    private static void meet(ServerPlayer player, Session s, long now) {
        // Only players in the same level are scanned; 32 * 32 compares squared distance, so the
        // reach is 32 blocks.
        for (ServerPlayer other : player.level().players()) {
            if (other == player || s.met.contains(other.getUUID())) {
                continue;
            }
            Session o = SESSIONS.get(other.getUUID());
            if (o == null || !o.dreaming || other.distanceToSqr(player) > 32 * 32) {
                continue;
            }
            // Both sets are marked before linking, so the other player's own meet skips this pair.
            s.met.add(other.getUUID());
            o.met.add(player.getUUID());
            Threads.link(player, other, now);
            show(player, s, new DreamScript.Line(DreamScript.say("met", other.getName()), 6));
            show(other, o, new DreamScript.Line(DreamScript.say("met", player.getName()), 6));
        }
    }

    /** A thread carried a whisper across; deliver it if the recipient is dreaming, drop it if not. */
    static void hear(ServerPlayer to, ServerPlayer from, @Nullable Component words) {
        Session s = SESSIONS.get(to.getUUID());
        if (s == null || !s.dreaming) {
            return;
        }
        // A null message still reaches the dreamer, as a lost whisper from the sender.
        Component line = words == null ? DreamScript.say("whisper.lost", from.getName())
                : DreamScript.say("whisper", from.getName(), words);
        // Kind 3 ranks second when memories are chosen on waking.
        show(to, s, new DreamScript.Line(line, 3));
    }

    /** The dream did not let go of you. */
    private static void caught(ServerPlayer player, Session s) {
        // Set before waking the player, so a wake event raised by stopSleepInBed finishes the
        // session as CAUGHT.
        s.kick = Wake.CAUGHT;
        show(player, s, new DreamScript.Line(DreamScript.say("nightmare.caught"), 2));
        Nerve.attack(player, 30, NIGHTMARE_ID, Component.translatable("condition.melnevex_magic.nightmare.caught"),
                Origin.environment(NIGHTMARE_ID,
                        Component.translatable("condition.melnevex_magic.nightmare.origin"), player));
        player.stopSleepInBed(true, true);
        // If the wake already closed the session through woke, the map no longer holds s and
        // finish is not run a second time.
        if (SESSIONS.get(player.getUUID()) == s) {
            finish(player, s, Wake.CAUGHT);
        }
    }

    private static void sleepOn(CanContinueSleepingEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.mayContinueSleeping()) {
            return;
        }
        /* A sleep that may not go on counts as dawn, unless something already woke the dreamer. */
        Session s = SESSIONS.get(player.getUUID());
        // A reason already recorded, such as HIT, is kept.
        if (s != null && s.kick == null) {
            s.kick = Wake.DAWN;
        }
    }

    private static void hit(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.isSleeping()
                && !event.isCanceled()) {
            Session s = SESSIONS.get(player.getUUID());
            if (s != null && s.kick == null) {
                s.kick = Wake.HIT;
            }
        }
    }

    private static void woke(PlayerWakeUpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return;
        }
        // A recorded reason takes precedence; otherwise an immediate wake counts as DISTURBED and
        // any other wake as LEFT.
        finish(player, s, s.kick != null ? s.kick
                : (event.wakeImmediately() ? Wake.DISTURBED : Wake.LEFT));
    }

    private static void finish(ServerPlayer player, Session s, Wake why) {
        // Removed before the dreaming check, so dreamless sessions are cleared too.
        SESSIONS.remove(player.getUUID());
        if (!s.dreaming) {
            return;
        }
        long now = player.level().getGameTime();
        long dreamt = now - s.dreamStart;
        LAST_WAKE.put(player.getUUID(), why);

        // Only a dawn wake ends the conditions as EXPIRED.
        clearDreamConditions(player, why == Wake.DAWN ? EndReason.EXPIRED : EndReason.REMOVED);

        DreamerState state = DreamerState.of(player).woke(now, s.returning);
        // Only dreams lasting at least 400 ticks mark the dreamer as spent.
        if (dreamt >= 400) {
            state = state.spent();
        }
        DreamerState.set(player, state);
        Progression.practise(player, School.ONEIROMANCY, DreamRules.practice(dreamt));

        List<Component> lines = remember(s, why);
        LAST_REMEMBERED.put(player.getUUID(), lines);
        for (Component line : lines) {
            player.sendSystemMessage(line);
        }
        // Sent after the chat lines, so the client learns of the end once the memories have been
        // delivered.
        OneiroNetwork.send(player, new OneiroNetwork.DreamEnd(why.ordinal()));
    }

    /**
     * What the waking mind manages to carry back. A disturbed sleep carries nothing; a blow carries one
     * line; anything else carries up to three, ranked by the kind of line.
     */
    static List<Component> remember(Session s, Wake why) {
        List<Component> out = new ArrayList<>();
        if (why == Wake.DISTURBED) {
            return out;
        }
        // The header comes from the wake reason, for example recall.caught for CAUGHT.
        out.add(DreamScript.say("recall." + why.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        int keep = why == Wake.HIT ? 1 : 3;
        // The lines are copied so that sorting leaves the session's list in the order it was
        // shown.
        List<DreamScript.Line> lines = new ArrayList<>(s.remembered);
        // Ranks sort kind 4 first, then 5, then 3, then all others; List.sort is stable, so show
        // order holds within a rank. For example, kinds [6, 3, 4, 0] sort to [4, 3, 6, 0], and
        // keeping 3 gives 4, 3, 6.
        lines.sort(Comparator.comparingInt(l -> switch (l.kind()) {
            case 3 -> 2;       /* someone whispered to you */
            case 4 -> 0;
            case 5 -> 1;
            default -> 3;
        }));
        // Bounded by the list size, so fewer remembered lines than keep is fine.
        for (DreamScript.Line line : lines.subList(0, Math.min(keep, lines.size()))) {
            // The mask keeps only the low 24 bits of the accent, which are its RGB part.
            out.add(Component.literal("  ").append(line.text())
                    .withColor(School.ONEIROMANCY.accent() & 0xFFFFFF)
                    .withStyle(ChatFormatting.ITALIC));
        }
        return out;
    }

    private static void clearDreamConditions(ServerPlayer player, EndReason reason) {
        Conditions.end(player, DreamConditions.DREAMING.getId(), reason);
        Conditions.end(player, DreamConditions.LUCID.getId(), reason);
        Conditions.end(player, DreamConditions.NIGHTMARE.getId(), reason);
    }

    /**
     * A player joining with no session still has any dream conditions left from before cleared.
     */
    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && !SESSIONS.containsKey(player.getUUID())) {
            clearDreamConditions(player, EndReason.REMOVED);
        }
    }

    private Dreams() {
    }
}
