/*
 * Turns each technique-key press or release into a call on the player's specialization kit, gating
 * presses on the ready-at time held in SpeciesState and on the SUPPRESSED condition. Releases and
 * free presses skip both gates and never start a cooldown. A gated press that the kit reports as
 * fired stores a ready-at time of now plus the spec's cooldown in ticks. Players without a spec
 * get a hint naming the Calling level, on press only.
 */
package com.melnevex.adventure.spec;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Specialization techniques, routed. The technique key delivers a press and a release; a press
 * that the kit reports as fired starts the specialization's cooldown, unless the kit grants it
 * free.
 */
public final class SpecTechniques {

    /**
     * Routes one technique-key event for a specialized player.
     */
    public static void key(ServerPlayer player, boolean down) {
        // Dead or spectating players are ignored for both press and release.
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        SpeciesState state = SpeciesData.state(player);
        Specialization spec = state.specOrNull();
        if (spec == null) {
            if (down) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.technique.none", Specialization.CALLING_LEVEL));
            }
            return;
        }
        // Tier is the milestone count on the spec's governing skill, worked out before the release
        // branch so the kit gets it in both phases.
        int tier = spec.tier(RpgData.rpg(player));
        if (!down) {
            spec.kit().technique(player, SpeciesKit.Phase.RELEASE, tier);
            return;
        }
        // Free presses are checked ahead of the cooldown and suppression, so they go through even
        // while those gates would block.
        if (spec.kit().freePress(player, tier)) {
            spec.kit().technique(player, SpeciesKit.Phase.PRESS, tier);
            return;
        }
        long now = player.level().getGameTime();
        if (now < state.techniqueReadyAt()) {
            // Rounds the remaining ticks up to whole seconds: 21 ticks left gives (21+19)/20 = 2,
            // and 1 tick left shows 1 rather than 0.
            long seconds = (state.techniqueReadyAt() - now + 19) / 20;
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.technique.cooldown",
                Component.translatable(spec.langKey() + ".technique"), seconds));
            return;
        }
        // Suppression is checked only after the cooldown, so a player who is both on cooldown and
        // suppressed sees the cooldown message.
        Condition suppressed = Conditions.get(player, SpeciesSkills.SUPPRESSED).orElse(null);
        if (suppressed != null) {
            // Clamped at zero so the message never shows a negative time; 30 ticks left shows
            // "1.5".
            long left = Math.max(0, suppressed.remaining(now));
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.skill.suppressed",
                Component.translatable(spec.langKey() + ".technique"), String.format(Locale.ROOT, "%.1f", left / 20.0)));
            return;
        }
        // The cooldown starts only when the kit returns true; for example, Ranger's 20 seconds
        // become 400 ticks.
        if (spec.kit().technique(player, SpeciesKit.Phase.PRESS, tier)) {
            startCooldown(player, spec.cooldownSeconds() * 20L);
        }
    }

    /**
     * Starts the technique cooldown, {@code ticks} from now.
     */
    public static void startCooldown(ServerPlayer player, long ticks) {
        // Stores an absolute game time, which key compares against the current game time; each
        // call overwrites any earlier ready-at.
        SpeciesData.update(player, s -> s.withTechniqueReadyAt(player.level().getGameTime() + ticks));
    }

    private SpecTechniques() {
    }
}
