/*
 * Registers this mod's blocks, items, canary-cage block entity type, a float data component and
 * sounds through deferred registers, all under the melnevex_environment namespace. The constructor
 * attaches those registers to the mod event bus, installs the mine-air field into core and
 * subscribes hazard and damage handlers on the game bus. Item and block-entity factories call
 * block holders' get() only inside their suppliers, so they resolve after blocks exist. items() is
 * the single list that drives creative-tab contents.
 */
package com.melnevex.environment.hazard;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.MineAir;
import com.melnevex.environment.hazard.air.MineAirField;
import com.melnevex.environment.hazard.canary.CanaryCageBlock;
import com.melnevex.environment.hazard.canary.CanaryCageBlockEntity;
import com.melnevex.environment.hazard.canary.CanaryCageItem;
import com.melnevex.environment.hazard.ground.GeophoneItem;
import com.melnevex.environment.hazard.ground.SupportBlock;
import com.melnevex.environment.hazard.lamp.DavyLampBlock;
import com.melnevex.environment.hazard.lamp.DavyLampItem;
import com.melnevex.environment.hazard.water.ProbeDrillItem;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mining hazards, surveying and ground support, riding the {@code core} environment stack.
 */
@Mod("melnevex_environment")
public final class MineHazards {

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_environment");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_environment");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_environment");
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "melnevex_environment");
    private static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "melnevex_environment");

    /**
     * Brightness is read per state from the FLAME property's light(), so changing the flame state
     * changes the light without separate blocks; PushReaction.DESTROY makes pistons break the lamp
     * rather than move it.
     */
    public static final DeferredBlock<DavyLampBlock> DAVY_LAMP = BLOCKS.registerBlock("davy_lamp", DavyLampBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).forceSolidOn()
                    .strength(2.0F).sound(SoundType.LANTERN)
                    .lightLevel(state -> state.getValue(DavyLampBlock.FLAME).light())
                    .noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * DAVY_LAMP.get() sits inside the factory lambda because the block holder only resolves once
     * blocks are registered; evaluating it at class load would fail.
     */
    public static final DeferredItem<DavyLampItem> DAVY_LAMP_ITEM =
            ITEMS.registerItem("davy_lamp", p -> new DavyLampItem(DAVY_LAMP.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix().stacksTo(16));

    public static final DeferredBlock<CanaryCageBlock> CANARY_CAGE = BLOCKS.registerBlock("canary_cage",
            CanaryCageBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).forceSolidOn()
                    .strength(1.0F).sound(SoundType.CHAIN).noOcclusion().pushReaction(PushReaction.DESTROY));

    /**
     * Unlike the lamp, which stacks to 16, a cage item never stacks.
     */
    public static final DeferredItem<CanaryCageItem> CANARY_CAGE_ITEM =
            ITEMS.registerItem("canary_cage", p -> new CanaryCageItem(CANARY_CAGE.get(), p),
                    () -> new Item.Properties().useBlockDescriptionPrefix().stacksTo(1));

    public static final DeferredItem<GeophoneItem> GEOPHONE =
            ITEMS.registerItem("geophone", GeophoneItem::new, () -> new Item.Properties().stacksTo(1));

    /**
     * Giving the drill 96 uses of durability also limits it to one per stack, as Item.Properties
     * does for damageable items.
     */
    public static final DeferredItem<ProbeDrillItem> PROBE_DRILL =
            ITEMS.registerItem("probe_drill", ProbeDrillItem::new, () -> new Item.Properties().durability(96));

    // Ground-support blocks.
    public static final DeferredBlock<SupportBlock> TIMBER_PROP = BLOCKS.registerBlock("timber_prop",
            p -> new SupportBlock(SupportBlock.Kind.TIMBER_PROP, p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD)
                    .ignitedByLava().noOcclusion());
    /**
     * The block item takes the block's own id, so timber_prop names both.
     */
    public static final DeferredItem<BlockItem> TIMBER_PROP_ITEM = ITEMS.registerSimpleBlockItem(TIMBER_PROP);

    public static final DeferredBlock<SupportBlock> STEEL_SET = BLOCKS.registerBlock("steel_set",
            p -> new SupportBlock(SupportBlock.Kind.STEEL_SET, p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion());
    public static final DeferredItem<BlockItem> STEEL_SET_ITEM = ITEMS.registerSimpleBlockItem(STEEL_SET);

    /**
     * noCollision lets entities pass through the bolt, and pistons destroy it instead of pushing
     * it.
     */
    public static final DeferredBlock<SupportBlock> ROOF_BOLT = BLOCKS.registerBlock("roof_bolt",
            p -> new SupportBlock(SupportBlock.Kind.ROOF_BOLT, p),
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(3.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.METAL).noOcclusion().noCollision()
                    .pushReaction(PushReaction.DESTROY));
    public static final DeferredItem<BlockItem> ROOF_BOLT_ITEM = ITEMS.registerSimpleBlockItem(ROOF_BOLT);

    /**
     * Grout needs no behaviour of its own, so it is a plain Block built from properties alone.
     */
    public static final DeferredBlock<Block> GROUT = BLOCKS.registerSimpleBlock("grout",
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.8F)
                    .requiresCorrectToolForDrops().sound(SoundType.STONE));
    public static final DeferredItem<BlockItem> GROUT_ITEM = ITEMS.registerSimpleBlockItem(GROUT);

    /**
     * The type lists only the canary cage as a valid block, and CANARY_CAGE.get() is again
     * deferred inside the supplier.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CanaryCageBlockEntity>> CANARY_CAGE_ENTITY =
            BLOCK_ENTITIES.register("canary_cage", () -> new BlockEntityType<>(CanaryCageBlockEntity::new, CANARY_CAGE.get()));

    /**
     * persistent saves the float with the item, and networkSynchronized sends it to clients;
     * dropping either would lose the value on save or on the client.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Float>> CANARY =
            COMPONENTS.registerComponentType("canary",
                    b -> b.persistent(Codec.FLOAT).networkSynchronized(ByteBufCodecs.FLOAT));

    // Sounds. The mine's own (gas, rock) and the canary's song.
    public static final Supplier<SoundEvent> GAS_OUTBURST = sound("mine.gas_outburst");
    public static final Supplier<SoundEvent> ROCK_CREAK = sound("mine.rock_creak");
    public static final Supplier<SoundEvent> ROCK_TICK = sound("mine.rock_tick");
    public static final Supplier<SoundEvent> ROCK_BURST = sound("mine.rock_burst");
    /**
     * Every sound goes through sound(), so its registry name and event id share the path under
     * this namespace.
     */
    public static final Supplier<SoundEvent> CANARY_SONG = sound("mine.canary_song");

    /**
     * FML passes the mod bus in; everything here runs once at mod construction, before registry
     * events fire.
     */
    public MineHazards(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        SOUNDS.register(modBus);
        // BuildCreativeModeTabContentsEvent is a mod-bus event, so this listener goes on modBus,
        // while the hazard handlers below go on the game bus.
        modBus.addListener(MineHazards::creativeTabs);

        // Hand core the mine-air field.
        MineAir.install(MineAirField.INSTANCE);

        // Each method reference's parameter type selects which game event it receives.
        NeoForge.EVENT_BUS.addListener(HazardEvents::onBreak);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onPlace);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onRightClick);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onExplosionStart);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onExplosionDone);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onLevelTick);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onUnload);
        NeoForge.EVENT_BUS.addListener(HazardEvents::onServerStopped);
        NeoForge.EVENT_BUS.addListener(MineDamage::cap);

        // Game tests are hooked through the mod bus as well.
        HazardGameTests.install(modBus);
    }

    /** The items of this mod, in creative-tab order. */
    public static List<DeferredItem<? extends Item>> items() {
        // List.of gives a fixed list whose order is the order items appear in the tab; an item
        // missing here is registered but never shown in either tab.
        return List.of(DAVY_LAMP_ITEM, CANARY_CAGE_ITEM, GEOPHONE, PROBE_DRILL,
                TIMBER_PROP_ITEM, STEEL_SET_ITEM, ROOF_BOLT_ITEM, GROUT_ITEM);
    }

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The same items go into both the vanilla tools tab and core's TOOLS tab; keys are
        // compared by identity, which holds because resource keys are interned.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
                || event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) {
            for (var item : items()) {
                // get() is safe here because tabs are built only after registration has finished.
                event.accept(item.get());
            }
        }
    }

    private static Supplier<SoundEvent> sound(String path) {
        // A variable-range event's audible distance grows with the volume it is played at; its id
        // matches the registry path.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(id(path)));
    }

    static Identifier id(String path) {
        // Every id built here shares the mod's namespace, keeping sound ids aligned with their
        // registry entries.
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }
}
