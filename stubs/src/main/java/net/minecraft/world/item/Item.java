// Stand-in for Minecraft's net.minecraft.world.item.Item
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** The item's entry in the item registry. */
    public net.minecraft.core.Holder<Item> builtInRegistryHolder() {
        return net.minecraft.core.registries.BuiltInRegistries.forKey(net.minecraft.core.registries.Registries.ITEM).wrapAsHolder(this);
    }

    @Override
    public Item asItem() { return this; }

    public int getDefaultMaxStackSize() { return properties.maxStackSize; }

    /** Uses before the item breaks; 0 for an item that does not wear. */
    public int getDefaultMaxDamage() { return properties.maxDamage; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    /** The value every stack of this item carries for {@code type}, or null. */
    @SuppressWarnings("unchecked")
    public <T> @org.jspecify.annotations.Nullable T defaultComponent(net.minecraft.core.component.DataComponentType<T> type) {
        return (T) properties.components.get(type);
    }

    /** What is left in hand once the item is used up, or null. */
    public @org.jspecify.annotations.Nullable Item usingConvertsTo() { return properties.usingConvertsTo; }

    /** Used in the air; passes unless an item says otherwise. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Used on a block; passes unless an item says otherwise. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Lines an item adds to its tooltip; none unless an item says otherwise. */
    /**
     * Another stack was clicked onto this one in a slot; true when the item handled the click itself.
     * Nothing by default.
     */
    public boolean overrideOtherStackedOnMe(ItemStack self, ItemStack other, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.SlotAccess carried) {
        return false;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    /** What a tooltip is built against. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : id.toLanguageKey("item");
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** How an item is made: its id and stack size. */
    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        boolean blockDescriptionPrefix;
        int maxDamage;

        /** The item is named after its block. */
        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        /** The item wears out after this many uses, and does not stack. */
        public Properties durability(int uses) {
            this.maxDamage = uses;
            this.maxStackSize = 1;
            return this;
        }

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }

        final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> components = new java.util.LinkedHashMap<>();
        Item usingConvertsTo;

        /** Every stack of the item carries {@code value} unless it says otherwise. */
        public <T> Properties component(net.minecraft.core.component.DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        /** What is left in hand once the item is used up: a glass bottle after a drink. */
        public Properties usingConvertsTo(Item item) {
            this.usingConvertsTo = item;
            return this;
        }

        Rarity rarity = Rarity.COMMON;

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
