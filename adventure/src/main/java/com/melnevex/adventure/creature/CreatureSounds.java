package com.melnevex.adventure.creature;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

import org.jspecify.annotations.Nullable;

/**
 * A creature's voice: its ambient, hurt and death sounds, each optional, and the pitch
 * they are played at.
 */
public record CreatureSounds(@Nullable Supplier<SoundEvent> ambient,
                             @Nullable Supplier<SoundEvent> hurt,
                             @Nullable Supplier<SoundEvent> death,
                             float pitch) {

    /**
     * No sounds, played at normal pitch.
     */
    public static final CreatureSounds NONE = new CreatureSounds(null, null, null, 1.0F);

    // MARK: - Making them

    public static CreatureSounds of(@Nullable SoundEvent ambient, @Nullable SoundEvent hurt,
                                    @Nullable SoundEvent death, float pitch) {
        // Wraps sounds that already exist; a null sound stays null, meaning silence.
        return new CreatureSounds(wrap(ambient), wrap(hurt), wrap(death), pitch);
    }

    private static @Nullable Supplier<SoundEvent> wrap(@Nullable SoundEvent sound) {
        return sound == null ? null : () -> sound;
    }

    // MARK: - Cues

    /** Sound events by name, so each name is created only once. */
    private static final Map<String, SoundEvent> NAMED = new ConcurrentHashMap<>();

    /**
     * The sound event {@code melnevex_adventure:<name>}.
     */
    public static SoundEvent named(String name) {
        // The first call for a name creates the event; later calls return that same instance.
        return NAMED.computeIfAbsent(name, n -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("melnevex_adventure", n)));
    }

    /**
     * Sounds named {@code <mob>.<call>}; a {@code null} call means no sound.
     */
    public static CreatureSounds mob(String mob, @Nullable String ambient,
                                     @Nullable String hurt, @Nullable String death, float pitch) {
        return new CreatureSounds(own(mob, ambient), own(mob, hurt), own(mob, death), pitch);
    }

    private static @Nullable Supplier<SoundEvent> own(String mob, @Nullable String name) {
        // The name is worked out only when get() is called. "owl" with "hoot" gives
        // melnevex_adventure:owl.hoot.
        return name == null ? null : () -> named(mob + "." + name);
    }

    public @Nullable SoundEvent ambientSound() {
        // This returns null when the creature has no ambient sound.
        return ambient == null ? null : ambient.get();
    }

    public @Nullable SoundEvent hurtSound() {
        return hurt == null ? null : hurt.get();
    }

    public @Nullable SoundEvent deathSound() {
        return death == null ? null : death.get();
    }
}
