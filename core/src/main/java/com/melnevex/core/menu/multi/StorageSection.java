package com.melnevex.core.menu.multi;

import com.melnevex.core.mixin.multi.CompoundContainerAccess;
import com.melnevex.core.mixin.multi.EnderChestContainerAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Which storage container a player has open, and how to reopen it by its
 * block in the world.
 *
 * <p>Everything is probed against stock classes, and anything unexpected
 * makes it return null rather than risk corrupting an inventory.
 */
public final class StorageSection {

	/**
	 * A storage container open on the server, identified from its menu.
	 *
	 * @param noNesting the menu is a shulker box menu
	 */
	public record Opened(
			Container container,
			List<BlockEntity> parts,
			Component title,
			Identifier menuId,
			int cols,
			int rows,
			boolean noNesting,
			boolean ender
	) {
		/** The position of the first block entity backing the container. */
		public BlockPos pos() {
			// Every Opened built by identify has at least one part, so the first is always
			// present; a double chest reports its first half.
			return this.parts.getFirst().getBlockPos();
		}

		/** Whether two opens share a container. */
		public boolean overlaps(Opened other) {
			if (this.ender && other.ender) {
				return true; // a player has one ender chest inventory
			}
			// Parts are compared by identity, so either half of a double chest overlaps the single
			// chest it belongs to.
			for (BlockEntity a : this.parts) {
				for (BlockEntity b : other.parts) {
					if (a == b) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Closes this player's view of the container, the counterpart to the open that created the
		 * menu.
		 */
		void release(ServerPlayer player) {
			this.container.stopOpen(player);
		}
	}

	private StorageSection() {
	}

	/** Whether a block entity is openable storage: chest, barrel, shulker, hopper, dispenser, ender chest. */
	public static boolean storage(@Nullable BlockEntity be) {
		return be instanceof ChestBlockEntity
				|| be instanceof BarrelBlockEntity
				|| be instanceof ShulkerBoxBlockEntity
				|| be instanceof HopperBlockEntity
				|| be instanceof DispenserBlockEntity
				|| be instanceof EnderChestBlockEntity;
	}

	/**
	 * The block entities backing a container. Empty when the container cannot
	 * be tracked, or when any part is removed or in another level.
	 */
	public static List<BlockEntity> partsOf(Container container, ServerPlayer player) {
		// Capacity two covers the largest case, a double chest.
		List<BlockEntity> out = new ArrayList<>(2);
		if (container instanceof CompoundContainer compound) {
			var halves = (CompoundContainerAccess) compound;
			// A compound container only counts when both halves are chest block entities; anything
			// else leaves the list empty.
			if (halves.melnevex$first() instanceof ChestBlockEntity a
					&& halves.melnevex$second() instanceof ChestBlockEntity b) {
				out.add(a);
				out.add(b);
			}
		} else if (container instanceof PlayerEnderChestContainer ender) {
			EnderChestBlockEntity chest = ((EnderChestContainerAccess) ender).melnevex$activeChest();
			// Only the player's own ender inventory, while open at a chest, is tracked; another
			// player's inventory yields nothing.
			if (ender == player.getEnderChestInventory() && chest != null) {
				out.add(chest);
			}
		} else if (container instanceof BlockEntity be && storage(be) && !(be instanceof EnderChestBlockEntity)) {
			out.add(be);
		}

		// One stale or foreign-level part voids the whole result, so a double chest is never
		// tracked by one half.
		for (BlockEntity be : out) {
			if (be.isRemoved() || be.getLevel() != player.level()) {
				return List.of();
			}
		}
		return out;
	}

	/**
	 * Probe an opened menu: chest, shulker box, hopper or dispenser menus
	 * whose layout is known. Anything else is ignored rather than guessed at.
	 */
	public static @Nullable Opened identify(ServerPlayer player, AbstractContainerMenu menu, Component title) {
		Class<?> type = menu.getClass();
		int cols;
		int rows;
		boolean noNesting = false;
		// Exact class checks, not instanceof, so subclasses with layouts of their own are
		// rejected.
		if (type == ChestMenu.class) {
			cols = 9;
			rows = ((ChestMenu) menu).getRowCount();
		} else if (type == ShulkerBoxMenu.class) {
			cols = 9;
			rows = 3;
			noNesting = true;
		} else if (type == HopperMenu.class) {
			cols = 5;
			rows = 1;
		} else if (type == DispenserMenu.class) {
			cols = 3;
			rows = 3;
		} else {
			return null;
		}

		// The first slot's container is taken as the storage; the player inventory slots come
		// after it.
		if (menu.slots.isEmpty()) {
			return null;
		}
		Container container = menu.slots.getFirst().container;
		// For example, a six-row chest menu must wrap 54 slots; a 27-slot container there is
		// refused.
		if (container.getContainerSize() != cols * rows) {
			return null; // layout we do not know
		}
		List<BlockEntity> parts = partsOf(container, player);
		if (parts.isEmpty()) {
			return null;
		}
		Identifier id;
		// An unregistered menu type can throw here or return null; either case rejects the menu.
		try {
			id = BuiltInRegistries.MENU.getKey(menu.getType());
		} catch (UnsupportedOperationException e) {
			return null;
		}
		if (id == null) {
			return null;
		}
		// Parts are copied so later changes to the list cannot alter the record.
		return new Opened(container, List.copyOf(parts), title, id, cols, rows,
				noNesting, container instanceof PlayerEnderChestContainer);
	}

	/** The block entities a block contributes, both halves for a double chest. */
	public static List<BlockEntity> partsAt(ServerPlayer player, ServerLevel level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		if (!storage(be)) {
			return List.of();
		}

		BlockState state = be.getBlockState();
		if (be instanceof ChestBlockEntity && state.getBlock() instanceof ChestBlock chest) {
			// Asking with the override flag set returns the pair even when the chest could not be
			// opened normally, so the blocked check is left to reopen.
			Container container = ChestBlock.getContainer(chest, state, level, pos, true);
			return container == null ? List.of() : partsOf(container, player);
		}
		return List.of(be);
	}

	/**
	 * Reopen a storage container by its block in the world, with the checks
	 * opening it there would need.
	 */
	public static @Nullable Opened reopen(ServerPlayer player, ServerLevel level, BlockPos pos, int containerId) {
		// An unloaded position is refused before any block entity lookup that could load it.
		if (!level.isLoaded(pos) || !level.mayInteract(player, pos)) {
			return null;
		}
		BlockEntity be = level.getBlockEntity(pos);
		if (!storage(be)) {
			return null;
		}
		// At least one part must be within reach; either half of a double
		// chest counts for both.
		List<BlockEntity> parts = partsAt(player, level, pos);
		if (parts.isEmpty()) {
			return null;
		}
		boolean near = false;
		for (BlockEntity part : parts) {
			// A zero margin uses the player's plain interaction range.
			near |= player.isWithinBlockInteractionRange(part.getBlockPos(), 0.0);
		}
		if (!near) {
			return null;
		}

		BlockState state = be.getBlockState();
		Component title;
		AbstractContainerMenu menu;

		if (be instanceof EnderChestBlockEntity enderChest) {
			// An ender chest with a conducting block above it stays shut.
			if (level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above())) {
				return null; // covered chest
			}
			PlayerEnderChestContainer ender = player.getEnderChestInventory();
			// A player has one ender inventory; opening it at a second chest would overwrite the
			// active one.
			if (((EnderChestContainerAccess) ender).melnevex$activeChest() != null) {
				return null; // already open at a chest
			}
			// Setting the active chest comes before building the menu; the menu's open and close
			// act on it.
			ender.setActiveChest(enderChest);
			title = Component.translatable("container.enderchest");
			menu = ChestMenu.threeRows(containerId, player.getInventory(), ender);
		} else {
			for (BlockEntity part : parts) {
				// Every part must allow opening, so a lock on either half of a double chest blocks
				// the pair.
				if (!(part instanceof BaseContainerBlockEntity box) || !box.canOpen(player)) {
					return null; // locked, or not a container block entity
				}
			}
			if (be instanceof ShulkerBoxBlockEntity shulker
					&& !lidFree(shulker, state, level, pos)) {
				return null; // the lid is blocked
			}
			// A double chest reopens as the pair.
			MenuProvider provider = be instanceof ChestBlockEntity ? state.getMenuProvider(level, pos) : (MenuProvider) be;
			if (provider == null) {
				return null;
			}
			title = provider.getDisplayName();
			menu = provider.createMenu(containerId, player.getInventory(), player);
		}

		if (menu == null) {
			return null;
		}
		// Identification can still fail after the menu was created, e.g. a modded menu layout.
		Opened opened = identify(player, menu, title);
		if (opened == null) {
			// Closes the menu so the container's open count and the active ender chest are
			// released.
			menu.removed(player); // undo the open the menu started
			return null;
		}
		return opened;
	}

	/**
	 * Whether a shulker box can open: true unless it is closed and something
	 * collides with the area its lid opens into.
	 */
	private static boolean lidFree(ShulkerBoxBlockEntity shulker, BlockState state, ServerLevel level, BlockPos pos) {
		// An already opening or open box is never blocked.
		if (shulker.getAnimationStatus() != ShulkerBoxBlockEntity.AnimationStatus.CLOSED) {
			return true;
		}
		AABB lid = Shulker.getProgressDeltaAabb(
				1.0F, state.getValue(ShulkerBoxBlock.FACING), 0.0F, 0.5F, Vec3.atBottomCenterOf(pos)
		).deflate(1.0E-6);
		return level.noCollision(lid);
	}
}
