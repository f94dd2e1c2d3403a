/*
 * Defines wearable gear items. Each item carries a slot kind, a fixed list of attribute bonuses,
 * an optional power, a legendary flag and a forge tier. Bonus records pair a lazily read attribute
 * with an operation and a UI key, and format themselves for tooltips through describe and number.
 * The tooltip shows, in order: the kind name (wrapped by a tier line when forged), each bonus, the
 * power line, inlay text for anything but a backpack, and a legendary or Grand footer. The static
 * builders and attribute suppliers at the end are shorthand for item definitions.
 */
package com.melnevex.adventure.gear;

import com.melnevex.adventure.rpg.AdventureAttributes;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** Base for all jewelry & backpacks: a slot kind, static bonuses, maybe a power. */
public class GearItem extends Item {
    private final Kind kind;
    private final List<Bonus> bonuses;
    private final boolean legendary;
    private final Power power;
    /** Forge tier; 0 = never forged, 3 and up = Grand. */
    private final int tier;

    /**
     * Kind picks the worn slot an item fits; GearMenu.GearSlot accepts a stack only when this
     * matches its own kind.
     */
    public enum Kind { RING, AMULET, BELT, BACKPACK }
    public enum Power {
        NONE, TIDE, OUROBOROS, WARDING_LIGHT, MAGNET,
        MENDING, SATIETY, THORNS, PHOENIX, DELVER, GULL, SCHOLAR, VERDANT, SIPHON;

        /** Lang key: the constant name, lower-case. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** An attribute bonus with an explicit operation.
     *  {@code key} names the stat for UI ("crit_chance") and lang. */
    public record Bonus(Supplier<Holder<Attribute>> attribute, double amount,
                        AttributeModifier.Operation operation, String key) {
        /** "+5%", "+200 Max Tuft" — percent-style ops read as percentages. */
        public MutableComponent describe() {
            // A plus sign is prefixed for zero or positive amounts only; number() supplies the
            // minus itself, so a multiplier bonus of -0.05 reads "-5%" and a flat max tuft of 200
            // reads "+200".
            return Component.translatable("gear.melnevex_adventure.bonus",
                    (amount >= 0 ? "+" : "") + number(),
                    Component.translatable("gear.melnevex_adventure.stat." + key));
        }

        /** The signed magnitude alone, percent applied where it reads that way. */
        public String number() {
            // Every multiplier operation reads as a percent, while ADD_VALUE reads as a percent
            // only for the four listed keys, whose values are fractions; for example, flat
            // crit_chance 0.05 shows "5%".
            boolean percent = operation != AttributeModifier.Operation.ADD_VALUE || key.equals("crit_chance")
                    || key.equals("lifesteal") || key.equals("crit_damage")
                    || key.equals("knockback_resistance");
            // The magnitude is formatted on its own so the sign is added exactly once at the end;
            // for example, 0.125 as a percent becomes 12.5 and keeps one decimal, while 0.02
            // becomes 2 and prints as "2".
            double shown = Math.abs(percent ? amount * 100 : amount);
            // Drop the ".0" on whole numbers: "2%" reads cleaner than "2.0%".
            String n = Math.abs(shown - Math.rint(shown)) < 1e-6
                    ? Long.toString(Math.round(shown))
                    : String.format(Locale.ROOT, "%.1f", shown);
            return (amount < 0 ? "-" : "") + n + (percent ? "%" : "");
        }
    }

    /**
     * Unforged gear: the tier is 0, so no tier wrapper or tiered power line appears and countsOnce
     * depends on legendary alone.
     */
    public GearItem(Kind kind, List<Bonus> bonuses, boolean legendary, Power power, Properties properties) {
        this(kind, bonuses, legendary, power, 0, properties);
    }

    /**
     * The bonuses list is kept as passed and handed out by bonuses() as the same object, which
     * GearEffects.withInlay copies before adding inlay bonuses.
     */
    public GearItem(Kind kind, List<Bonus> bonuses, boolean legendary, Power power, int tier, Properties properties) {
        super(properties);
        this.kind = kind;
        this.bonuses = bonuses;
        this.legendary = legendary;
        this.power = power;
        this.tier = tier;
    }

    public Kind kind() { return kind; }
    public List<Bonus> bonuses() { return bonuses; }
    public boolean legendary() { return legendary; }
    public Power power() { return power; }
    public int tier() { return tier; }
    /** Counts once across the whole worn set: legendaries and Grand forgings. */
    public boolean countsOnce() { return legendary || tier >= 3; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        // The lang key is the lower-cased kind, such as gear.melnevex_adventure.kind.ring. The
        // colour checks legendary first (gold), then tier 3 or more (yellow), and falls back to
        // gray.
        Component kindName = Component.translatable("gear.melnevex_adventure.kind." + kind.name().toLowerCase(Locale.ROOT));
        // A tier above 0 wraps the kind name in "gear.melnevex_adventure.tier.<tier>", so each
        // tier needs its own lang line.
        tooltip.accept((tier > 0
                ? Component.translatable("gear.melnevex_adventure.tier." + tier, kindName)
                : kindName.copy())
                .withStyle(legendary ? ChatFormatting.GOLD : tier >= 3 ? ChatFormatting.YELLOW : ChatFormatting.GRAY));
        // Zero and positive bonuses are blue and negative ones are red, matching the sign number()
        // prints.
        for (Bonus bonus : bonuses)
            tooltip.accept(bonus.describe().withStyle(bonus.amount() >= 0 ? ChatFormatting.BLUE : ChatFormatting.RED));
        // A tier-2 TIDE piece reads gear.melnevex_adventure.power.tide.2, while an unforged one
        // reads gear.melnevex_adventure.power.tide.
        if (power != Power.NONE)
            // Forged tiers use their own lang line for the power.
            tooltip.accept(Component.translatable("gear.melnevex_adventure.power." + power.id()
                    + (tier > 0 ? "." + tier : "")).withStyle(ChatFormatting.LIGHT_PURPLE));
        // Backpacks get no inlay lines; every other kind lets Inlays add lines for this particular
        // stack.
        if (kind != Kind.BACKPACK) Inlays.describe(stack, tooltip);
        // Legendary wins over Grand, so a legendary piece that is also tier 3 or more shows only
        // the legendary footer.
        if (legendary) {
            tooltip.accept(Component.translatable("gear.melnevex_adventure.legendary").withStyle(ChatFormatting.DARK_GRAY));
        } else if (tier >= 3) {
            tooltip.accept(Component.translatable("gear.melnevex_adventure.grand").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    // -- Bonus builders (shorthand for item definitions) --
    static Bonus flat(Supplier<Holder<Attribute>> a, double v, String key) { return new Bonus(a, v, AttributeModifier.Operation.ADD_VALUE, key); }
    /**
     * ADD_MULTIPLIED_BASE scales the attribute's base value by the amount, so 0.1 adds ten percent
     * of base.
     */
    static Bonus base(Supplier<Holder<Attribute>> a, double v, String key) { return new Bonus(a, v, AttributeModifier.Operation.ADD_MULTIPLIED_BASE, key); }
    /**
     * ADD_MULTIPLIED_TOTAL multiplies the value after the other operations are applied.
     */
    static Bonus total(Supplier<Holder<Attribute>> a, double v, String key) { return new Bonus(a, v, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, key); }
    /**
     * These suppliers read the AdventureAttributes field each time they are called, not when the
     * bonus is built.
     */
    static Supplier<Holder<Attribute>> tuft() { return () -> AdventureAttributes.MAX_TUFT; }
    static Supplier<Holder<Attribute>> tuftRegen() { return () -> AdventureAttributes.TUFT_REGEN; }
    static Supplier<Holder<Attribute>> crit() { return () -> AdventureAttributes.CRIT_CHANCE; }
    static Supplier<Holder<Attribute>> critDamage() { return () -> AdventureAttributes.CRIT_DAMAGE; }
    static Supplier<Holder<Attribute>> lifesteal() { return () -> AdventureAttributes.LIFESTEAL; }
    static Supplier<Holder<Attribute>> spellPower() { return () -> AdventureAttributes.SPELL_POWER; }
}
