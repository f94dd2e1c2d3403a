package com.melnevex.tech.tier;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The tier hardware items: a hull, a circuit and a kit for every tier above tier 1 up to
 *  {@link #HIGHEST_AVAILABLE}. Nothing is registered above it. */
@Mod("melnevex_tech")
public final class TierContent {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

    /** The highest tier whose parts are registered. */
    public static final Tier HIGHEST_AVAILABLE = Tier.T3;

    private static final Map<Tier, DeferredItem<TierKitItem>> KITS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> HULLS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> CIRCUITS = new EnumMap<>(Tier.class);

    static {
        for (Tier tier : Tier.values()) {
            // Tiers above HIGHEST_AVAILABLE are skipped too, so the lookup methods return empty
            // for them.
            if (tier == Tier.T1 || !available(tier)) continue; // Tier 1 has no parts.
            HULLS.put(tier, ITEMS.registerItem("tier_hull_" + tier.number(),
                    p -> new TierPartItem(tier, TierPartItem.Kind.HULL, p)));
            CIRCUITS.put(tier, ITEMS.registerItem("tier_circuit_" + tier.number(),
                    p -> new TierPartItem(tier, TierPartItem.Kind.CIRCUIT, p)));
            KITS.put(tier, ITEMS.registerItem("tier_kit_" + tier.number(), p -> new TierKitItem(tier, p)));
        }
    }

    public TierContent(IEventBus bus) {
        ITEMS.register(bus);
        bus.addListener(TierContent::creative);
        TierGameTests.install(bus);
    }

    /** True when this tier is at or below {@link #HIGHEST_AVAILABLE}. */
    public static boolean available(Tier tier) {
        return !tier.isAbove(HIGHEST_AVAILABLE);
    }

    public static Optional<DeferredItem<TierKitItem>> kit(Tier tier) {
        // Empty for T1 and for any tier above HIGHEST_AVAILABLE, because no kit is registered
        // there.
        return Optional.ofNullable(KITS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> hull(Tier tier) {
        return Optional.ofNullable(HULLS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> circuit(Tier tier) {
        return Optional.ofNullable(CIRCUITS.get(tier));
    }

    /** Creative listing in tier order: each tier's hull, its circuit, then its kit. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Items are added only to this mod's own creative tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        // The KITS keys are exactly the tiers that have all three items, and an EnumMap iterates
        // them in tier order. That keeps these get() calls non-null.
        for (Tier tier : KITS.keySet()) {
            event.accept(HULLS.get(tier).get());
            event.accept(CIRCUITS.get(tier).get());
            event.accept(KITS.get(tier).get());
        }
    }
}
