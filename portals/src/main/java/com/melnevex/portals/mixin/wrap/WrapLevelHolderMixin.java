/*
 * Gives ServerLevel a nullable wrap tile behind the Wrapped getter and setter. It starts null,
 * meaning no tile, until something sets it.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets a server level carry its wrap tile, which {@link WrapServerLevelMixin} sets when the level
 * is built.
 */
@Mixin(ServerLevel.class)
public abstract class WrapLevelHolderMixin implements Wrapped {

	@Unique
	private @Nullable WrapTile melnevex$tile;

	@Override
	public @Nullable WrapTile melnevex$wrap() {
		return melnevex$tile;
	}

	@Override
	public void melnevex$setWrap(@Nullable WrapTile tile) {
		melnevex$tile = tile;
	}
}
