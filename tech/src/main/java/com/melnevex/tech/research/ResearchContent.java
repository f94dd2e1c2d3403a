/*
 * Registers the research lab's block, block item, block entity type and menu type through deferred
 * registers that the constructor attaches to the mod event bus. It also sets how blueprint
 * knowledge checks research: a blueprint counts as known only for a server player whose research
 * ledger marks it done. The capability listener exposes the lab's power terminal as an electricity
 * node on each side, and the creative listener adds the lab item to the computers tab. At each
 * login, a one-time migration grants digital_logic to players whose gate library holds a one-input
 * gate labelled NOT.
 */
package com.melnevex.tech.research;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electronics.BlueprintKnowledge;
import com.melnevex.tech.electronics.GateLibrary;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the research lab and ties finished research to blueprint knowledge. */
@Mod("melnevex_tech")
public final class ResearchContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * The registers are attached here so that their entries reach the game when registry events
     * fire; the static holders below are only filled after that.
     */
    public ResearchContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        // The capability and creative-tab listeners go on the mod bus, while the login listener
        // below goes on NeoForge.EVENT_BUS, where player login events are posted.
        bus.addListener(ResearchContent::capabilities);
        bus.addListener(ResearchContent::creative);

        // Finished research is what unlocks blueprints.
        BlueprintKnowledge.setResearch((player, id) ->
                player instanceof ServerPlayer sp
                        && ResearchLedger.of(sp.level().getServer()).done(sp.getUUID(), id));

        // Migration of old knowledge: players who already built a NOT gate
        // are granted digital logic, once per player.
        NeoForge.EVENT_BUS.addListener(ResearchContent::migrate);
    }

    /**
     * The light level reads TerminalBlock.ONLINE, so the lab's block state must carry that
     * property: an online lab gives light 6 and an offline one gives 0.
     */
    public static final DeferredBlock<ResearchLabBlock> RESEARCH_LAB = BLOCKS.registerBlock(
            "research_lab",
            ResearchLabBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .strength(3.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.METAL)
                    .lightLevel(s -> s.getValue(TerminalBlock.ONLINE) ? 6 : 0));

    public static final DeferredItem<BlockItem> RESEARCH_LAB_ITEM =
            ITEMS.registerSimpleBlockItem(RESEARCH_LAB);

    /**
     * The block entity type is bound to RESEARCH_LAB.get(), so the block must already be
     * registered when this supplier runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchLabBlockEntity>> LAB_ENTITY =
            BLOCK_ENTITIES.register("research_lab", () -> new BlockEntityType<>(
                    ResearchLabBlockEntity::new, RESEARCH_LAB.get()));

    /**
     * The factory reads LAB_MENU from inside its own lambda, which only runs when a menu is
     * opened, after the holder is bound.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> LAB_MENU =
            MENUS.register("research_lab", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new TerminalMenu(ResearchContent.LAB_MENU.get(), id, inv, buf)));

    private static void capabilities(RegisterCapabilitiesEvent event) {
        // Each side query returns whatever lab.powerTerminal(side) gives for that side.
        event.registerBlockEntity(ElectricityCapabilities.NODE,
                LAB_ENTITY.get(), (lab, side) -> lab.powerTerminal(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CoreCreativeTabs.COMPUTERS.getKey()) {
            event.accept(RESEARCH_LAB_ITEM);
        }
    }

    private static void migrate(PlayerEvent.PlayerLoggedInEvent event) {
        // The migration runs only for server players, because the ledger and the gate library it
        // checks are server state.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var ledger = ResearchLedger.of(player.level().getServer());
        // If migrateOnce returns false, the method returns before scanning, so a player already
        // handled is never checked again.
        if (!ledger.migrateOnce(player.getUUID())) return;
        // A one-input gate labelled NOT in their library counts as digital logic done.
        for (var gate : GateLibrary.read(player)) {
            // Both conditions must hold. A two-input gate labelled NOT does not count, and neither
            // does a one-input gate with another label, because the label test is exact and
            // case-sensitive.
            if (gate.inputCount() == 1 && "NOT".equals(gate.label())) {
                // The message is sent only when grant returns true.
                if (ledger.grant(player.getUUID(), "digital_logic")) {
                    player.sendSystemMessage(Component.translatable(
                            "message.melnevex_tech.research.migrated"));
                }
                // The method returns after the first matching gate whether or not grant succeeded,
                // so at most one grant is tried per login.
                return;
            }
        }
    }
}
