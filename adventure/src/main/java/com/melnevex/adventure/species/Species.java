/*
 * Defines the fixed roster of playable species as enum constants. Each constant carries a display
 * colour, a skill cooldown in seconds, a lazily read kit, a coat palette and a list of stat
 * bonuses. Other classes reach a species through its lowercase id: byId turns a persisted id back
 * into a constant, langKey builds its translation key, and coatColor wraps any stored coat index
 * into the palette. home() sorts species into four groups, and of(Home) filters the cached VALUES
 * array by that grouping.
 */
package com.melnevex.adventure.species;

import com.melnevex.adventure.species.kit.ArcticFox;
import com.melnevex.adventure.species.kit.Axolotl;
import com.melnevex.adventure.species.kit.Bat;
import com.melnevex.adventure.species.kit.Bunny;
import com.melnevex.adventure.species.kit.Construct;
import com.melnevex.adventure.species.kit.Deer;
import com.melnevex.adventure.species.kit.Dragon;
import com.melnevex.adventure.species.kit.Frog;
import com.melnevex.adventure.species.kit.Goat;
import com.melnevex.adventure.species.kit.Hellcat;
import com.melnevex.adventure.species.kit.Kobold;
import com.melnevex.adventure.species.kit.Moth;
import com.melnevex.adventure.species.kit.Raccoon;
import com.melnevex.adventure.species.kit.Rat;
import com.melnevex.adventure.species.kit.RedPanda;
import com.melnevex.adventure.species.kit.Shark;
import com.melnevex.adventure.species.kit.Snake;
import com.melnevex.adventure.species.kit.Spider;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.trait.PlayerTraits;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.common.NeoForgeMod;

/**
 * The playable species, each with a display colour, skill cooldown, kit, coat colours and stat bonuses.
 */
public enum Species {

    /**
     * Arguments run colour, cooldown in seconds, kit supplier, coat palette, bonuses.
     * SpeciesSkills.cooldownTicks turns these 12 seconds into 12 * 20 = 240 ticks before any
     * reductions.
     */
    HELLCAT(-1548228, 12,
            () -> Hellcat.KIT,
            new int[]{-13949662, -3644374, -7699072},
            List.of(
                    Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, 25),
                    Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, -5),
                    Bonus.add(() -> Attributes.SCALE, -0.05))),

    /**
     * In ResistKind.TOXIN::attribute below, the method reference binds the TOXIN constant when the
     * enum is built but calls attribute() only when the supplier is invoked.
     */
    GOAT(-1515312, 10,
            () -> Goat.KIT,
            new int[]{-1185572, -8758724, -12236980},
            List.of(
                    Bonus.add(() -> Attributes.STEP_HEIGHT, 0.5),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 4),
                    Bonus.add(() -> PlayerTraits.THIN_AIR, 1),
                    Bonus.add(ResistKind.TOXIN::attribute, 40),
                    Bonus.add(() -> NeoForgeMod.SWIM_SPEED, -0.3))),

    ARCTIC_FOX(-4201486, 40,
            () -> ArcticFox.KIT,
            new int[]{-854795, -9536890, -7571870},
            List.of(
                    Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, 30),
                    Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, -8),
                    Bonus.add(() -> Attributes.SCALE, -0.1))),

    BUNNY(-6368406, 25,
            () -> Bunny.KIT,
            new int[]{-658708, -4680600, -13751768},
            List.of(
                    Bonus.add(() -> Attributes.LUCK, 1),
                    Bonus.add(() -> Attributes.JUMP_STRENGTH, 0.1),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -4),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 6),
                    Bonus.add(() -> Attributes.SCALE, -0.15))),

    /**
     * CONSTRUCT is the only species with four coats; every other palette has three, which
     * MAX_COATS = 4 covers.
     */
    CONSTRUCT(-6307618, 15,
            () -> Construct.KIT,
            new int[]{-4669754, -3704246, -2049974, -870453},
            List.of(
                    Bonus.add(() -> Attributes.ARMOR, 2),
                    Bonus.add(() -> Attributes.ARMOR_TOUGHNESS, 2),
                    Bonus.add(ResistKind.SHOCK::attribute, -25),
                    Bonus.add(ResistKind.TOXIN::attribute, 100),
                    Bonus.add(ResistKind.DISEASE::attribute, 100),
                    Bonus.add(() -> PlayerTraits.FRESH_HUNGER, -1),
                    Bonus.add(() -> PlayerTraits.BREATHLESS, 1),
                    Bonus.add(() -> PlayerTraits.PRESSURE_TOLERANCE, 60),
                    Bonus.add(() -> Attributes.SCALE, 0.1))),

    AXOLOTL(-684107, 60,
            () -> Axolotl.KIT,
            new int[]{-674872, -8757688, -1523110},
            List.of(
                    Bonus.add(() -> PlayerTraits.GILLS, 1),
                    Bonus.add(() -> NeoForgeMod.SWIM_SPEED, 0.4),
                    Bonus.percent(() -> Attributes.MOVEMENT_SPEED, -0.05),
                    Bonus.add(() -> Attributes.SCALE, -0.05))),

    BAT(-7438424, 20,
            () -> Bat.KIT,
            new int[]{-11912656, -5726056, -4953542},
            List.of(
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 3),
                    Bonus.add(() -> PlayerTraits.SKY_HUNGER, -1),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -2),
                    Bonus.add(() -> Attributes.SCALE, -0.15))),

    RACCOON(-5791078, 20,
            () -> Raccoon.KIT,
            new int[]{-7435128, -5203336, -12698566},
            List.of(
                    Bonus.percent(() -> Attributes.ATTACK_SPEED, 0.1),
                    Bonus.add(() -> Attributes.BLOCK_INTERACTION_RANGE, 1),
                    Bonus.add(() -> Attributes.ENTITY_INTERACTION_RANGE, 1),
                    Bonus.percent(() -> Attributes.SNEAKING_SPEED, 0.3),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -2),
                    Bonus.add(() -> Attributes.SCALE, -0.1))),

    DEER(-3569070, 30,
            () -> Deer.KIT,
            new int[]{-6529482, -3630498, -1120036},
            List.of(
                    Bonus.add(() -> Attributes.JUMP_STRENGTH, 0.1),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 2),
                    Bonus.add(() -> Attributes.SCALE, 0.05))),

    SNAKE(-11356280, 12,
            () -> Snake.KIT,
            new int[]{-7568784, -4048342, -12674225},
            List.of(
                    Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, 10),
                    Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, -6),
                    Bonus.add(() -> Attributes.SCALE, -0.05))),

    SPIDER(-6653003, 20,
            () -> Spider.KIT,
            new int[]{-9743817, -14013906, -2514374},
            List.of(
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 3),
                    Bonus.add(ResistKind.TOXIN::attribute, 25),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -2),
                    Bonus.add(() -> Attributes.SCALE, -0.05))),

    MOTH(-3556982, 25,
            () -> Moth.KIT,
            new int[]{-4663136, -5218258, -1186872},
            List.of(
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 4),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -2),
                    Bonus.add(() -> Attributes.SCALE, -0.1))),

    SHARK(-10582360, 30,
            () -> Shark.KIT,
            new int[]{-7562842, -9538224, -12690278},
            List.of(
                    Bonus.add(() -> PlayerTraits.GILLS, 1),
                    Bonus.add(() -> NeoForgeMod.SWIM_SPEED, 0.5),
                    Bonus.add(() -> Attributes.ATTACK_DAMAGE, 1),
                    Bonus.add(() -> PlayerTraits.PRESSURE_TOLERANCE, 20),
                    Bonus.add(() -> Attributes.SCALE, 0.05))),

    RED_PANDA(-3649238, 30,
            () -> RedPanda.KIT,
            new int[]{-4699610, -7456222, -2520502},
            List.of(
                    Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, 15),
                    Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, -8),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 3),
                    Bonus.add(() -> Attributes.SCALE, -0.1))),

    KOBOLD(-5207490, 18,
            () -> Kobold.KIT,
            new int[]{-6270419, -10721680, -9532598},
            List.of(
                    Bonus.percent(() -> Attributes.BLOCK_BREAK_SPEED, 0.15),
                    Bonus.percent(() -> Attributes.SNEAKING_SPEED, 0.2),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -4),
                    Bonus.add(() -> Attributes.SCALE, -0.3))),

    /**
     * DRAGON has the shortest cooldown: 4 s gives 80 ticks, or 64 for a called player (80 * 0.8),
     * or round(57.6) = 58 if also unmarked.
     */
    DRAGON(-2867158, 4,
            () -> Dragon.KIT,
            new int[]{-4705762, -12678550, -1647420},
            List.of(
                    Bonus.add(() -> Attributes.ARMOR, 2),
                    Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, 30),
                    Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, -6))),

    RAT(-5730180, 14,
            () -> Rat.KIT,
            new int[]{-7704488, -1186598, -12962510},
            List.of(
                    Bonus.add(() -> Attributes.SCALE, -0.73),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -8),
                    Bonus.percent(() -> Attributes.SNEAKING_SPEED, 0.2),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 3),
                    Bonus.add(ResistKind.TOXIN::attribute, 30),
                    Bonus.add(ResistKind.DISEASE::attribute, 60))),

    FROG(-9455542, 12,
            () -> Frog.KIT,
            new int[]{-10508228, -13733928, -7706054},
            List.of(
                    Bonus.add(() -> Attributes.JUMP_STRENGTH, 0.25),
                    Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 4),
                    Bonus.add(() -> Attributes.OXYGEN_BONUS, 4),
                    Bonus.add(() -> NeoForgeMod.SWIM_SPEED, 0.25),
                    Bonus.add(() -> Attributes.MAX_HEALTH, -2),
                    Bonus.add(() -> Attributes.SCALE, -0.1)));

    /**
     * The kind of place a species belongs to.
     */
    public enum Home {
        /**
         * home() assigns five species each to SKY and GROUND and four each to SEA and DEEP.
         */
        SKY,
        GROUND,
        SEA,
        DEEP;

        /**
         * The lowercase path identifier.
         */
        public String id() {
            // Locale.ROOT keeps the lowercasing independent of the JVM default locale, so DEEP
            // always becomes "deep".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * values() builds a new array on every call; this one copy is made once and shared by byId, of
     * and the registration loops in SpeciesEvents.
     */
    public static final Species[] VALUES = values();

    /**
     * The number of species.
     */
    public static final int COUNT = VALUES.length;

    /**
     * The most coats any species has.
     */
    public static final int MAX_COATS = 4;

    /**
     * Packed colour int, stored exactly as given in the constant.
     */
    private final int color;

    /**
     * Whole seconds; SpeciesSkills multiplies by 20 to get game ticks.
     */
    private final int cooldownSeconds;

    /**
     * Invoked on every kit() call rather than cached here, so kit() returns whatever the kit
     * class's KIT field holds at that moment.
     */
    private final Supplier<SpeciesKit> kit;

    /**
     * Held by reference; normalizeCoat keeps reads in range, and every palette is non-empty, so
     * the modulus never divides by zero.
     */
    private final int[] coats;

    /**
     * An immutable List.of list, returned as is by bonuses().
     */
    private final List<Bonus> bonuses;

    Species(int color, int cooldownSeconds, Supplier<SpeciesKit> kit, int[] coats, List<Bonus> bonuses) {
        this.color = color;
        this.cooldownSeconds = cooldownSeconds;
        this.kit =  kit;
        this.coats = coats;
        this.bonuses = bonuses;
    }

    /**
     * The lowercase path identifier.
     */
    public String id() {
        // RED_PANDA gives "red_panda". This string is the persisted form that byId reverses, so
        // renaming a constant makes stored ids unresolvable, and SpeciesEvents.onLogin then resets
        // those players.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The species' display colour.
     */
    public int color() {
        return this.color;
    }

    /**
     * Seconds as given in the constant; SpeciesSkills.cooldownTicks converts to ticks and applies
     * the called and unmarked reductions.
     */
    public int cooldownSeconds() {
        return this.cooldownSeconds;
    }

    /**
     * Runs the supplier on each call; SpeciesEvents calls this once per species for each bus half.
     */
    public SpeciesKit kit() {
        return this.kit.get();
    }

    /**
     * The species' base stat bonuses.
     */
    public List<Bonus> bonuses() {
        return this.bonuses;
    }

    /**
     * The species' home.
     */
    public Home home() {
        // These four return DEEP before the switch runs. Together with the switch cases they cover
        // all 18 constants, so default is reached only by a species added without a case.
        if(this == HELLCAT || this == BAT || this == SPIDER || this == KOBOLD) {
            return Home.DEEP;
        }
        return switch (this) {
            case GOAT, ARCTIC_FOX, MOTH, RED_PANDA, DRAGON -> Home.SKY;
            case BUNNY, RACCOON, DEER, SNAKE, RAT -> Home.GROUND;
            case CONSTRUCT, AXOLOTL, SHARK, FROG -> Home.SEA;
            default -> Home.DEEP;
        };
    }

    /** All species sharing the given home. */
    public static List<Species> of(Home home) {
        // Calls home() once per species in declaration order and returns an unmodifiable list;
        // of(Home.SEA) yields CONSTRUCT, AXOLOTL, SHARK, FROG.
        return Arrays.stream(VALUES).filter(s -> s.home() == home).toList();
    }

    /** The number of coats this species has. */
    public int coatCount() {
        return this.coats.length;
    }

    /** Wraps any coat index into this species' coat range. */
    public int normalizeCoat(int c) {
        // floorMod keeps negatives in range: with three coats, 4 becomes 1 and -1 becomes 2, where
        // % would give -1.
        return Math.floorMod(c, coatCount());
    }

    /** The coat colour. */
    public int coatColor(int c) {
        // Any int is accepted; coatColor(3) on a three-coat species returns the first coat.
        return this.coats[normalizeCoat(c)];
    }

    /** The species' translation key. */
    public String langKey() {
        // FROG gives "species.melnevex_adventure.frog"; SpeciesSkills appends ".skill" to name the
        // skill.
        return "species.melnevex_adventure." + id();
    }

    /**
     * Gets back the species for a persisted id.
     *
     * @return the species, or null for an unknown id.
     */
    public static Species byId(String id) {
        // Linear scan over the 18 constants, calling id() on each; a null id matches nothing and
        // so also yields null.
        for (Species s : VALUES) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        // SpeciesLook treats null as an unknown species and forces coat 0; SpeciesEvents.onLogin
        // resets players whose stored id ends here.
        return null;
    }
}
