package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.bus.api.IEventBus;

/**
 * The Dragon's game tests: only tagged items count toward the hoard, fire does not hurt a Dragon,
 * the breath builds heat and a full Dragon may not use it, and a villager's grudge does not deepen.
 */
final class DragonGameTests {

    private DragonGameTests() {
    }

    static void install(IEventBus modBus) {
        KinTests.install(modBus, "dragon", Map.of(
                "dragon_hoard_counts", DragonGameTests::hoard,
                "dragon_fireborn_and_heat", DragonGameTests::fire,
                "dragon_villagers_charge_more", DragonGameTests::grudge));
    }

    /** Only what is in the hoard tags counts toward the hoard. */
    private static void hoard(GameTestHelper helper) {
        var chest = new BlockPos(2, 1, 2);
        helper.setBlock(chest, Blocks.CHEST);
        var box = (ChestBlockEntity) helper.getBlockEntity(chest, ChestBlockEntity.class);
        box.setItem(0, new ItemStack(Items.GOLD_INGOT, 6)); // treasure: 6
        box.setItem(1, new ItemStack(Items.DIAMOND_BLOCK, 1)); // riches: 1
        box.setItem(2, new ItemStack(Items.COBBLESTONE, 64)); // nothing it values

        // The bed is placed two blocks from the chest on each axis, well inside the hoard range.
        long value = Dragon.count(helper.getLevel(), helper.absolutePos(new BlockPos(4, 1, 4)));
        // The total is 6 treasure at 9 plus 1 riches at 81, which makes 135. Cobblestone adds
        // nothing.
        long expected = DragonMath.hoardValue(0, 6, 1);
        helper.assertTrue(value == expected, "the hoard counts " + value + ", not " + expected);
        // 135 is at least 50 and below 250, which makes it tier 1.
        helper.assertTrue(DragonMath.tier(value) == 1, "a hoard of " + value + " is tier " + DragonMath.tier(value));
        helper.succeed();
    }

    /** Fire does not hurt a Dragon, a puff adds heat, and a full Dragon may not breathe. */
    private static void fire(GameTestHelper helper) {
        KinTests.with(helper, Species.DRAGON, new BlockPos(4, 1, 4), player -> {
            float before = player.getHealth();
            // Fire damage is cancelled by the damage event, so health must be unchanged.
            player.hurtServer(helper.getLevel(), helper.getLevel().damageSources().inFire(), 4f);
            helper.assertTrue(player.getHealth() == before, "fire hurt a Dragon: " + player.getHealth());

            // Heat starts from zero so that one puff gives exactly HEAT_PER_PUFF.
            Dragon.setHeat(player, 0, false);
            Dragon.puff(player); // with no one in the cone, a puff only adds heat
            helper.assertTrue(Dragon.heat(player) == DragonMath.HEAT_PER_PUFF,
                    "a puff heats it to " + Dragon.heat(player));

            // 99 plus 8 is capped at 100, which starts venting, and a venting Dragon above zero
            // may not breathe.
            Dragon.setHeat(player, 99f, false);
            Dragon.puff(player);
            helper.assertTrue(!DragonMath.mayBreathe(Dragon.heat(player), true), "a full Dragon may breathe");
        });
    }

    /** A villager holds a grudge against a Dragon, and later visits do not deepen it. */
    private static void grudge(GameTestHelper helper) {
        KinTests.with(helper, Species.DRAGON, new BlockPos(4, 1, 4), player -> {
            Villager villager = helper.spawnWithNoFreeWill(EntityTypes.VILLAGER, new BlockPos(6, 1, 6));
            Dragon.grudge(villager, player.getUUID());
            int rep = villager.getGossips().getReputation(player.getUUID(), t -> t == GossipType.MINOR_NEGATIVE);
            helper.assertTrue(rep <= -Dragon.GRUDGE, "the villager thinks " + rep + " of the Dragon");
            // A second grudge does not add to the first.
            Dragon.grudge(villager, player.getUUID());
            int again = villager.getGossips().getReputation(player.getUUID(), t -> t == GossipType.MINOR_NEGATIVE);
            // Equality shows the second call added nothing.
            helper.assertTrue(again == rep, "a second visit deepened the grudge to " + again);
        });
    }
}
