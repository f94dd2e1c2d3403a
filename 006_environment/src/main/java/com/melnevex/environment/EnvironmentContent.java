/*
 * Registers the four instrument items and the per-player reading attachment through two deferred
 * registers, and lists the instruments in creative tabs. The static fields queue their entries as
 * the class loads, and nothing reaches the game until register hands both registers the mod bus
 * during mod construction. Each item is built by instrument from its enum constant. The list
 * returned by instruments is also the order in which the items appear in both tabs.
 */
package com.melnevex.environment;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.environment.Reading;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The content this mod registers: four portable instruments, and the cached
 * {@link Reading} attached to each player.
 */
public final class EnvironmentContent {

    /**
     * Entries queued here take effect only after register attaches this register to the mod bus.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MelneVexEnvironment.MOD_ID);

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MelneVexEnvironment.MOD_ID);

    /**
     * Each call queues one item under the constant's lowercase id, so BAROMETER is registered as
     * barometer.
     */
    public static final DeferredItem<InstrumentItem> BAROMETER = instrument(Instrument.BAROMETER);
    public static final DeferredItem<InstrumentItem> ALTIMETER = instrument(Instrument.ALTIMETER);
    public static final DeferredItem<InstrumentItem> DEPTH_GAUGE = instrument(Instrument.DEPTH_GAUGE);
    public static final DeferredItem<InstrumentItem> THERMOMETER = instrument(Instrument.THERMOMETER);

    /**
     * The cached {@link Reading}, defaulting to sea-level air.
     *
     * <p>Synced only to the player it belongs to, and only when that player has
     * a network connection.
     */
    public static final Supplier<AttachmentType<Reading>> READING =
            ATTACHMENTS.register("reading", () -> AttachmentType
                    .<Reading>builder(() -> Reading.SEA_LEVEL_AIR)
                    .sync((holder, to) -> holder == to && to.connection != null,
                            Reading.STREAM_CODEC)
                    .build());

    private EnvironmentContent() {}

    private static DeferredItem<InstrumentItem> instrument(Instrument instrument) {
        // The factory receives the properties made by the supplier, so every instrument stacks to
        // one and keeps its Instrument for later readouts.
        return ITEMS.registerItem(instrument.id(), properties -> new InstrumentItem(instrument, properties),
                () -> new Item.Properties().stacksTo(1));
    }

    public static List<DeferredItem<InstrumentItem>> instruments() {
        return List.of(BAROMETER, ALTIMETER, DEPTH_GAUGE, THERMOMETER);
    }

    /**
     * Called from the mod constructor. Both registers and the tab listener go on the same mod bus.
     */
    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(EnvironmentContent::creativeTabs);
    }

    /** Lists the instruments in the tools tab and in the MelneVex tab. */
    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        // The same four items go into both tabs, and every other tab is left unchanged.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
                || event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            instruments().forEach(event::accept);
        }
    }
}
