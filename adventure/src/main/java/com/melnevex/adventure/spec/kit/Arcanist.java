/*
 * Supplies the Arcanist specialization as one shared instance with three parts: tier-based
 * attribute bonuses, a passive condition toggled by pressing while sneaking, and a timed surge
 * technique. Whether the passive is on lives in a flag in the player's species data. keepTithe
 * brings the BLOOD_TITHE condition in line with that flag on login, every 40 ticks, after each
 * toggle and on choosing the specialization. surgeEnded applies the SPENT cooldown after a surge,
 * and onForget removes all three conditions and the flag.
 */
package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.spec.SpecConditions;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Arcanist specialization kit.
 *
 * <p><b>Blood tithe</b> — the passive, toggled by pressing the technique
 * while sneaking. Its condition is kept in step with the stored flag on
 * login and periodically while playing.</p>
 *
 * <p><b>Technique — Surge.</b> When the surge expires or is cured,
 * {@code SpecConditions.SPENT} applies as a 6-second cooldown.</p>
 */
public final class Arcanist implements SpecKit {

    public static final Arcanist KIT = new Arcanist();
    private Arcanist() {}

    /** Post-surge cooldown in ticks. */
    public static final int SPENT_TICKS = 120;
    /**
     * Data key that is written only when the tithe is closed, so a missing key reads as open.
     */
    public static final String CLOSED = "blood_tithe_closed";

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) keepTithe(sp);
        });
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Runs once per 40 ticks, when tickCount leaves remainder 17, for example at ticks 17,
            // 57 and 97.
            if (e.getEntity() instanceof ServerPlayer sp && sp.tickCount % CHECK_EVERY == 17)
                keepTithe(sp);
        });
    }
    static final int CHECK_EVERY = 40;

    @Override
    public List<Bonus> bonuses(int tier) {
        List<Bonus> out = new ArrayList<>();
        // Tiers 0 and 1 get 0.25 and tier 2 and above get 0.50, so tier 0 yields four bonuses and
        // tier 1 and above five.
        out.add(Bonus.add(() -> PlayerTraits.PRACTICE_RATE, tier >= 2 ? 0.50 : 0.25));
        out.add(Bonus.add(() -> PlayerTraits.WAND_NOTCHES, 1.0));
        out.add(Bonus.add(() -> PlayerTraits.HABIT_RESIST, 0.5));
        out.add(Bonus.add(() -> PlayerTraits.QUICK_SWITCH, 1.0));
        if (tier >= 1) out.add(Bonus.add(() -> AdventureAttributes.MAX_TUFT, 15.0));
        return out;
    }

    /**
     * Returns false for any specialization other than ARCANIST, so the periodic check ends the
     * passive for players who are not Arcanists.
     */
    public static boolean titheOpen(ServerPlayer player) {
        SpeciesState st = SpeciesData.state(player);
        return st.specOrNull() == Specialization.ARCANIST
            && !st.data().getBooleanOr(CLOSED, false);
    }

    /**
     * Opening removes the key and closing stores true; the reconcile call afterwards makes the
     * condition match at once instead of at the next 40-tick check.
     */
    public static void setTithe(ServerPlayer player, boolean open) {
        SpeciesData.update(player, s -> s.withData(tag -> {
            if (open) tag.remove(CLOSED); else tag.putBoolean(CLOSED, true);
        }));
        keepTithe(player);
    }

    /** Grant or clear the passive condition to match the stored flag. */
    static void keepTithe(ServerPlayer player) {
        boolean open = titheOpen(player);
        boolean has = com.melnevex.core.condition.Conditions.has(player,
            com.melnevex.adventure.spec.SpecConditions.BLOOD_TITHE.getId());
        // The has test keeps the periodic check from reapplying the condition. applyUntil is given
        // no tick count, so the condition stays until the branch below ends it.
        if (open && !has) {
            com.melnevex.core.condition.Origin origin = com.melnevex.core.condition.Origin.ability(
                com.melnevex.adventure.spec.SpecConditions.BLOOD_TITHE.getId(),
                Component.translatable(Specialization.ARCANIST.langKey() + ".passive"), player);
            com.melnevex.core.condition.Conditions.applyUntil(player,
                com.melnevex.adventure.spec.SpecConditions.BLOOD_TITHE.get(), 1,
                Component.translatable("condition.melnevex_adventure.blood_tithe.until"), origin);
        } else if (!open && has) {
            com.melnevex.core.condition.Conditions.end(player,
                com.melnevex.adventure.spec.SpecConditions.BLOOD_TITHE.getId(),
                com.melnevex.core.condition.EndReason.REMOVED);
        }
    }

    @Override
    public boolean freePress(ServerPlayer player, int tier) {
        // Returns true exactly when the player is sneaking, which is the same test technique uses
        // to choose the toggle branch.
        return player.isShiftKeyDown();
    }

    @Override
    public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier) {
        // Only the PRESS phase acts; every other phase returns false and does nothing.
        if (phase != SpeciesKit.Phase.PRESS) return false;
        if (player.isShiftKeyDown()) {
            // The new state is the opposite of the current one, and setTithe stores it and
            // reconciles the condition.
            boolean open = !titheOpen(player);
            setTithe(player, open);
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                open ? SoundEvents.RESPAWN_ANCHOR_CHARGE : SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
                SoundSource.PLAYERS, 0.6f, 1.4f);
            player.sendOverlayMessage(Component.translatable(open
                ? "message.melnevex_adventure.arcanist.tithe_open"
                : "message.melnevex_adventure.arcanist.tithe_closed"));
            // A toggle reports false just like an ignored phase; only a surge that is applied
            // returns true.
            return false;
        }
        return surge(player, tier);
    }

    private static boolean surge(ServerPlayer player, int tier) {
        // A surge lasts 240 ticks at tier 3 and above, and 160 ticks below that.
        int ticks = tier >= 3 ? 240 : 160;
        Origin origin = Origin.ability(SpecConditions.SURGE.getId(),
            Component.translatable(Specialization.ARCANIST.langKey() + ".technique"), player);
        // Any running cooldown is ended before the surge is applied, even when that apply then
        // fails.
        Conditions.end(player, SpecConditions.SPENT.getId(), EndReason.REMOVED);
        // An empty result means the surge was not applied, so no end time, sound or particles
        // follow.
        if (Conditions.apply(player, SpecConditions.SURGE.get(), 1, ticks, origin).isEmpty())
            return false;
        // Record the game time at which the technique ends.
        long until = player.level().getGameTime() + ticks;
        // For example, a game time of 1000 with 160 ticks stores 1160.
        SpeciesData.update(player, s -> s.withData(
            ktag -> ktag.putLong("technique_active_until", until)));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 0.9f, 1.3f);
        // Spawns 24 witch particles at the top of the player's bounding box, spread 0.5, 0.6 and
        // 0.5 blocks.
        player.level().sendParticles(ParticleTypes.WITCH,
            player.getX(), player.getY(1.0), player.getZ(), 24, 0.5, 0.6, 0.5, 0.05);
        return true;
    }

    /** Applies the spent cooldown when a surge expires or is cured. */
    public static void surgeEnded(net.minecraft.world.entity.LivingEntity holder,
            com.melnevex.core.condition.Condition surge,
            com.melnevex.core.condition.EndReason reason) {
        // Only expiry or a cure owes the cooldown, and only to a living holder.
        if (reason != com.melnevex.core.condition.EndReason.EXPIRED
                && reason != com.melnevex.core.condition.EndReason.CURED) return;
        // A holder that died when the surge ended receives no cooldown.
        if (!holder.isAlive()) return;
        Origin origin = Origin.ability(SpecConditions.SPENT.getId(),
            Component.translatable(Specialization.ARCANIST.langKey() + ".technique"), holder);
        // SPENT_TICKS is 120 ticks, which gives the 6-second cooldown.
        Conditions.apply(holder, SpecConditions.SPENT.get(), 1, SPENT_TICKS, origin);
    }

    @Override
    public void onChoose(ServerPlayer player) {
        // Choosing the specialization always starts with the tithe open and clears any stored
        // closed flag.
        setTithe(player, true);
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Forgetting ends the surge first and then its cooldown.
        Conditions.end(player, SpecConditions.SURGE.getId(), EndReason.REMOVED);
        Conditions.end(player, SpecConditions.SPENT.getId(), EndReason.REMOVED);
        // Clearing the flag means a later choice starts from the default open state.
        SpeciesData.update(player, s -> s.withData(t -> t.remove(CLOSED)));
        // The passive is ended here directly rather than through keepTithe.
        Conditions.end(player, SpecConditions.BLOOD_TITHE.getId(), EndReason.REMOVED);
    }
}
