package com.melnevex.tech.implant;

import com.melnevex.core.implant.Implants;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The implant bench: hold an implant item and right-click it to fit the implant,
 * empty-handed right-click to read what is fitted, shift + empty-handed right-click
 * to pull the most recently fitted implant back into your inventory.
 */
public final class ImplantBenchBlock extends Block {

  public ImplantBenchBlock(BlockBehaviour.Properties properties) {
    super(properties);
  }

  @Override
  protected InteractionResult useItemOn(
      ItemStack held, BlockState state, Level level, BlockPos pos,
      Player player, InteractionHand hand, BlockHitResult hit) {
    if (!(held.getItem() instanceof ImplantItem implant)) {
      // Any non-implant item falls through to useWithoutItem, so it reads or removes like an empty
      // hand.
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    if (player instanceof ServerPlayer sp) {
      fit(sp, held, implant);
      // Only the server side fits; the client returns SUCCESS so the arm swings without touching
      // state.
      return InteractionResult.SUCCESS_SERVER;
    }
    return InteractionResult.SUCCESS;
  }

  @Override
  protected InteractionResult useWithoutItem(
      BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    // Client side does nothing but report success; reading and removal run only on the server.
    if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;

    if (player.isSecondaryUseActive()) {
      remove(sp);
      return InteractionResult.SUCCESS_SERVER;
    }

    sp.sendOverlayMessage(fittedLine(sp));
    return InteractionResult.SUCCESS_SERVER;
  }

  /** Fit {@code implant} onto {@code sp}, consuming one item; all refusals are user-facing. */
  static boolean fit(ServerPlayer sp, ItemStack held, ImplantItem implant) {
    Implants.Refusal refusal = Implants.fit(sp, implant.kind().id());
    // Every refusal reason gives the same site-taken message, whatever Implants.fit returned.
    if (refusal != Implants.Refusal.NONE) {
      sp.sendOverlayMessage(Component.translatable(
          "message.melnevex_tech.implant.site_taken",
          Component.translatable("implant.melnevex_tech.site." + implant.kind().site().id())
      ));
      return false;
    }

    // The name is read before the item is consumed, which may empty the stack.
    Component name = held.getHoverName();
    // Consumed only after a successful fit, so a refusal never costs the item.
    held.consume(1, sp);
    sp.level().playSound(
        null, sp.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.3f, 1.8f);
    sp.sendOverlayMessage(Component.translatable(
        "message.melnevex_tech.implant.fitted", name));
    return true;
  }

  /**
   * Pull the newest implant back out and give its item back. Returns whether one was
   * removed.
   */
  static boolean remove(ServerPlayer sp) {
    Identifier removed = Implants.removeNewest(sp);
    // Null means nothing was fitted; nothing is given back.
    if (removed == null) {
      sp.sendOverlayMessage(Component.translatable("message.melnevex_tech.implant.none"));
      return false;
    }
    // kind id and item id coincide by construction for mod implants
    ItemStack back = switch (removed.getPath()) {
      case "lung_filter" -> new ItemStack(ImplantContent.LUNG_FILTER.get());
      case "night_lens" -> new ItemStack(ImplantContent.NIGHT_LENS.get());
      // Any path other than the two named yields a neural link item.
      default -> new ItemStack(ImplantContent.NEURAL_LINK.get());
    };
    // The name is read before the item moves into the inventory, which empties this stack.
    Component name = back.getHoverName();
    if (!sp.getInventory().add(back)) {
      // Inventory full: the item is dropped at the player instead of lost.
      sp.spawnAtLocation(sp.level(), back); // inventory full: on the floor, still yours
    }
    sp.level().playSound(
        null, sp.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, 0.3f, 1.4f);
    sp.sendOverlayMessage(Component.translatable(
        "message.melnevex_tech.implant.removed", name));
    return true;
  }

  private static Component fittedLine(ServerPlayer sp) {
    List<Identifier> fitted = Implants.fitted(sp);
    if (fitted.isEmpty()) {
      return Component.translatable("message.melnevex_tech.implant.help");
    }
    MutableComponent names = Component.empty();
    for (int i = 0; i < fitted.size(); i++) {
      // Comma-separated in fitting order, e.g. "lung filter, night lens".
      if (i > 0) names.append(", ");
      // implant names use the condition translation keys
      names.append(Component.translatable("condition.melnevex_core." + fitted.get(i).getPath()));
    }
    return Component.translatable("message.melnevex_tech.implant.list", names);
  }
}
