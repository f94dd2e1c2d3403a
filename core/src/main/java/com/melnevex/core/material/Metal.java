/*
 * Holds one metal's name, tier, ore tag, and the deferred registry entries of its forms, filled in
 * through the package-private add methods. Forms with a block go into both maps and item-only
 * forms only into items. has therefore answers from items, while block throws for any form never
 * added with a block. Lookups fail fast with IllegalArgumentException instead of returning null.
 */
package com.melnevex.core.material;

import com.melnevex.core.tier.Tier;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * One metal and the forms it comes in: ores and raw metal for a mined metal, ingot, nugget and block for
 * every metal. Made by {@link Metals#mined} and {@link Metals#alloy}.
 */
public final class Metal {

    /** A form of a metal, with the id pattern of its item. */
    public enum Form {
        /**
         * The boolean marks block forms. The pattern's %s takes the metal name, so for tin, ORE
         * gives tin_ore and DEEPSLATE_ORE gives deepslate_tin_ore.
         */
        ORE(true, "%s_ore"),
        DEEPSLATE_ORE(true, "deepslate_%s_ore"),
        RAW_BLOCK(true, "raw_%s_block"),
        BLOCK(true, "%s_block"),
        RAW(false, "raw_%s"),
        INGOT(false, "%s_ingot"),
        NUGGET(false, "%s_nugget");

        private final boolean block;
        private final String pattern;

        Form(boolean block, String pattern) {
            this.block = block;
            this.pattern = pattern;
        }

        public boolean isBlock() {
            return block;
        }

        /** The registry path of this form of the named metal. */
        public String id(String metal) {
            return pattern.formatted(metal);
        }
    }

    private final String name;
    private final Tier tier;
    private final TagKey<Block> ores;
    /**
     * Both maps are EnumMaps keyed by form; adding the same form again replaces its earlier entry.
     */
    private final Map<Form, DeferredBlock<Block>> blocks = new EnumMap<>(Form.class);
    private final Map<Form, DeferredItem<? extends Item>> items = new EnumMap<>(Form.class);

    Metal(String name, Tier tier) {
        this.name = name;
        this.tier = tier;
        // The tag is built from the name alone, so every metal has one whether or not it has ore
        // forms.
        this.ores = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores/" + name));
    }

    void add(Form form, DeferredBlock<Block> block, DeferredItem<? extends Item> item) {
        blocks.put(form, block);
        items.put(form, item);
    }

    /**
     * For forms with no block. The blocks map is left untouched, so block(form) throws for these
     * forms.
     */
    void add(Form form, DeferredItem<? extends Item> item) {
        items.put(form, item);
    }

    public String name() {
        return name;
    }

    public Tier tier() {
        return tier;
    }

    /** The ore family tag, {@code c:ores/<name>}. */
    public TagKey<Block> ores() {
        return ores;
    }

    public boolean has(Form form) {
        // True for any form added by either add method, whether it has a block or not.
        return items.containsKey(form);
    }

    /** The item of a form; throws for a form this metal lacks. */
    public DeferredItem<? extends Item> item(Form form) {
        DeferredItem<? extends Item> item = items.get(form);
        if (item == null) throw new IllegalArgumentException(name + " has no " + form);
        return item;
    }

    /** The block of a block form; throws for a form this metal lacks. */
    public DeferredBlock<Block> block(Form form) {
        DeferredBlock<Block> block = blocks.get(form);
        if (block == null) throw new IllegalArgumentException(name + " has no " + form + " block");
        return block;
    }

    /**
     * Throws like item for a metal without an ingot; nugget below does the same.
     */
    public DeferredItem<? extends Item> ingot() {
        return item(Form.INGOT);
    }

    public DeferredItem<? extends Item> nugget() {
        return item(Form.NUGGET);
    }

    @Override
    public String toString() {
        return name;
    }
}
