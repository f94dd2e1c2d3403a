/*
 * Rewrites the decomposed parts of translatable text whose key contains "melnevex" with a
 * unit-converted copy from UnitDisplay, once the game's decompose step returns. The unconverted
 * list is kept aside, so each conversion starts from the original parts. The UnitConfig generation
 * counter decides when the shown copy has to be rebuilt.
 */
package com.melnevex.core.mixin.units;

import com.melnevex.core.client.units.UnitConfig;
import com.melnevex.core.client.units.UnitDisplay;

import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TranslatableContents.class)
abstract class TranslatableContentsUnitsMixin {

    @Shadow
    @Final
    private String key;

    @Shadow
    private List<FormattedText> decomposedParts;

    @Unique
    private List<FormattedText> melnevex$metric;

    @Unique
    private List<FormattedText> melnevex$shown;

    @Unique
    private int melnevex$generation = -1;

    // 0 = not yet checked, 1 = one of our keys, 2 = someone else's key
    @Unique
    private byte melnevex$ours;

    @Inject(method = "decompose", at = @At("RETURN"))
    private void melnevex$units(CallbackInfo ci) {
        // The key check runs only once per instance, because the result is cached in the byte.
        if (melnevex$ours == 0) melnevex$ours = (byte) (key.contains("melnevex") ? 1 : 2);
        if (melnevex$ours != 1) return;

        List<FormattedText> parts = decomposedParts;
        // A list other than the one installed here means decompose built fresh parts. Those become
        // the new source, and resetting the generation forces a conversion.
        if (parts != melnevex$shown) {
            melnevex$metric = parts;
            melnevex$generation = -1;
        }

        int generation = UnitConfig.generation();
        // If the generation is unchanged, the installed copy already matches the current unit
        // settings.
        if (generation == melnevex$generation) return;

        melnevex$generation = generation;
        melnevex$shown = UnitDisplay.convertParts(melnevex$metric);
        decomposedParts = melnevex$shown;
    }
}
