/*
 * Answers the simulation's item questions from the live game: stack sizes, tag membership, fuel
 * burn times, smelting results, forming recipes, lab items, blueprints and board salvage. Each
 * answer is worked out from the registries, the recipe manager or the mod's own tables on the
 * first request for a key, then memoized in a per-question map that is never cleared. Every
 * per-item query first turns the string key into a prototype stack. With a registries lookup,
 * ItemKeys decodes component-bearing keys into that stack; without one, only the base registry id
 * is used.
 */
package com.melnevex.tech.sim;

import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electronics.Blueprint;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.EtchedCircuitBoardItem;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.machine.FormingRecipe;
import com.melnevex.tech.steam.SteamEnergy;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The live-game {@link Catalog}: answers are derived from the registered
 * recipes and registries (plus this mod's own tables) and cached per key.
 */
public final class GameCatalog implements Catalog {
    /**
     * When null, smelt returns null for every item.
     */
    private final @Nullable RecipeManager recipes;
    private final @Nullable Level level;
    private final @Nullable ItemKeys keys;

    /**
     * Keyed by the full key, so a plain id and a component-bearing key of the same item get
     * separate entries that resolve to the same Item.
     */
    private final Map<String, Item> items = new HashMap<>();
    private final Map<String, Integer> maxStacks = new HashMap<>();
    private final Map<String, Integer> fuels = new HashMap<>();
    private final Map<String, Integer> generatorFuels = new HashMap<>();
    private final Map<String, Integer> boilerFuels = new HashMap<>();
    /**
     * Item key to tag id to cached membership result.
     */
    private final Map<String, Map<String, Boolean>> tags = new HashMap<>();
    /**
     * Values may be null to record "no smelting recipe", so lookups must use containsKey rather
     * than a null check.
     */
    private final Map<String, Smelt> smelting = new HashMap<>();
    /**
     * Keyed by the full key because the bill depends on the board's components.
     */
    private final Map<String, Map<String, Integer>> salvage = new HashMap<>();
    /**
     * Built lazily on the first labItems call and reused afterwards.
     */
    private @Nullable LabItems lab;
    private @Nullable Map<String, LabBlueprint> blueprints;

    public GameCatalog(@Nullable RecipeManager recipes, @Nullable Level level) {
        this(recipes, level, null);
    }

    /**
     * The registries lookup is what makes data components reachable:
     * without it the catalog stays item-only.
     */
    public GameCatalog(@Nullable RecipeManager recipes, @Nullable Level level,
            HolderLookup.@Nullable Provider registries) {
        this.recipes = recipes;
        this.level = level;
        this.keys = registries == null ? null : new ItemKeys(registries);
    }

    /** The component-aware key codec, or null when no registries were given. */
    public @Nullable ItemKeys keys() {
        return keys;
    }

    /** The registry id of a game item — the catalog's key currency. */
    public static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private Item item(String id) {
        // The component suffix is stripped before the registry lookup, so for example
        // "ns:thing|abc" resolves the same Item as "ns:thing".
        return items.computeIfAbsent(id,
                k -> BuiltInRegistries.ITEM.getValue(Identifier.parse(ItemKeys.base(k))));
    }

    private ItemStack prototype(String key) {
        if (keys != null) {
            // This stack is the shared cached prototype; callers here only read from it, except
            // smelt, which copies it first.
            return keys.prototype(key);
        }
        // Item-keyed fallback: any components in the key are ignored.
        return new ItemStack(item(key));
    }

    @Override
    public int maxStack(String item) {
        Integer max = maxStacks.get(item);
        if (max == null) {
            // Floored at 1, so a reported stack size of 0 becomes 1.
            maxStacks.put(item, max = Math.max(1, prototype(item).getMaxStackSize()));
        }
        return max;
    }

    @Override
    public boolean hasTag(String item, String tag) {
        Map<String, Boolean> known = tags.computeIfAbsent(item, k -> new HashMap<>());
        Boolean has = known.get(tag);
        if (has == null) {
            // The TagKey is built from the tag string on each cache miss; hits skip parsing
            // entirely.
            known.put(tag, has = prototype(item).is(
                    TagKey.create(Registries.ITEM, Identifier.parse(tag))));
        }
        return has;
    }

    @Override
    public int formerFuelTicks(String item) {
        Integer ticks = fuels.get(item);
        if (ticks == null) {
            // A result of 0 is cached too, so non-fuel items are not recomputed.
            fuels.put(item, ticks = CoalMetalFormerBlockEntity.fuelTicks(prototype(item)));
        }
        return ticks;
    }

    @Override
    public int boilerFuelTicks(String item) {
        Integer ticks = boilerFuels.get(item);
        if (ticks == null) {
            boilerFuels.put(item, ticks = SteamEnergy.boilerFuelTicks(prototype(item)));
        }
        return ticks;
    }

    @Override
    public int generatorFuelTicks(String item) {
        Integer ticks = generatorFuels.get(item);
        if (ticks == null) {
            generatorFuels.put(item, ticks = CoalGeneratorBlockEntity.fuelTicks(prototype(item)));
        }
        return ticks;
    }

    @Override
    public @Nullable FormerRecipe formerRecipe(String key) {
        // Linear scan over the enum, and a new FormerRecipe is built on every call because this
        // answer is not cached.
        for (FormingRecipe r : FormingRecipe.values()) {
            if (r.key.equals(key)) {
                // The ingredient is reported as its tag's location string, while input and output
                // are reported as item ids.
                return new FormerRecipe(r.key, id(r.previewInput), r.ingredient.location().toString(),
                        r.inputCount, id(r.output.get()), r.outputCount, r.ticks);
            }
        }
        return null;
    }

    @Override
    public @Nullable Smelt smelt(String item) {
        if (recipes == null) {
            return null;
        }
        // Also returns a cached null for an item already found to have no recipe.
        if (smelting.containsKey(item)) {
            return smelting.get(item);
        }
        // The input is copied because prototype returns a shared cached stack that must not be
        // modified.
        SingleRecipeInput input = new SingleRecipeInput(prototype(item).copy());
        ItemStack out = recipes.getRecipeFor(RecipeType.SMELTING, input, level)
                .map(r -> ((SmeltingRecipe) r.value()).assemble(input))
                .orElse(ItemStack.EMPTY);
        // Without registries the output's components are dropped and only its id is kept; if
        // keys.key cannot encode the output, result is null and the item counts as not smeltable.
        String result = out.isEmpty() ? null : keys != null ? keys.key(out) : id(out.getItem());
        // The count comes from the assembled stack, so a recipe yielding two items gives a Smelt
        // with count 2.
        Smelt found = result == null ? null : new Smelt(result, out.getCount());
        smelting.put(item, found);
        return found;
    }

    @Override
    public LabItems labItems() {
        if (lab == null) {
            lab = new LabItems(
                    id(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()),
                    id(ElectronicsContent.ETCHANT.get()),
                    id(ElectronicsContent.SALT.get()),
                    id(Items.IRON_INGOT),
                    id(Items.WATER_BUCKET),
                    id(Items.BUCKET),
                    id(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get()),
                    Set.of(id(ElectronicsContent.RESISTOR.get()),
                            id(ElectronicsContent.TRANSISTOR.get()),
                            id(ElectronicsContent.CAPACITOR.get())));
        }
        return lab;
    }

    @Override
    public @Nullable LabBlueprint blueprint(String id) {
        // Built once from Blueprint.all() on the first call; later lookups only read this map.
        if (blueprints == null) {
            Map<String, LabBlueprint> all = new HashMap<>();
            for (Blueprint b : Blueprint.all()) {
                Map<String, Integer> parts = new LinkedHashMap<>();
                // A LinkedHashMap keeps parts in the order that b.parts() iterates them.
                b.parts().forEach((part, n) -> parts.put(id(part.get()), n));
                all.put(b.id(), new LabBlueprint(b.id(), id(b.output().get()),
                        Collections.unmodifiableMap(parts), b.research()));
            }
            blueprints = all;
        }
        // An unknown blueprint id gives null.
        return blueprints.get(id);
    }

    @Override
    public @Nullable Map<String, Integer> salvage(String item) {
        // Only etched boards salvage; the bill depends on the board's own
        // design, so it is cached per full key, not per base id.
        if (!ItemKeys.base(item).equals(labItems().etchedBoard())) {
            return null;
        }
        return salvage.computeIfAbsent(item, k -> {
            Map<String, Integer> bill = new LinkedHashMap<>();
            for (var e : EtchedCircuitBoardItem.design(prototype(k)).materialCounts().entrySet()) {
                // Materials that map to the same item id are summed, so entries of 2 and 3 for one
                // item give 5.
                bill.merge(id(e.getKey().stack().getItem()), e.getValue(), Integer::sum);
            }
            // Unmodifiable because the same cached map is handed to every caller.
            return Collections.unmodifiableMap(bill);
        });
    }
}
