/*
 * Registers the balance lift content: a family of tiered head blocks with their items, one block
 * entity type shared by every head block, a car item, a car entity and a menu type, all under the
 * melnevex_tech namespace. The constructor binds each deferred register to the mod event bus, adds
 * listeners for the fluid capability and the logistics creative tab, and then passes the bus to
 * the game tests. The registry suppliers run later, during registration, not when the fields are
 * initialised.
 */
package com.melnevex.tech.travel.waterlift;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierFamily;
import com.melnevex.tech.travel.lift.LiftCarItem;
import com.melnevex.tech.travel.lift.LiftKind;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class BalanceContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_tech");

    /**
     * The head family spans Tier.T2 to Tier.T3, using BalanceTier.TABLE for per-tier data, with
     * every head block built by BalanceHeadBlock::new on the same metal properties.
     */
    public static final TierFamily<BalanceTier, BalanceHeadBlock> HEADS = TierFamily.builder(Identifier.fromNamespaceAndPath("melnevex_tech", "balance_head"),
            BalanceTier.TABLE).register(BLOCKS, ITEMS, Tier.T2, Tier.T3, BalanceHeadBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.5F).requiresCorrectToolForDrops().sound(SoundType.METAL)).build();

    /**
     * One block entity type is valid on every head block, and the array is read inside the
     * supplier, so the blocks are only looked up once the registries fire.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BalanceHeadBlockEntity>> HEAD_ENTITY =
            BLOCK_ENTITIES.register("balance_head", () -> new BlockEntityType<>(BalanceHeadBlockEntity::new, HEADS.blockArray()));

    /**
     * The car item is tied to LiftKind.BALANCE at Tier.T2, and the properties hook caps a stack at
     * 2.
     */
    public static final DeferredItem<LiftCarItem> CAR_ITEM = ITEMS.registerItem("balance_car", p -> new LiftCarItem(LiftKind.BALANCE, Tier.T2, p), p -> p.stacksTo(2));

    /**
     * The hitbox is 1.0 wide and 3/16 = 0.1875 high, and an update interval of 1 syncs the car's
     * position to clients every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BalanceCar>> BALANCE_CAR = ENTITIES.registerEntityType(
            "balance_car", BalanceCar::new, MobCategory.MISC,
            b -> b.sized(1.0F, 3 / 16F).clientTrackingRange(10).updateInterval(1));

    public static final DeferredHolder<MenuType<?>, MenuType<BalanceMenu>> MENU = MENUS.register("balance_head", () -> IMenuTypeExtension.create(BalanceMenu::new));

    public BalanceContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        ENTITIES.register(bus);
        bus.addListener(BalanceContent::capabilities);
        bus.addListener(BalanceContent::creative);
        BalanceGameTests.install(bus);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Fluid access is delegated per side to the block entity, so each face can expose a
        // different handler.
        event.registerBlockEntity(Capabilities.Fluid.BLOCK, HEAD_ENTITY.get(), (blockEntity, side) -> blockEntity.fluids(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Resource keys are interned, so the reference comparison is enough to skip every other
        // tab.
        if (event.getTabKey() != CoreCreativeTabs.LOGISTICS.getKey()) return;
        // Heads are added in the family's tier order, and a tier with no item makes orElseThrow
        // fail while the tab is built.
        for (Tier tier : HEADS.tiers()) event.accept(HEADS.item(tier).orElseThrow().get());
        event.accept(CAR_ITEM.get());
    }
}
