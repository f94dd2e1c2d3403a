package com.melnevex.adventure.rpg;

import com.melnevex.core.sight.Sight;
import com.melnevex.core.sight.SightProgress;
import com.melnevex.core.sight.SightRules;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The one place Sight and Adventure meet: the levels Sight reads and the XP
 * a found ore pays. Sight talks to an interface and this class is what
 * answers it, from the player's Adventure skills.
 */
public final class SightBridge {
    private SightBridge() {}

    /** The game answers Sight questions from now on. */
    public static void install() {
        SightProgress.install(new SightProgress() {
            @Override public int level(Player p) {
                return rpg(p).level(Skill.SIGHT);
            }

            @Override public double discount(Player p) {
                // a level in Arcana makes a behold cost less
                return Skill.ARCANA.perk(rpg(p).level(Skill.ARCANA));
            }
        });
    }

    private static RpgState rpg(Player p) {
        // A player with no RPG data answers as a fresh state rather than creating data.
        return p.getExistingData(RpgData.RPG).orElse(RpgState.NEW);
    }

    /**
     * An ore just broke under this player: if Sight was marking it, pay Sight
     * and Arcana XP by the ore's value. An ore Sight was not marking pays nothing.
     */
    static void found(ServerPlayer player, BlockPos pos, BlockState state) {
        // Marking is checked against the block state just broken; anything unmarked, including
        // hand-placed ore, returns before XP is granted.
        if (!Sight.marked(player, pos, state)) return;
        int value = RpgEvents.oreValue(state);
        RpgEvents.grantSkill(player, Skill.SIGHT, SightRules.sightXp(value));
        RpgEvents.grantSkill(player, Skill.ARCANA, SightRules.arcanaXp(value));
    }
}
