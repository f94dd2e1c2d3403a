/*
 * Builds each core metal's blocks and items on two shared deferred registers and records the
 * finished metal. A metal starts empty. The block and item helpers each register one form under an
 * id derived from the metal name, and attach the result to the metal. The metal goes into the
 * shared list only at the end of smelted. Every metal registers its forms before register attaches
 * the registers to the mod bus.
 */
package com.melnevex.core.material;

import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The registry of core metals: their blocks and items, in the order they were made. */
public final class Metals {
    /**
     * Both registers are public and use the melnevex_core namespace, so form ids must not clash
     * with any other register in that namespace.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_core");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_core");

    /**
     * Only smelted appends here, so every entry is a metal whose forms have all been attached, in
     * call order.
     */
    private static final List<Metal> ALL = new ArrayList<>();

    private Metals() {
    }

    /** Attaches the metal registers to the mod bus. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
    }

    /** Every metal, in the order made. */
    public static List<Metal> all() {
        // This is a read-only view over the live list, so metals made later still show up in a
        // view taken earlier.
        return Collections.unmodifiableList(ALL);
    }

    /**
     * A metal dug from the ground: stone and deepslate ores, raw metal and its block, and the smelted
     * forms. {@code rawColor} colours the raw block on maps, {@code metalColor} the metal block.
     */
    public static Metal mined(String name, Tier tier, MapColor rawColor, MapColor metalColor) {
        Metal metal = new Metal(name, tier);
        // The ore forms and the raw forms are attached first, and smelted runs last. A mined metal
        // therefore reaches the list only once all seven of its forms are attached.
        block(metal, Metal.Form.ORE, p -> p.mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F));
        block(metal, Metal.Form.DEEPSLATE_ORE, p -> p.mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops()
                .strength(4.5F, 3.0F).sound(SoundType.DEEPSLATE));
        block(metal, Metal.Form.RAW_BLOCK, p -> p.mapColor(rawColor).requiresCorrectToolForDrops().strength(5.0F, 6.0F));
        item(metal, Metal.Form.RAW);
        return smelted(metal, metalColor);
    }

    /** A metal made by mixing others: ingot, nugget and block only. */
    public static Metal alloy(String name, Tier tier, MapColor metalColor) {
        return smelted(new Metal(name, tier), metalColor);
    }

    private static Metal smelted(Metal metal, MapColor metalColor) {
        block(metal, Metal.Form.BLOCK, p -> p.mapColor(metalColor).requiresCorrectToolForDrops()
                .strength(5.0F, 6.0F).sound(SoundType.METAL));
        item(metal, Metal.Form.INGOT);
        item(metal, Metal.Form.NUGGET);
        // The metal is added after its last form, so all() never lists a half-built metal.
        ALL.add(metal);
        return metal;
    }

    private static void block(Metal metal, Metal.Form form, UnaryOperator<BlockBehaviour.Properties> properties) {
        // The properties are built inside the supplier. The operator is applied to fresh
        // properties only when the register creates the block.
        DeferredBlock<Block> block = BLOCKS.registerBlock(form.id(metal.name()), Block::new,
                () -> properties.apply(BlockBehaviour.Properties.of()));
        // Each block form also gets a block item under the same id, and both are attached to the
        // metal under that form.
        metal.add(form, block, ITEMS.registerSimpleBlockItem(block));
    }

    private static void item(Metal metal, Metal.Form form) {
        metal.add(form, ITEMS.registerSimpleItem(form.id(metal.name())));
    }
}
