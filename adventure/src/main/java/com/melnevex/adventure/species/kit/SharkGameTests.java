/*
 * Registers two game tests for the Shark kit under the "shark" batch, each run through
 * KinTests.with as a Shark player given position (4, 1, 4). One checks that Blood Scent marks only
 * a wounded creature and grants Dolphin's Grace. The other checks the dry-land food cost factor
 * and that a set still count reads as tired.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesKit;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.neoforged.bus.api.IEventBus;

final class SharkGameTests {

    private SharkGameTests() {}

    static void install(IEventBus modBus) {
        KinTests.install(modBus, "shark", Map.of(
            "shark_blood_scent_marks_the_wounded", SharkGameTests::blood,
            "shark_hungry_on_land",                SharkGameTests::land));
    }

    private static void blood(GameTestHelper helper) {
        KinTests.with(helper, Species.SHARK, new BlockPos(4, 1, 4), player -> {
            Zombie hurt = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(1, 1, 1));
            // Half health is below the three-quarter mark used by bleeding, so this zombie counts
            // as wounded. It stands three blocks off on each horizontal axis, well inside the
            // 48-block range.
            hurt.setHealth(hurt.getMaxHealth() * 0.5F);
            // A full-health cow is also in range, so the test shows that health, not distance,
            // decides the mark.
            Cow whole =
                helper.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(8, 1, 8));

            helper.assertTrue(Shark.KIT.skill(player, SpeciesKit.Phase.PRESS), "Blood Scent did not go off");
            helper.assertTrue(hurt.hasEffect(MobEffects.GLOWING),
                "the wounded zombie does not glow");
            helper.assertTrue(!whole.hasEffect(MobEffects.GLOWING),
                "an unhurt cow glows");
            helper.assertTrue(player.hasEffect(MobEffects.DOLPHINS_GRACE), "no Dolphin's Grace");
        });
    }

    private static void land(GameTestHelper helper) {
        KinTests.with(helper, Species.SHARK, new BlockPos(4, 1, 4), player -> {
            helper.assertTrue(!player.isInWater(), "the test Shark is wet");
            // Expects an exact float match with LAND_HUNGER, the 30% extra food cost out of water.
            helper.assertTrue(KinC.exhaustionFactor(player) == 1.3F,
                "on land food costs x" + KinC.exhaustionFactor(player));
            // Five still seconds become 100 ticks in the check below, past the 60-tick threshold,
            // without waiting for real ticks.
            Shark.setStill(player, 5);
            helper.assertTrue(SharkMath.tired(Shark.stillSeconds(player) * 20),
                "five still seconds do not tire it");
        });
    }
}
