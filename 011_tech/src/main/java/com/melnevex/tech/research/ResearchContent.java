/*
 * Declares the deferred registers for the Research Lab block, its item, block entity type and menu
 * type. The mod constructor attaches them to the mod bus, along with the capability and
 * creative-tab listeners. It also installs a blueprint research check that asks the server's
 * ResearchLedger, so the check can be true only for server players. A login listener on the game
 * bus runs a one-time migration per player: it grants digital_logic research when the player's
 * gate library already holds a one-input gate labelled NOT.
 */
package com.melnevex.tech.research;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electronics.BlueprintKnowledge;
import com.melnevex.tech.electronics.GateDefinition;
import com.melnevex.tech.electronics.GateLibrary;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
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

/**
 * Registration and wiring for the research feature: the Research Lab, its
 * block entity and menu, blueprint gating, and the creative-tab and
 * login-migration hooks.
 */
@Mod("melnevex_tech")
public final class ResearchContent {

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * The light function reads TerminalBlock.ONLINE from the state, so the lab's block state must
     * carry that property; an online lab emits light 6 and an offline one emits 0.
     */
    public static final DeferredBlock<ResearchLabBlock> RESEARCH_LAB = BLOCKS.registerBlock(
            "research_lab", ResearchLabBlock::new,
            () -> BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops()
                    .sound(net.minecraft.world.level.block.SoundType.METAL)
                    .lightLevel(s -> s.getValue(TerminalBlock.ONLINE) ? 6 : 0));
    public static final DeferredItem<BlockItem> RESEARCH_LAB_ITEM = ITEMS.registerSimpleBlockItem(RESEARCH_LAB);

    /**
     * RESEARCH_LAB.get() sits inside the supplier, so it is resolved during registration, after
     * the block itself is registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchLabBlockEntity>> LAB_ENTITY =
            BLOCK_ENTITIES.register("research_lab",
                    () -> new BlockEntityType<>(ResearchLabBlockEntity::new, RESEARCH_LAB.get()));
    /**
     * The client factory reads LAB_MENU lazily inside the lambda; it runs only when a menu is
     * opened, by which time the holder is bound.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> LAB_MENU = MENUS.register(
            "research_lab",
            () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new TerminalMenu(ResearchContent.LAB_MENU.get(), id, inv, buf)));

    /**
     * Each register must be attached to the mod bus here, or none of its entries are registered.
     */
    public ResearchContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(ResearchContent::capabilities);
        bus.addListener(ResearchContent::creative);

        // Blueprint gating reads the server-side ledger.
        BlueprintKnowledge.setResearch((player, id) ->
                player instanceof ServerPlayer sp
                        && ResearchLedger.of(sp.level().getServer()).done(sp.getUUID(), id));
        // Login events fire on the game bus, not on the mod bus passed to the constructor.
        NeoForge.EVENT_BUS.addListener(ResearchContent::migrate);
    }

    /**
     * Exposes the lab's electricity node capability, handing each queried side to the block
     * entity's powerTerminal.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                ElectricityCapabilities.NODE,
                LAB_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Adds the lab item to the MELNEVEX tab only; other tabs are left untouched.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) {
            event.accept(RESEARCH_LAB_ITEM);
        }
    }

    /**
     * Runs once per player: a player who already has a one-input NOT gate in
     * their gate library is granted the digital-logic research.
     */
    private static void migrate(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResearchLedger ledger = ResearchLedger.of(player.level().getServer());
        // Continues only when migrateOnce returns true, so a player the ledger reports as already
        // migrated skips the library scan.
        if (!ledger.migrateOnce(player.getUUID())) {
            return;
        }
        for (GateDefinition gate : GateLibrary.read(player)) {
            // Both checks must hold: a two-input gate labelled NOT, or a one-input gate with any
            // other label, does not qualify, and the label match is case-sensitive.
            if (gate.inputCount() == 1 && "NOT".equals(gate.label())) {
                // The message is sent only when grant returns true; either way the scan stops at
                // the first qualifying gate.
                if (ledger.grant(player.getUUID(), "digital_logic")) {
                    player.sendSystemMessage(Component.translatable("message.melnevex_tech.research.migrated"));
                }
                return;
            }
        }
    }
}
