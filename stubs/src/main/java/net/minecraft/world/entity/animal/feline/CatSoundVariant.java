// Stand-in for Minecraft's net.minecraft.world.entity.animal.feline.CatSoundVariant
package net.minecraft.world.entity.animal.feline;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a kind of cat, for adults and kittens. */
public record CatSoundVariant(CatSoundSet adultSounds, CatSoundSet babySounds) {

    /** One age's cat sounds. */
    public record CatSoundSet(Holder<SoundEvent> ambientSound, Holder<SoundEvent> strayAmbientSound,
                              Holder<SoundEvent> hissSound, Holder<SoundEvent> hurtSound,
                              Holder<SoundEvent> deathSound, Holder<SoundEvent> eatSound,
                              Holder<SoundEvent> begForFoodSound, Holder<SoundEvent> purrSound,
                              Holder<SoundEvent> purreowSound) {
    }
}
