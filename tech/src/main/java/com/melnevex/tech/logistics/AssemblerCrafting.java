/*
 * Turns vanilla crafting recipes into a fixed grid layout with ingredient counts, and runs crafts
 * against a store. The private of() is the single converter: find, recipesFor and byId each list
 * all crafting recipes and pass them through it, skipping any it rejects. craftOnce works inside
 * one root transaction. It extracts one matching item per grid cell, checks that the recipe
 * matches those real items, then inserts the result and any leftovers. Every early return leaves
 * the transaction uncommitted, so the store rolls back.
 */
package com.melnevex.tech.logistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The assembler's crafting: finding crafting recipes by what they make, and
 * running one craft out of a store (the tanks the assembler's pipes reach):
 * ingredients are taken from the store, the recipe is assembled, and the
 * result and leftovers go back in. A craft that cannot finish changes nothing.
 */
public final class AssemblerCrafting {

    /** A crafting recipe as the assembler sees it: its grid and what it needs in all. */
    public record Recipe(String id, RecipeHolder<CraftingRecipe> holder, ItemStack result,
                         Map<Ingredient, Integer> needs, int width, int height,
                         List<Optional<Ingredient>> layout) {}

    /**
     * MISSING means an ingredient could not be found or taken. FULL means the result or a leftover
     * did not fit. REFUSED means the recipe rejected the gathered grid or made nothing.
     */
    public enum Outcome { CRAFTED, MISSING, FULL, REFUSED }

    /** What one craft did: what it made, or the ingredient it lacked. */
    public record Craft(Outcome outcome, ItemStack made, @Nullable Ingredient missing) {
        /**
         * For outcomes with no product and no missing ingredient.
         */
        static Craft of(Outcome outcome) {
            return new Craft(outcome, ItemStack.EMPTY, null);
        }
    }

    private AssemblerCrafting() {
    }

    /** An item's registry id, as text. */
    public static String id(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        // Falls back to the air id text when the registry gives no key.
        return id == null ? "minecraft:air" : id.toString();
    }

    /** An item's display name. */
    public static String name(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    private static List<RecipeHolder<CraftingRecipe>> crafting(RecipeManager recipes) {
        // Builds a fresh list on every call, so each search walks every crafting recipe again.
        return new ArrayList<>(recipes.recipeMap().byType(RecipeType.CRAFTING));
    }

    private static @Nullable Recipe of(RecipeHolder<CraftingRecipe> holder) {
        CraftingRecipe value = holder.value();
        // Recipes flagged special are left out of every lookup.
        if (value.isSpecial()) return null;
        int width;
        int height;
        List<Optional<Ingredient>> layout;
        if (value instanceof ShapedRecipe shaped) {
            width = shaped.getWidth();
            height = shaped.getHeight();
            // Shaped recipes keep their own width, height and cell list, empty cells included.
            layout = List.copyOf(shaped.getIngredients());
        } else {
            List<Ingredient> all = value.placementInfo().ingredients();
            // A shapeless recipe with no ingredients or more than nine cannot fill a 3x3 grid, so
            // it is dropped.
            if (all.isEmpty() || all.size() > 9) return null;
            // Shapeless sizing: 1–2 ingredients give 2x1, 3–4 give 2x2 and 5–9 give 3x3. For 3
            // ingredients, width 2 and height 2 make four cells, and the fourth is padded empty
            // below.
            width = all.size() <= 4 ? 2 : 3;
            height = all.size() <= 2 ? 1 : all.size() <= 4 ? 2 : 3;
            if (all.size() <= 2) width = 2;
            List<Optional<Ingredient>> cells = new ArrayList<>();
            for (Ingredient i : all) cells.add(Optional.of(i));
            while (cells.size() < width * height) cells.add(Optional.empty());
            layout = List.copyOf(cells);
        }
        // Counts how many cells ask for each Ingredient, keyed by the Ingredient object, in layout
        // order.
        Map<Ingredient, Integer> needs = new LinkedHashMap<>();
        List<ItemStack> sample = new ArrayList<>();
        for (Optional<Ingredient> cell : layout) {
            if (cell.isPresent()) {
                needs.merge(cell.get(), 1, Integer::sum);
                // The sample grid uses each cell's first listed item and exists only to learn the
                // result.
                sample.add(cell.get().items().findFirst().map(h -> new ItemStack(h.value())).orElse(ItemStack.EMPTY));
            } else {
                sample.add(ItemStack.EMPTY);
            }
        }
        // Assembling the sample yields the shown result. An empty result drops the recipe, so
        // every Recipe has a non-empty result.
        ItemStack result = value.assemble(CraftingInput.of(width, height, sample));
        if (result.isEmpty()) return null;
        // The id is the recipe identifier as namespace:path text.
        return new Recipe(holder.id().identifier().toString(), holder, result, needs, width, height, layout);
    }

    /** Items some crafting recipe makes whose id or name contains {@code query}, at most {@code limit}. */
    public static List<Item> find(RecipeManager recipes, String query, int limit) {
        // A null or blank query matches every result.
        String q = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        Set<Item> out = new LinkedHashSet<>();
        for (RecipeHolder<CraftingRecipe> holder : crafting(recipes)) {
            // The limit is checked before each recipe, so out never grows past it, and a limit of
            // zero or less gives an empty list.
            if (out.size() >= limit) break;
            Recipe r = of(holder);
            if (r == null) continue;
            Item item = r.result().getItem();
            // The id is matched as is and the display name in lower case. The LinkedHashSet keeps
            // one entry per item, in recipe order.
            if (q.isEmpty() || id(item).contains(q) || name(item).toLowerCase(Locale.ROOT).contains(q)) out.add(item);
        }
        return List.copyOf(out);
    }

    /** Every crafting recipe that makes {@code item}. */
    public static List<Recipe> recipesFor(RecipeManager recipes, Item item) {
        List<Recipe> out = new ArrayList<>();
        for (RecipeHolder<CraftingRecipe> holder : crafting(recipes)) {
            Recipe r = of(holder);
            // Compares the item only, so results that differ in components still count.
            if (r != null && r.result().is(item)) out.add(r);
        }
        return out;
    }

    /** The crafting recipe with this id ({@code namespace:path}, a bare path meaning minecraft). */
    public static @Nullable Recipe byId(RecipeManager recipes, String id) {
        // A bare path gets the minecraft namespace, so "stick" looks up minecraft:stick.
        Identifier want = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (want == null) return null;
        for (RecipeHolder<CraftingRecipe> holder : crafting(recipes)) {
            // Can still return null when the matching recipe is rejected by of().
            if (holder.id().identifier().equals(want)) return of(holder);
        }
        return null;
    }

    /**
     * Crafts once from the store. Tag ingredients take the first of
     * {@code prefer} the store has, then whatever matches.
     */
    public static Craft craftOnce(ServerLevel level, Recipe recipe, ResourceHandler<ItemResource> store,
                                  List<Item> prefer) {
        // try-with-resources closes the transaction, and closing without commit undoes every
        // extract and insert made in it.
        try (Transaction tx = Transaction.openRoot()) {
            List<ItemStack> grid = new ArrayList<>();
            for (Optional<Ingredient> cell : recipe.layout()) {
                if (cell.isEmpty()) {
                    grid.add(ItemStack.EMPTY);
                    continue;
                }
                // Each cell takes exactly one item, so an ingredient used in three cells is
                // extracted three times, once per cell.
                ItemResource pick = pick(store, cell.get(), prefer);
                // Fails when nothing in the store matches or when the extraction moves less than
                // one item.
                if (pick == null || store.extract(pick, 1, tx) != 1) {
                    return new Craft(Outcome.MISSING, ItemStack.EMPTY, cell.get());
                }
                grid.add(pick.toStack(1));
            }
            CraftingInput input = CraftingInput.of(recipe.width(), recipe.height(), grid);
            CraftingRecipe value = recipe.holder().value();
            // Re-checked on the real items, since the picks can differ from the sample that of()
            // used.
            if (!value.matches(input, level)) return Craft.of(Outcome.REFUSED);
            ItemStack made = value.assemble(input);
            if (made.isEmpty()) return Craft.of(Outcome.REFUSED);
            // The result goes in before any leftover, and a partial fit counts as FULL.
            if (!put(store, made, tx)) return Craft.of(Outcome.FULL);
            for (ItemStack left : value.getRemainingItems(input)) {
                if (!left.isEmpty() && !put(store, left, tx)) return Craft.of(Outcome.FULL);
            }
            // Reached only after every cell, the result and all leftovers succeeded.
            tx.commit();
            return new Craft(Outcome.CRAFTED, made, null);
        }
    }

    private static boolean put(ResourceHandler<ItemResource> store, ItemStack stack,
                               net.neoforged.neoforge.transfer.transaction.TransactionContext tx) {
        // Succeeds only if the whole stack fits; after a partial insert the caller returns FULL
        // without committing, so the transaction undoes it.
        return store.insert(ItemResource.of(stack), stack.getCount(), tx) == stack.getCount();
    }

    private static @Nullable ItemResource pick(ResourceHandler<ItemResource> store, Ingredient ingredient,
                                               List<Item> prefer) {
        // Preferred items are tried in list order; air, and items the ingredient rejects, are
        // skipped.
        for (Item item : prefer) {
            if (item == Items.AIR || !ingredient.test(new ItemStack(item))) continue;
            for (int i = 0; i < store.size(); i++) {
                ItemResource r = store.getResource(i);
                // The first slot holding that item with a positive amount wins.
                if (!r.isEmpty() && r.is(item) && store.getAmountAsLong(i) > 0) return r;
            }
        }
        // Fallback: the first non-empty slot whose item passes the ingredient test.
        for (int i = 0; i < store.size(); i++) {
            ItemResource r = store.getResource(i);
            if (!r.isEmpty() && store.getAmountAsLong(i) > 0 && ingredient.test(r.toStack(1))) return r;
        }
        return null;
    }

}
