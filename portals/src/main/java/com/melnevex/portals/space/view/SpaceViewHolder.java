package com.melnevex.portals.space.view;

import org.jspecify.annotations.Nullable;

/**
 * A slot for a player's space view state.
 */
public interface SpaceViewHolder {

    /**
     * Null when the player has no tracked space view state.
     */
    SpaceView.@Nullable Tracked melnevex$spaceView();

    void melnevex$setSpaceView(SpaceView.@Nullable Tracked tracked);
}
