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
 * The furnace machine module's content, on the shared framework of
 * {@link com.melnevex.tech.tier.TierFamily}.
 *
 * <p>One {@code TierFamily} registers all ten tiers at once: blocks and items
 * from the {@link FurnaceTier} table, plus the block entity and menu shared by
 * the ten blocks. The device capabilities are registered for the shared block
 * entity type.
 */
@Mod(value = "melnevex_tech")
public final class FactoryContent {
    /** Every block this module registers. */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    /** Every item this module registers. */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    /** Every block entity type this module registers. */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    /** Every menu type this module registers. */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /** The ten electric furnaces. */
    public static final TierFamily<FurnaceTier, ElectricFurnaceBlock> FURNACES = TierFamily
            .builder(Identifier.fromNamespaceAndPath("melnevex_tech", "electric_furnace"), FurnaceTier.TABLE)
            .register(BLOCKS, ITEMS, Tier.T1, Tier.T10, ElectricFurnaceBlock::new, FactoryContent::furnaceProperties)
            .build();

    /**
     * Resolved once at class initialisation; T1 is inside the T1..T10 range registered above, so
     * the Optional is always present here.
     */
    public static final DeferredBlock<ElectricFurnaceBlock> ELECTRIC_FURNACE_1 =
            FURNACES.block(Tier.T1).orElseThrow();
    public static final DeferredItem<? extends BlockItem> ELECTRIC_FURNACE_1_ITEM =
            FURNACES.item(Tier.T1).orElseThrow();

    /**
     * The block array comes from the family, so this one type is valid for all ten furnace blocks;
     * it is read lazily inside the supplier because the blocks do not exist until registration
     * runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ElectricFurnaceBlockEntity>> FURNACE_ENTITY =
            BLOCK_ENTITIES.register("electric_furnace", () ->
                    new BlockEntityType<>(ElectricFurnaceBlockEntity::new, FURNACES.blockArray()));

    /**
     * The extension factory lets the client constructor read the extra data the server writes when
     * the menu is opened.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ElectricFurnaceMenu>> FURNACE_MENU =
            MENUS.register("electric_furnace", () -> IMenuTypeExtension.create(ElectricFurnaceMenu::new));

    /**
     * Wires the registers and this module's listeners into the mod bus.
     *
     * @param bus the mod event bus
     */
    public FactoryContent(IEventBus bus) {
        // Each deferred register must be attached to the mod bus, or its entries are never created
        // and every get() on them fails.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        // Capability registration happens on the mod bus, after the block entity type is
        // registered, so FURNACE_ENTITY.get() is valid inside the listener.
        bus.addListener(FactoryContent::capabilities);
        bus.addListener(FactoryContent::creative);
    }

    /**
     * Properties for every tier: metal, needs the right tool to drop, and
     * glows while lit.
     */
    private static BlockBehaviour.Properties furnaceProperties() {
        // The light function reads LIT unguarded, so every block built with these properties must
        // declare that property.
        return BlockBehaviour.Properties.of()
                .strength(3.5f)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL)
                .lightLevel(state -> state.getValue(AbstractFurnaceBlock.LIT) ? 6 : 0);
    }

    /** The three device capabilities, each for the whole furnace family at once. */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Side-aware: the block entity decides which item handler, if any, each face exposes.
        event.registerBlockEntity(
                Capabilities.Item.BLOCK,
                FURNACE_ENTITY.get(),
                (entity, side) -> entity.items(side));
        // A face the furnace does not power should get no terminal from the block entity.
        event.registerBlockEntity(
                ElectricityCapabilities.NODE,
                FURNACE_ENTITY.get(),
                (entity, side) -> entity.powerTerminal(side));

        // the furnace itself is the device, on every side
        event.registerBlockEntity(
                DeviceCapabilities.DEVICE,
                FURNACE_ENTITY.get(),
                (entity, side) -> (ElectricFurnaceBlockEntity) entity);
    }

    /** The furnace family fills the machines tab, skipping tiers that are not available. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Identity comparison of the tab key; any other tab is left untouched.
        if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) {
            return;
        }
        // Iterates in the family's tier order, so the tab lists the furnaces in that order.
        for (Tier tier : FURNACES.tiers()) {
            if (TierContent.available(tier)) {
                // Every tier the family returns was registered, so the item lookup never throws
                // here.
                event.accept(FURNACES.item(tier).orElseThrow().get());
            }
        }
    }
}
