package com.melnevex.core.mixin.time;

import com.melnevex.core.time.LevelTime;
import com.melnevex.core.time.LocalTimeLevel;

import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every level its {@link LevelTime}, created on first use, for {@code LocalTime} to read. */
@Mixin(Level.class)
abstract class LocalTimeLevelMixin implements LocalTimeLevel {
    @Unique
    private @Nullable LevelTime melnevex$timeState;

    @Override
    public LevelTime melnevex$time() {
        LevelTime state = this.melnevex$timeState;
        if (state == null) {
            state = LevelTime.create((Level) (Object) this);
            this.melnevex$timeState = state;
        }
        return state;
    }
}
