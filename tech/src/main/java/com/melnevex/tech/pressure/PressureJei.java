/*
 * Builds the JEI information panes and the example gas-plant recipes for the pressure content. The
 * register method walks every GasMachine and each tier of its TierFamily, picks a translation key
 * and arguments per machine, then adds fixed panes for hulls, hatches and controllers, with each
 * pressure rating also given as a depth. The recipes method walks the same families but skips
 * unavailable tiers. It asks GasFillJei for one fill per case and wraps each non-null fill in a
 * MachineProcess whose id is the tier's block path plus a suffix. Cylinders are ItemStacks that
 * carry a BreathingGas stored through GasItems.set.
 */
package com.melnevex.tech.pressure;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.integration.jei.MachineProcess;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

import org.jspecify.annotations.Nullable;

/**
 * JEI integration for the pressure content: info panes for the cylinder, machines, hulls, hatches and
 * controllers, and example gas-plant recipes computed through {@link GasFillJei}.
 */
public final class PressureJei {
	private PressureJei() {}

	/** Registers the JEI info panes for the pressure items and blocks. */
	public static void register(IRecipeRegistration registration) {
		registration.addIngredientInfo(PressureContent.GAS_CYLINDER.get(),
				Component.translatable("jei.melnevex_tech.gas_cylinder_info",
						GasText.atm(200.0), GasText.litres(50.0)));

		// One pane per machine tier.
		for (GasMachine machine : GasMachine.values()) {
			TierFamily<GasMachineTier, GasMachineBlock> family = PressureContent.family(machine);
			for (Tier tier : family.tiers()) {
				GasMachineTier s = family.spec(tier);
				// The switch expression covers all three GasMachine constants, so a new constant
				// without a case fails to compile. Efficiency times 100, rounded, is shown as a
				// percent: 0.85 becomes 85.
				Component text = switch (machine) {
					case COMPRESSOR -> Component.translatable("jei.melnevex_tech.compressor_info",
							tier.label(), TierStat.number(s.watts()),
							Math.round(s.efficiency() * 100.0), GasText.atm(s.outletAtm()),
							Math.round(s.joulesPerDiveTank()));
					case AIR_SEPARATOR -> Component.translatable("jei.melnevex_tech.air_separator_info",
							tier.label(), TierStat.number(s.watts()),
							TierStat.number(s.joulesPerOxygenLitre()), TierStat.number(s.joulesPerHeliumLitre()),
							GasText.atm(s.outletAtm()));
					case GAS_BLENDER -> Component.translatable("jei.melnevex_tech.gas_blender_info",
							tier.label(), TierStat.number(s.watts()),
							Math.round(s.efficiency() * 100.0), GasText.atm(s.outletAtm()));
				};
				// Each tier listed by family.tiers() must have a block, because an absent one
				// throws here and aborts the whole registration.
				registration.addIngredientInfo(family.block(tier).orElseThrow().get(), text);
			}
		}

		// The plain hull and the hull glass share the 30 atm rating, and the steel hull uses 80
		// atm; each is paired with the depth that depth() derives.
		registration.addIngredientInfo(PressureContent.PRESSURE_HULL.get(),
				Component.translatable("jei.melnevex_tech.pressure_hull_info",
						GasText.atm(30.0), depth(30.0)));
		registration.addIngredientInfo(PressureContent.STEEL_PRESSURE_HULL.get(),
				Component.translatable("jei.melnevex_tech.pressure_hull_info",
						GasText.atm(80.0), depth(80.0)));
		registration.addIngredientInfo(PressureContent.HULL_GLASS.get(),
				Component.translatable("jei.melnevex_tech.hull_glass_info",
						GasText.atm(30.0), depth(30.0)));

		for (DeferredBlock<HatchBlock> hatch : List.of(PressureContent.HATCH, PressureContent.STEEL_HATCH)) {
			// The reference comparison gives the plain hatch 30 atm and the steel hatch 80 atm,
			// matching the two hull ratings.
			double rating = hatch == PressureContent.HATCH
					? 30.0 : 80.0;
			registration.addIngredientInfo(hatch.get(), Component.translatable("jei.melnevex_tech.hatch_info",
					GasText.atm(rating), depth(rating)));
		}

		registration.addIngredientInfo(PressureContent.HABITAT_CONTROLLER.get(),
				Component.translatable("jei.melnevex_tech.habitat_controller_info",
						512, TierStat.number(5.0), TierStat.number(0.25)));
		registration.addIngredientInfo(PressureContent.CHAMBER_CONTROLLER.get(),
				Component.translatable("jei.melnevex_tech.chamber_controller_info",
						27, GasText.atm(6.0)));
		registration.addIngredientInfo(PressureContent.AIRLOCK_CONTROLLER.get(),
				Component.translatable("jei.melnevex_tech.airlock_controller_info",
						16));
	}

	/** Example gas fills for every available machine tier, for JEI. */
	public static List<MachineProcess> recipes() {
		List<MachineProcess> out = new ArrayList<>();
		BreathingGas empty = GasCylinderItem.EMPTY;
		// One empty cylinder stack is shared as the input of every compressor and separator
		// recipe; blend builds its own stacks instead.
		ItemStack emptyStack = cylinder(empty);

		// Full supply cylinders for the blender to draw from.
		BreathingGas oxygen = full(GasMix.Gas.OXYGEN);
		BreathingGas helium = full(GasMix.Gas.HELIUM);

		for (GasMachine machine : GasMachine.values()) {
			TierFamily<GasMachineTier, GasMachineBlock> family = PressureContent.family(machine);
			for (Tier tier : family.tiers()) {
				// Unlike register, which adds a pane for every tier, recipes adds nothing for
				// tiers that TierContent reports as unavailable.
				if (!TierContent.available(tier)) continue;
				GasMachineTier s = family.spec(tier);
				ItemStack station = new ItemStack(family.item(tier).orElseThrow().get());
				String id = family.blockPath(tier);

				switch (machine) {
					case COMPRESSOR -> {
						// The compressor fills an empty cylinder with air.
						GasFillJei.Fill f = GasFillJei.compress(s, empty);
						// When compress returns null, that tier simply gets no compressor recipe;
						// no placeholder is added.
						if (f != null) {
							out.add(new MachineProcess(id + "/air", station,
									List.of(MachineProcess.Part.item(emptyStack)),
									List.of(MachineProcess.Part.item(cylinder(f.vessel()))),
									null, lines(s, f,
											Component.translatable("jei.melnevex_tech.gas_plant.compressor",
													GasText.atm(f.vessel().pressureAtm())))));
						}
					}
					case AIR_SEPARATOR -> {
						for (GasFillJei.Outlet outlet : GasFillJei.Outlet.values()) {
							GasFillJei.Fill f = GasFillJei.separate(s, outlet, empty);
							// The lower-cased outlet name serves as both the id suffix and the
							// translation key suffix, so each outlet gets a distinct id under the
							// same block path.
							String key = outlet.name().toLowerCase(Locale.ROOT);
							if (f != null) {
								out.add(new MachineProcess(id + "/" + key, station,
										List.of(MachineProcess.Part.item(emptyStack)),
										List.of(MachineProcess.Part.item(cylinder(f.vessel()))),
										null, lines(s, f,
												Component.translatable("jei.melnevex_tech.gas_plant." + key))));
							}
						}
					}
					case GAS_BLENDER -> {
						// The nitrox preset is blended from oxygen alone (helium passed as null),
						// while the trimix preset draws on both the oxygen and helium supplies.
						GasMix.Preset nitrox = GasMix.preset("ean32");
						GasMix.Preset trimix = GasMix.preset("tx18_45");
						blend(out, s, station, id, nitrox, empty, oxygen, null,
								Component.translatable("jei.melnevex_tech.gas_plant.blend_default",
										GasText.name(nitrox.gas())));
						blend(out, s, station, id, trimix, empty, oxygen, helium,
								Component.translatable("jei.melnevex_tech.gas_plant.blend_set",
										GasText.name(trimix.gas())));
					}
				}
			}
		}
		// List.copyOf hands callers an unmodifiable list, so later edits to out cannot leak into
		// it.
		return List.copyOf(out);
	}

	private static void blend(List<MachineProcess> out, GasMachineTier s, ItemStack station, String id,
							  GasMix.Preset preset, BreathingGas empty, BreathingGas oxygen,
							  @Nullable BreathingGas helium, Component what) {
		GasFillJei.Fill f = GasFillJei.blend(s, preset.gas(), empty, oxygen, helium);
		// A null fill adds no recipe for this preset and tier.
		if (f == null) return;

		// Supply cylinders with the litres drawn from each, then the empty cylinder being filled.
		List<MachineProcess.Part> inputs = new ArrayList<>();
		// The inputs are ordered as the oxygen supply, then the helium supply if one is given,
		// then the empty cylinder; each supply carries a note with the litres the fill drew from
		// it.
		inputs.add(MachineProcess.Part.item(cylinder(oxygen)).note(
				Component.translatable("jei.melnevex_tech.gas_plant.uses", GasText.litres(f.oxygenUsedL()))));
		if (helium != null) {
			inputs.add(MachineProcess.Part.item(cylinder(helium)).note(
					Component.translatable("jei.melnevex_tech.gas_plant.uses", GasText.litres(f.heliumUsedL()))));
		}
		inputs.add(MachineProcess.Part.item(cylinder(empty)));

		// The recipe id is the block path plus the preset id, so the nitrox and trimix recipes of
		// one tier stay distinct.
		out.add(new MachineProcess(id + "/" + preset.id(), station, inputs,
				List.of(MachineProcess.Part.item(cylinder(f.vessel()))),
				null, lines(s, f, what)));
	}

	/** The recipe lines: cost, description, and the assumptions note. */
	private static List<Component> lines(GasMachineTier s, GasFillJei.Fill f, Component what) {
		// Every recipe shows three lines in a fixed order: the energy and duration cost at the
		// tier's wattage, the case-specific description, and the shared assumptions note.
		return List.of(
				Component.translatable("jei.melnevex_tech.gas_plant.cost",
						MachineProcess.whole(f.joules()), MachineProcess.duration(f.seconds()),
						TierStat.number(s.watts())),
				what,
				Component.translatable("jei.melnevex_tech.gas_plant.assumes"));
	}

	/** A full supply cylinder of the given gas. */
	private static BreathingGas full(GasMix.Gas gas) {
		// The supply keeps the oxygen and helium fractions of the given gas, with the same 200 and
		// 50 figures that the cylinder pane shows.
		return new BreathingGas(gas.oxygen(), gas.helium(), 200.0,
				50.0, 200.0);
	}

	private static ItemStack cylinder(BreathingGas gas) {
		ItemStack stack = new ItemStack(PressureContent.GAS_CYLINDER.get());
		// Each call builds a fresh stack, so the gas stored on one cylinder never touches another
		// recipe's stack.
		GasItems.set(stack, gas);
		return stack;
	}

	/** Depth in metres at the given pressure, rounded to the nearest metre. */
	private static long depth(double atm) {
		// The pressure is scaled by 10.06 and rounded: 30 atm gives 301.8, shown as 302 m, and 80
		// atm gives 804.8, shown as 805 m.
		return Math.round(atm * 10.06);
	}
}
