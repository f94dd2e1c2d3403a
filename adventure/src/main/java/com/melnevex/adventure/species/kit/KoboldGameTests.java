package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.core.condition.Conditions;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.bus.api.IEventBus;

/** Kobold tests: the crouch changes the body, and the lead line counts its pack. */
final class KoboldGameTests {

    private KoboldGameTests() {
    }

    static void install(IEventBus modBus) {
        // Registers both tests under the "kobold" group with the names used as test ids.
        KinTests.install(modBus, "kobold", Map.of(
                "kobold_crouch_fits_a_gap", KoboldGameTests::crouch,
                "kobold_snare_and_pack", KoboldGameTests::snare
        ));
    }

    /** Crouching changes the body itself: shorter than one block, taller when standing. */
    private static void crouch(GameTestHelper helper) {
        // Checks the pose sizes only: crouching must drop under one block, and standing must not.
        KinTests.with(helper, Species.KOBOLD, new BlockPos(4, 1, 4), player -> {
            float crouched = player.getDimensions(Pose.CROUCHING).height();
            helper.assertTrue(crouched < 1.0f, "a crouching Kobold is " + crouched + " tall");
            helper.assertTrue(player.getDimensions(Pose.STANDING).height() > 1.0f,
                    "a standing Kobold fits a gap too");
        });
    }

    /** The lead line snares what it touches, and its pack counts only allies by the target. */
    private static void snare(GameTestHelper helper) {
        // The zombie sits 3 blocks off on both axes, within snare and pack range of the player.
        KinTests.with(helper, Species.KOBOLD, new BlockPos(4, 1, 4), player -> {
            // Spawned without free will so it stays put while the snare and pack are checked.
            Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(7, 1, 7));
            Kobold.snare(player, zombie);
            helper.assertTrue(Conditions.has(zombie, Kobold.SNARED.getId()), "the zombie is not snared");

            // Nobody by the fight: no pack.
            helper.assertTrue(Kobold.allies(player, zombie) == 0, "allies from nowhere");

            // A tame wolf by the fight is pack: the bond counts, not only people.
            Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(7, 1, 6));
            // Taming makes the player the owner, which allies counts through the owner reference;
            // an untamed wolf would stay at zero.
            wolf.tame(player);
            helper.assertTrue(Kobold.allies(player, zombie) == 1,
                    "a tame wolf by the zombie is not pack: " + Kobold.allies(player, zombie));
        });
    }
}
