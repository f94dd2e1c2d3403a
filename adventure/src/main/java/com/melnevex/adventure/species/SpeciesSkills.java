package com.melnevex.adventure.species;

import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Runs species skills with the shared rules:
 * <p>
 * - per-species cooldown, tracked in server game time as {@code skillReadyAt}
 * - the suppression condition blocks casting
 * - key release is passed on to the species kit
 * </p>
 */
public final class SpeciesSkills {

    /**
     * The condition that blocks species skills.
     */
    public static final Identifier SUPPRESSED = Identifier.fromNamespaceAndPath("melnevex_magic", "suppressed");

    /**
     * Handles the skill key being pressed or released.
     */
    public static void key(ServerPlayer player, boolean down) {
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }

        SpeciesState state = SpeciesData.state(player);
        Species species = state.speciesOrNull();
        if (species == null) {
            if (down) {
                player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.skill.unwoken"));
            }
            return;
        }

        // A release skips the cooldown and suppression checks, so a skill that started on press
        // can still finish while on cooldown.
        if (!down) {
            if (species.kit().skill(player, SpeciesKit.Phase.RELEASE)) {
                startCooldown(player);
            }
            return;
        }

        long now = player.level().getGameTime();
        // The cooldown is checked before suppression, so a player who is both on cooldown and
        // suppressed sees only the cooldown message.
        if (now < state.skillReadyAt()) {
            // This rounds partial seconds up, so 1 to 20 remaining ticks show as 1 second, and 21
            // ticks show as 2.
            long seconds = (state.skillReadyAt() - now + 19L) / 20L;
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_adventure.skill.cooldown",
                    Component.translatable(species.langKey() + ".skill"),
                    seconds));
            return;
        }

        // A suppression condition blocks casting and reports the time left.
        Condition suppressed = Conditions.get(player, SUPPRESSED).orElse(null);
        if (suppressed != null) {
            // The remaining time is clamped at zero, then shown in seconds with one decimal. For
            // example, 30 ticks are shown as "1.5".
            long left = Math.max(0L, suppressed.remaining(now));
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_adventure.skill.suppressed",
                    Component.translatable(species.langKey() + ".skill"),
                    String.format(Locale.ROOT, "%.1f", left / 20.0D)));
            return;
        }

        if (species.kit().skill(player, SpeciesKit.Phase.PRESS)) {
            startCooldown(player);
        }
    }

    /**
     * Starts the skill cooldown for the player's species.
     */
    public static void startCooldown(ServerPlayer player) {
        SpeciesState state = SpeciesData.state(player);
        Species species = state.speciesOrNull();
        if (species == null) {
            return;
        }
        // The ready time is stored as an absolute game time, read from the same world clock that
        // key() compares against.
        SpeciesData.set(player, state.withSkillReadyAt(player.level().getGameTime() + cooldownTicks(state, species)));
    }

    /** The cooldown in ticks, shortened for called and unmarked players. */
    public static long cooldownTicks(SpeciesState state, Species species) {
        double factor = 1.0D;
        if (state.called()) {
            factor *= 0.8D;
        }
        if (state.omenOrNull() == Omen.UNMARKED) {
            factor *= 0.9D;
        }
        // The factors multiply together. With a 20-second cooldown for a player who is both called
        // and unmarked, the result is 20 × 20 × 0.8 × 0.9 = 288 ticks.
        return Math.round(species.cooldownSeconds() * 20 * factor);
    }

    private SpeciesSkills() {
    }
}
