/*
 * Answers core's casting questions from Adventure's RPG data once install swaps in an anonymous
 * CasterProgress: level and discount both read the player's Arcana level, and spent turns paid
 * Tuft into Arcana XP. Nothing here takes effect until install runs.
 */
package com.melnevex.adventure.integration.magic;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.magic.CasterProgress;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Where casting and Adventure meet, like {@code SightBridge} for Sight: a caster's level is the
 * Arcana skill, a level of it makes spells cheaper, and the Tuft a spell spends pays Arcana XP.
 * Core carries the interface, so this works whether or not the magic mod is loaded.
 */
public final class MagicBridge {

    /** Arcana XP paid per point of Tuft spent on a spell. */
    private static final double XP_PER_TUFT = 1.0;

    /** The game answers casting questions from now on. */
    public static void install() {
        CasterProgress.swap(new CasterProgress() {
            @Override
            public int level(Player player) {
                return rpg(player).level(Skill.ARCANA);
            }

            @Override
            public double discount(Player player) {
                // The discount is Arcana's perk at the current level, so it moves as soon as the
                // skill levels up.
                return Skill.ARCANA.perk(rpg(player).level(Skill.ARCANA));
            }

            /** What a cast cost, as the caster reports it after paying. */
            public void spent(Player player, float tuft) {
                // Client-side players and zero or negative costs grant nothing; a positive cost
                // rounds to whole XP with a floor of one, so 0.3 Tuft still pays 1 XP and 2.6 pays
                // 3.
                if (player instanceof ServerPlayer server && tuft > 0) {
                    RpgEvents.grantSkill(server, Skill.ARCANA, Math.max(1L, Math.round(tuft * XP_PER_TUFT)));
                }
            }
        });
    }

    private static RpgState rpg(Player player) {
        // A player with no RPG data answers as a fresh state rather than creating data.
        return player.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
    }

    private MagicBridge() {
    }
}
