/*
 * Registers, when the class loads, the progression items up to HIGHEST_AVAILABLE: a hull for each
 * available tier, a circuit and a kit for each available tier other than T1, and one item for each
 * available step of each SignaturePart. The deferred items are kept in enum-keyed maps that the
 * static lookups read. It also declares the first-stamp data component and the announcement game
 * rule. The mod constructor then attaches the three deferred registers, the creative-tab listener
 * and the firsts and game-test installers to the mod bus. Lookups for anything not registered come
 * back empty.
 */
package com.melnevex.tech.tier;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.gamerules.GameRule;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The modpack's progression content: a hull item per available tier, an
 * upgrade circuit and an upgrade kit per available tier above T1, and the
 * signature parts at their available steps.
 *
 * <p>Tiers above {@link #HIGHEST_AVAILABLE} register no content.
 */
@Mod("melnevex_tech")
public final class TierContent {

    /**
     * Static initializers run in textual order, so ITEMS has to be declared above the static block
     * that calls registerItem on it, just as COMPONENTS has to come before FIRST_STAMPS.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

    /** Item components — the stamps machines carry. */
    public static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "melnevex_tech");

    /** Game rules — the one that announces the moments. */
    public static final DeferredRegister<GameRule<?>> GAME_RULES = DeferredRegister.create(Registries.GAME_RULE, "melnevex_tech");

    /** What a machine carries for having reached an age first. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FirstStamps>> FIRST_STAMPS =
            COMPONENTS.registerComponentType("first_stamps",
                    b -> b.persistent(FirstStamps.CODEC).networkSynchronized(FirstStamps.STREAM_CODEC));

    /**
     * Whether reaching an age first announces itself. The stamp lands either
     * way — this is only about the announcement.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Boolean>> ANNOUNCE_TIER_FIRSTS =
            GAME_RULES.register("announce_tier_firsts", () -> TierFirsts.ANNOUNCE);

    /** The highest tier whose content is registered. */
    public static final Tier HIGHEST_AVAILABLE = Tier.T5;

    /**
     * Only the static block fills these maps, and everything else only reads them. EnumMap
     * iterates in Tier declaration order, which fixes the order of the creative tab. KITS and
     * CIRCUITS are always filled together, so they share the same keys.
     */
    private static final Map<Tier, DeferredItem<TierKitItem>> KITS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> HULLS = new EnumMap<>(Tier.class);
    private static final Map<Tier, DeferredItem<TierPartItem>> CIRCUITS = new EnumMap<>(Tier.class);
    private static final Map<SignaturePart, Map<Tier, DeferredItem<TierPartItem>>> PARTS =
            new EnumMap<>(SignaturePart.class);

    static {
        // Tiers above HIGHEST_AVAILABLE are skipped, so their hull, circuit and kit lookups return
        // empty rather than failing.
        for (Tier tier : Tier.values()) {
            if (!available(tier)) {
                continue;
            }
            HULLS.put(tier, ITEMS.registerItem("tier_hull_" + tier.number(),
                    p -> new TierPartItem(tier, TierPartItem.Kind.HULL, p)));
            if (tier != Tier.T1) {
                // There is no T1 circuit or T1 kit.
                CIRCUITS.put(tier, ITEMS.registerItem("tier_circuit_" + tier.number(),
                        p -> new TierPartItem(tier, TierPartItem.Kind.CIRCUIT, p)));
                KITS.put(tier, ITEMS.registerItem("tier_kit_" + tier.number(),
                        p -> new TierKitItem(tier, p)));
            }
        }
        // Each part registers only its available steps, under path(step). MOTOR's T8 step, for
        // example, yields no item while T8 lies above HIGHEST_AVAILABLE, so SignaturePart.at then
        // finds no item for that step.
        for (SignaturePart part : SignaturePart.values()) {
            Map<Tier, DeferredItem<TierPartItem>> steps = new EnumMap<>(Tier.class);
            for (Tier step : part.steps()) {
                if (available(step)) {
                    steps.put(step, ITEMS.registerItem(part.path(step),
                            p -> new TierPartItem(step, TierPartItem.Kind.PART, p)));
                }
            }
            // Every part gets an entry, even an empty map when none of its steps is available.
            PARTS.put(part, steps);
        }
    }

    /**
     * The items were already queued by the static block, which has run by the time this
     * constructor does; this only attaches the registers to the bus.
     */
    public TierContent(IEventBus bus) {
        ITEMS.register(bus);
        COMPONENTS.register(bus);
        GAME_RULES.register(bus);
        bus.addListener(TierContent::creative);
        TierFirsts.install(bus);
        TierGameTests.install(bus);
        TierFirstsGameTests.install(bus);
    }

    /**
     * True for HIGHEST_AVAILABLE itself and for every tier not above it.
     */
    public static boolean available(Tier tier) {
        return !tier.isAbove(HIGHEST_AVAILABLE);
    }

    public static Optional<DeferredItem<TierKitItem>> kit(Tier tier) {
        return Optional.ofNullable(KITS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> hull(Tier tier) {
        return Optional.ofNullable(HULLS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> circuit(Tier tier) {
        return Optional.ofNullable(CIRCUITS.get(tier));
    }

    public static Optional<DeferredItem<TierPartItem>> part(SignaturePart part, Tier step) {
        // A step missing from the part's list, or above HIGHEST_AVAILABLE, gives empty;
        // getOrDefault keeps a missing part from reaching get on null.
        return Optional.ofNullable(PARTS.getOrDefault(part, Map.of()).get(step));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) {
            return;
        }
        for (Tier tier : HULLS.keySet()) {
            event.accept(HULLS.get(tier).get());
            // A kit at a tier means there is a circuit at that tier too, so for T1 only the hull
            // is added.
            if (KITS.containsKey(tier)) {
                event.accept(CIRCUITS.get(tier).get());
                event.accept(KITS.get(tier).get());
            }
        }
        // Parts are added after all hulls, grouped by part in SignaturePart declaration order and
        // by step within each part.
        PARTS.values().forEach(steps -> steps.values().forEach(part -> event.accept(part.get())));
    }
}
