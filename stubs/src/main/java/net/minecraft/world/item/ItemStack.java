// Stand-in for Minecraft's net.minecraft.world.item.ItemStack
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

/** A count of one item. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;

    /** A non-empty stack saved as its item id and count. */
    public static final com.mojang.serialization.Codec<ItemStack> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.<ItemStack>create(i -> i.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("id").forGetter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
            ).apply(i, (id, count) -> {
                // Neither codec here reads or writes the stack's components patch, so a stack that
                // is saved and loaded, or sent over the network, loses its own changes. Minecraft
                // keeps them under a components field.
                Item item = BuiltInRegistries.ITEM.getValue(id);
                return item == null ? EMPTY : new ItemStack(item, count);
            })).validate(stack -> stack.isEmpty()
                    ? com.mojang.serialization.DataResult.error(() -> "Item must not be minecraft:air")
                    : com.mojang.serialization.DataResult.success(stack));

    /** Any stack, an empty one saved as air. */
    public static final com.mojang.serialization.Codec<ItemStack> OPTIONAL_CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.<ItemStack>create(i -> i.group(
                    net.minecraft.resources.Identifier.CODEC.fieldOf("id").forGetter(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount)
            ).apply(i, (id, count) -> {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                return item == null || item == Items.AIR ? EMPTY : new ItemStack(item, count);
            }));

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    /** {@code count} of the held item. */
    public ItemStack(net.minecraft.core.Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** {@code count} of the held item, with a patch of components over its defaults. */
    public ItemStack(net.minecraft.core.Holder<Item> item, int count, net.minecraft.core.component.DataComponentPatch components) {
        this(item.value(), count);
        patch.putAll(components.changes());
    }

    /** The stack's own changes over its item's default components. */
    public net.minecraft.core.component.DataComponentPatch getComponentsPatch() {
        return isEmpty() ? net.minecraft.core.component.DataComponentPatch.EMPTY
                : net.minecraft.core.component.DataComponentPatch.of(patch);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int amount) { count += amount; }
    public void shrink(int amount) { count -= amount; }

    /** Wears the stack by {@code amount} uses; past its durability one item of it breaks. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity user, net.minecraft.world.entity.EquipmentSlot slot) {
        if (isEmpty()) return;
        // This stub runs on both sides and also for creative players, and enchantments never
        // change the amount. Minecraft damages only on the server, skips players with infinite
        // materials and lets enchantments such as Unbreaking adjust the wear.
        int max = getOrDefault(net.minecraft.core.component.DataComponents.MAX_DAMAGE, getItem().getDefaultMaxDamage());
        if (max <= 0) return;
        int damage = getOrDefault(net.minecraft.core.component.DataComponents.DAMAGE, 0) + amount;
        if (damage >= max) {
            ItemStack broken = copyWithCount(1);
            shrink(1);
            damage = 0;
            user.onEquippedItemBroken(broken, slot);
        }
        set(net.minecraft.core.component.DataComponents.DAMAGE, damage);
    }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * This reads the item's field, so a MAX_STACK_SIZE component set on the stack has no effect.
     * Minecraft reads the stack's MAX_STACK_SIZE component instead.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }
    public ItemStack copyWithCount(int count) {
        ItemStack copy = copy();
        if (!copy.isEmpty()) copy.setCount(count);
        return copy;
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    /** Same item and same components. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStackTemplate b) {
        return isSameItemSameComponents(a, b.create());
    }

    /** Same item, same components and same count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** A damageable stack worn down to its last use. */
    public boolean isBroken() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return isSameItem(a, b) && a.getComponents().equals(b.getComponents());
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    /** Components set or removed on this stack, over the item's defaults; a removed one maps to null. */
    private final java.util.Map<net.minecraft.core.component.DataComponentType<?>, Object> patch = new java.util.HashMap<>();

    /** The stack's components: the item's defaults with the stack's own changes over them. */
    @SuppressWarnings("unchecked")
    public net.minecraft.core.component.DataComponentMap getComponents() {
        net.minecraft.core.component.DataComponentMap.Builder out = net.minecraft.core.component.DataComponentMap.builder();
        if (isEmpty()) return out.build();
        out.addAll(item.components());
        patch.forEach((type, value) -> out.set((net.minecraft.core.component.DataComponentType<Object>) type, value));
        return out.build();
    }

    /** The stack's value for {@code type}: its own, else its item's default; null for none. */
    @SuppressWarnings("unchecked")
    public <T> @org.jspecify.annotations.Nullable T get(net.minecraft.core.component.DataComponentType<T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return isEmpty() ? null : item.defaultComponent(type);
    }

    public boolean has(net.minecraft.core.component.DataComponentType<?> type) { return get(type) != null; }

    /** Sets the stack's value for {@code type} and returns the one it replaced. */
    public <T> T getOrDefault(net.minecraft.core.component.DataComponentType<? extends T> type, T fallback) {
        @SuppressWarnings("unchecked")
        T value = (T) get((net.minecraft.core.component.DataComponentType<Object>) type);
        return value != null ? value : fallback;
    }

    public <T> @org.jspecify.annotations.Nullable T set(net.minecraft.core.component.DataComponentType<T> type, @org.jspecify.annotations.Nullable T value) {
        T old = get(type);
        patch.put(type, value);
        return old;
    }

    /** Sets every value of {@code components} on this stack. */
    @SuppressWarnings("unchecked")
    public void applyComponents(net.minecraft.core.component.DataComponentMap components) {
        for (var type : components.keySet()) set((net.minecraft.core.component.DataComponentType<Object>) type, components.get(type));
    }

    public <T> @org.jspecify.annotations.Nullable T remove(net.minecraft.core.component.DataComponentType<T> type) {
        return set(type, null);
    }

    /** Whether the item is enabled by the feature flags; the stand-in's items need none. */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet flags) {
        return true;
    }

    /** Whether the stack wears with use: it has a maximum damage. */
    public boolean isDamageableItem() {
        // This ignores UNBREAKABLE and needs no DAMAGE component. In Minecraft, a stack with
        // UNBREAKABLE is not damageable.
        return !isEmpty() && has(net.minecraft.core.component.DataComponents.MAX_DAMAGE);
    }

    public int getMaxDamage() {
        Integer max = get(net.minecraft.core.component.DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public int getDamageValue() {
        Integer damage = get(net.minecraft.core.component.DataComponents.DAMAGE);
        return damage == null ? 0 : Math.clamp(damage, 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(net.minecraft.core.component.DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    /** Whether mining the block with this stack lets it drop, by the stack's tool rules. */
    /** How fast the stack breaks the block; 1 is a bare hand. */
    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    /** The item as a registry holder, carrying its tags. */
    public net.minecraft.core.Holder<Item> typeHolder() {
        return BuiltInRegistries.forKey(Registries.ITEM).wrapAsHolder(getItem());
    }

    public net.minecraft.network.chat.Component getHoverName() {
        // This skips Item.getName, so neither the ITEM_NAME component nor an item's own getName
        // changes the shown name here, unlike in Minecraft.
        net.minecraft.network.chat.Component named = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return named != null ? named : net.minecraft.network.chat.Component.translatable(getItem().getDescriptionId());
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    /** Whether the item is in {@code tag}, as the item registry's tags bind it. */
    public boolean is(TagKey<Item> tag) { return !isEmpty() && BuiltInRegistries.forKey(Registries.ITEM).isInTag(tag, getItem()); }

    /** The user finishes eating or drinking this stack, as its item says; what is left in hand. */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, net.minecraft.world.entity.LivingEntity user) {
        return getItem().finishUsingItem(this, level, user);
    }


    /** Takes up to amount off this stack as a new stack. */
    /** Caps the count at {@code max}. */
    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    /** Uses up {@code amount} unless the user is in creative mode. */
    public void consume(int amount, net.minecraft.world.entity.@org.jspecify.annotations.Nullable LivingEntity user) {
        if (user == null || !(user instanceof net.minecraft.world.entity.player.Player p) || !p.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    /** Uses the item on a block, as its item does. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().useOn(context);
    }

    /** NeoForge's hook before the block is used: the item may act first; PASS lets the block go. */
    public net.minecraft.world.InteractionResult onItemUseFirst(net.minecraft.world.item.context.UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    /** Whether sneaking with this item still lets the block under it be used. */
    public boolean doesSneakBypassUse(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player) {
        return isEmpty();
    }

    /** A stack, possibly empty, over the network. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            net.minecraft.network.codec.ByteBufCodecs.fromCodec(OPTIONAL_CODEC).<net.minecraft.network.RegistryFriendlyByteBuf>cast();
    /** A list of stacks, possibly empty, over the network. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, java.util.List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            OPTIONAL_STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list());

    /** Whether more than one of this stack fits in a slot: stack size above one, and not a damaged tool. */
    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    /** What is left behind when this item is used up in crafting or as fuel: a filled bucket leaves a bucket. */
    public @org.jspecify.annotations.Nullable ItemStackTemplate getCraftingRemainder() {
        // Only buckets leave a remainder in this stub. Minecraft takes the remainder from the
        // item's properties, so items other than buckets can leave one too.
        if (getItem() instanceof BucketItem && getItem() != Items.BUCKET) return new ItemStackTemplate(Items.BUCKET, 1);
        return null;
    }

    /** Whether the stack may be put inside a shulker box or bundle; shulker boxes may not. */
    public boolean canFitInsideContainerItems() {
        // This checks for a shulker box block directly and never asks
        // Item.canFitInsideContainerItems. Minecraft defers to the item, so an item's own override
        // counts there.
        return !(getItem() instanceof BlockItem block
                && block.getBlock() instanceof net.minecraft.world.level.block.ShulkerBoxBlock);
    }

    /** Adds {@code enchantment} at {@code level}, replacing any level it had. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                        net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).with(enchantment, level));
    }

}
