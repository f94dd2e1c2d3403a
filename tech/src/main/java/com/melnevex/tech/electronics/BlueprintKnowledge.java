/*
 * Decides whether a player may etch a blueprint by combining the blueprint's built-in flag with a
 * research predicate. The predicate is held in a volatile static field, and mask() packs the
 * answers into bits indexed like Blueprint.all().
 */
package com.melnevex.tech.electronics;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.world.entity.player.Player;

/**
 * Which blueprints a player may etch: built-in ones always, the others once
 * the research they name is finished. The research check is installed by the
 * research package so this one does not depend on it.
 */
public final class BlueprintKnowledge {
    /**
     * Until setResearch installs a check, every research-gated blueprint reads as unknown.
     */
    private static volatile BiPredicate<Player, String> research = (player, id) -> false;

    private BlueprintKnowledge() {
    }

    /** Installs how finished research is looked up. */
    public static void setResearch(BiPredicate<Player, String> check) {
        // A null argument restores the deny-all default instead of storing null, which knows()
        // would then dereference.
        research = check == null ? (player, id) -> false : check;
    }

    public static boolean knows(Player player, Blueprint b) {
        // A null player still knows built-in blueprints but never research ones.
        return b.builtIn() || (player != null && research.test(player, b.research()));
    }

    /** Bit {@code i} is set when the player knows {@code Blueprint.all().get(i)}. */
    public static int mask(Player player) {
        List<Blueprint> all = Blueprint.all();
        int mask = 0;
        // The loop stops at 31 bits, so the int never goes negative, and blueprints past index 30
        // never set a bit. With the current five blueprints, a player with no research gets
        // 0b00011 = 3.
        for (int i = 0; i < all.size() && i < 31; i++) {
            if (knows(player, all.get(i))) mask |= 1 << i;
        }
        return mask;
    }
}
