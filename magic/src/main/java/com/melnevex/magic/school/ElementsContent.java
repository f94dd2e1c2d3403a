/*
 * Registers the four elemental reagents, their practice blocks and block items, and one practice
 * block entity type through three deferred registers, then maps any School to its practice block
 * and reagent. register(modBus) attaches the registers to the mod bus and adds a creative-tab
 * listener. The block entity supplier also reads blocks from other school content classes with
 * get(), so their entries must be bound by the time it runs. The tab listener walks SCHOOLS, asks
 * practice and reagent for each, and adds each non-null result to the magic tab.
 */
package com.melnevex.magic.school;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.air.WeathervaneBlock;
import com.melnevex.magic.school.earth.StandingStoneBlock;
import com.melnevex.magic.school.eldritch.EldritchContent;
import com.melnevex.magic.school.electric.ElectricContent;
import com.melnevex.magic.school.fire.HearthBlock;
import com.melnevex.magic.school.mind.MindContent;
import com.melnevex.magic.school.necromancy.NecroContent;
import com.melnevex.magic.school.oneiromancy.OneiroContent;
import com.melnevex.magic.school.pestilence.PestilenceContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;
import com.melnevex.magic.school.space.SpaceContent;
import com.melnevex.magic.school.time.TimeContent;
import com.melnevex.magic.school.voids.VoidContent;
import com.melnevex.magic.school.water.RainBasinBlock;
import com.melnevex.magic.school.witchery.WitcheryContent;
import com.melnevex.magic.school.xenomancy.XenoContent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Registry wiring for the four elemental schools: their reagents, their
 * practice blocks, and the shared practice block entity type. Also maps every
 * school to its practice block and reagent.
 */
public final class ElementsContent {

    /**
     * All three registers use the "melnevex_magic" namespace. The entries declared below are only
     * queued here; they become live objects once register(modBus) has attached each register to
     * the bus and the registry events have fired.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    /**
     * Unlike blocks and items, block entity types have no specialised register, so this one is
     * created directly against the block entity type registry key.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_magic");

    /** Earth reagent. */
    public static final DeferredItem<Item> DEEP_GRIT =
            ITEMS.registerSimpleItem("deep_grit");

    /** Water reagent. */
    public static final DeferredItem<Item> SPRING_SALT =
            ITEMS.registerSimpleItem("spring_salt");

    /** Fire reagent. */
    public static final DeferredItem<Item> EMBER = ITEMS.registerSimpleItem(
            "ember", () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** Air reagent. */
    public static final DeferredItem<Item> STILL_FEATHER =
            ITEMS.registerSimpleItem("still_feather");

    /** Earth's practice block. */
    public static final DeferredBlock<StandingStoneBlock> STANDING_STONE =
            BLOCKS.registerBlock(
                    "standing_stone",
                    StandingStoneBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(2.0F, 6.0F)
                            .sound(SoundType.STONE)
                            // Glows faintly while lit.
                            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 4 : 0));

    /** Water's practice block. */
    public static final DeferredBlock<RainBasinBlock> RAIN_BASIN =
            BLOCKS.registerBlock(
                    "rain_basin",
                    RainBasinBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(2.0F, 6.0F)
                            .sound(SoundType.STONE));

    /** Fire's practice block. */
    public static final DeferredBlock<HearthBlock> HEARTH =
            BLOCKS.registerBlock(
                    "hearth",
                    HearthBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.STONE)
                            .strength(2.0F, 6.0F)
                            .sound(SoundType.STONE)
                            .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 13 : 0));

    /** Air's practice block. */
    public static final DeferredBlock<WeathervaneBlock> WEATHERVANE =
            BLOCKS.registerBlock(
                    "weathervane",
                    WeathervaneBlock::new,
                    () -> BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_ORANGE)
                            .strength(1.5F)
                            .sound(SoundType.COPPER)
                            .noOcclusion());

    /**
     * Each block item takes its block's holder, so these fields must stay below the blocks they
     * use. Static fields initialise in declaration order, and the block holders must already be
     * assigned when these lines run.
     */
    public static final DeferredItem<BlockItem> STANDING_STONE_ITEM =
            ITEMS.registerSimpleBlockItem(STANDING_STONE);
    public static final DeferredItem<BlockItem> RAIN_BASIN_ITEM =
            ITEMS.registerSimpleBlockItem(RAIN_BASIN);
    public static final DeferredItem<BlockItem> HEARTH_ITEM =
            ITEMS.registerSimpleBlockItem(HEARTH);
    public static final DeferredItem<BlockItem> WEATHERVANE_ITEM =
            ITEMS.registerSimpleBlockItem(WEATHERVANE);

    /** Block entity shared by practice blocks, including some from other schools. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PracticeBlockEntity>> PRACTICE_ENTITY =
            BLOCK_ENTITIES.register("practice", () -> new BlockEntityType<>(
                    PracticeBlockEntity::new,
                    STANDING_STONE.get(), RAIN_BASIN.get(), HEARTH.get(), WEATHERVANE.get(),
                    SpaceContent.ANCHOR_STONE.get(),
                    TimeContent.HOURGLASS.get(),
                    VoidContent.VOID_WELL.get(),
                    ElectricContent.STORM_JAR.get()));

    /**
     * The schools whose practice blocks and reagents this class adds to the
     * creative tab.
     */
    public static final List<School> SCHOOLS = List.of(
            School.EARTH, School.WATER, School.FIRE, School.AIR);

    /**
     * The practice block of a school, or null if the school has none.
     */
    public static @Nullable DeferredBlock<? extends PracticeBlock> practice(School school) {
        // Returns the deferred holder rather than the block, so a caller can ask before
        // registration has finished and resolve it later. MIND has no case here and falls to
        // default, so practice(MIND) is null even though reagent(MIND) is not.
        return switch (school) {
            case EARTH -> STANDING_STONE;
            case WATER -> RAIN_BASIN;
            case FIRE -> HEARTH;
            case AIR -> WEATHERVANE;
            case SPACE -> SpaceContent.ANCHOR_STONE;
            case TIME -> TimeContent.HOURGLASS;
            case VOID -> VoidContent.VOID_WELL;
            case ELECTRIC -> ElectricContent.STORM_JAR;
            case PESTILENCE -> PestilenceContent.CULTURE_JAR;
            case ONEIROMANCY -> OneiroContent.SLEEP_LOOM;
            case NECROMANCY -> NecroContent.OSSUARY;
            case XENOMANCY -> XenoContent.BINDING_CIRCLE;
            case WITCHERY -> WitcheryContent.DRYING_RACK;
            case ELDRITCH -> EldritchContent.LISTENING_STONE;
            default -> null;
        };
    }

    /**
     * The reagent of a school, or null if the school has none.
     */
    public static @Nullable Item reagent(School school) {
        // Each case calls get(), so unlike practice this must only be called after registration
        // has bound the items. The case lists also differ: MIND maps to its heartstring here, but
        // it has no practice block.
        return switch (school) {
            case EARTH -> DEEP_GRIT.get();
            case WATER -> SPRING_SALT.get();
            case FIRE -> EMBER.get();
            case AIR -> STILL_FEATHER.get();
            case SPACE -> SpaceContent.ANCHOR_CHIP.get();
            case TIME -> TimeContent.HOURGLASS_SAND.get();
            case VOID -> VoidContent.NULL_ASH.get();
            case ELECTRIC -> ElectricContent.CHARGED_JAR.get();
            case PESTILENCE -> PestilenceContent.CULTURE.get();
            case ONEIROMANCY -> OneiroContent.DREAM_THREAD.get();
            case NECROMANCY -> NecroContent.GRAVE_DUST.get();
            case XENOMANCY -> XenoContent.PACT_SEAL.get();
            case WITCHERY -> WitcheryContent.DRIED_HERBS.get();
            case ELDRITCH -> EldritchContent.INSIGHT_SHARD.get();
            case MIND -> MindContent.HEARTSTRING.get();
            default -> null;
        };
    }

    /**
     * Each register attaches to the mod bus so that its queued entries are created when the
     * registry events fire. The creative listener goes on the same bus.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        modBus.addListener(ElementsContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The build event fires once per tab, and every tab other than the magic tab is left
        // untouched.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) {
            return;
        }
        // SCHOOLS holds only the four elements, so this adds eight entries in order: standing
        // stone, deep grit, rain basin, spring salt, hearth, ember, weathervane, still feather.
        // Practice blocks of other schools that practice() knows about are not added here.
        for (School school : SCHOOLS) {
            var practice = practice(school);
            // For the four current schools both lookups return values. These checks only matter if
            // SCHOOLS gains a school that lacks a block or a reagent.
            if (practice != null) {
                event.accept(practice.get().asItem());
            }
            Item reagent = reagent(school);
            if (reagent != null) {
                event.accept(reagent);
            }
        }
    }

    /**
     * Only static members, so no instances are made.
     */
    private ElementsContent() {
    }
}
