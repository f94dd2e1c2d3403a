package com.melnevex.tech.integration.jei;

import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.electronics.BoardComponent;
import com.melnevex.tech.electronics.BoardDesign;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.EtchedCircuitBoardItem;
import com.melnevex.tech.electronics.GateVerification;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One entry of the Electronics lab category. Three id shapes, three panels:
 * a blueprint, etchant processing, or salvage of an example board.
 */
record ElectronicsLabJeiRecipe(String id, List<ItemStack> inputs, List<ItemStack> outputs, String descriptionKey,
		List<Component> lines) {

	static final List<String> SALVAGE_EXAMPLES = List.of("inverter", "nand", "divider");

	/**
	 * Order: every blueprint, then etchant processing, then one salvage entry per example board.
	 * The returned list cannot be modified.
	 */
	static List<ElectronicsLabJeiRecipe> all() {
		List<ElectronicsLabJeiRecipe> out = new ArrayList<>();
		for (Blueprint b : Blueprint.all())
			out.add(of(b));
		// Etchant: salt, iron and a water bucket give etchant and the empty bucket back.
		out.add(new ElectronicsLabJeiRecipe("etchant_processing",
				List.of(new ItemStack(ElectronicsContent.SALT.get()), new ItemStack(Items.IRON_INGOT),
						new ItemStack(Items.WATER_BUCKET)),
				List.of(new ItemStack(ElectronicsContent.ETCHANT.get()), new ItemStack(Items.BUCKET)),
				"jei.melnevex_tech.electronics.etchant_info", work(80)));
		// Each example is built through board(), so a name missing from its switch throws here.
		for (String example : SALVAGE_EXAMPLES)
			out.add(salvage(example, board(example)));
		return List.copyOf(out);
	}

	/**
	 * Blank board and etchant always come first, followed by the blueprint parts in the order of
	 * its parts map.
	 */
	static ElectronicsLabJeiRecipe of(Blueprint b) {
		List<ItemStack> inputs = new ArrayList<>();
		inputs.add(new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()));
		inputs.add(new ItemStack(ElectronicsContent.ETCHANT.get()));
		b.parts().forEach((item, n) -> inputs.add(new ItemStack(item.get(), n)));
		return new ElectronicsLabJeiRecipe(b.id(), List.copyOf(inputs), List.of(b.result()),
				b.builtIn() ? "jei.melnevex_tech.electronics.blueprint_info"
						: "jei.melnevex_tech.electronics.blueprint_research_info",
				work(100));
	}

	/** Salvaging a board returns the parts its design counts. */
	static ElectronicsLabJeiRecipe salvage(String id, ItemStack board) {
		// The parts come from the design's own bill, so salvage output follows any change to the
		// example boards.
		Map<BoardComponent, Integer> bill = EtchedCircuitBoardItem.design(board).materialCounts();
		List<ItemStack> parts = new ArrayList<>();
		bill.forEach((part, n) -> parts.add(part.stack().copyWithCount(n)));
		return new ElectronicsLabJeiRecipe("salvage_" + id, List.of(board), List.copyOf(parts),
				"jei.melnevex_tech.electronics.salvage_info",
				List.of(Component.translatable("jei.melnevex_tech.electronics.salvage_line")));
	}

	/** The three proof boards as item stacks, each carrying its design. */
	static ItemStack board(String example) {
		// Only these three names are accepted; anything else is an IllegalArgumentException.
		BoardDesign design = switch (example) {
		case "inverter" -> GateVerification.exampleInverter();
		case "nand" -> GateVerification.exampleNand();
		case "divider" -> BoardDesign.exampleDivider();
		default -> throw new IllegalArgumentException("no example board " + example);
		};
		ItemStack stack = new ItemStack(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get());
		stack.set(ElectronicsContent.BOARD_DESIGN.get(), design);
		return stack;
	}

	/** Work time, power draw and total energy for a run of the given length. */
	private static List<Component> work(int ticks) {
		// A fixed 6 W draw. For 100 ticks: 5 s, 6 W and 30 of energy (watts × seconds).
		double watts = 6.0;
		return List.of(Component.translatable("jei.melnevex_tech.electronics.work",
				TierStat.number(ticks / 20.0),
				TierStat.number(watts),
				TierStat.number(watts * ticks / 20.0)));
	}
}
