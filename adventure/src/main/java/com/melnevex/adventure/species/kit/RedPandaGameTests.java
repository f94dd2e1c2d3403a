/*
 * Registers two game tests for the Red Panda kit under the "red_panda" batch, each run through
 * KinTests.with as a Red Panda player given position (4, 1, 4). The first checks that eating
 * bamboo adds food, and that the climb check depends on which block is faced. The second checks
 * that Stand Tall weakens a nearby zombie and gives the player Resistance.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesKit;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;

final class RedPandaGameTests {

    private RedPandaGameTests() {}

    static void install(IEventBus modBus) {
        // Maps each test name to its method. The names must be distinct, because Map.of rejects
        // duplicate keys.
        KinTests.install(modBus, "red_panda", Map.of(
            "red_panda_bamboo_and_trunks", RedPandaGameTests::bamboo,
            "red_panda_stands_tall",       RedPandaGameTests::stand));
    }

    private static void bamboo(GameTestHelper helper) {
        KinTests.with(helper, Species.RED_PANDA, new BlockPos(4, 1, 4), player -> {
            // Starting at 10 leaves room below the food cap of 20, so the whole gain shows: the
            // asserted 14 is 10 plus BAMBOO_FOOD of 4.
            player.getFoodData().setFoodLevel(10);
            RedPanda.eat(player, new ItemStack(Items.BAMBOO));
            helper.assertTrue(player.getFoodData().getFoodLevel() == 14,
                "bamboo fed " + player.getFoodData().getFoodLevel());
            // Against stone: refuses. Against a trunk: climbs. Same
            // neighbour, different block.
            player.setYRot(0F);
            // With a yaw of zero the player faces south, so this is the block directly ahead.
            BlockPos front = player.blockPosition().relative(Direction.SOUTH);
            helper.getLevel().setBlockAndUpdate(front, Blocks.STONE.defaultBlockState());
            // The collision flag is forced on for both checks, so the block type is the only thing
            // that changes between them.
            player.horizontalCollision = true;
            helper.assertTrue(!KinC.climbs(player),
                "a Red Panda climbs stone");
            helper.getLevel().setBlockAndUpdate(front, Blocks.OAK_LOG.defaultBlockState());
            helper.assertTrue(KinC.climbs(player),
                "a Red Panda does not climb a trunk");
            // Resets the forced collision so it does not carry past the test body.
            player.horizontalCollision = false;
        });
    }

    private static void stand(GameTestHelper helper) {
        KinTests.with(helper, Species.RED_PANDA, new BlockPos(4, 1, 4), player -> {
            // Without free will the zombie stays put two blocks off on each horizontal axis, about
            // 2.8 blocks away and inside Stand Tall's 8-block reach.
            Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(6, 1, 6));
            helper.assertTrue(RedPanda.KIT.skill(player, SpeciesKit.Phase.PRESS), "Stand Tall did not go off");
            helper.assertTrue(zombie.hasEffect(MobEffects.WEAKNESS), "the zombie is not cowed");
            helper.assertTrue(player.hasEffect(MobEffects.RESISTANCE),
                "the Red Panda got no Resistance");
        });
    }
}
