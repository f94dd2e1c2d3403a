// Stand-in for Minecraft's net.minecraft.world.entity.animal.feline.CatSoundVariants
package net.minecraft.world.entity.animal.feline;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** The sets of cat sounds. */
public final class CatSoundVariants {
    private CatSoundVariants() {
    }

    /** Which set of sounds a cat uses. */
    public enum SoundSet {
        CLASSIC, ROYAL;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Every set, its sounds registered through {@code register} under entity.cat[_baby].<set>.<sound>. */
    public static Map<SoundSet, CatSoundVariant> create(Function<String, Holder<SoundEvent>> register) {
        Map<SoundSet, CatSoundVariant> out = new EnumMap<>(SoundSet.class);
        for (SoundSet set : SoundSet.values()) {
            out.put(set, new CatSoundVariant(sounds(register, "entity.cat." + set.id() + "."),
                    sounds(register, "entity.cat_baby." + set.id() + ".")));
        }
        return out;
    }

    private static CatSoundVariant.CatSoundSet sounds(Function<String, Holder<SoundEvent>> register, String prefix) {
        return new CatSoundVariant.CatSoundSet(register.apply(prefix + "ambient"), register.apply(prefix + "stray_ambient"),
                register.apply(prefix + "hiss"), register.apply(prefix + "hurt"), register.apply(prefix + "death"),
                register.apply(prefix + "eat"), register.apply(prefix + "beg_for_food"), register.apply(prefix + "purr"),
                register.apply(prefix + "purreow"));
    }
}
