package com.melnevex.core.mixin.dev;

import com.melnevex.core.client.dev.probe.ProbeMode;
import com.mojang.logging.LogUtils;

import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A hidden {@linkplain ProbeMode probe} opens no audio device: {@link SoundEngine#loadLibrary}
 * is skipped. A visible probe still opens audio.
 */
@Mixin(SoundEngine.class)
abstract class ProbeSoundMixin {

    /**
     * Skipped at the head, so the sound library is never loaded and nothing after it touches an
     * audio device.
     */
    @Inject(method = "loadLibrary", at = @At("HEAD"), cancellable = true)
    private void melnevex$noAudioDevice(CallbackInfo ci) {
        if (!ProbeMode.HIDDEN) return;
        // Logged once per skipped load, so a silent hidden run can be told apart from a failed
        // audio start.
        LogUtils.getLogger().info("PROBE hidden run: no audio device opened");
        ci.cancel();
    }
}
