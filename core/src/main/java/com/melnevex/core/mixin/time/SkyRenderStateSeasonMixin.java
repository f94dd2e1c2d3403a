package com.melnevex.core.mixin.time;

import com.melnevex.core.client.time.SeasonSky;

import net.minecraft.client.renderer.state.level.SkyRenderState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stores the seasonal sky tilt on {@link SkyRenderState} between extraction and drawing.
 */
@Mixin(SkyRenderState.class)
abstract class SkyRenderStateSeasonMixin implements SeasonSky.State {

    /**
     * Null until a tilt is set, and whenever the sky should stay level.
     */
    @Unique
    private SeasonSky.@Nullable Tilt melnevex$tilt;

    /**
     * Reads this extracted frame's tilt.
     *
     * @return tilt retained for this frame, or {@code null} when the sky should stay level
     */
    @Override
    public SeasonSky.@Nullable Tilt melnevex$tilt() {
        // Null means no pose changes are applied while this frame is drawn.
        return melnevex$tilt;
    }

    /**
     * Retains this frame's tilt for draw-time use.
     *
     * @param tilt transform to store, or {@code null} for none
     */
    @Override
    public void melnevex$setTilt(final SeasonSky.@Nullable Tilt tilt) {
        // Overwritten each extraction, so a frame never inherits an earlier frame's tilt.
        melnevex$tilt = tilt;
    }
}
