/*
 * Binds a ServerLevel to the WrapTile its chunk source reports. At construction, that tile is
 * stored on the level, its block and fluid tick containers and its entity manager, so all of their
 * wrap hooks share one tile. After each non-passenger tick, an entity that PlanetWrap says carries
 * a player goes to wrapRide. A player being added is moved by the tile's shift when that shift is
 * non-zero.
 */
package com.melnevex.portals.mixin.wrap;

import com.melnevex.portals.wrap.PlanetWrap;
import com.melnevex.portals.wrap.WrapTile;
import com.melnevex.portals.wrap.Wrapped;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class WrapServerLevelMixin {

	@Shadow
	@Final
	private PersistentEntitySectionManager<Entity> entityManager;

	@Inject(method = "<init>", at = @At("TAIL"))
	private void melnevex$learnTile(CallbackInfo callback) {
		ServerLevel self = (ServerLevel) (Object) this;
		// A null tile is stored as well. The two hooks below then return without acting.
		WrapTile tile = Wrapped.of(self.getChunkSource());
		((Wrapped) self).melnevex$setWrap(tile);
		((Wrapped) self.getBlockTicks()).melnevex$setWrap(tile);
		((Wrapped) self.getFluidTicks()).melnevex$setWrap(tile);
		((Wrapped) entityManager).melnevex$setWrap(tile);
	}

	@Inject(method = "tickNonPassenger", at = @At("TAIL"))
	private void melnevex$bringRideBack(Entity entity, CallbackInfo callback) {
		WrapTile tile = Wrapped.of(this);
		// The level check skips an entity whose level is no longer this one after its tick.
		if (tile != null && entity.level() == (Object) this && PlanetWrap.carriesPlayer(entity)) {
			PlanetWrap.wrapRide(tile, entity);
		}
	}

	@Inject(method = "addPlayer", at = @At("HEAD"))
	private void melnevex$placePlayer(ServerPlayer player, CallbackInfo callback) {
		WrapTile tile = Wrapped.of(this);
		if (tile == null) {
			return;
		}
		double dx = tile.shiftX(player.getX());
		double dz = tile.shiftZ(player.getZ());
		// With zero shift on both axes there is nothing to move, so the player is added where it
		// stands.
		if (dx == 0.0D && dz == 0.0D) {
			return;
		}
		// A player with a connection is moved by a teleport on that connection, keeping Y and
		// rotation. Without a connection, PlanetWrap.placeInside positions it instead.
		if (player.connection != null) {
			player.connection.teleport(
					player.getX() + dx, player.getY(), player.getZ() + dz, player.getYRot(), player.getXRot());
		} else {
			PlanetWrap.placeInside(tile, player);
		}
	}
}
