package com.melnevex.tech.tier;

import com.melnevex.core.tier.Tier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** One tiered machine across its tiers: the spec table and the block and item registered for each tier. */
public final class TierFamily<S extends TierSpec, B extends Block & TieredBlock> {

    /** Every built family, in build order. Filled when {@link Builder#build()} runs. */
    private static final List<TierFamily<?, ?>> ALL = new CopyOnWriteArrayList<>();

    private final Identifier id;
    private final TierTable<S> table;
    private final Map<Tier, DeferredBlock<B>> blocks;
    private final Map<Tier, DeferredItem<? extends BlockItem>> items;

    private TierFamily(Identifier id, TierTable<S> table,
                       Map<Tier, DeferredBlock<B>> blocks, Map<Tier, DeferredItem<? extends BlockItem>> items) {
        this.id = id;
        this.table = table;
        // The maps are copied into EnumMaps so they iterate in tier order, then wrapped so the
        // family cannot change after it is built.
        this.blocks = Collections.unmodifiableMap(new EnumMap<>(blocks));
        this.items = Collections.unmodifiableMap(new EnumMap<>(items));
    }

    /** Start a family over the given tier table. Block and item paths are the id's path followed by
     *  "_" and the tier number. */
    public static <S extends TierSpec, B extends Block & TieredBlock> Builder<S, B> builder(Identifier id, TierTable<S> table) {
        return new Builder<>(id, table);
    }

    /** Every family built so far, in build order. */
    public static List<TierFamily<?, ?>> all() {
        return Collections.unmodifiableList(ALL);
    }

    public Identifier id() { return id; }

    /** The path of this machine's block at a tier, namespace left off: path_N. */
    public String blockPath(Tier tier) {
        return id.getPath() + "_" + tier.number();
    }

    /** The machine's display name as a translation key. */
    public MutableComponent name() {
        // The key has the form family.<namespace>.<path>, and the language files must define it.
        return Component.translatable("family." + id.getNamespace() + "." + id.getPath());
    }

    public TierTable<S> table() { return table; }
    public S spec(Tier tier) { return table.get(tier); }

    public boolean has(Tier tier) { return blocks.containsKey(tier); }

    public Optional<DeferredBlock<B>> block(Tier tier) { return Optional.ofNullable(blocks.get(tier)); }
    public Optional<DeferredItem<? extends BlockItem>> item(Tier tier) { return Optional.ofNullable(items.get(tier)); }

    /** Built tiers in ascending order. */
    public List<Tier> tiers() { return List.copyOf(blocks.keySet()); }

    /** The built blocks, unwrapped from their holders at call time. */
    public Block[] blockArray() {
        // get() is called on each holder right now, so this may only be used after registration
        // has finished. The result follows tier order.
        return blocks.values().stream().map(DeferredHolder::get).toArray(Block[]::new);
    }

    @Override
    public String toString() {
        return "TierFamily[" + id + "]";
    }

    /** Collects a family's block and item holders tier by tier. */
    public static final class Builder<S extends TierSpec, B extends Block & TieredBlock> {
        private final Identifier id;
        private final TierTable<S> table;
        private final Map<Tier, DeferredBlock<B>> blocks = new EnumMap<>(Tier.class);
        private final Map<Tier, DeferredItem<? extends BlockItem>> items = new EnumMap<>(Tier.class);

        private Builder(Identifier id, TierTable<S> table) {
            this.id = id;
            this.table = table;
        }

        /** Adds a tier whose block and item were already registered elsewhere. */
        public Builder<S, B> adopt(Tier tier, DeferredBlock<B> block, DeferredItem<? extends BlockItem> item) {
            put(tier, block, item);
            return this;
        }

        /** Registers a block and its block item for every tier in [from, to] into the given registers,
         *  which must use the family's namespace. */
        public Builder<S, B> register(DeferredRegister.Blocks blocks, DeferredRegister.Items items,
                                      Tier from, Tier to,
                                      BiFunction<Tier, BlockBehaviour.Properties, B> factory,
                                      Supplier<BlockBehaviour.Properties> properties) {
            // Only the block register's namespace is checked. The item register is trusted to
            // match it.
            if (!blocks.getNamespace().equals(id.getNamespace())) {
                throw new IllegalArgumentException(id + " registered in " + blocks.getNamespace());
            }
            for (Tier tier : Tier.values()) {
                // The range is inclusive on both ends. If from is above to, nothing is registered.
                if (tier.ordinal() < from.ordinal() || tier.ordinal() > to.ordinal()) continue;

                // The block and the item share the path id_N, which matches blockPath.
                DeferredBlock<B> block = blocks.registerBlock(id.getPath() + "_" + tier.number(),
                        p -> factory.apply(tier, p), properties);
                DeferredItem<TieredBlockItem> item = items.registerItem(
                        id.getPath() + "_" + tier.number(),
                        p -> new TieredBlockItem(block.get(), p),
                        p -> p.useBlockDescriptionPrefix());

                put(tier, block, item);
            }
            return this;
        }

        private void put(Tier tier, DeferredBlock<B> block, DeferredItem<? extends BlockItem> item) {
            // A tier may be added only once, whether through adopt or register. A duplicate fails
            // right away rather than overwriting.
            if (blocks.containsKey(tier)) {
                throw new IllegalStateException(id + " already has a block for " + tier);
            }
            blocks.put(tier, block);
            items.put(tier, item);
        }

        /**
         * Builds the family and adds it to {@link #all()}; a gap between tiers is an error. The
         * family takes the block type the caller names, which the factory's blocks all are.
         */
        @SuppressWarnings("unchecked")
        public <C extends B> TierFamily<S, C> build() {
            // The EnumMap keys come out in tier order, so comparing neighbouring ordinals finds
            // gaps.
            List<Tier> tiers = new ArrayList<>(blocks.keySet());
            // An empty family, or one with a single tier, passes and is still built.
            for (int i = 1; i < tiers.size(); i++) {
                if (tiers.get(i).ordinal() != tiers.get(i - 1).ordinal() + 1) {
                    throw new IllegalStateException(id + " skips a tier after " + tiers.get(i - 1));
                }
            }
            TierFamily<S, B> family = new TierFamily<>(id, table, blocks, items);
            // Every call to build adds a new entry, so building the same builder twice lists the
            // family twice.
            ALL.add(family);
            return (TierFamily<S, C>) family;
        }
    }
}
