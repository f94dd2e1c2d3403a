// Stand-in for Minecraft's net.minecraft.world.ContainerHelper
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saving, loading and splitting the item lists that containers keep. */
public final class ContainerHelper {
    public static final String TAG_ITEMS = "Items";

    private record SlotStack(int slot, ItemStack stack) {
        /**
         * Entries here nest the stack under an item field with an int Slot, unlike Minecraft,
         * which keeps Slot as an unsigned byte beside the stack's own fields.
         */
        static final Codec<SlotStack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("Slot").forGetter(SlotStack::slot),
                ItemStack.CODEC.fieldOf("item").forGetter(SlotStack::stack)).apply(i, SlotStack::new));
    }

    private ContainerHelper() {
    }

    /** Splits up to {@code amount} off a slot. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /** Takes the whole stack out of a slot. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    /** Writes the non-empty slots, each with its slot number. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        List<SlotStack> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) list.add(new SlotStack(i, items.get(i)));
        }
        if (!list.isEmpty() || alwaysPutTag) output.store(TAG_ITEMS, SlotStack.CODEC.listOf(), list);
    }

    /** Reads slots back into the list; slots out of range are dropped. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        input.read(TAG_ITEMS, SlotStack.CODEC.listOf()).ifPresent(list -> {
            for (SlotStack s : list) {
                if (s.slot() >= 0 && s.slot() < items.size()) items.set(s.slot(), s.stack());
            }
        });
    }
}
