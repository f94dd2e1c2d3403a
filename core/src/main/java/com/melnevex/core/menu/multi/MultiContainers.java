package com.melnevex.core.menu.multi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Mod entry point; composes menus of several recently opened storages. */
@Mod("melnevex_core")
public final class MultiContainers {

  private static final DeferredRegister<MenuType<?>> MENUS =
      DeferredRegister.create(Registries.MENU, "melnevex_core");

  public static final DeferredHolder<MenuType<?>, MenuType<MultiContainerMenu>> TYPE =
      MENUS.register("containers", () -> IMenuTypeExtension.create(MultiContainerMenu::new));

  private static final StorageMemory MEMORY = new StorageMemory();

  public MultiContainers(IEventBus bus, ModContainer container) {
    MENUS.register(bus);
    MultiContainerConfig.register(container);

    // Forget a player's blocks on logout, and everything when the server stops.
    NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> MEMORY.forget(event.getEntity().getUUID()));
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> MEMORY.clear());
    MultiContainerGameTests.install(bus);
  }

  /**
   * Wraps a provider so that the menu it creates is composed with recently opened storages.
   * A null provider, or one already wrapped, is returned as is.
   */
  @Nullable
  public static MenuProvider wrap(ServerPlayer player, @Nullable MenuProvider provider) {
    // Checking for Together keeps a provider from being wrapped twice, which would compose the
    // menu twice.
    if (provider == null || provider instanceof Together) return provider;
    return new Together(provider);
  }

  /** Stops remembering one block for the player. */
  static void forget(ServerPlayer player, ResourceKey<Level> dimension, BlockPos pos) {
    MEMORY.forget(player.getUUID(), dimension, pos);
  }

  /** Forgets every block remembered for the player. */
  static void forgetAll(Player player) {
    MEMORY.forget(player.getUUID());
  }

  /**
   * Combines the container just opened with recently opened storages in the same dimension, up to
   * the configured maximum. Returns the original menu when nothing else could be added.
   */
  static AbstractContainerMenu compose(ServerPlayer player, AbstractContainerMenu menu, Component title) {
    if (player.isSpectator() || !MultiContainerConfig.enabled()) return menu;

    StorageSection.Opened first = StorageSection.identify(player, menu, title);
    if (first == null) return menu;

    ServerLevel level = player.level();
    ResourceKey<Level> dimension = level.dimension();
    long now = level.getServer().getTickCount();

    // Read before remember below, so the block just opened is not in the list it gets compared
    // against.
    List<StorageMemory.Spot> recent =
        MEMORY.recent(player.getUUID(), now, MultiContainerConfig.rememberTicks());

    // The block just opened is remembered whether or not anything gets composed.
    MEMORY.remember(player.getUUID(), dimension, first.pos(), now);

    List<StorageSection.Opened> opened = new ArrayList<>();
    opened.add(first);

    int max = MultiContainerConfig.max();
    for (StorageMemory.Spot spot : recent) {
      // max counts the first section too, so max 1 never composes anything.
      if (opened.size() >= max) break;
      // Only storages in the current dimension.
      if (!spot.dimension().equals(dimension)) continue;
      // Already part of the composition.
      if (covered(opened, spot.pos())) continue;

      BlockEntity be = level.getBlockEntity(spot.pos());
      // A remembered spot that no longer holds storage is dropped from memory.
      if (!StorageSection.storage(be)) {
        MEMORY.forget(player.getUUID(), dimension, spot.pos());
        continue;
      }
      // Skip blocks whose parts are already shown.
      if (overlaps(opened, StorageSection.partsAt(player, level, spot.pos()))) continue;

      StorageSection.Opened more = StorageSection.reopen(player, level, spot.pos(), menu.containerId);
      if (more == null) continue;

      // After reopening, overlap is checked again with the opened result; a rejected result is
      // released so its container is not left marked as viewed.
      if (opened.stream().anyMatch(more::overlaps)) {
        // Overlaps an open section: release it again.
        more.release(player);
        continue;
      }

      opened.add(more);
      // Composed again: keep it fresh.
      MEMORY.touch(player.getUUID(), dimension, spot.pos(), now);
    }

    // With nothing added, the plain menu is kept, and writeClientSideData takes the inner
    // provider's path.
    if (opened.size() == 1) return menu;
    return new MultiContainerMenu(menu.containerId, player.getInventory(), opened);
  }

  /** Already open in this screen, via any part. */
  private static boolean covered(List<StorageSection.Opened> opened, BlockPos pos) {
    for (StorageSection.Opened o : opened)
      for (BlockEntity part : o.parts())
        if (part.getBlockPos().equals(pos)) return true;
    return false;
  }

  /** Whether reopening this would put on display a block that's already on display. */
  private static boolean overlaps(List<StorageSection.Opened> opened, List<BlockEntity> parts) {
    for (StorageSection.Opened o : opened)
      for (BlockEntity a : o.parts())
        for (BlockEntity b : parts)
          if (a == b) return true;
    return false;
  }

  private record Together(MenuProvider inner) implements MenuProvider {
    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
      AbstractContainerMenu menu = inner.createMenu(containerId, inventory, player);
      // Composition runs on the server only. A null menu is passed on as it is.
      return menu != null && player instanceof ServerPlayer sp ? compose(sp, menu, inner.getDisplayName()) : menu;
    }

    @Override
    public Component getDisplayName() {
      return inner.getDisplayName();
    }

    @Override
    public void writeClientSideData(AbstractContainerMenu menu, RegistryFriendlyByteBuf buffer) {
      // A composed menu sends its own shape; anything else is left to the wrapped provider.
      if (menu instanceof MultiContainerMenu multi) multi.writeShape(buffer);
      else inner.writeClientSideData(menu, buffer);
    }

    @Override
    public boolean shouldTriggerClientSideContainerClosingOnOpen() {
      return inner.shouldTriggerClientSideContainerClosingOnOpen();
    }
  }
}
