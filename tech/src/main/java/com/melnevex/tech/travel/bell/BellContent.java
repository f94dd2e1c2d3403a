/*
 * Queues the bellows pump tier family, the diving bell item and the diving bell entity on three
 * deferred registers held in static fields. The constructor then attaches those registers to the
 * mod bus. It also adds a listener that lists the bell and every pump tier in the logistics
 * creative tab, and runs the diving bell and game test installers. Static initialization queues
 * every entry before the constructor body registers anything with the bus.
 */
package com.melnevex.tech.travel.bell;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.travel.lift.LiftCarItem;
import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the diving bell and its bellows pumps. See [BellowsPumpBlock].
 */
@Mod("melnevex_tech")
public final class BellContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /**
     * The pump family is built from `BellowsTier.TABLE`, with both tier arguments set to
     * `Tier.T2`. The properties supplier gives each pump block orange map colour, strength 2.5,
     * wood sounds and lava ignition.
     */
    public static final TierFamily<BellowsTier, BellowsPumpBlock> PUMPS = TierFamily
            .builder(Identifier.fromNamespaceAndPath("melnevex_tech", "bellows_pump"), BellowsTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T2, Tier.T2, BellowsPumpBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .ignitedByLava())
            .build();

    /** The diving bell item: a tier 2 bell car, one per stack. */
    public static final DeferredItem<LiftCarItem> BELL_ITEM = ITEMS
            .registerItem("diving_bell", p -> new LiftCarItem(LiftKind.BELL, Tier.T2, p),
                    p -> p.stacksTo(1));

    /** The diving bell entity. */
    public static final DeferredHolder<EntityType<?>, EntityType<DivingBell>> DIVING_BELL =
            ENTITIES.registerEntityType("diving_bell", DivingBell::new, MobCategory.MISC,
                    b -> b.sized(1.0F, 0.1875F).clientTrackingRange(10).updateInterval(1));

    /**
     * The registers must be attached to the mod bus here, or the entries queued in the static
     * fields are never created.
     */
    public BellContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(BellContent::creative);
        DivingBells.install();
        BellGameTests.install(modBus);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab other than logistics returns at once.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) {
            return;
        }
        event.accept(BELL_ITEM.get());
        // Each tier the family reports must have an item; `orElseThrow` fails during tab building
        // if one does not.
        for (Tier tier : PUMPS.tiers()) {
            event.accept(PUMPS.item(tier).orElseThrow().get());
        }
    }
}
