/*
 * Every profile change goes through set, which writes the attachment and then reapplies stat
 * modifiers, so a spend or an experience gain reaches the attributes at once. Login and respawn
 * reapply from the stored profile without writing it. channel converts vanilla levels one at a
 * time, and worth computes the same point total by arithmetic.
 */
package com.melnevex.adventure.progression;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The server side of the character sheet: stores a player's profile, keeps the stat modifiers in
 * step with it, spends points and channels vanilla experience levels into character experience.
 */
public final class AdventureProgression {

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onLogin);
        NeoForge.EVENT_BUS.addListener(AdventureProgression::onRespawn);
    }

    /** Stores the profile (the attachment syncs it to its owner) and applies its stats. */
    public static void set(ServerPlayer player, AdventureProfile profile) {
        player.setData(AdventureData.PROFILE, profile);
        applyStats(player, profile);
    }

    /** Applies what a profile is worth to the player's attributes. */
    public static void applyStats(Player player, AdventureProfile profile) {
        StatAttributes.apply(player, profile);
    }

    /** Commits a spend from the character sheet; a move the profile refuses changes nothing. */
    public static void spend(ServerPlayer player, int[] deltas) {
        // spend returns an empty Optional when the profile refuses the deltas, and then set is
        // never called.
        AdventureData.get(player).spend(deltas).ifPresent(next -> set(player, next));
    }

    /**
     * Turns up to {@code levels} vanilla experience levels into character experience, each worth
     * the experience points it took to fill. Nothing is taken from a maxed character.
     */
    public static void channel(ServerPlayer player, int levels) {
        AdventureProfile profile = AdventureData.get(player);
        if (profile.maxed()) {
            return;
        }
        // Takes no more levels than the player has; a negative request makes the loop run zero
        // times.
        int taken = Math.min(levels, player.experienceLevel);
        long gained = 0;
        for (int i = 0; i < taken; i++) {
            player.giveExperienceLevels(-1);
            // After dropping a level, the span of the current level is what the dropped one held.
            gained += player.getXpNeededForNextLevel();
        }
        // Writes only when something was gained, so channelling zero levels leaves the profile
        // untouched.
        if (gained > 0) {
            set(player, profile.plusXp(gained));
        }
    }

    /** The experience points the {@code levels} vanilla levels below {@code level} took to fill, as the game counts them. */
    public static long worth(int level, int levels) {
        long sum = 0;
        for (int l = Math.max(0, level - levels); l < level; l++) {
            // Per-level cost is 7 + 2l below 15, 37 + 5(l - 15) from 15 and 112 + 9(l - 30) from
            // 30; worth(3, 2) adds levels 1 and 2, 9 + 11 = 20.
            sum += l >= 30 ? 112 + (l - 30) * 9L : l >= 15 ? 37 + (l - 15) * 5L : 7 + l * 2L;
        }
        return sum;
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Rebuilds the modifiers from the stored profile without writing it.
        if (event.getEntity() instanceof ServerPlayer player) {
            applyStats(player, AdventureData.get(player));
        }
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawned player is a new entity, so the stat modifiers have to be applied again.
        if (event.getEntity() instanceof ServerPlayer player) {
            applyStats(player, AdventureData.get(player));
        }
    }

    private AdventureProgression() {
    }
}
