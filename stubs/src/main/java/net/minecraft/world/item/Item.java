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

    /** The components every stack of this item starts with. */
    @SuppressWarnings("unchecked")
    public net.minecraft.core.component.DataComponentMap components() {
        net.minecraft.core.component.DataComponentMap.Builder out = net.minecraft.core.component.DataComponentMap.builder();
        properties.components.forEach((type, value) -> out.set((net.minecraft.core.component.DataComponentType<Object>) type, value));
        return out.build();
    }

    /** The value every stack of this item carries for {@code type}, or null. */
    @SuppressWarnings("unchecked")
    public <T> @org.jspecify.annotations.Nullable T defaultComponent(net.minecraft.core.component.DataComponentType<T> type) {
        return (T) properties.components.get(type);
    }

    /** NeoForge: what stays in the crafting grid once the stack is used in a craft; by default the stack's own remainder. */
    public ItemStack getCraftingRemainder(ItemStack stack) {
        ItemStackTemplate left = stack.getCraftingRemainder();
        return left == null ? ItemStack.EMPTY : left.create();
    }

    /** What is left in hand once the item is used up, or null. */
    public @org.jspecify.annotations.Nullable Item usingConvertsTo() { return properties.usingConvertsTo; }

    /**
     * Used in the air: a consumable starts being eaten or drunk (food only when the player may eat), else
     * the use passes unless an item says otherwise.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        if (equippable != null && !stack.has(net.minecraft.core.component.DataComponents.CONSUMABLE)) {
            return equippable.swapWithEquipmentSlot(stack, player);
        }
        if (!stack.has(net.minecraft.core.component.DataComponents.CONSUMABLE)) return InteractionResult.PASS;
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food != null && !player.canEat(food.canAlwaysEat())) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return player.isUsingItem() ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /** How many ticks a use of the stack lasts: a consumable's time, else 0 (no use over time). */
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity user) {
        net.minecraft.world.item.component.Consumable consumable = stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        return consumable == null ? 0 : consumable.consumeTicks();
    }

    /** Each tick of a use under way, with the ticks left; nothing by default. */
    public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity user, ItemStack stack, int remaining) {
    }

    /** Used on a block; passes unless an item says otherwise. */
    /** NeoForge's hook before the block is used: the item may act first; PASS lets the block go. */
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** Used on a block: the stack's block transformer, if it has one that changes the block, changes it. */
    public InteractionResult useOn(UseOnContext context) {
        var transformer = context.getItemInHand().get(net.minecraft.core.component.DataComponents.BLOCK_TRANSFORMER);
        Level level = context.getLevel();
        var after = transformer == null ? null : transformer.value().transform(level.getBlockState(context.getClickedPos()));
        if (after == null) return InteractionResult.PASS;
        level.setBlock(context.getClickedPos(), after, 11);
        return InteractionResult.SUCCESS;
    }

    /** This stack was clicked onto the stack in a slot; true when the item handled the click itself. Nothing by default. */
    public boolean overrideStackedOnOther(ItemStack self, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, net.minecraft.world.entity.player.Player player) {
        return false;
    }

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
    }

    /**
     * This stub always builds an item-prefixed key from the registry id and ignores
     * useBlockDescriptionPrefix. In Minecraft, such items take their block's block-prefixed key.
     */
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
        boolean fireResistant;

        /** The item survives fire and lava. */
        public Properties fireResistant() {
            // This only sets a flag here. Minecraft adds a DAMAGE_RESISTANT component against fire
            // damage, and that component is what keeps the item from burning.
            this.fireResistant = true;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        /** The item wears out after this many uses, and does not stack. */
        /** A pickaxe of the material. */
        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, tool("mineable/pickaxe"), attackDamage, attackSpeed);
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, tool("mineable/axe"), attackDamage, attackSpeed);
        }

        public Properties shovel(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, tool("mineable/shovel"), attackDamage, attackSpeed);
        }

        /**
         * This stub routes a sword through the general tool path with one tag. Minecraft builds a
         * sword with its own sword rules, including the cobweb rule.
         */
        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applyToolProperties(this, tool("sword_efficient"), attackDamage, attackSpeed);
        }

        private static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> tool(String path) {
            return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                    net.minecraft.resources.Identifier.withDefaultNamespace(path));
        }

        /**
         * Only MAX_DAMAGE is set as a component here. Minecraft's durability also sets the
         * MAX_STACK_SIZE component to 1 and the DAMAGE component to 0.
         */
        public Properties durability(int uses) {
            this.maxDamage = uses;
            this.maxStackSize = 1;
            return component(net.minecraft.core.component.DataComponents.MAX_DAMAGE, uses);
        }

        net.minecraft.world.entity.EntityType<?> spawnEggType;

        /** The item is a spawn egg for {@code type}. */
        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider cookingFuel;

        /** The item burns in a furnace for as long as {@code ticks} says. */
        public Properties cookingFuel(net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider ticks) {
            this.cookingFuel = ticks;
            components.put(net.minecraft.core.component.DataComponents.COOKING_FUEL, new net.minecraft.world.item.component.CookingFuel(ticks));
            return this;
        }

        boolean signText;

        /** The item keeps a sign's text when the sign is picked with its data. */
        public Properties signText() {
            this.signText = true;
            return this;
        }

        /**
         * This sets only the field that getDefaultMaxStackSize reads. Minecraft's stacksTo sets
         * the MAX_STACK_SIZE component, which stacks read.
         */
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
            // This is only a field here. Minecraft's rarity sets the RARITY component, which
            // colours the item's name.
            this.rarity = rarity;
            return this;
        }
    }


    /** Whether the item harvests the block (gets its drops); by default its tool rules decide. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(net.minecraft.core.component.DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    /** The item broke a block: a tool wears by its damage per block, unless the block breaks at once; true for a tool. */
    public boolean mineBlock(ItemStack stack, Level level, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.LivingEntity miner) {
        net.minecraft.world.item.component.Tool tool = stack.get(net.minecraft.core.component.DataComponents.TOOL);
        if (tool == null) return false;
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) != 0.0F && tool.damagePerBlock() > 0) {
            stack.hurtAndBreak(tool.damagePerBlock(), miner, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        }
        return true;
    }

    /** How fast the item breaks the block; 1 is a bare hand. */
    public float getDestroySpeed(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        // This stub always gives 1. Minecraft asks the stack's TOOL component for its mining speed
        // on the block and falls back to 1 only without one.
        return 1.0F;
    }

    /** Each tick while the item sits in an entity's inventory; slot is null outside equipment slots. */
    public void inventoryTick(ItemStack stack, net.minecraft.server.level.ServerLevel level,
            net.minecraft.world.entity.Entity holder, net.minecraft.world.entity.@org.jspecify.annotations.Nullable EquipmentSlot slot) {
    }

    /** The player used the item on a living entity. */
    public InteractionResult interactLivingEntity(ItemStack stack, Player player,
            net.minecraft.world.entity.LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /**
     * The user finishes eating or drinking the stack: a player eats its food, its potion and consume effects
     * apply, one is used up (not by creative players), and what is left in hand comes back.
     */
    public ItemStack finishUsingItem(ItemStack stack, Level level, net.minecraft.world.entity.LivingEntity user) {
        // Minecraft hands this to the Consumable, which also plays the eating or drinking sound,
        // awards statistics and triggers advancements. None of that happens in this stub.
        net.minecraft.world.item.component.Consumable consumable = stack.get(net.minecraft.core.component.DataComponents.CONSUMABLE);
        if (consumable == null) return stack;
        if (!level.isClientSide()) {
            net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
            if (food != null && user instanceof Player player) player.getFoodData().eat(food);
            net.minecraft.world.item.alchemy.PotionContents potion = stack.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
            if (potion != null) {
                for (net.minecraft.world.effect.MobEffectInstance effect : potion.getAllEffects()) {
                    user.addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
                }
            }
            for (net.minecraft.world.item.consume_effects.ConsumeEffect effect : consumable.onConsumeEffects()) {
                effect.apply(level, stack, user);
            }
        }
        Item convertsTo = usingConvertsTo();
        if (!(user instanceof Player p && p.isCreative())) stack.shrink(1);
        return stack.isEmpty() && convertsTo != null ? new ItemStack(convertsTo) : stack;
    }

    /** Whether the item may go inside a container item such as a shulker box. */
    public boolean canFitInsideContainerItems() {
        return true;
    }

    /** What the player looks at within reach, stopping at the fluids named. */
    public static net.minecraft.world.phys.BlockHitResult getPlayerPOVHitResult(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.level.ClipContext.Fluid fluid) {
        net.minecraft.world.phys.Vec3 from = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = from.add(player.getLookAngle().scale(player.blockInteractionRange()));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.OUTLINE, fluid, player));
    }

    /** The item's own name for {@code stack}, ignoring any custom name. */
    public net.minecraft.network.chat.Component getName(ItemStack stack) {
        // This stub translates the description id. Minecraft returns the stack's ITEM_NAME
        // component instead.
        return net.minecraft.network.chat.Component.translatable(getDescriptionId());
    }
}
