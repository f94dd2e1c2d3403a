// Stand-in for Minecraft's net.minecraft.nbt.ListTag
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** An ordered list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> items) {
        this.items = items;
    }

    @Override public Tag get(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }

    @Override public Tag set(int index, Tag tag) { return items.set(index, tag); }

    @Override public void add(int index, Tag tag) { items.add(index, tag); }

    @Override public Tag remove(int index) { return items.remove(index); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < items.size() ? items.get(index).asCompound() : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public ListTag copy() {
        List<Tag> out = new ArrayList<>(items.size());
        for (Tag t : items) out.add(t.copy());
        return new ListTag(out);
    }

    @Override public Optional<ListTag> asList() { return Optional.of(this); }
}
