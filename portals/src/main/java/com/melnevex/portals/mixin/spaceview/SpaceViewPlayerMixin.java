/*
 * Adds a nullable per-player slot on ServerPlayer, read and written through SpaceViewHolder, where
 * SpaceView keeps its tracked view.
 */
package com.melnevex.portals.mixin.spaceview;

import com.melnevex.portals.space.view.SpaceView;
import com.melnevex.portals.space.view.SpaceViewHolder;

import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the player's tracked space view on the player.
 */
@Mixin(ServerPlayer.class)
abstract class SpaceViewPlayerMixin implements SpaceViewHolder {

    /**
     * Starts null for every player, and the getter returns null until the setter stores a view.
     */
    @Unique
    private SpaceView.@Nullable Tracked melnevex$spaceView;

    @Override
    public SpaceView.@Nullable Tracked melnevex$spaceView() {
        return melnevex$spaceView;
    }

    /**
     * Passing null clears the slot.
     */
    @Override
    public void melnevex$setSpaceView(SpaceView.@Nullable Tracked view) {
        melnevex$spaceView = view;
    }
}
