/*
 * Defines the part items that fill a chassis in one class, whose Kind decides which of its fixed
 * figures apply. The cpu, ram and nic factories zero the fields a kind does not use. A network
 * card gets its hardware id as an item data component, created on demand by ensureHwId. The
 * tooltip formats the figures with the watts and megahertz helpers, adds the id for cards and ends
 * with the maker line.
 */
package com.melnevex.tech.computer.parts;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

/**
 * A computer part for a socket: a CPU (clock and draw), a memory module (bytes) or a network card
 * (which carries a hardware id once made). Parts are stamped with their maker.
 */
public final class PartItem extends Item implements Maker.Stamped {

    public enum Kind { CPU, RAM, NIC }

    private final Kind kind;
    private final int clockHz;
    private final int ramBytes;
    private final long idleMilliwatts;
    private final long busyMilliwatts;

    private PartItem(Item.Properties properties, Kind kind, int clockHz, int ramBytes, long idleMilliwatts,
                     long busyMilliwatts) {
        super(properties);
        this.kind = kind;
        this.clockHz = clockHz;
        this.ramBytes = ramBytes;
        this.idleMilliwatts = idleMilliwatts;
        this.busyMilliwatts = busyMilliwatts;
    }

    public static PartItem cpu(Item.Properties properties, int clockHz, long idleMilliwatts, long busyMilliwatts) {
        return new PartItem(properties, Kind.CPU, clockHz, 0, idleMilliwatts, busyMilliwatts);
    }

    public static PartItem ram(Item.Properties properties, int bytes, long idleMilliwatts) {
        return new PartItem(properties, Kind.RAM, 0, bytes, idleMilliwatts, 0);
    }

    public static PartItem nic(Item.Properties properties, long idleMilliwatts) {
        return new PartItem(properties, Kind.NIC, 0, 0, idleMilliwatts, 0);
    }

    public Kind kind() { return kind; }
    public int clockHz() { return clockHz; }
    public int ramBytes() { return ramBytes; }
    public long idleMilliwatts() { return idleMilliwatts; }
    public long busyMilliwatts() { return busyMilliwatts; }

    /** Whether the stack is a part of the given kind. */
    public static boolean is(ItemStack stack, Kind kind) {
        // False for any other item and for a part of another kind.
        return stack.getItem() instanceof PartItem p && p.kind == kind;
    }

    /** A card's hardware id, or null before it has one. */
    public static @Nullable String hwId(ItemStack stack) {
        return stack.get(PartsContent.HW_ID.get());
    }

    /** The card's hardware id, giving it a fresh one first when it has none. */
    public static String ensureHwId(ItemStack stack) {
        String hw = hwId(stack);
        // An empty id counts as missing and is replaced as well.
        if (hw == null || hw.isEmpty()) {
            // The low 32 bits of a random UUID as lowercase hex without leading zeros, so ids are
            // up to 8 digits long.
            hw = Long.toHexString(UUID.randomUUID().getLeastSignificantBits() & 0xFFFFFFFFL);
            // Written into the given stack itself, so a caller working on a copy must store that
            // copy back.
            stack.set(PartsContent.HW_ID.get(), hw);
        }
        return hw;
    }

    /** Milliwatts as watts for a label: 2000 gives "2 W", 500 gives "0.5 W". */
    public static String watts(long milliwatts) {
        return number(milliwatts / 1000.0) + " W";
    }

    /** Hertz as megahertz for a label: 2000000 gives "2 MHz". */
    public static String megahertz(int hertz) {
        return number(hertz / 1_000_000.0) + " MHz";
    }

    private static String number(double v) {
        // Whole values print with no decimals; others get one decimal with a dot whatever the
        // locale, so 1234 mW gives "1.2 W".
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        Component spec = switch (kind) {
            case CPU -> Component.translatable("item.melnevex_tech.part.cpu", megahertz(clockHz),
                    watts(idleMilliwatts), watts(idleMilliwatts + busyMilliwatts));
            // Shown in whole KiB, so 65536 bytes gives 64 and anything under 1024 gives 0.
            case RAM -> Component.translatable("item.melnevex_tech.part.ram", ramBytes / 1024, watts(idleMilliwatts));
            case NIC -> Component.translatable("item.melnevex_tech.part.nic", watts(idleMilliwatts));
        };
        tooltip.accept(spec.copy().withStyle(ChatFormatting.GRAY));
        // Only cards show a hardware id, and only once they have one.
        String hw = kind == Kind.NIC ? hwId(stack) : null;
        if (hw != null) {
            tooltip.accept(Component.literal("hw:" + hw).withStyle(ChatFormatting.DARK_GRAY));
        }
        Maker.tooltip(stack, tooltip);
    }
}
