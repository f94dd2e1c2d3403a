/*
 * Registers the Reality branch under the mod id melnevex_tech through five deferred registers: the
 * machine, gateway and frame blocks with their block items, one world-core item per tier, a block
 * entity type and a menu type per machine, and two integer gamerules. The static fields only queue
 * suppliers. The constructor attaches each register to the mod bus so the entries are created
 * during registration, then adds listeners that attach capabilities and fill the Reality creative
 * tab. The block entity suppliers call get() on the deferred blocks, so they can only run once
 * those blocks exist.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.material.PushReaction;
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
 * The Reality branch: the machines, the gateway and its frame, the world cores and the world-limit
 * gamerules, with their block entities, menus, capability registrations and creative-tab entries.
 */
@Mod("melnevex_tech")
public final class RealityContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");
    /**
     * Gamerules go through a register like every other entry, so they get namespaced ids such as
     * melnevex_tech:creator_world_limit.
     */
    public static final DeferredRegister<GameRule<?>> GAME_RULES =
            DeferredRegister.create(Registries.GAME_RULE, "melnevex_tech");

    /**
     * Ceilings on how many worlds may be made, adjustable per server as integer gamerules
     * between 0 and 4096.
     */
    public static final GameRule<Integer> CREATOR_WORLD_LIMIT = limit(8);
    public static final GameRule<Integer> MADE_WORLD_LIMIT = limit(32);
    /**
     * The rule objects are built eagerly as static fields, and each supplier returns that same
     * instance, so other code can read CREATOR_WORLD_LIMIT directly without resolving the holder.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> CREATOR_WORLD_LIMIT_RULE =
            GAME_RULES.register("creator_world_limit", () -> CREATOR_WORLD_LIMIT);
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> MADE_WORLD_LIMIT_RULE =
            GAME_RULES.register("made_world_limit", () -> MADE_WORLD_LIMIT);

    /**
     * Each rule gets the same 0 to 4096 bound twice: the command argument rejects out-of-range
     * values typed into /gamerule, and the codec rejects them when saved values are decoded. Only
     * the default differs, for example limit(8) starts at 8.
     */
    private static GameRule<Integer> limit(int defaultValue) {
        return new GameRule<>(GameRuleCategory.MISC, GameRuleType.INT, IntegerArgumentType.integer(0, 4096),
                GameRuleTypeVisitor::visitInteger, Codec.intRange(0, 4096), v -> v, defaultValue,
                FeatureFlagSet.of());
    }

    /**
     * Returns a fresh builder on every call, so each machine can add its own lightLevel without
     * affecting the others. All of them share hardness 4, blast resistance 8, metal sounds, and no
     * drops unless broken with the correct tool.
     */
    private static BlockBehaviour.Properties machine() {
        return BlockBehaviour.Properties.of()
                .strength(4.0F, 8.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    /** The machines glow brighter while lit. */
    public static final DeferredBlock<RealityMachineBlock> MATTER_PRINTER =
            BLOCKS.registerBlock("matter_printer", p -> new RealityMachineBlock(RealityMachineBlock.Kind.PRINTER, p),
                    () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 9 : 2));
    /**
     * The block item takes the block's id, and rarity only changes the name colour: the printer
     * and projector are uncommon, while the creator and gateway are rare.
     */
    public static final DeferredItem<BlockItem> MATTER_PRINTER_ITEM =
            ITEMS.registerSimpleBlockItem(MATTER_PRINTER, p -> p.rarity(Rarity.UNCOMMON));

    /**
     * The light function reads the furnace LIT property, which these blocks carry because
     * RealityMachineBlock extends AbstractFurnaceBlock. The projector gives light 11 when lit and
     * 2 otherwise.
     */
    public static final DeferredBlock<RealityMachineBlock> ZONE_PROJECTOR =
            BLOCKS.registerBlock("zone_projector", p -> new RealityMachineBlock(RealityMachineBlock.Kind.ZONE, p),
                    () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 11 : 2));
    public static final DeferredItem<BlockItem> ZONE_PROJECTOR_ITEM =
            ITEMS.registerSimpleBlockItem(ZONE_PROJECTOR, p -> p.rarity(Rarity.UNCOMMON));

    public static final DeferredBlock<RealityMachineBlock> DIMENSION_CREATOR =
            BLOCKS.registerBlock("dimension_creator", p -> new RealityMachineBlock(RealityMachineBlock.Kind.CREATOR, p),
                    () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 12 : 3));
    public static final DeferredItem<BlockItem> DIMENSION_CREATOR_ITEM =
            ITEMS.registerSimpleBlockItem(DIMENSION_CREATOR, p -> p.rarity(Rarity.RARE));

    public static final DeferredBlock<GatewayBlock> GATEWAY =
            BLOCKS.registerBlock("gateway", GatewayBlock::new,
                    () -> machine().lightLevel(s -> s.getValue(AbstractFurnaceBlock.LIT) ? 13 : 3));
    public static final DeferredItem<BlockItem> GATEWAY_ITEM =
            ITEMS.registerSimpleBlockItem(GATEWAY, p -> p.rarity(Rarity.RARE));
    /**
     * The frame has a constant light of 2, drops nothing because it has no loot table, and cannot
     * be moved by pistons. No block item is registered for it here, and it is not added to the
     * creative tab.
     */
    public static final DeferredBlock<GatewayFrameBlock> GATEWAY_FRAME =
            BLOCKS.registerBlock("gateway_frame", GatewayFrameBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .strength(4.0F, 12.0F)
                            .sound(SoundType.METAL)
                            .noLootTable()
                            .pushReaction(PushReaction.BLOCK)
                            .lightLevel(s -> 2));

    /** One item per world core tier. */
    public static final List<DeferredItem<WorldCoreItem>> WORLD_CORES =
            Arrays.stream(WorldCoreItem.Tier.values())
                    .map(tier -> ITEMS.registerItem(tier.itemId(), p -> new WorldCoreItem(p, tier),
                                    () -> new Item.Properties().stacksTo(1)
                                            .rarity(tier.ordinal() >= 3 ? Rarity.EPIC
                                                    : tier.ordinal() >= 1 ? Rarity.RARE : Rarity.UNCOMMON)))
                    .toList();

    /**
     * Each type accepts exactly one block, so, for example, a projector entity can never be
     * attached to the printer block. getTicker in RealityMachineBlock relies on this pairing.
     */
    @SuppressWarnings("DataFlowIssue")
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MatterPrinterBlockEntity>> PRINTER_ENTITY =
            BLOCK_ENTITIES.register("matter_printer", () -> new BlockEntityType<>(
                    MatterPrinterBlockEntity::new, MATTER_PRINTER.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ZoneProjectorBlockEntity>> ZONE_ENTITY =
            BLOCK_ENTITIES.register("zone_projector", () -> new BlockEntityType<>(
                    ZoneProjectorBlockEntity::new, ZONE_PROJECTOR.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GatewayBlockEntity>> GATEWAY_ENTITY =
            BLOCK_ENTITIES.register("gateway", () -> new BlockEntityType<>(
                    GatewayBlockEntity::new, GATEWAY.get()));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DimensionCreatorBlockEntity>> CREATOR_ENTITY =
            BLOCK_ENTITIES.register("dimension_creator", () -> new BlockEntityType<>(
                    DimensionCreatorBlockEntity::new, DIMENSION_CREATOR.get()));

    /**
     * IMenuTypeExtension.create hands each menu factory the extra buffer. openContainer in
     * RealityMachineBlock fills that buffer by opening the menu with the block position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MatterPrinterMenu>> PRINTER_MENU =
            MENUS.register("matter_printer", () -> IMenuTypeExtension.create(MatterPrinterMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<ZoneProjectorMenu>> ZONE_MENU =
            MENUS.register("zone_projector", () -> IMenuTypeExtension.create(ZoneProjectorMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<GatewayMenu>> GATEWAY_MENU =
            MENUS.register("gateway", () -> IMenuTypeExtension.create(GatewayMenu::new));
    public static final DeferredHolder<MenuType<?>, MenuType<DimensionCreatorMenu>> CREATOR_MENU =
            MENUS.register("dimension_creator", () -> IMenuTypeExtension.create(DimensionCreatorMenu::new));

    /**
     * The static fields have already queued their entries by the time this runs, so attaching the
     * registers here is what makes them take effect. The registers must be attached before the bus
     * fires its registration events, or none of the entries would exist.
     */
    public RealityContent(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        MENUS.register(modBus);
        GAME_RULES.register(modBus);

        modBus.addListener(RealityContent::capabilities);
        modBus.addListener(RealityContent::creative);
        // Hooks the zone spawn rules onto the game event bus.
        ZoneRules.register();
    }

    /**
     * Only the printer registers an item capability. All four machines register an electricity
     * node, asked for per side, and also register themselves as a computer-bus device for every
     * side, including null. Each lambda receives the typed block entity, so the item and power
     * calls need no cast.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, PRINTER_ENTITY.get(),
                (be, side) -> be.items(side));
        event.registerBlockEntity(ElectricityCapabilities.NODE, PRINTER_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        // Each machine is exposed to the computer bus as a device.
        event.registerBlockEntity(DeviceCapabilities.DEVICE, PRINTER_ENTITY.get(),
                (be, side) -> be);

        event.registerBlockEntity(ElectricityCapabilities.NODE, ZONE_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, ZONE_ENTITY.get(),
                (be, side) -> be);

        event.registerBlockEntity(ElectricityCapabilities.NODE, CREATOR_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, CREATOR_ENTITY.get(),
                (be, side) -> be);

        event.registerBlockEntity(ElectricityCapabilities.NODE, GATEWAY_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
        event.registerBlockEntity(DeviceCapabilities.DEVICE, GATEWAY_ENTITY.get(),
                (be, side) -> be);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every tab's build event arrives here, so any tab other than Reality is skipped. The
        // comparison is by reference, which works because ResourceKey instances are interned.
        if (event.getTabKey() != CoreCreativeTabs.REALITY.getKey()) {
            return;
        }
        event.accept(MATTER_PRINTER_ITEM);
        event.accept(ZONE_PROJECTOR_ITEM);
        event.accept(DIMENSION_CREATOR_ITEM);
        event.accept(GATEWAY_ITEM);
        // Items appear in insertion order: the four machines, then the cores in Tier order. The
        // cast picks which accept overload the method reference binds to for each DeferredItem.
        WORLD_CORES.forEach(((CreativeModeTab.Output) event)::accept);
    }
}
