package com.melnevex.tech.sim;

import com.mojang.serialization.DynamicOps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Item identity including data components:
 *
 * <ul>
 *   <li>no components → the plain registry id</li>
 *   <li>components → {@code id|Base64(canonical NBT)}, with map keys
 *       sorted so equal components give equal keys</li>
 * </ul>
 *
 * Stacks are built by decoding the key back through the registries
 * codec ({@code DataComponentPatch.CODEC}).
 */
public final class ItemKeys {
    /**
     * Components-key separator; the registry id is the part before the
     * first separator for any key shape.
     */
    public static final char SEPARATOR = '|';

    /** Longest key produced; a longer components key is treated as unencodable. */
    public static final int MAX_KEY = 30_000;

    private final HolderLookup.Provider registries;
    private final Map<Item, String> ids = new IdentityHashMap<>();
    private final Map<String, ItemStack> prototypes = new HashMap<>();

    public ItemKeys(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * The registry id without components — the part of any key before
     * the first {@link #SEPARATOR}.
     */
    public static String base(String key) {
        // Any text after the first separator is ignored, so a plain id is returned unchanged.
        int cut = key.indexOf(SEPARATOR);
        return cut < 0 ? key : key.substring(0, cut);
    }

    /**
     * The stack's identity key, or null when it is empty or its
     * components cannot be encoded.
     */
    public @Nullable String key(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        // Ids are interned and cached per item instance so repeated keys share one string.
        String id = ids.computeIfAbsent(stack.getItem(),
                item -> BuiltInRegistries.ITEM.getKey(item).toString().intern());
        DataComponentPatch patch = stack.getComponentsPatch();
        if (patch.isEmpty()) {
            return id;
        }
        // Force NbtOps so the encoded output is a Tag.
        DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        Tag tag = DataComponentPatch.CODEC.encodeStart(ops, patch)
                .result().orElse(null);
        if (tag == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The root type byte comes first so decode can read it back with readAnyTag.
            out.writeByte(tag.getId());
            writeCanonical(tag, out);
        } catch (IOException e) {
            return null;
        }
        // Padding-free base64url.
        String key = id + SEPARATOR
                + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        // Oversize keys are not made (see MAX_KEY).
        return key.length() > MAX_KEY ? null : key;
    }

    /**
     * A fresh stack of exactly this identity; empty for an
     * undecodable key or a count < 1.
     */
    public ItemStack stack(String key, int count) {
        if (count <= 0) {
            return ItemStack.EMPTY;
        }
        // Copy always so callers never receive the shared prototype.
        ItemStack prototype = prototype(key);
        return prototype.isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }

    /** The shared prototype for a key; callers must not modify it. */
    ItemStack prototype(String key) {
        ItemStack known = prototypes.get(key);
        if (known != null) {
            return known;
        }
        ItemStack made = decode(key);
        // Clear-at-cap bounds the cache's memory.
        if (prototypes.size() >= MAX_PROTOTYPES) {
            prototypes.clear();
        }
        // Failed decodes are cached as empty stacks too, so a bad key is not decoded repeatedly.
        prototypes.put(key, made);
        return made;
    }

    private ItemStack decode(String key) {
        int cut = key.indexOf(SEPARATOR);
        var id = Identifier.tryParse(cut < 0 ? key : key.substring(0, cut));
        if (id == null) {
            return ItemStack.EMPTY;
        }
        var holder = BuiltInRegistries.ITEM.get(id);
        if (holder.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (cut < 0) {
            return new ItemStack(holder.get(), 1);
        }
        try {
            // A malformed or unreadable payload is caught below and yields the bare item without
            // components rather than an empty stack.
            byte[] bytes = Base64.getUrlDecoder().decode(key.substring(cut + 1));
            Tag tag = NbtIo.readAnyTag(new DataInputStream(new ByteArrayInputStream(bytes)),
                    NbtAccounter.unlimitedHeap());
            DynamicOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            DataComponentPatch patch = DataComponentPatch.CODEC.parse(ops, tag)
                    .result().orElse(DataComponentPatch.EMPTY);
            return new ItemStack(holder.get(), 1, patch);
        } catch (IOException | IllegalArgumentException e) {
            return new ItemStack(holder.get(), 1);
        }
    }

    /**
     * Deterministic byte form of a tag. Maps are written key-sorted;
     * lists carry their element type byte explicitly.
     */
    private static void writeCanonical(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case CompoundTag compound -> {
                List<String> keys = new ArrayList<>(compound.keySet());
                // Sorting keys makes equal compounds produce identical bytes regardless of
                // insertion order.
                Collections.sort(keys);
                for (String key : keys) {
                    Tag child = compound.get(key);
                    out.writeByte(child.getId());
                    out.writeUTF(key);
                    writeCanonical(child, out);
                }
                // The end byte closes the compound, matching the standard NBT layout readAnyTag
                // expects.
                out.writeByte(0);
            }
            case ListTag list -> {
                // An empty list keeps type 0, the end tag, and is written with a count of zero.
                byte type = 0;
                for (Tag element : list) {
                    if (type == 0) {
                        type = element.getId();
                    } else if (type != element.getId()) {
                        type = Tag.TAG_COMPOUND; // mixed: the format's escape hatch
                        break;
                    }
                }
                out.writeByte(type);
                out.writeInt(list.size());
                for (Tag element : list) {
                    // A compound whose only key is the empty name is wrapped as well, so on
                    // reading it is not mistaken for a wrapper and unwrapped.
                    boolean wrap = type == Tag.TAG_COMPOUND
                            && (!(element instanceof CompoundTag c)
                            || c.size() == 1 && c.contains(""));
                    Tag written = element;
                    if (wrap) {
                        // Non-compound elements, and compounds that look
                        // like a wrapper, are wrapped under the empty name.
                        CompoundTag wrapper = new CompoundTag();
                        wrapper.put("", element);
                        written = wrapper;
                    }
                    writeCanonical(written, out);
                }
            }
            case CollectionTag other -> other.write(out); // ByteArray/IntArray/LongArray
            default -> tag.write(out);
        }
    }

    private static final int MAX_PROTOTYPES = 4_096;
}
