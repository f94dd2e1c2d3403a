// Stand-in for Minecraft's net.minecraft.core.MappedRegistry
package net.minecraft.core;

import java.util.HashMap;
import java.util.Collection;
import net.minecraft.tags.TagKey;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A registry kept in maps: id to value, value to id, and a numeric id per entry. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    /** The entry answered for an id the registry lacks (air for blocks and items), or null for none. */
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @SuppressWarnings("unchecked")
    public Holder.Reference<T> add(Identifier id, T value) {
        // Nothing is ever frozen here, so adds are taken at any time, unlike Minecraft's
        // MappedRegistry, which throws once the registry is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create((ResourceKey<Registry<T>>) key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        byNumber.add(value);
        return holder;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        // An unregistered value gives null even when a default id is set, whereas Minecraft's
        // defaulted registry answers the default id.
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> holder = byId.containsKey(id) || defaultId == null ? byId.get(id) : byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    @Override public Optional<T> getOptional(Identifier id) { return get(id).map(Holder.Reference::value); }
    @Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    @Override public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    @Override
    public int getId(T value) {
        for (int i = 0; i < byNumber.size(); i++) if (byNumber.get(i) == value) return i;
        // Gives -1 for an unregistered value even when a default id is set, whereas Minecraft's
        // defaulted registry answers the default entry's number.
        return -1;
    }

    @Override public T byId(int id) { return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null; }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> holder : byId.values()) out.add(Map.entry(holder.key(), holder.value()));
        return out;
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override public Iterator<T> iterator() { return List.copyOf(byNumber).iterator(); }

    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    /** Binds {@code tag} to exactly {@code values}, as loading the tag files does. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) { tags.put(tag, Set.copyOf(values)); }

    /** The tags {@code value} is bound into. */
    public java.util.stream.Stream<TagKey<T>> tagsOf(T value) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey);
    }

    /** The entries of a bound tag; empty when the tag is not bound. */
    @Override
    public Optional<List<Holder<T>>> get(TagKey<T> tag) {
        Set<T> members = tags.get(tag);
        return members == null ? Optional.empty() : Optional.of(members.stream().map(this::wrapAsHolder).toList());
    }

    /** Whether {@code value} is in {@code tag}; an unbound tag holds nothing. */
    public boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }
}
