package com.melnevex.tech.tool;

import com.melnevex.tech.tool.DrillMath.Battery;
import com.melnevex.tech.tool.DrillMath.Motor;
import com.melnevex.tech.tool.DrillMath.Tip;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * <p>A drill part: one item class for all three slot kinds, carrying what the meter needs: a tip's level and
 * speed, a battery's capacity and charge rate (plus its stored charge on the {@link DrillContent#ENERGY energy
 * component}, so a half-drained cell stays half-drained as an item), a motor's multiplier and draw.</p>
 */
public final class DrillPartItem extends Item {
    public enum Kind {
        TIP,
        BATTERY,
        MOTOR
    }

    private final Kind kind;
    private final @Nullable Tip tip;
    private final @Nullable Battery battery;
    private final @Nullable Motor motor;

    private DrillPartItem(Properties properties, Kind kind, @Nullable Tip tip, @Nullable Battery battery,
                          @Nullable Motor motor) {
        super(properties);
        this.kind = kind;
        this.tip = tip;
        this.battery = battery;
        this.motor = motor;
    }

    public static DrillPartItem tip(Properties p, Tip tip) {
        return new DrillPartItem(p, Kind.TIP, tip, null, null);
    }

    public static DrillPartItem battery(Properties p, Battery battery) {
        return new DrillPartItem(p, Kind.BATTERY, null, battery, null);
    }

    public static DrillPartItem motor(Properties p, Motor motor) {
        return new DrillPartItem(p, Kind.MOTOR, null, null, motor);
    }

    public Kind kind() {
        return kind;
    }

    // Readers for a stack (null for another kind or a non-part).

    public static boolean is(ItemStack stack, Kind kind) {
        return stack.getItem() instanceof DrillPartItem p && p.kind == kind;
    }

    public static @Nullable Tip tipOf(ItemStack stack) {
        return stack.getItem() instanceof DrillPartItem p ? p.tip : null;
    }

    public static @Nullable Battery batteryOf(ItemStack stack) {
        return stack.getItem() instanceof DrillPartItem p ? p.battery : null;
    }

    public static @Nullable Motor motorOf(ItemStack stack) {
        return stack.getItem() instanceof DrillPartItem p ? p.motor : null;
    }

    /** Stored charge (millijoules) on a battery stack; 0 for an empty cell or anything that is not a battery. */
    public static long storedMj(ItemStack stack) {
        Battery b = batteryOf(stack);
        // A stored value beyond this cell's capacity reads as the capacity, and a negative one as
        // zero.
        return b == null ? 0L : DrillMath.clamp(stack.getOrDefault(DrillContent.ENERGY.get(), 0L), b);
    }

    public static void setStoredMj(ItemStack stack, long mj) {
        Battery b = batteryOf(stack);
        if (b == null) {
            return;
        }
        long clamped = DrillMath.clamp(mj, b);
        // Empty keeps no component (and still stacks with fresh cells).
        if (clamped == 0L) {
            // Removing rather than storing zero keeps a drained cell identical to a new one, so
            // the two stack.
            stack.remove(DrillContent.ENERGY.get());
        } else {
            stack.set(DrillContent.ENERGY.get(), clamped);
        }
    }

    // Inventory meters - batteries only.

    public boolean isBarVisible(ItemStack stack) {
        // Tips and motors show no bar; batteries show one even when empty.
        return battery != null;
    }

    public int getBarWidth(ItemStack stack) {
        // Width comes from the stored charge against this battery's capacity, from 0 to 13 pixels.
        return battery == null ? 0 : DrillMath.barWidth(storedMj(stack), battery.capacityMj());
    }

    public int getBarColor(ItemStack stack) {
        return 0x3FD8B0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        switch (kind) {
            // The tip branch relies on tip being set, which only the tip factory does; the same
            // holds for battery and motor below.
            case TIP -> tooltip.accept(
                    Component.translatable("item.melnevex_tech.drill_tip.stats",
                                    Component.translatable("item.melnevex_tech.drill.level."
                                            + tip.level().name().toLowerCase(Locale.ROOT)),
                                    format(tip.speed()))
                            .withStyle(ChatFormatting.GRAY));
            case BATTERY -> {
                long stored = storedMj(stack);
                tooltip.accept(Component.translatable("item.melnevex_tech.drill_battery.stats",
                                DrillMath.joules(battery.capacityMj()),
                                DrillMath.watts(battery.chargeMilliwatts()))
                        .withStyle(ChatFormatting.GRAY));
                tooltip.accept(Component.translatable("item.melnevex_tech.drill.charge",
                                DrillMath.joules(stored),
                                Mth.floor(DrillMath.fraction(stored, battery) * 100.0))
                        .withStyle(stored > 0L ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            }
            case MOTOR -> tooltip.accept(
                    Component.translatable("item.melnevex_tech.drill_motor.stats",
                                    format(motor.multiplier()), DrillMath.watts(motor.milliwatts()))
                            .withStyle(ChatFormatting.GRAY));
        }
        tooltip.accept(Component.translatable("item.melnevex_tech.drill_part.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /** Whole numbers without decimals, others with up to two decimals, trailing zeros trimmed (12.5, 1.25). */
    static String format(float v) {
        // Trims trailing zeros of the two-decimal form: 1.5 becomes "1.50" then "1.5"; 1.25 stays
        // "1.25".
        return v == Math.rint(v)
                ? Integer.toString((int) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }
}
