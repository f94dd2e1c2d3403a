package com.melnevex.tech.tool;

import com.melnevex.core.CoreCreativeTabs;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * <p>The tools mod: registers the forge hammer, installs the drill content and the tool game tests, and fills the
 * tools creative tab.</p>
 *
 * <p>Hammer gameplay lives in {@link ForgeHammerItem}.</p>
 */
@Mod("melnevex_tech")
public final class ToolContent {
    /**
     * The namespace must match the mod id above, or the items register under another namespace.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");

    // Forge hammer durability.
    public static final int FORGE_HAMMER_USES = 64;

    public static final DeferredItem<ForgeHammerItem> FORGE_HAMMER = ITEMS.registerItem("forge_hammer",
            ForgeHammerItem::new, p -> p.durability(FORGE_HAMMER_USES));

    public ToolContent(IEventBus modBus) {
        // The drill registers its own content on the same bus.
        DrillContent.install(modBus);

        ITEMS.register(modBus);
        modBus.addListener(ToolContent::creative);

        ToolGameTests.install(modBus);
    }

    /** The forge hammer and the drill content go in the tools tab. */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Compares keys, so every other tab's build event returns without adding items.
        if (event.getTabKey() != CoreCreativeTabs.TOOLS.getKey()) {
            return;
        }
        event.accept(FORGE_HAMMER.get());
        DrillContent.creative(event);
    }
}
