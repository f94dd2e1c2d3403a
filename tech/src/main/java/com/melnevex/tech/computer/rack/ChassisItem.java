/*
 * Defines a chassis item in two forms, fixed when it is built: a built-in case with set clock,
 * RAM, flash and power figures, and a modular case whose figures come from five part slots stored
 * on the stack as a container component. spec answers a built-in case from its fields, and a
 * modular one by reading the parts and passing them to specOf. specOf adds the housing's idle draw
 * to each fitted part's draw and reports the first missing part as a fault. files and setFiles
 * read and write a flash component on a built-in case, but the drive slot's media on a modular
 * one. use opens the parts menu for modular cases, and appendHoverText builds its lines from these
 * same helpers.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.StorageMediaItem;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.Maker;
import com.melnevex.tech.computer.parts.PartItem;
import com.melnevex.tech.computer.parts.PartsContent;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A chassis item.
 *
 * Two kinds share this one class. A *built-in* case carries its clock, flash
 * and RAM as plain ints; a *modular* case takes its specs from whatever is
 * fitted in its five part slots.
 */
public final class ChassisItem extends Item implements Maker.Stamped {
    /** Part slots, in the order the parts menu lists them. */
    public static final int SLOT_CPU = 0;
    public static final int SLOT_RAM1 = 1;
    public static final int SLOT_RAM2 = 2;
    public static final int SLOT_DRIVE = 3;
    public static final int SLOT_NIC = 4;
    /**
     * Must stay one more than the highest slot constant above: parts() sizes its list by it, and
     * specOf indexes that list with those constants.
     */
    public static final int PART_SLOTS = 5;

    /** Slot names, in slot order. */
    public static final String[] SLOT_NAMES = {"cpu", "memory", "memory", "drive", "network"};

    /**
     * Rack units the case takes; unitsOf returns this, or 0 for a stack that is not a chassis.
     */
    private final int units;
    private final int clockHz;
    /** Built-in flash in bytes. */
    private final int flashBytes;
    private final int ramBytes;
    /**
     * For a modular case this holds the housing's own base draw, and busyMilliwatts is zero;
     * specOf adds the parts' draw on top of these.
     */
    private final long idleMilliwatts;
    private final long busyMilliwatts;
    private final boolean modular;

    /**
     * Reached only through builtIn and modular, so the modular flag always matches which spec
     * fields are filled.
     */
    private ChassisItem(Item.Properties properties, int units, boolean modular,
            int clockHz, int flashBytes, int ramBytes, long idleMilliwatts, long busyMilliwatts) {
        super(properties);
        this.units = units;
        this.modular = modular;
        this.clockHz = clockHz;
        this.flashBytes = flashBytes;
        this.ramBytes = ramBytes;
        this.idleMilliwatts = idleMilliwatts;
        this.busyMilliwatts = busyMilliwatts;
    }

    /** A fixed-spec case. */
    public static ChassisItem builtIn(Item.Properties p, int units,
            int clockHz, int flashBytes, int ramBytes, long idleMilliwatts, long busyMilliwatts) {
        return new ChassisItem(p, units, false, clockHz, flashBytes, ramBytes, idleMilliwatts, busyMilliwatts);
    }

    /** An empty case: a housing for five parts, nothing more. */
    public static ChassisItem modular(Item.Properties p, int units, long baseMilliwatts) {
        // Clock, flash and RAM are zero here; a modular case's spec takes them from its parts
        // instead.
        return new ChassisItem(p, units, true, 0, 0, 0, baseMilliwatts, 0);
    }

    public int units() {
        return units;
    }

    public boolean modular() {
        return modular;
    }

    public static boolean isChassis(ItemStack stack) {
        return stack.getItem() instanceof ChassisItem;
    }

    public static int unitsOf(ItemStack stack) {
        return stack.getItem() instanceof ChassisItem c ? c.units : 0;
    }

    /**
     * Specs of a chassis. For a modular case they are computed from the
     * parts every time, not stored.
     *
     * @param fault    {@code null} when fitted; otherwise what is missing
     */
    public record Spec(int clockHz, int ramBytes, long idleMilliwatts, long busyMilliwatts,
            int storageBytes, @Nullable String fault) {}

    /**
     * A stack that is not a chassis gets an all-zero spec with a fault, so callers can check
     * fault() alone. A built-in case reports its flash as storage and never has a fault.
     */
    public static Spec spec(ItemStack stack) {
        if (!(stack.getItem() instanceof ChassisItem c)) {
            return new Spec(0, 0, 0, 0, 0, "not a chassis");
        }
        if (!c.modular) {
            return new Spec(c.clockHz, c.ramBytes, c.idleMilliwatts, c.busyMilliwatts, c.flashBytes, null);
        }
        return specOf(c, parts(stack));
    }

    /** The specs a case takes from a row of parts. */
    public static Spec specOf(ChassisItem c, List<ItemStack> parts) {
        long idle = c.idleMilliwatts; // the housing draws this much on its own
        long busy = 0;

        int clock = 0;
        ItemStack cpu = parts.get(SLOT_CPU);
        // A slot counts only if it holds a part of the expected kind. Anything else leaves the
        // clock at zero, which raises the no-CPU fault. The CPU is the only part that adds busy
        // draw.
        if (cpu.getItem() instanceof PartItem p && p.kind() == PartItem.Kind.CPU) {
            clock = p.clockHz();
            idle += p.idleMilliwatts();
            busy += p.busyMilliwatts();
        }

        int ram = 0;
        // The two memory slots add up: two sticks of 65536 bytes give a ram of 131072, plus both
        // sticks' idle draw.
        for (int slot : new int[] { SLOT_RAM1, SLOT_RAM2 }) {
            if (parts.get(slot).getItem() instanceof PartItem ramPart
                    && ramPart.kind() == PartItem.Kind.RAM) {
                ram += ramPart.ramBytes();
                idle += ramPart.idleMilliwatts();
            }
        }

        int storage = 0;
        ItemStack drive = parts.get(SLOT_DRIVE);
        // Any storage media counts as the drive; it is checked by item class, not by part kind.
        if (drive.getItem() instanceof StorageMediaItem m) {
            storage = m.capacityBytes();
        }

        ItemStack nic = parts.get(SLOT_NIC);
        // The NIC adds idle draw only and plays no part in the fault.
        if (nic.getItem() instanceof PartItem n && n.kind() == PartItem.Kind.NIC) {
            idle += n.idleMilliwatts();
        }

        // Only the first gap is named, in the order CPU, memory, drive: with no CPU and no drive
        // the fault is "no CPU". These strings also go through faultKey to build translation keys.
        String fault = clock == 0 ? "no CPU" : ram == 0 ? "no memory" : storage == 0 ? "no drive" : null;
        return new Spec(clock, ram, idle, busy, storage, fault);
    }

    /** A translation key suffix for a fault. */
    public static String faultKey(String fault) {
        // Turns "no memory" into "no_memory", which the tooltip appends to the missing-part
        // translation key.
        return fault.replace(' ', '_').toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Any slot number outside 0 to 4 accepts nothing.
     */
    public static boolean fits(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_CPU -> PartItem.is(stack, PartItem.Kind.CPU);
            case SLOT_RAM1, SLOT_RAM2 -> PartItem.is(stack, PartItem.Kind.RAM);
            case SLOT_DRIVE -> StorageMediaItem.isMedia(stack);
            case SLOT_NIC -> PartItem.is(stack, PartItem.Kind.NIC);
            default -> false;
        };
    }

    /**
     * Always returns PART_SLOTS entries, filled with empty stacks when the item has no parts
     * component, so callers can index any slot constant.
     */
    public static NonNullList<ItemStack> parts(ItemStack stack) {
        NonNullList<ItemStack> out = NonNullList.withSize(PART_SLOTS, ItemStack.EMPTY);
        ItemContainerContents stored = stack.get(PartsContent.PARTS.get());
        if (stored != null) {
            stored.copyInto(out);
        }
        return out;
    }

    /**
     * Replaces the whole parts component, so callers must pass the full row, as setFiles does
     * after editing the drive slot.
     */
    public static void setParts(ItemStack stack, List<ItemStack> parts) {
        stack.set(PartsContent.PARTS.get(), ItemContainerContents.fromItems(parts));
    }

    /**
     * The case's flash. A modular case keeps none of its own: its flash is
     * whatever drive is in the drive slot.
     */
    public static DiskFilesystem files(ItemStack stack) {
        if (stack.getItem() instanceof ChassisItem c && c.modular) {
            return StorageMediaItem.filesystem(parts(stack).get(SLOT_DRIVE));
        }
        // A built-in case with no stored filesystem yet gets a new one sized to its flash; the
        // 8_000 fallback is used only for stacks that are not a chassis.
        DiskFilesystem fs = stack.get(ComputerContent.DISK_FS.get());
        return fs != null
                ? fs
                : new DiskFilesystem(stack.getItem() instanceof ChassisItem chassis ? chassis.flashBytes : 8_000);
    }

    /**
     * Writes the flash. A no-op in a modular case without media in the
     * drive slot.
     */
    public static void setFiles(ItemStack stack, DiskFilesystem fs) {
        if (stack.getItem() instanceof ChassisItem c && c.modular) {
            NonNullList<ItemStack> parts = parts(stack);
            // The filesystem is written to a copy of the drive stack; the change is kept only
            // because the whole row is then written back through setParts.
            ItemStack drive = parts.get(SLOT_DRIVE).copy();
            if (!StorageMediaItem.isMedia(drive)) {
                return;
            }
            StorageMediaItem.setFilesystem(drive, fs);
            parts.set(SLOT_DRIVE, drive);
            setParts(stack, parts);
            return;
        }
        stack.set(ComputerContent.DISK_FS.get(), fs);
    }

    /** What the machine is writing with right now: the drive's kind, or "Flash". */
    public static String storageKind(ItemStack stack) {
        // Built-in cases, and modular cases without media in the drive slot, both report "Flash".
        if (stack.getItem() instanceof ChassisItem c && c.modular) {
            ItemStack drive = parts(stack).get(SLOT_DRIVE);
            if (drive.getItem() instanceof StorageMediaItem m) {
                return m.kind();
            }
        }
        return "Flash";
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!modular) {
            return InteractionResult.PASS; // a built-in case has no parts to open
        }
        // The menu opens only on the server, yet both sides return SUCCESS. The extra buffer data
        // is one boolean that says whether the case is in the main hand.
        if (player instanceof ServerPlayer sp) {
            ItemStack held = player.getItemInHand(hand);
            sp.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new ChassisPartsMenu(id, inv, hand, held),
                            held.getHoverName()),
                    buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            Item.TooltipContext context,
            TooltipDisplay display,
            Consumer<Component> tooltip,
            TooltipFlag flag) {
        // Modular tooltip order: the housing line, then either the fitted specs or the fault, then
        // one line for each non-empty part, then the parts hint.
        if (modular) {
            Spec s = spec(stack);
            tooltip.accept(Component.translatable(
                            "item.melnevex_tech.chassis.case",
                            units,
                            PartItem.watts(idleMilliwatts))
                    .withStyle(ChatFormatting.GRAY));
            if (s.fault() == null) {
                // RAM is shown in KiB (131072 bytes shows as 128), but storage is shown in
                // thousands of bytes. The last figure is peak draw, idle plus busy.
                tooltip.accept(Component.translatable(
                                "item.melnevex_tech.chassis.fitted",
                                PartItem.megahertz(s.clockHz()),
                                s.ramBytes() / 1024,
                                s.storageBytes() / 1000,
                                PartItem.watts(s.idleMilliwatts()),
                                PartItem.watts(s.idleMilliwatts() + s.busyMilliwatts()))
                        .withStyle(ChatFormatting.GRAY));
            } else {
                tooltip.accept(Component.translatable("item.melnevex_tech.chassis.missing." + faultKey(s.fault()))
                        .withStyle(ChatFormatting.RED));
            }
            for (ItemStack part : parts(stack)) {
                if (part.isEmpty()) {
                    continue;
                }
                // A part whose maker string is empty gets no "by" suffix.
                String maker = Maker.of(part);
                tooltip.accept(Component.literal(" - ")
                        .append(part.getHoverName())
                        .append(maker.isEmpty()
                                ? Component.empty()
                                : Component.translatable("item.melnevex_tech.part.by", maker))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            tooltip.accept(Component.translatable("item.melnevex_tech.chassis.parts_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Clock and flash are both divided by 1000, so 8000 bytes of flash shows as 8. Peak
            // draw is idle plus busy, as in the modular branch.
            tooltip.accept(Component.translatable(
                            "item.melnevex_tech.chassis.spec",
                            units,
                            clockHz / 1000,
                            flashBytes / 1000,
                            PartItem.watts(idleMilliwatts),
                            PartItem.watts(idleMilliwatts + busyMilliwatts))
                    .withStyle(ChatFormatting.GRAY));
            DiskFilesystem fs = stack.get(ComputerContent.DISK_FS.get());
            if (fs != null) {
                // Used space is shown to one decimal place: 3456 bytes used shows as "3.5", next
                // to the flash total.
                tooltip.accept(Component.translatable(
                                "item.melnevex_tech.chassis.used",
                                String.format(java.util.Locale.ROOT, "%.1f", fs.usedBytes() / 1000.0),
                                flashBytes / 1000)
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        // The maker line and the general hint are added for both kinds of case.
        Maker.tooltip(stack, tooltip);
        tooltip.accept(Component.translatable("item.melnevex_tech.chassis.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
