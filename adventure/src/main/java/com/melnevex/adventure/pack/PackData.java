/*
 * Declares the two persistent player attachments behind the Adventure Pack, registered through a
 * deferred register that register must hook to the mod bus. The deep store is saved sparsely:
 * toEntries turns the fixed list into index/stack pairs for non-empty cells, and fromEntries
 * rebuilds a full list of empty stacks with each pair at its index. The backpack size is a plain
 * integer, default 0, synced only to its own player.
 */
package com.melnevex.adventure.pack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Durable Adventure Pack data: the 300-stack Deep Pack store and the backpack size, both as
 * persistent attachments that are kept on death (copyOnDeath).
 *
 * @see Pack
 */
public final class PackData {
// Deep Pack
    private record Entry(int index, ItemStack stack) {
        /**
         * The keys slot and item are what saved data holds, so changing them changes which saved
         * entries decode.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(in -> in.group(
                Codec.INT.fieldOf("slot").forGetter(Entry::index),
                ItemStack.CODEC.fieldOf("item").forGetter(Entry::stack)).apply(in, Entry::new));
    }


// Registration
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /** The Deep Pack: 300 stacks beyond the vanilla main inventory, saved as its non-empty cells. */
    public static final java.util.function.Supplier<AttachmentType<List<ItemStack>>> DEEP =
            ATTACHMENTS.register("deep_pack", () -> AttachmentType
                    .<List<ItemStack>>builder(PackData::empty)
                    .serialize(Entry.CODEC.listOf().xmap(PackData::fromEntries, PackData::toEntries)
                            .fieldOf("items"))
                    .copyOnDeath()
                    .build());

    /** The backpack size, synced to the owning player only. */
    public static final java.util.function.Supplier<AttachmentType<Integer>> BACKPACK =
            ATTACHMENTS.register("backpack_slots", () -> AttachmentType
                    .<Integer>builder(() -> 0)
                    .serialize(Codec.INT.fieldOf("slots"))
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to && to.connection != null, ByteBufCodecs.VAR_INT)
                    .build());

    /**
     * Must run on the mod event bus during setup, or the DEEP and BACKPACK entries are never
     * registered.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /**
     * A new list on each call, one EMPTY per deep cell, so each player's store is separate.
     */
    private static List<ItemStack> empty() {
        return NonNullList.withSize(PackLayout.DEEP, ItemStack.EMPTY);
    }

    /**
     * Out-of-range indices are skipped and a repeated index keeps the later stack; entries at 0
     * and 300 fill only cell 0.
     */
    private static List<ItemStack> fromEntries(List<Entry> entries) {
        List<ItemStack> out = empty();
        for (Entry e : entries) {
            if (e.index() >= 0 && e.index() < out.size()) {
                out.set(e.index(), e.stack());
            }
        }

        return out;
    }

    /**
     * Cells filled at 0 and 5 save as two entries, slot 0 and slot 5.
     */
    private static List<Entry> toEntries(List<ItemStack> deep) {
        var out = new java.util.ArrayList<Entry>();
        for (int i = 0; i < deep.size(); i++) {
            if (!deep.get(i).isEmpty()) {
                out.add(new Entry(i, deep.get(i)));
            }
        }

        return out;
    }

    private PackData() {
    }
}
