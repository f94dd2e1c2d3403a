/*
 * Registers the electric furnace content. The furnace family gets one block and item per tier from
 * T1 to T10, built with furnaceProperties. It also registers one block entity type valid on every
 * block in the family, and one menu type. The constructor attaches the four deferred registers and
 * two listeners to the mod bus. When capabilities are registered, the block entity exposes items
 * and a power terminal per side, and itself as a bus device. When creative tabs are built, only
 * the Melnevex tab receives furnace items, and only for tiers that TierContent reports as
 * available.
 */
package com.melnevex.tech.machine.furnace;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFamily;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the electric furnace family, T1..T10: one block and item per tier, with a single
 * block entity type and menu type shared by all of them.
 */
@Mod("melnevex_tech")
public final class FactoryContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /** The ten furnace tiers, T1 to T10. */
    public static final TierFamily<FurnaceTier, ElectricFurnaceBlock> FURNACES =
        TierFamily.builder(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_furnace"), FurnaceTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T1, Tier.T10, ElectricFurnaceBlock::new, FactoryContent::furnaceProperties)
            .build();

    /** Tier-1 handles. */
    public static final DeferredBlock<ElectricFurnaceBlock> ELECTRIC_FURNACE_1 =
        FURNACES.block(Tier.T1).orElseThrow();

    /**
     * orElseThrow makes class initialization fail if the family holds no T1 entry, instead of
     * leaving a null handle.
     */
    public static final DeferredItem<? extends BlockItem> ELECTRIC_FURNACE_1_ITEM =
        FURNACES.item(Tier.T1).orElseThrow();

    /**
     * The supplier runs only when the registry fires, so blockArray() is read after the furnace
     * blocks exist rather than at class load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricFurnaceBlockEntity>> FURNACE_ENTITY =
        BLOCK_ENTITIES.register("electric_furnace",
            () -> new BlockEntityType<>(ElectricFurnaceBlockEntity::new, FURNACES.blockArray()));

    /**
     * IMenuTypeExtension.create hands the client the open-packet buffer, which is what the
     * three-argument ElectricFurnaceMenu constructor reads the position and tier from.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ElectricFurnaceMenu>> FURNACE_MENU =
        MENUS.register("electric_furnace", () -> IMenuTypeExtension.create(ElectricFurnaceMenu::new));

    /**
     * Each deferred register must be attached to the mod bus here, or none of its entries are ever
     * created.
     */
    public FactoryContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);

        modBus.addListener(FactoryContent::capabilities);
        modBus.addListener(FactoryContent::creative);
    }

    // Lit furnaces give off light level 6.
    private static BlockBehaviour.Properties furnaceProperties() {
        // Light is computed per block state, so every state of these blocks must carry LIT;
        // getValue throws on a state without it.
        return BlockBehaviour.Properties.of()
            .strength(3.5F)
            .requiresCorrectToolForDrops()
            .sound(SoundType.METAL)
            .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 6 : 0);
    }

    /**
     * Each provider is called per block entity and per queried side; the device provider returns
     * the same object for every side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Items, per side.
        event.registerBlockEntity(Capabilities.Item.BLOCK, FURNACE_ENTITY.get(),
            (be, side) -> be.items(side));
        // Electricity: the furnace's power terminal, per side.
        event.registerBlockEntity(ElectricityCapabilities.NODE, FURNACE_ENTITY.get(),
            (be, side) -> be.powerTerminal(side));
        // Computer bus: the block entity is itself the device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, FURNACE_ENTITY.get(),
            (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Keys are compared by identity, which relies on ResourceKey instances being interned.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        for (Tier tier : FURNACES.tiers()) {
            // A tier listed by tiers() but lacking an item would throw here while the tab is being
            // built.
            if (TierContent.available(tier)) event.accept(FURNACES.item(tier).orElseThrow().get());
        }
    }
}
