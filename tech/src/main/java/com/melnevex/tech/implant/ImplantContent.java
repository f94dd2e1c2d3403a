/*
 * Declares deferred registers for blocks, items and attachment types under the melnevex_tech
 * namespace, fills them from static field initialisers, and attaches them to the mod event bus in
 * the constructor. The bench gets a plain block item, and each of the three implant kinds gets a
 * single-stack item named after its kind id path. A per-player optional link target is stored as
 * an attachment. The constructor also hooks the creative tab and a client-to-server payload that
 * opens the neural link for its sender.
 */
package com.melnevex.tech.implant;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.implant.Implants;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registrations for the {@code melnevex_tech} mod: the implant bench, three
 * implants (lung filter, night lens, neural link), and the per-player neural-link
 * target attachment.
 *
 * <p>All of it shows up on the machines creative tab.
 */
@Mod("melnevex_tech")
public final class ImplantContent {

  public static final DeferredRegister.Blocks BLOCKS =
      DeferredRegister.createBlocks("melnevex_tech");
  public static final DeferredRegister.Items ITEMS =
      DeferredRegister.createItems("melnevex_tech");

  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_tech");

  /**
   * Requires the correct tool for drops and does not occlude neighbouring faces.
   */
  public static final DeferredBlock<ImplantBenchBlock> IMPLANT_BENCH = BLOCKS.registerBlock(
      "implant_bench", ImplantBenchBlock::new,
      () -> BlockBehaviour.Properties.of()
          .strength(3.0f)
          .requiresCorrectToolForDrops()
          .sound(SoundType.METAL)
          .noOcclusion());

  public static final DeferredItem<BlockItem> IMPLANT_BENCH_ITEM =
      ITEMS.registerSimpleBlockItem(IMPLANT_BENCH);

  /**
   * These initialisers run when the class loads, so the items are queued in ITEMS before the
   * constructor registers it with the bus.
   */
  public static final DeferredItem<ImplantItem> LUNG_FILTER = implant(Implants.LUNG_FILTER);
  public static final DeferredItem<ImplantItem> NIGHT_LENS = implant(Implants.NIGHT_LENS);
  public static final DeferredItem<ImplantItem> NEURAL_LINK = implant(Implants.NEURAL_LINK);

  /**
   * The item's registry path is the kind id's path. ImplantBenchBlock.remove depends on this to
   * map a removed kind id back to an item. Each item stacks to 1, so fitting one consumes the
   * whole stack.
   */
  private static DeferredItem<ImplantItem> implant(Implants.Kind kind) {
    return ITEMS.registerItem(
        kind.id().getPath(),
        props -> new ImplantItem(kind, props),
        props -> props.stacksTo(1).rarity(Rarity.UNCOMMON));
  }

  /** The neural-link target: {@code GlobalPos} of the bonded target, empty = unbonded. */
  public static final Supplier<AttachmentType<Optional<GlobalPos>>> LINK_TARGET =
      ATTACHMENTS.register(
          "neural_link_target",
          () -> AttachmentType.<Optional<GlobalPos>>builder(Optional::empty)
              // saved with the player and kept across death
          .serialize(GlobalPos.CODEC.optionalFieldOf("target"))
          .copyOnDeath()
          .build());

  /** Mod constructor: {@code bus} is the mod event bus ({@code melnevex_tech}). */
  public ImplantContent(IEventBus bus) {
    // Each register must be attached to the mod bus here, or its queued entries never reach the
    // registries.
    BLOCKS.register(bus);
    ITEMS.register(bus);
    ATTACHMENTS.register(bus);
    bus.addListener(ImplantContent::creative);
    bus.addListener(ImplantContent::payloads);
    // NeuralLink.install takes no bus argument, unlike ImplantGameTests.install, which is handed
    // the mod bus.
    NeuralLink.install();
    ImplantGameTests.install(bus);
  }

  private static void payloads(RegisterPayloadHandlersEvent event) {
    event.registrar("1").playToServer(
        NeuralLinkPayload.TYPE,
        NeuralLinkPayload.STREAM_CODEC,
        (payload, context) -> {
          // Only a ServerPlayer sender reaches NeuralLink.open; any other context player is
          // ignored.
          if (context.player() instanceof ServerPlayer sp) {
            NeuralLink.open(sp);
          }
        }
    );
  }

  private static void creative(BuildCreativeModeTabContentsEvent event) {
    // Any other tab returns early, so these four items appear only on the machines tab.
    if (event.getTabKey() != CoreCreativeTabs.MACHINES.getKey()) return;
    event.accept(IMPLANT_BENCH_ITEM.get());
    event.accept(LUNG_FILTER.get());
    event.accept(NIGHT_LENS.get());
    event.accept(NEURAL_LINK.get());
  }
}
