/*
 * Holds the deferred block register for the melnevex_adventure namespace and declares the sentry
 * in it. register must be given the mod event bus before the registry events fire, or SENTRY never
 * resolves to a block.
 */
package com.melnevex.adventure.spec;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Blocks the specializations put into the world: the Engineer's sentry. */
public final class SpecBlocks {

    /**
     * Private to this class, so the sentry is the only block that goes through this register.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_adventure");

    /** Placed only by the Engineer's technique, so it has no item; it drops nothing when broken. */
    public static final DeferredBlock<SentryBlock> SENTRY = BLOCKS.registerBlock("sentry",
            SentryBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(2.0F).sound(SoundType.METAL).noOcclusion());

    public static void register(IEventBus modBus) {
        // Hooks the deferred register onto the bus so its entries are created when block
        // registration runs.
        BLOCKS.register(modBus);
    }

    private SpecBlocks() {
    }
}
