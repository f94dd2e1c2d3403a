/*
 * Registers the dream thread item and the sleep loom block with its block item under the
 * melnevex_magic namespace; once register is given the mod event bus, it also lists both in the
 * magic creative tab and lets the shared practice block entity type accept the loom.
 */
package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.magic.school.ElementsContent;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Oneiromancy content: the dream thread and the sleep loom, hosted by the shared practice block entity. */
public final class OneiroContent {

    private OneiroContent() { }

    /**
     * Both registers must be attached to the mod bus by register before registration runs, or the
     * deferred holders below never get a value to return.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");

    public static final DeferredItem<Item> DREAM_THREAD =
            ITEMS.registerSimpleItem("dream_thread", () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** Glows faintly while lit. */
    public static final DeferredBlock<SleepLoomBlock> SLEEP_LOOM = BLOCKS.registerBlock("sleep_loom",
            SleepLoomBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL).strength(0.8f).sound(SoundType.WOOL)
                    .noCollision().noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)
                    .lightLevel(s -> s.getValue(SleepLoomBlock.LIT) ? 3 : 0));
    /**
     * The block item takes the loom's registry name, so placing it puts down the loom block.
     */
    public static final DeferredItem<BlockItem> SLEEP_LOOM_ITEM = ITEMS.registerSimpleBlockItem(SLEEP_LOOM);

    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // Both events are posted on the mod bus, so the listeners go on the same bus as the
        // registers.
        modBus.addListener(OneiroContent::creative);
        modBus.addListener(OneiroContent::practiceEntity);
    }

    /** Lets the shared practice block entity live in the sleep loom as well. */
    private static void practiceEntity(BlockEntityTypeAddBlocksEvent event) {
        // Adds the loom to the blocks the practice entity type is valid for, so the loom can host
        // that block entity.
        event.modify(ElementsContent.PRACTICE_ENTITY.get(), SLEEP_LOOM.get());
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Each tab's contents event reaches this listener, so only the magic tab receives the loom
        // and then the thread.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(SLEEP_LOOM_ITEM.get());
        event.accept(DREAM_THREAD.get());
    }
}
