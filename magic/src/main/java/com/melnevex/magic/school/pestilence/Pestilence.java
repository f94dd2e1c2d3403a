package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Family;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The disease school — Pestilence — wired in through the core: its content, its conditions, its
 * antibiotics, its game rule and its cure.
 *
 * @see PestilenceContent the materials and culture jar
 * @see PestilenceConditions the school's conditions
 * @see Antibiotic the alchemic cures
 */
public final class Pestilence {

    /**
     * Whether pestilence crosses between players — off by default.
     */
    public static final GameRule<Boolean> PESTILENCE_PVP = new GameRule<>(
        GameRuleCategory.PLAYER, GameRuleType.BOOL, BoolArgumentType.bool(),
        GameRuleTypeVisitor::visitBoolean, Codec.BOOL, v -> v ? 1 : 0, false, FeatureFlagSet.of());

    /**
     * Wires the school in: materials and conditions on the event bus, the antibiotics, the rule to
     * the registry, the cure, and the game tests.
     */
    public static void register(final IEventBus modBus) {
        // Content registers first so its deferred registers are bound to the bus before the other
        // school pieces add their own listeners.
        PestilenceContent.register(modBus);
        PestilenceConditions.register(modBus);
        Antibiotic.init(modBus);
        // The rule object exists from class load, but it only becomes a registry entry when this
        // listener runs. pvp() depends on that registration.
        modBus.addListener((final RegisterEvent event) -> event.register(Registries.GAME_RULE,
            Pestilence.id("pestilence_pvp"), () -> PESTILENCE_PVP));
        // Registered at wiring time rather than on an event, so the cure is in place before any
        // condition is eased.
        Pestilence.remedies();
        PestilenceGameTests.install(modBus);
    }

    /**
     * A honey bottle eases this school's disease-family conditions, but only up to stage 2.
     */
    private static void remedies() {
        // The cure matches only this school's disease-family conditions at stage 2 or below, and
        // it eases them instead of removing them.
        Cures.register(Cure.item(Pestilence.id("honey_eases_strains"),
                Identifier.withDefaultNamespace("honey_bottle"))
            .school(PestilenceConditions.SCHOOL)
            .family(Family.DISEASE)
            .upToStage(2)
            .eases()
            .build());
    }

    /**
     * Whether pestilence may cross between players — one read for every strain-facing surface.
     *
     * @param level the level the spread would move through
     * @return true when players may catch strains from one another
     */
    public static boolean pvp(final ServerLevel level) {
        // Reads the live rule each call, so a change made in game applies to the next spread check
        // without a restart.
        return level.getGameRules().get(Pestilence.PESTILENCE_PVP);
    }

    static Identifier id(final String path) {
        // Every id in the school shares the mod namespace, for example "pestilence_pvp" becomes
        // melnevex_magic:pestilence_pvp.
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private Pestilence() {}
}
