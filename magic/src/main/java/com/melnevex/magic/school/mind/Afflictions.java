/*
 * Forms and ends the Mind school's afflictions in response to changes in a player's Nerve band.
 * register hooks two Nerve events. A worsening change into FRAYING applies Panic through apply,
 * while reaching OVERWHELMED or a Nerve break runs clearAll. apply lays the condition for
 * EPISODE_TICKS and, unless the player is Clear-Eyed, adds the slower-swing attack-speed modifier
 * at once. After that, panicTick, run by Panic's ticker, keeps the modifier in step with
 * Clear-Eyed, and calm removes it when the condition ends or everything is cleared.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveEvent;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The afflictions a shaken mind forms: when a player's Nerve frays, an
 * affliction takes hold for an episode. Clear-Eyed pauses it; an overwhelmed
 * mind sweeps every affliction away; Soothe eases one.
 */
public final class Afflictions {

    /** The attack-speed modifier of Panic's shaking hands. */
    public static final Identifier PANIC_MODIFIER = Identifier.fromNamespaceAndPath("melnevex_magic", "panic");
    /** How much slower shaking hands swing. */
    public static final double PANIC_SWING = -0.3;
    /** Ticks an episode lasts. */
    public static final int EPISODE_TICKS = 600;
    /** Ticks between Panic's checks, the same as its ticker's. */
    private static final int CHECK = 5;

    /**
     * Call this once only: each call adds another pair of listeners to the game event bus.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, e -> {
            ServerPlayer p = e.getPlayer();
            // OVERWHELMED is checked first, so a change into it never forms Panic, even when the
            // change counts as worse.
            if (e.getTo() == NerveBand.OVERWHELMED) {
                // An overwhelmed mind has no room for an affliction: the episode takes them all.
                clearAll(p);
            } else if (e.worse() && e.getTo() == NerveBand.FRAYING) {
                // Only a worsening change that lands exactly on FRAYING forms Panic; a change into
                // FRAYING that is not worse forms nothing.
                apply(p, MindRules.Affliction.PANIC, Origin.unknown(p));
            }
        });
        NeoForge.EVENT_BUS.addListener(NerveEvent.Broke.class, e -> clearAll(e.getPlayer()));
    }

    /** Form an affliction on {@code player} for an episode. */
    public static void apply(ServerPlayer player, MindRules.Affliction affliction, Origin origin) {
        // An overwhelmed player is skipped to match the band listener, which sweeps every
        // affliction on reaching that band; an affliction laid now would otherwise outlive the
        // sweep.
        if (Nerve.overwhelmed(player)) return;
        Conditions.apply(player, MindConditions.of(affliction).get(), 1, EPISODE_TICKS, origin);
        // The modifier is added here as well as by the ticker so the swing slows at once, not at
        // Panic's first tick. shake adds it only when absent, so repeated applies never stack it.
        if (affliction == MindRules.Affliction.PANIC && !Nerve.clearEyed(player)) shake(player);
    }

    /** Ease one affliction: the first held ends. Whether one did. */
    public static boolean soothe(ServerPlayer player) {
        for (MindRules.Affliction a : MindRules.Affliction.values()) {
            // The first affliction in enum order whose end succeeds is the one cured; with PANIC
            // the only constant, this cures Panic if it is held.
            if (Conditions.end(player, MindConditions.of(a).getId(), EndReason.CURED)) return true;
        }
        return false;
    }

    /** End every affliction and its signs. */
    static void clearAll(LivingEntity holder) {
        for (MindRules.Affliction a : MindRules.Affliction.values()) {
            Conditions.end(holder, MindConditions.of(a).getId(), EndReason.REMOVED);
        }
        // calm runs even when no condition was held, so any Panic modifier still on the holder is
        // removed too.
        calm(holder);
    }

    /** Panic's tick: while Clear-Eyed the episode is paused and the hands are still; else they shake. */
    static void panicTick(ServerLevel level, LivingEntity holder, Condition condition) {
        if (holder instanceof Player player && Nerve.clearEyed(player)) {
            calm(holder);
            // Each tick while Clear-Eyed pushes the end back by CHECK, which matches the ticker's
            // interval of 5, so the remaining time stands still: an episode with 200 ticks left
            // still has 200 left when Clear-Eyed lapses. A condition with no end is left alone.
            if (condition.hasEnd()) {
                Conditions.update(holder, condition.kind(), c -> c.withEndsAt(c.endsAt() + CHECK));
            }
        } else {
            shake(holder);
        }
    }

    private static void shake(LivingEntity holder) {
        AttributeInstance swing = holder.getAttribute(Attributes.ATTACK_SPEED);
        // Skipping when the id is already present lets the ticker call this every 5 ticks without
        // re-adding it; an entity with no attack-speed attribute is passed over.
        if (swing != null && swing.getModifier(PANIC_MODIFIER) == null) {
            // ADD_MULTIPLIED_TOTAL with -0.3 scales the final attack speed by 0.7, so 4.0 becomes
            // 2.8.
            swing.addTransientModifier(new AttributeModifier(PANIC_MODIFIER, PANIC_SWING,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Still the hands. */
    static void calm(LivingEntity holder) {
        AttributeInstance swing = holder.getAttribute(Attributes.ATTACK_SPEED);
        if (swing != null) swing.removeModifier(PANIC_MODIFIER);
    }

    private Afflictions() {
    }
}
