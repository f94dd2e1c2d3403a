package com.melnevex.core.mixin.multi;

import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the block a player's Ender Chest inventory is currently bound to, or {@code null} when none
 * is.
 */
@Mixin(PlayerEnderChestContainer.class)
public interface EnderChestContainerAccess {

	/**
	 * Null when the Ender Chest inventory is not bound to any block, so callers must handle that
	 * case.
	 */
	@Accessor("activeChest")
	@Nullable EnderChestBlockEntity melnevex$activeChest();
}
