// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredRegister
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Collects a mod's entries for one registry and adds them when that registry's RegisterEvent fires. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Function<Identifier, ? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
        BuiltInRegistries.forKey(registryKey);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry.key(), namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Entities createEntities(String namespace) {
        return new Entities(namespace);
    }

    public static DataComponents createDataComponents(
            ResourceKey<Registry<net.minecraft.core.component.DataComponentType<?>>> registry, String namespace) {
        return new DataComponents(registry, namespace);
    }

    public String getNamespace() { return namespace; }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return DeferredHolder.create(registry, id);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        return register(name, id -> supplier.get());
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Function<Identifier, ? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot register new entries after the registry event: " + name);
        Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        if (entries.putIfAbsent(holder, factory) != null) throw new IllegalArgumentException("Duplicate registration " + id);
        return holder;
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // A copy in this stub, so later registrations don't show in it, unlike NeoForge, which
        // returns a live read-only view of the entries.
        return List.copyOf(entries.keySet());
    }

    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        MappedRegistry<T> registry = BuiltInRegistries.forKey(registryKey);
        for (Map.Entry<DeferredHolder<T, ? extends T>, Function<Identifier, ? extends T>> entry : new ArrayList<>(entries.entrySet())) {
            Identifier id = entry.getKey().getId();
            registry.add(id, entry.getValue().apply(id));
        }
    }

    /** Items, with the item id set on the properties before the item is made. */
    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> registry, Identifier id) {
            return (DeferredHolder<Item, I>) new DeferredItem<>(ResourceKey.create(Registries.ITEM, id));
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> supplier) {
            return (DeferredItem<I>) super.<I>register(name, supplier);
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Function<Identifier, ? extends I> factory) {
            return (DeferredItem<I>) super.<I>register(name, factory);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory,
                                                              Supplier<Item.Properties> properties) {
            return register(name, id -> factory.apply(properties.get().setId(ResourceKey.create(Registries.ITEM, id))));
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory) {
            return registerItem(name, factory, Item.Properties::new);
        }

        /** An item whose properties {@code properties} sets up from fresh ones. */
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory,
                                                              java.util.function.UnaryOperator<Item.Properties> properties) {
            return registerItem(name, factory, () -> properties.apply(new Item.Properties()));
        }

        public DeferredItem<Item> registerSimpleItem(String name, Supplier<Item.Properties> properties) {
            return registerItem(name, Item::new, properties);
        }

        public DeferredItem<Item> registerSimpleItem(String name) {
            return registerItem(name, Item::new);
        }

        /** A plain item whose properties {@code properties} sets up from fresh ones. */
        public DeferredItem<Item> registerSimpleItem(String name, java.util.function.UnaryOperator<Item.Properties> properties) {
            return registerItem(name, Item::new, () -> properties.apply(new Item.Properties()));
        }

        /** The block's item, under the block's own name, with properties set up from fresh ones. */
        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block,
                java.util.function.UnaryOperator<Item.Properties> properties) {
            return registerItem(block.getId().getPath(),
                    p -> new net.minecraft.world.item.BlockItem(block.get(), p), () -> properties.apply(new Item.Properties()));
        }

        /** The block's item, under the block's own name. */
        public DeferredItem<net.minecraft.world.item.BlockItem> registerSimpleBlockItem(DeferredHolder<Block, ? extends Block> block) {
            return registerItem(block.getId().getPath(),
                    properties -> new net.minecraft.world.item.BlockItem(block.get(), properties));
        }
    }

    /** Entity types, built from a builder under the entry's own key. */
    public static class Entities extends DeferredRegister<net.minecraft.world.entity.EntityType<?>> {
        protected Entities(String namespace) {
            super(Registries.ENTITY_TYPE, namespace);
        }

        public <E extends net.minecraft.world.entity.Entity> DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<E>> registerEntityType(
                String name, net.minecraft.world.entity.EntityType.EntityFactory<E> factory,
                net.minecraft.world.entity.MobCategory category,
                java.util.function.UnaryOperator<net.minecraft.world.entity.EntityType.Builder<E>> builder) {
            return register(name, id -> builder.apply(net.minecraft.world.entity.EntityType.Builder.of(factory, category))
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, id)));
        }
    }

    /** Blocks, with the block id set on the properties before the block is made. */
    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> registry, Identifier id) {
            return (DeferredHolder<Block, I>) new DeferredBlock<>(ResourceKey.create(Registries.BLOCK, id));
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> supplier) {
            return (DeferredBlock<B>) super.<B>register(name, supplier);
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Function<Identifier, ? extends B> factory) {
            return (DeferredBlock<B>) super.<B>register(name, factory);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                                 Supplier<BlockBehaviour.Properties> properties) {
            return register(name, id -> factory.apply(properties.get().setId(ResourceKey.create(Registries.BLOCK, id))));
        }

        public DeferredBlock<Block> registerSimpleBlock(String name, Supplier<BlockBehaviour.Properties> properties) {
            return registerBlock(name, Block::new, properties);
        }

    }

    /** Data component types, each made from its builder. */
    public static class DataComponents extends DeferredRegister<net.minecraft.core.component.DataComponentType<?>> {
        protected DataComponents(ResourceKey<Registry<net.minecraft.core.component.DataComponentType<?>>> registry, String namespace) {
            super(registry, namespace);
        }

        public <D> DeferredHolder<net.minecraft.core.component.DataComponentType<?>, net.minecraft.core.component.DataComponentType<D>> registerComponentType(
                String name, java.util.function.UnaryOperator<net.minecraft.core.component.DataComponentType.Builder<D>> builder) {
            return register(name, () -> builder.apply(net.minecraft.core.component.DataComponentType.builder()).build());
        }
    }
}
