/*
 * Mod entry point for the metal materials: static fields define each metal, the bronze blend and
 * dowsing rod items, a dowsing target data component and a deposit placement modifier type. The
 * fields run on class load, before the constructor hands the registers, plus those of Metals and
 * the sea floor blocks, to the mod bus. The constructor also hooks creative tab filling and the
 * dowsing payloads, and calls Dowsing.install directly.
 */
package com.melnevex.core.material;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_core")
public final class CoreMaterials {

    public static final Metal TIN = Metals.mined("tin", Tier.T2, MapColor.COLOR_BROWN, MapColor.METAL);
    public static final Metal LEAD = Metals.mined("lead", Tier.T3, MapColor.COLOR_GRAY, MapColor.COLOR_GRAY);
    public static final Metal BRONZE = Metals.alloy("bronze", Tier.T2, MapColor.TERRACOTTA_ORANGE);
    public static final Metal STEEL = Metals.alloy("steel", Tier.T4, MapColor.COLOR_LIGHT_GRAY);
    public static final Metal URANIUM = Metals.mined("uranium", Tier.T5, MapColor.COLOR_BLACK, MapColor.TERRACOTTA_LIGHT_GREEN);
    public static final Metal ZINC = Metals.mined("zinc", Tier.T3, MapColor.TERRACOTTA_BROWN, MapColor.TERRACOTTA_LIGHT_BLUE);
    public static final Metal SILVER = Metals.mined("silver", Tier.T3, MapColor.COLOR_GRAY, MapColor.QUARTZ);
    public static final Metal NICKEL = Metals.mined("nickel", Tier.T6, MapColor.COLOR_GREEN, MapColor.METAL);
    public static final Metal CHROMIUM = Metals.mined("chromium", Tier.T6, MapColor.COLOR_BLACK, MapColor.ICE);
    public static final Metal COBALT = Metals.mined("cobalt", Tier.T8, MapColor.COLOR_PINK, MapColor.COLOR_BLUE);
    public static final Metal MANGANESE = Metals.mined("manganese", Tier.T8, MapColor.COLOR_BLACK, MapColor.TERRACOTTA_WHITE);

    public static final DeferredItem<Item> BRONZE_BLEND = Metals.ITEMS.registerSimpleItem("bronze_blend");
    /**
     * stacksTo(1) keeps each rod in its own slot.
     */
    public static final DeferredItem<DowsingRodItem> DOWSING_ROD = Metals.ITEMS.registerItem("dowsing_rod", DowsingRodItem::new, () -> new Item.Properties().stacksTo(1));

    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_core");
    /**
     * persistent saves the target with the stack and networkSynchronized sends it to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DowsingTarget>> DOWSING_TARGET =
            COMPONENTS.registerComponentType("dowsing_target", builder -> builder.persistent(DowsingTarget.CODEC).networkSynchronized(DowsingTarget.STREAM_CODEC));

    private static final DeferredRegister<MapCodec<? extends PlacementModifier>> PLACEMENTS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "melnevex_core");
    /**
     * Registering the codec lets placed features in data name melnevex_core:deposit_home as a
     * placement modifier.
     */
    public static final DeferredHolder<MapCodec<? extends PlacementModifier>, MapCodec<DepositHome>> DEPOSIT_HOME =
            PLACEMENTS.register("deposit_home", () -> DepositHome.CODEC);

    public CoreMaterials(IEventBus modBus) {
        Metals.register(modBus);
        SeaFloorBlocks.register(modBus);
        COMPONENTS.register(modBus);
        PLACEMENTS.register(modBus);
        modBus.addListener(CoreMaterials::creative);
        modBus.addListener(Dowsing::registerPayloads);
        Dowsing.install();
    }

    /**
     * The tools tab gets only the rod, since the return below stops it before the metal loop. For
     * the blocks tab, blocks is true and only block forms are added; for the materials tab, blocks
     * is false and only non-block forms are added, plus the bronze blend; every other tab stops at
     * the return.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) {
            event.accept(DOWSING_ROD);
        }
        boolean blocks = event.getTabKey() == CoreCreativeTabs.BLOCKS.getKey();
        if (!blocks && event.getTabKey() != CoreCreativeTabs.MATERIALS.getKey()) {
            return;
        }
        // Tab order follows Metals.all() and then the order of the Form values.
        for (Metal metal : Metals.all()) {
            for (Metal.Form form : Metal.Form.values()) {
                // Forms a metal does not have are skipped, so a metal only shows the items it
                // owns.
                if (metal.has(form) && form.isBlock() == blocks) {
                    event.accept(metal.item(form));
                }
            }
            // The bronze blend goes on the materials tab, right after bronze's items.
            if (!blocks && metal == BRONZE) {
                // Placing this inside the loop, after bronze's forms, puts the blend next to
                // bronze instead of at the end.
                event.accept(BRONZE_BLEND);
            }
        }
    }
}
