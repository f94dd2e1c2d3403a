/*
 * Builds the fixed set of power-chain cards shown in JEI, each a MachineProcess with figures
 * computed from the machines' fuel tables and constant rates. all() calls the per-machine builders
 * in a fixed order, the generator and the boiler once per fuel group, and returns an immutable
 * list. Card ids come from a machine prefix plus the first fuel stack's registry path, which keeps
 * them distinct within one category.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.SteamEnergy;
import com.melnevex.tech.tier.TierStat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

/**
 * The read-only JEI cards for the power chain: the coal generator, the water
 * pump, the boiler and the steam turbine.
 */
final class PowerJeiRecipes {

    private PowerJeiRecipes() {
    }

    /** Every card for the chain, in order. */
    static List<MachineProcess> all() {
        List<MachineProcess> out = new ArrayList<>();
        // Coal and charcoal share a card; the coal block gets its own.
        ItemStack coal = new ItemStack(Items.COAL);
        ItemStack charcoal = new ItemStack(Items.CHARCOAL);
        ItemStack block = new ItemStack(Items.COAL_BLOCK);
        // Each array becomes one card; its first stack names the card and sets its numbers.
        List<ItemStack[]> fuels = List.of(new ItemStack[]{coal, charcoal}, new ItemStack[]{block});

        for (ItemStack[] fuel : fuels) {
            out.add(generator(fuel));
        }
        out.add(pump());
        for (ItemStack[] fuel : fuels) {
            out.add(boiler(fuel));
        }
        out.add(turbine());
        // The order is generator for coal, generator for the coal block, pump, boiler for coal,
        // boiler for the coal block, then turbine.
        return List.copyOf(out);
    }

    /** The coal generator burning the given fuel; the first stack sets the burn time. */
    static MachineProcess generator(ItemStack... fuel) {
        // Only fuel[0] is measured, so charcoal shows coal's figures; an empty fuel array throws
        // here.
        int ticks = CoalGeneratorBlockEntity.fuelTicks(fuel[0]);
        // This works out to 4.8 J per burn tick; for example, 1,600 ticks give 7,680 J, shown as
        // "7,680", and a duration of 80 s.
        double joules = 96_000.0 * ticks / 20_000.0;
        return new MachineProcess(
                "coal_generator/" + id(fuel[0]),
                new ItemStack(ElectricityContent.COAL_GENERATOR_ITEM.get()),
                List.of(MachineProcess.Part.item(fuel)),
                List.of(),
                Component.translatable("jei.melnevex_tech.power.joules", MachineProcess.whole(joules)),
                List.of(Component.translatable("jei.melnevex_tech.power.generator",
                        TierStat.number(96), TierStat.number(24), TierStat.number(4),
                        MachineProcess.duration(ticks / 20.0)),
                        Component.translatable("jei.melnevex_tech.power.generator_burns")));
    }

    static MachineProcess pump() {
        // The same 800 mB per second is used for the input and the output, told apart only by
        // their notes.
        int perSecond = 800;
        return new MachineProcess(
                "water_pump",
                new ItemStack(SteamContent.WATER_PUMP_1_ITEM.get()),
                // Water taken from the source, water supplied per second.
                List.of(MachineProcess.Part.fluid(Fluids.WATER, perSecond)
                        .note(Component.translatable("jei.melnevex_tech.power.pump_source"))),
                List.of(MachineProcess.Part.fluid(Fluids.WATER, perSecond)
                        .note(Component.translatable("jei.melnevex_tech.power.per_second"))),
                null,
                List.of(Component.translatable("jei.melnevex_tech.power.pump",
                                40, MachineProcess.whole(perSecond)),
                        Component.translatable("jei.melnevex_tech.power.pump_intake"),
                        Component.translatable("jei.melnevex_tech.power.no_power")));
    }

    static MachineProcess boiler(ItemStack... fuel) {
        int fuelTicks = SteamEnergy.boilerFuelTicks(fuel[0]);
        int burnTicks = fuelTicks / 1;
        // Steam is 30 mB per burn tick, computed as a long; at 20 ticks per second that is 600 mB
        // per second, the figure turbine() uses as its intake.
        long steam = burnTicks * 30L;
        // 84 cycles of 5 ticks is 420 ticks, which the heat line shows as 21 seconds.
        int heatCycles = 84;
        // Energy is 0.4 J per mB; for example, 1,600 burn ticks give 48,000 mB and 19,200 J.
        double joules = steam * 400.0 / 1000.0;
        // The water input uses the steam amount, so water in equals steam out.
        return new MachineProcess(
                "boiler/" + id(fuel[0]),
                new ItemStack(SteamContent.BOILER_1_ITEM.get()),
                List.of(MachineProcess.Part.item(fuel),
                        MachineProcess.Part.fluid(Fluids.WATER, steam)),
                List.of(MachineProcess.Part.fluid(SteamContent.STEAM.get(), steam)
                        .note(Component.translatable("jei.melnevex_tech.power.when_hot"))),
                null,
                List.of(Component.translatable("jei.melnevex_tech.power.boiler",
                                30, MachineProcess.duration(burnTicks / 20.0)),
                        Component.translatable("jei.melnevex_tech.power.boiler_heat",
                                MachineProcess.duration(heatCycles * 5 / 20.0)),
                        Component.translatable("jei.melnevex_tech.power.boiler_turbine",
                                MachineProcess.whole(joules)),
                        Component.translatable("jei.melnevex_tech.power.boiler_idle")));
    }

    static MachineProcess turbine() {
        int perSecond = 600;
        // 240 W equals the 600 mB per second intake times 0.4, the same per-mB ratio that boiler()
        // uses.
        double watts = 240.0;
        // The card has no outputs; the wattage summary fills the output column instead.
        return new MachineProcess(
                "steam_turbine",
                new ItemStack(SteamContent.STEAM_TURBINE_1_ITEM.get()),
                List.of(MachineProcess.Part.fluid(SteamContent.STEAM.get(), perSecond)
                        .note(Component.translatable("jei.melnevex_tech.power.per_second"))),
                List.of(),
                Component.translatable("jei.melnevex_tech.power.watts", TierStat.number(watts)),
                List.of(Component.translatable("jei.melnevex_tech.power.turbine",
                                TierStat.number(0.4),
                                30),
                        Component.translatable("jei.melnevex_tech.power.turbine_out",
                                TierStat.number(watts), TierStat.number(24), TierStat.number(10)),
                        Component.translatable("jei.melnevex_tech.power.turbine_loads")));
    }

    private static String id(ItemStack stack) {
        // Returns the registry path without its namespace; for example, minecraft:coal gives
        // "coal".
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }
}
