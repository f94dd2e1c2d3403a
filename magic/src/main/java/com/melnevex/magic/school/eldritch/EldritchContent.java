/*
 * Declares the Eldritch school's registry entries (two items, a block with its item, and a boolean
 * game rule) and wires them onto the mod event bus. Blocks and items are built lazily by deferred
 * registers, so register must run on the mod bus before the registration events fire. Its other
 * listeners then file the game rule, attach the stone to the shared practice block entity, and
 * fill the magic creative tab.
 */
package com.melnevex.magic.school.eldritch;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/// Blocks, items and the game rule of the Eldritch school.
public final class EldritchContent {

    /**
     * Both registers use the melnevex_magic namespace, so each entry's id is melnevex_magic plus
     * its given name.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");

    public static final DeferredItem<InsightShardItem> INSIGHT_SHARD = ITEMS.registerItem(
            "insight_shard", InsightShardItem::new,
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /// What a dispelled figment leaves behind.
    public static final DeferredItem<Item> FIGMENT_DUST =
            ITEMS.registerSimpleItem("figment_dust");

    /**
     * Light follows the state's PracticeBlock.LIT value: 3 when lit, 0 otherwise. A resistance of
     * 1200 against a hardness of 5 makes it hard to blast but ordinary to mine, and it drops only
     * when mined with the correct tool.
     */
    public static final DeferredBlock<ListeningStoneBlock> LISTENING_STONE = BLOCKS.registerBlock(
            "listening_stone", ListeningStoneBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(5.0f, 1200.0f)
                    .sound(SoundType.AMETHYST)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 3 : 0));

    /**
     * The block item takes the block's own name, listening_stone.
     */
    public static final DeferredItem<BlockItem> LISTENING_STONE_ITEM =
            ITEMS.registerSimpleBlockItem(LISTENING_STONE);

    /// Whether a fraying mind sows figments at all.
    public static final GameRule<Boolean> MIND_FIGMENTS = new GameRule<>(
            GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
            GameRuleTypeVisitor::visitBoolean, Codec.BOOL, b -> b ? 1 : 0,
            true, FeatureFlagSet.of());

    /**
     * The deferred registers only create their entries once they are attached to the mod bus here.
     */
    static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(EldritchContent::creative);
        modBus.addListener(EldritchContent::practiceEntity);
        modBus.addListener(EldritchContent::gameRules);
    }

    /// Whether the mind-figments rule is on in this level.
    public static boolean figments(ServerLevel level) {
        // The value comes from this level's rules; it is true unless changed, since true is the
        // default given to the rule.
        return level.getGameRules().get(MIND_FIGMENTS);
    }

    private static void gameRules(RegisterEvent event) {
        // The supplier returns the existing static rule rather than building a new one, so the
        // registered rule is the same object that figments() queries.
        event.register(Registries.GAME_RULE,
                Identifier.fromNamespaceAndPath("melnevex_magic", "mind_figments"),
                () -> MIND_FIGMENTS);
    }

    /// The listening stone shares the practice block entity.
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the stone to the practice block entity type's valid blocks, so that type can be
        // attached to it.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), LISTENING_STONE.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Every other tab is left untouched; the three entries are added to this one in the order
        // below.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(LISTENING_STONE_ITEM.get());
        event.accept(INSIGHT_SHARD.get());
        event.accept(FIGMENT_DUST.get());
    }

    private EldritchContent() {}
}
