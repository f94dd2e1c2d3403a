/*
 * Declares and registers a rubber wood family of blocks and their items through two deferred
 * registers, then hooks them into the game's event bus. The block and item fields are suppliers
 * that resolve only after registration. Some block suppliers read other blocks of the family, so
 * those blocks must already be built. The register method attaches both registers and two
 * listeners. One listener fills a creative tab from items(), and the other adds the sign blocks to
 * the standard sign block entity types.
 */
package com.melnevex.core.nature;

import com.melnevex.core.CoreCreativeTabs;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.HangingSignItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.StandingAndWallBlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * One wood family (planks, stairs, slab, fence, gate, door, trapdoor, standing and hanging signs)
 * registered under the melnevex_core namespace. Call register once during mod construction so the
 * deferred registers and listeners attach before registry events fire.
 */
public final class RubberWood {
    /**
     * Only holds static registrations, so it is never instantiated.
     */
    private RubberWood() {}

    /**
     * SET and TYPE share the id "melnevex_core:rubber"; doors and trapdoors take SET, signs and
     * fence gates take TYPE, so renaming one without the other splits the family.
     */
    public static final BlockSetType SET = BlockSetType.register(new BlockSetType("melnevex_core:rubber"));
    public static final WoodType TYPE = WoodType.register(new WoodType("melnevex_core:rubber", SET));

    /**
     * Both registers only reach the game once register passes them the mod event bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");
    /**
     * Shared by wood() and by the two wall sign suppliers. wall() sets no map color, so those
     * suppliers add it themselves.
     */
    private static final MapColor COLOR = MapColor.SAND;

    /**
     * strength(2.0F, 3.0F) gives hardness 2 and blast resistance 3. The one-argument form used
     * below sets both values to 2.
     */
    public static final DeferredBlock<Block> PLANKS = BLOCKS.registerBlock(
            "rubber_planks", Block::new, () -> wood().strength(2.0F, 3.0F));
    public static final DeferredBlock<RotatedPillarBlock> STRIPPED_LOG = BLOCKS.registerBlock(
            "stripped_rubber_log", RotatedPillarBlock::new, () -> wood().strength(2.0F));
    public static final DeferredBlock<RotatedPillarBlock> WOOD = BLOCKS.registerBlock(
            "rubber_wood", RotatedPillarBlock::new, () -> wood().strength(2.0F));
    public static final DeferredBlock<RotatedPillarBlock> STRIPPED_WOOD = BLOCKS.registerBlock(
            "stripped_rubber_wood", RotatedPillarBlock::new, () -> wood().strength(2.0F));
    /**
     * PLANKS.get() runs inside the factory and the properties supplier, at build time rather than
     * class load, so it relies on planks being built first. ofFullCopy makes stairs and slab
     * inherit every planks property.
     */
    public static final DeferredBlock<StairBlock> STAIRS = BLOCKS.registerBlock(
            "rubber_stairs", p -> new StairBlock(PLANKS.get().defaultBlockState(), p),
            () -> BlockBehaviour.Properties.ofFullCopy(PLANKS.get()));
    public static final DeferredBlock<SlabBlock> SLAB = BLOCKS.registerBlock(
            "rubber_slab", SlabBlock::new, () -> BlockBehaviour.Properties.ofFullCopy(PLANKS.get()));
    public static final DeferredBlock<FenceBlock> FENCE = BLOCKS.registerBlock(
            "rubber_fence", FenceBlock::new, () -> wood().forceSolidOn().strength(2.0F, 3.0F));
    public static final DeferredBlock<FenceGateBlock> FENCE_GATE = BLOCKS.registerBlock(
            "rubber_fence_gate", p -> new FenceGateBlock(TYPE, p), () -> wood().forceSolidOn().strength(2.0F, 3.0F));
    /**
     * noOcclusion keeps the door from hiding faces behind it. PushReaction.DESTROY makes a piston
     * break the door instead of moving it.
     */
    public static final DeferredBlock<DoorBlock> DOOR = BLOCKS.registerBlock(
            "rubber_door", p -> new DoorBlock(SET, p), () -> wood().strength(3.0F).noOcclusion().pushReaction(PushReaction.DESTROY));
    /**
     * Passing neverSpawn to isValidSpawn stops mobs from spawning on top of the trapdoor.
     */
    public static final DeferredBlock<TrapDoorBlock> TRAPDOOR = BLOCKS.registerBlock(
            "rubber_trapdoor", p -> new TrapDoorBlock(SET, p),
            () -> wood().strength(3.0F).noOcclusion().isValidSpawn(RubberWood::neverSpawn));
    /**
     * noCollision lets entities walk through the sign, and forceSolidOn keeps it counted as solid
     * despite that.
     */
    public static final DeferredBlock<StandingSignBlock> SIGN = BLOCKS.registerBlock(
            "rubber_sign", p -> new StandingSignBlock(TYPE, p), () -> wood().forceSolidOn().noCollision().strength(1.0F));
    /**
     * wall(SIGN.get()) makes the wall sign use the standing sign's loot table and name, so either
     * form drops and displays as the same sign.
     */
    public static final DeferredBlock<WallSignBlock> WALL_SIGN = BLOCKS.registerBlock(
            "rubber_wall_sign", p -> new WallSignBlock(TYPE, p),
            () -> wall(SIGN.get()).mapColor(COLOR).forceSolidOn().instrument(NoteBlockInstrument.BASS)
                    .noCollision().strength(1.0F).sound(SoundType.WOOD).ignitedByLava());
    public static final DeferredBlock<CeilingHangingSignBlock> HANGING_SIGN = BLOCKS.registerBlock(
            "rubber_hanging_sign", p -> new CeilingHangingSignBlock(TYPE, p),
            () -> wood().forceSolidOn().noCollision().strength(1.0F).sound(SoundType.HANGING_SIGN));
    public static final DeferredBlock<WallHangingSignBlock> WALL_HANGING_SIGN = BLOCKS.registerBlock(
            "rubber_wall_hanging_sign", p -> new WallHangingSignBlock(TYPE, p),
            () -> wall(HANGING_SIGN.get()).mapColor(COLOR).forceSolidOn().instrument(NoteBlockInstrument.BASS)
                    .noCollision().strength(1.0F).sound(SoundType.HANGING_SIGN).ignitedByLava());

    /**
     * Each simple block item adds a fuel burn time on top of the default item properties. Slabs
     * use the shorter wood slab time, and doors get none.
     */
    public static final DeferredItem<BlockItem> PLANKS_ITEM = ITEMS.registerSimpleBlockItem(
            PLANKS, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> STRIPPED_LOG_ITEM = ITEMS.registerSimpleBlockItem(
            STRIPPED_LOG, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> WOOD_ITEM = ITEMS.registerSimpleBlockItem(
            WOOD, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> STRIPPED_WOOD_ITEM = ITEMS.registerSimpleBlockItem(
            STRIPPED_WOOD, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> STAIRS_ITEM = ITEMS.registerSimpleBlockItem(
            STAIRS, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> SLAB_ITEM = ITEMS.registerSimpleBlockItem(
            SLAB, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_SLABS));
    public static final DeferredItem<BlockItem> FENCE_ITEM = ITEMS.registerSimpleBlockItem(
            FENCE, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    public static final DeferredItem<BlockItem> FENCE_GATE_ITEM = ITEMS.registerSimpleBlockItem(
            FENCE_GATE, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    /**
     * The door uses an explicit registration so it can be a DoubleHighBlockItem, which places the
     * two-block-tall door. useBlockDescriptionPrefix gives the item the block's translated name.
     */
    public static final DeferredItem<BlockItem> DOOR_ITEM = ITEMS.registerItem(
            "rubber_door", p -> new DoubleHighBlockItem(DOOR.get(), p.useBlockDescriptionPrefix()));
    public static final DeferredItem<BlockItem> TRAPDOOR_ITEM = ITEMS.registerSimpleBlockItem(
            TRAPDOOR, p -> p.cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_BLOCKS));
    /**
     * One item places either SIGN or WALL_SIGN depending on the face clicked, and Direction.DOWN
     * is its attachment direction for the standing form. The item stacks to 16 and burns with the
     * large wooden item time.
     */
    public static final DeferredItem<StandingAndWallBlockItem> SIGN_ITEM = ITEMS.registerItem(
            "rubber_sign", p -> new StandingAndWallBlockItem(SIGN.get(), WALL_SIGN.get(),
                    Direction.DOWN, p.useBlockDescriptionPrefix().stacksTo(16)
                            .signText().cookingFuel(ContextIntProviders.COOKING_TIME_WOOD_ITEMS_LARGE)));
    /**
     * Hanging signs follow the same one-item, two-block pattern, with their own burn time.
     */
    public static final DeferredItem<HangingSignItem> HANGING_SIGN_ITEM = ITEMS.registerItem(
            "rubber_hanging_sign", p -> new HangingSignItem(HANGING_SIGN.get(), WALL_HANGING_SIGN.get(),
                    p.useBlockDescriptionPrefix().stacksTo(16).signText()
                            .cookingFuel(ContextIntProviders.COOKING_TIME_HANGING_SIGNS)));

    /**
     * The list order is the order the creative tab shows the items. Only the holders are listed
     * here, so building the list does not touch the registry.
     */
    public static List<DeferredItem<? extends Item>> items() {
        return List.of(
                PLANKS_ITEM, STRIPPED_LOG_ITEM, WOOD_ITEM, STRIPPED_WOOD_ITEM,
                STAIRS_ITEM, SLAB_ITEM, FENCE_ITEM, FENCE_GATE_ITEM,
                DOOR_ITEM, TRAPDOOR_ITEM, SIGN_ITEM, HANGING_SIGN_ITEM);
    }

    /**
     * Ignores every argument and returns false, so no entity type may spawn on the block.
     */
    private static boolean neverSpawn(BlockState s, BlockGetter g, BlockPos p, EntityType<?> t) {return false;}

    /**
     * Returns a fresh Properties object on each call, so a chain of settings in one supplier never
     * affects another block.
     */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.of().mapColor(COLOR).instrument(NoteBlockInstrument.BASS).sound(SoundType.WOOD).ignitedByLava();
    }

    /**
     * Starts from blank properties and copies only the loot table and description id of the given
     * standing block. That block must already be built, which is why callers pass SIGN.get() or
     * HANGING_SIGN.get() from inside a supplier.
     */
    private static BlockBehaviour.Properties wall(Block standing) {
        return BlockBehaviour.Properties.of()
                .overrideLootTable(standing.getLootTable())
                .overrideDescription(standing.getDescriptionId());
    }

    /**
     * Must run once, early enough that the registers and listeners are on the bus before its
     * registry and setup events fire. Calling it twice would attach the same registers a second
     * time.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        bus.addListener(RubberWood::creative);
        bus.addListener(RubberWood::signs);
    }

    /**
     * Compares tab keys by reference and ignores every tab except the BLOCKS one. Calling
     * item.get() here relies on the items already being registered when the tabs are built.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.BLOCKS.getKey()) items().forEach(item -> event.accept(item.get()));
    }

    /**
     * Adds both sign pairs to the existing sign and hanging sign block entity types. Without this,
     * the placed blocks would not be accepted by those types and would have no block entity to
     * hold sign text.
     */
    private static void signs(BlockEntityTypeAddBlocksEvent event) {
        event.modify(BlockEntityTypes.SIGN, SIGN.get(), WALL_SIGN.get());
        event.modify(BlockEntityTypes.HANGING_SIGN, HANGING_SIGN.get(), WALL_HANGING_SIGN.get());
    }
}
