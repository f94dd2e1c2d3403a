/*
 * Registers four instrument items and a per-player reading attachment through deferred registers,
 * and lists those items in two tool creative tabs. The static fields run in declaration order when
 * the class loads, and each one queues an entry on a register. Nothing reaches the game until
 * register hands both registers to the mod event bus, which has to happen before the registry
 * events fire. The reading attachment starts out as Reading.SEA_LEVEL_AIR.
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

/** The deferred registrations of MelneVex_Environment: the instrument items and the reading
    attachment, plus their creative tab entries. */
public final class EnvironmentContent {

    /**
     * Both registers are declared above the fields that use them because static initialisers run
     * top to bottom, and instrument() and READING read them while being built; moved below, they
     * would still be null at that point.
     */
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MelneVexEnvironment.MOD_ID);
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, MelneVexEnvironment.MOD_ID);

    // ---- the instruments ----------------------------------------------------------------

    public static final DeferredItem<InstrumentItem> BAROMETER    = instrument(Instrument.BAROMETER);
    public static final DeferredItem<InstrumentItem> ALTIMETER    = instrument(Instrument.ALTIMETER);
    public static final DeferredItem<InstrumentItem> DEPTH_GAUGE  = instrument(Instrument.DEPTH_GAUGE);
    public static final DeferredItem<InstrumentItem> THERMOMETER  = instrument(Instrument.THERMOMETER);

    private static DeferredItem<InstrumentItem> instrument(Instrument instrument) {
        // Every instrument here shares one registration shape: the registry name is the enum's
        // lower-case id (BAROMETER becomes "barometer"), the factory hands the same Instrument to
        // the item, and stacks hold one.
        return ITEMS.registerItem(instrument.id(), p -> new InstrumentItem(instrument, p),
                () -> new Item.Properties().stacksTo(1));
    }

    /** The instruments registered through this class. */
    public static List<DeferredItem<InstrumentItem>> instruments() {
        // Covers only these four; the wind vane is registered separately by WindVane and is not in
        // this list.
        return List.of(BAROMETER, ALTIMETER, DEPTH_GAUGE, THERMOMETER);
    }

    // ---- the attachments ----------------------------------------------------------------

    /** What this player's instruments last read. Synced only to the owning player, and not
        persisted. */
    public static final Supplier<AttachmentType<Reading>> READING = ATTACHMENTS.register("reading",
            () -> AttachmentType.builder(() -> Reading.SEA_LEVEL_AIR)
                    .sync((holder, to) -> holder == to && to.connection != null,
                            Reading.STREAM_CODEC)
                    .build());

    private EnvironmentContent() {}

    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        // Listens on the mod bus, where creative tab contents are built.
        modBus.addListener(EnvironmentContent::creativeTabs);
    }

    // ---- creative tabs ------------------------------------------------------------------

    private static void creativeTabs(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES
                || event.getTabKey() == CoreCreativeTabs.TOOLS.getKey()) {
            instruments().forEach(event::accept);
        }
    }
}
