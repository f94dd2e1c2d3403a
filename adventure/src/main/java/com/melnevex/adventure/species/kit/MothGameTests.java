/*
 * Game tests for the Moth kit: install hands KinTests the mod bus, the "moth" key and two named
 * test bodies. Each body runs inside KinTests.with on a Moth player placed at (4, 1, 4). cloth
 * checks that cloth feeds the Moth and is used up, and that a hungry Moth gnaws the leather it
 * wears under a per-minute limit. dust checks that a Pollen Dust press debuffs a nearby mob and
 * speeds up the Moth.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesKit;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;

/** GameTests for the Moth's kit. */
final class MothGameTests {

    /**
     * No instances are made; only the static methods are used.
     */
    private MothGameTests() {}

    static void install(IEventBus modBus) {
        // The casts give each method reference the Consumer<GameTestHelper> type the map's values
        // need; Map.of throws if a test name appears twice.
        KinTests.install(modBus, "moth", Map.of(
                "moth_eats_cloth_and_nibbles", (Consumer<GameTestHelper>) MothGameTests::cloth,
                "moth_dust_slows", (Consumer<GameTestHelper>) MothGameTests::dust));
    }

    // ---- Famine diet ---------------------------------------------------------

    private static void cloth(GameTestHelper helper) {
        KinTests.with(helper, Species.MOTH, new BlockPos(4, 1, 4), player -> {
            // Any cloth feeds.
            player.getFoodData().setFoodLevel(10);
            // The stack holds two wool so that a count of 1 afterwards shows that exactly one item
            // was eaten.
            ItemStack wool = new ItemStack(
                    Items.WOOL.pick(DyeColor.WHITE), 2);
            Moth.eat(player, wool);
            // The expected food is 10 + CLOTH_FOOD (2) = 12.
            helper.assertTrue(player.getFoodData().getFoodLevel() == 10 + MothMath.CLOTH_FOOD,
                    "wool fed " + player.getFoodData().getFoodLevel());
            helper.assertTrue(wool.getCount() == 1, "the wool was not eaten");

            // Ordinary leather satisfies the gnawing — once a minute, on the body.
            ItemStack coat = new ItemStack(Items.LEATHER_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, coat);
            long now = helper.getLevel().getGameTime();
            // Food is reset to 10, above NIBBLE_FOOD (6), so the first nibble must be refused on
            // hunger alone.
            player.getFoodData().setFoodLevel(10);
            helper.assertTrue(!Moth.nibble(player, now), "a fed Moth nibbled");
            // At exactly NIBBLE_FOOD the hunger check (food <= 6) passes.
            player.getFoodData().setFoodLevel(MothMath.NIBBLE_FOOD);
            helper.assertTrue(Moth.nibble(player, now), "a hungry Moth did not nibble its leather");
            // A fresh chestplate has damage 0, so one nibble should leave it at NIBBLE_WEAR = 1.
            helper.assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).getDamageValue() == MothMath.NIBBLE_WEAR,
                    "no wear on the leather");
            // The expected food is 6 + NIBBLE_GAIN (1) = 7.
            helper.assertTrue(player.getFoodData().getFoodLevel() == MothMath.NIBBLE_FOOD + MothMath.NIBBLE_GAIN,
                    "nibbling gave no food");
            helper.assertTrue(!Moth.nibble(player, now + 20),
                    // 20 ticks later is well inside the one-minute wait.
                    "it nibbled again within the minute");
        });
    }

    // ---- Pollen Dust ----------------------------------------------------------

    private static void dust(GameTestHelper helper) {
        KinTests.with(helper, Species.MOTH, new BlockPos(4, 1, 4), player -> {
            // The zombie stands about 2.8 blocks away horizontally, inside DUST_RANGE (6), and has
            // no free will, so it cannot wander out of range.
            Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(6, 1, 6));
            helper.assertTrue(Moth.KIT.skill(player, SpeciesKit.Phase.PRESS), "Dust did not go off");
            helper.assertTrue(zombie.hasEffect(MobEffects.SLOWNESS) && zombie.hasEffect(MobEffects.WEAKNESS),
                    "the zombie is not dusted");
            helper.assertTrue(player.hasEffect(MobEffects.SPEED), "the Moth got no speed");
        });
    }
}
