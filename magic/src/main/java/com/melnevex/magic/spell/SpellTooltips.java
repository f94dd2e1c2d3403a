/*
 * Builds the tooltip lines for written spells. `imbued` skips scrolls and wands, reads the spell
 * component off any other stack and passes it to `lines`. `lines` emits a purple name, then a gray
 * trigger line, then each effect line described at power 1.0, indented two spaces in dark gray.
 */
package com.melnevex.magic.spell;

import com.melnevex.magic.MagicContent;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** The tooltip lines of a written spell. */
public final class SpellTooltips {

    /**
     * The lines for gear a spell is written on. Scrolls and wands list their
     * own spells, so they are left to themselves.
     */
    public static void imbued(ItemStack stack, Consumer<Component> tooltip) {
        // This check runs before the component is read, so a scroll or wand that carries a spell
        // still adds nothing here.
        if (stack.is(MagicContent.SPELL_SCROLL.get()) || stack.is(MagicContent.TUFT_WAND.get())) return;
        Spell spell = stack.get(MagicContent.SPELL.get());
        if (spell != null) lines(spell, tooltip);
    }

    /** A spell's name, its trigger, and what it does at a spell power of one. */
    public static void lines(Spell spell, Consumer<Component> tooltip) {
        tooltip.accept(SpellExamples.nameOf(spell).copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltip.accept(Component.translatable("spell.melnevex_magic.trigger." + spell.trigger().id())
                .withStyle(ChatFormatting.GRAY));
        for (Component line : spell.describe(1.0)) {
            tooltip.accept(Component.literal("  ").append(line).withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    private SpellTooltips() {
    }
}
