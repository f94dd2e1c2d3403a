/*
 * Maps each brew to its effect on whoever takes it, then tells a player which brew it was. Timed
 * effects go through Conditions with an Origin built from the stack and taker. Healing and poison
 * removal act on the entity directly.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** The brews a kettle makes, and what each does to whoever takes it. */
public final class Brews {

    /** One brew. */
    public enum Brew {
        /** Settles the nerves. */
        SETTLING_TEA,
        /** Warms from within: the body mends itself a while. */
        HEARTH_DRAUGHT,
        /** Lifts curses. */
        UNHEXING_DRAUGHT,
        /** Bitter, and clears poison and sickness of the stomach. */
        BITTERBARK_TONIC,
        /** The eyes open to the dark. */
        MOONSIGHT,
        /** A brew gone wrong. */
        MURKY,
        /** Rubbed into a wound, it closes. */
        WOUND_SALVE;

        /**
         * Lower-cased with Locale.ROOT so the id is the same under every system locale; for
         * example, WOUND_SALVE becomes wound_salve.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** Nerve a settling tea gives back. */
    public static final float SETTLING_NERVE = 15F;

    /** Give {@code taker} the brew. */
    public static void apply(Brew brew, LivingEntity taker, ItemStack stack) {
        // Built once before the switch and shared by every branch that adds a condition.
        Origin origin = Origin.item(stack, taker);
        switch (brew) {
            case SETTLING_TEA -> {
                // Only a server player has nerve to restore, so any other taker gets nothing from
                // settling tea.
                if (taker instanceof ServerPlayer player) {
                    Nerve.restore(player, SETTLING_NERVE, Identifier.fromNamespaceAndPath("melnevex_magic", "settling_tea"),
                            stack.getHoverName(), origin);
                }
            }
            // 400 ticks is 20 seconds of Regeneration at the lowest level. Moonsight's 3600 ticks
            // is three minutes, and Murky's 200 ticks is ten seconds.
            case HEARTH_DRAUGHT -> Conditions.addEffect(taker, new MobEffectInstance(MobEffects.REGENERATION, 400, 0), origin);
            case UNHEXING_DRAUGHT -> Conditions.endFamily(taker, Family.CURSE, EndReason.CURED);
            case BITTERBARK_TONIC -> {
                // Poison and nausea are removed directly rather than through Conditions, and then
                // 4 health, two hearts, is given back.
                taker.removeEffect(MobEffects.POISON);
                taker.removeEffect(MobEffects.NAUSEA);
                taker.heal(4F);
            }
            case MOONSIGHT -> Conditions.addEffect(taker, new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), origin);
            case MURKY -> {
                Conditions.addEffect(taker, new MobEffectInstance(MobEffects.NAUSEA, 200, 0), origin);
                Conditions.addEffect(taker, new MobEffectInstance(MobEffects.HUNGER, 200, 0), origin);
            }
            case WOUND_SALVE -> taker.heal(6F);
        }
        if (taker instanceof ServerPlayer player) {
            // The message key follows the brew id, for example
            // message.melnevex_magic.brew.moonsight. It is sent to players only, after the effect
            // has been applied.
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.brew." + brew.id()));
        }
    }

    private Brews() {
    }
}
