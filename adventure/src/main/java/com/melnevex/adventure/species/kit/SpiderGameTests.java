/*
 * Registers two Spider gametests on the mod bus, each run through KinTests.with on a Spider player
 * at structure position (4, 1, 4). The climb test sets wall contact and the armour attribute
 * around KinC calls, then puts both back. The silk test calls Spider.spin and Spider.placeWeb
 * directly, so it checks food, inventory, the cobweb and the pending-web list without a key press.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.species.Species;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;

/** Spider's gametests: the climb decides by armour, and silk is real. */
final class SpiderGameTests {

	private SpiderGameTests() {
	}

	static void install(IEventBus modBus) {
		// Each key names a test in the "spider" group; Map.of throws on a duplicate key, so two
		// tests cannot share a name.
		KinTests.install(modBus, "spider", Map.of(
			"spider_climbs_light_not_heavy", SpiderGameTests::climb,
			"spider_web_and_silk", SpiderGameTests::silk
		));
	}

	/** Against a wall, unarmoured: climbs. In heavy armour: does not. */
	private static void climb(GameTestHelper helper) {
		KinTests.with(helper, Species.SPIDER, new BlockPos(4, 1, 4), player -> {
			player.horizontalCollision = true;
			helper.assertTrue(KinC.climbs(player), "a Spider against a wall in no armour does not climb");
			helper.assertTrue(KinC.slipsThrough(player, net.minecraft.world.level.block.Blocks
				.COBWEB.defaultBlockState()), "a web holds a Spider");
			AttributeInstance armor = player.getAttribute(Attributes.ARMOR);
			// 11 is one above SpiderMath.CLIMB_ARMOR_MAX of 10, the smallest whole value
			// SpiderMath.climbs rejects.
			armor.setBaseValue(11.0);
			helper.assertTrue(!KinC.climbs(player), "a Spider in heavy armour still climbs");
			// Restore an unarmoured player off the wall so nothing after this sees the test's
			// settings.
			armor.setBaseValue(0.0);
			player.horizontalCollision = false;
			});
	}

	/** Spinning costs food and yields silk; a webbed block records its own expiry. */
	private static void silk(GameTestHelper helper) {
		KinTests.with(helper, Species.SPIDER, new BlockPos(4, 1, 4), player -> {
			// canSpin needs at least SILK_FOOD + 1 = 3; from 20, one spin should leave 18.
			player.getFoodData().setFoodLevel(20);
			helper.assertTrue(Spider.spin(player), "the Spider spun nothing");
			helper.assertTrue(player.getInventory().countItem(AdventureItems.SILK.get()) == SpiderMath.SILK_COUNT,
				"no Silk after spinning");
			helper.assertTrue(player.getFoodData().getFoodLevel() == 20 - SpiderMath.SILK_FOOD,
				"spinning cost " + (20 - player.getFoodData().getFoodLevel()));
			// At 2, below that floor of 3, spin returns before taking food or giving silk.
			player.getFoodData().setFoodLevel(2);
			helper.assertTrue(!Spider.spin(player), "a starving Spider spun");
			// The web itself, in the block state it leaves.
			BlockPos web = helper.absolutePos(new BlockPos(6, 2, 6));
			Spider.placeWeb(helper.getLevel(), web);
			helper.assertTrue(helper.getLevel().getBlockState(web).is(net.minecraft.world.level.block.Blocks.COBWEB),
				"no web placed");
			helper.assertTrue(Spider.webs().stream().anyMatch(w -> w.pos().equals(web)),
				"the web is not remembered to expire");
			// Removes only the block; the Web record stays until expire drops it after its tick,
			// finding no cobweb there.
			helper.getLevel().removeBlock(web, false);
			});
	}
}
