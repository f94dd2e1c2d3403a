// Stand-in for Minecraft's net.minecraft.world.item.Items
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The vanilla items the mods name, registered under their minecraft ids. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item OAK_SAPLING = register("oak_sapling");
    public static final Item FURNACE = register("furnace");
    public static final Item REDSTONE = register("redstone");
    public static final Item COMPARATOR = register("comparator");
    public static final Item HOPPER = register("hopper");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().pickaxe(ToolMaterial.IRON, 1.0F, -2.8F));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    public static final Item ENDER_EYE = register("ender_eye");
    /**
     * A plain item here, not a spawn egg: using it spawns nothing, unlike the game's pig spawn
     * egg.
     */
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg");
    public static final Item BREAD = register("bread", food(new net.minecraft.world.food.FoodProperties(5, 6.0F, false), net.minecraft.world.item.component.Consumables.DEFAULT_FOOD));
    /**
     * Carrots, like the potatoes, beef, cooked beef and other raw foods below, get no food
     * component here, so they cannot be eaten as in the game.
     */
    public static final Item CARROT = register("carrot");
    public static final Item COOKIE = register("cookie", food(new net.minecraft.world.food.FoodProperties(2, 0.4F, false), net.minecraft.world.item.component.Consumables.DEFAULT_FOOD));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", food(new net.minecraft.world.food.FoodProperties(8, 4.8F, false), net.minecraft.world.item.component.Consumables.DEFAULT_FOOD));
    public static final Item CAKE = register("cake", 1);
    public static final Item CAULDRON = register("cauldron");
    public static final Item RED_BED = register("red_bed", 1);
    public static final Item APPLE = register("apple", food(new net.minecraft.world.food.FoodProperties(4, 2.4F, false), net.minecraft.world.item.component.Consumables.DEFAULT_FOOD));
    public static final Item WHEAT = register("wheat");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.CONSUMABLE, net.minecraft.world.item.component.Consumables.DEFAULT_DRINK)
            .component(net.minecraft.core.component.DataComponents.POTION_CONTENTS,
                    new net.minecraft.world.item.alchemy.PotionContents(net.minecraft.world.item.alchemy.Potions.WATER))
            .usingConvertsTo(GLASS_BOTTLE));
    /**
     * Milk here has no effect when drunk and leaves no empty bucket, while the game's milk clears
     * status effects and turns back into a bucket.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.CONSUMABLE, net.minecraft.world.item.component.Consumables.DEFAULT_DRINK));
    public static final Item TURTLE_HELMET = armour("turtle_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD, 2);

    private Items() {
    }

    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item WATER_BUCKET = bucket("water_bucket", net.minecraft.world.level.material.Fluids.WATER, 1);
    public static final Item LANTERN = register("lantern");
    public static final Item OAK_LOG = register("oak_log");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item OAK_WOOD = register("oak_wood");
    /**
     * Only a block transformer is set: no durability, attack damage or mining speed, all of which
     * the game's iron axe has.
     */
    public static final Item IRON_AXE = register("iron_axe", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.BLOCK_TRANSFORMER, net.minecraft.world.item.component.BlockTransformers.AXE_HOLDER));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item.Properties().pickaxe(ToolMaterial.STONE, 1.0F, -2.8F));

    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item BONE = register("bone");
    public static final Item BONE_BLOCK = register("bone_block");
    /**
     * The bow, like the crossbow, trident, mace and flint and steel below, is a plain item here
     * with no durability and none of the use it has in the game.
     */
    public static final Item BOW = register("bow", 1);
    public static final Item BUCKET = bucket("bucket", net.minecraft.world.level.material.Fluids.EMPTY, 16);
    public static final Item CHAINMAIL_BOOTS = armour("chainmail_boots", net.minecraft.world.entity.EquipmentSlot.FEET, 1);
    public static final Item CHAINMAIL_CHESTPLATE = armour("chainmail_chestplate", net.minecraft.world.entity.EquipmentSlot.CHEST, 5);
    public static final Item CHAINMAIL_HELMET = armour("chainmail_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD, 2);
    public static final Item CHAINMAIL_LEGGINGS = armour("chainmail_leggings", net.minecraft.world.entity.EquipmentSlot.LEGS, 4);
    public static final Item COAL = register("coal");
    public static final Item CROSSBOW = register("crossbow", 1);
    public static final Item FEATHER = register("feather");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GOAT_HORN = register("goat_horn", 1);
    public static final Item GOLDEN_APPLE = register("golden_apple", food(new net.minecraft.world.food.FoodProperties(4, 9.6F, true),
            net.minecraft.world.item.component.Consumables.defaultFood().onConsume(new net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect(java.util.List.of(
                    new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.REGENERATION, 100, 1),
                    new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.ABSORPTION, 2400, 0)))).build()));
    public static final Item HONEYCOMB = register("honeycomb");
    public static final Item HONEY_BOTTLE = register("honey_bottle", food(new net.minecraft.world.food.FoodProperties(6, 1.2F, false),
            net.minecraft.world.item.component.Consumables.defaultDrink().consumeSeconds(2.0F).onConsume(
                    new net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect(java.util.List.of(net.minecraft.world.effect.MobEffects.POISON))).build())
            .stacksTo(16).usingConvertsTo(GLASS_BOTTLE));
    public static final Item IRON_BLOCK = register("iron_block");
    public static final Item IRON_BOOTS = armour("iron_boots", net.minecraft.world.entity.EquipmentSlot.FEET, 2);
    public static final Item IRON_CHESTPLATE = armour("iron_chestplate", net.minecraft.world.entity.EquipmentSlot.CHEST, 6);
    public static final Item IRON_HELMET = armour("iron_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD, 2);
    public static final Item IRON_LEGGINGS = armour("iron_leggings", net.minecraft.world.entity.EquipmentSlot.LEGS, 5);
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().sword(ToolMaterial.IRON, 3.0F, -2.4F));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item LEATHER_HELMET = armour("leather_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD, 1);
    public static final Item MACE = register("mace", 1);
    public static final Item MAGMA_CREAM = register("magma_cream");
    public static final Item NAME_TAG = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("name_tag"),
            new NameTagItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("name_tag")))));
    public static final Item PAPER = register("paper");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_GOLD = register("raw_gold");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate");
    public static final Item RAW_IRON_BLOCK = register("raw_iron_block");
    public static final Item SPIDER_EYE = register("spider_eye");
    public static final Item TRIDENT = register("trident", 1);
    public static final Item ARROW = register("arrow");
    public static final Item BAMBOO = register("bamboo");
    public static final Item BEEF = register("beef");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item CHICKEN = register("chicken");
    public static final Item COBBLESTONE = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("cobblestone"), new BlockItem(
            net.minecraft.world.level.block.Blocks.COBBLESTONE, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("cobblestone")))));
    public static final Item COD = register("cod");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item DIAMOND_BLOCK = register("diamond_block");
    public static final Item DIAMOND_ORE = register("diamond_ore");
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().pickaxe(ToolMaterial.DIAMOND, 1.0F, -2.8F));
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item FLINT = register("flint");
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", 1);
    public static final Item GLOW_BERRIES = register("glow_berries");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item HAY_BLOCK = register("hay_block");
    public static final Item LEAD = register("lead");
    public static final Item LEATHER = register("leather");
    public static final Item LEATHER_CHESTPLATE = armour("leather_chestplate", net.minecraft.world.entity.EquipmentSlot.CHEST, 3);
    public static final Item MUTTON = register("mutton");
    public static final Item OAK_BOAT = register("oak_boat", 1);
    public static final Item OAK_LEAVES = register("oak_leaves");
    public static final Item POISONOUS_POTATO = register("poisonous_potato");
    public static final Item PORKCHOP = register("porkchop");
    public static final Item POTATO = register("potato");
    public static final Item RABBIT = register("rabbit");
    public static final Item REDSTONE_BLOCK = register("redstone_block");
    public static final Item ROTTEN_FLESH = register("rotten_flesh");
    public static final Item SALMON = register("salmon");
    /**
     * The shield gets no durability here, unlike the game's, which wears down as it blocks.
     */
    public static final Item SHIELD = register("shield", new Item.Properties().stacksTo(1).component(
            net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS, new net.minecraft.world.item.component.BlocksAttacks(0.25F, 1.0F)));
    public static final Item SHORT_GRASS = register("short_grass");
    public static final Item STICK = register("stick");
    public static final Item STONE = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("stone"), new BlockItem(
            net.minecraft.world.level.block.Blocks.STONE, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace("stone")))));
    public static final Item STRING = register("string");
    public static final Item SWEET_BERRIES = register("sweet_berries");
    public static final Item TORCH = register("torch");
    public static final Item DIRT = register("dirt");
    public static final Item NETHERITE_HELMET = armour("netherite_helmet", net.minecraft.world.entity.EquipmentSlot.HEAD, 3);
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item.Properties().pickaxe(ToolMaterial.NETHERITE, 1.0F, -2.8F));

    public static final Item BARREL = register("barrel");
    public static final Item CHARCOAL = register("charcoal");
    public static final Item CHEST = register("chest");
    public static final Item CRAFTING_TABLE = register("crafting_table");
    public static final Item COAL_BLOCK = register("coal_block");
    public static final Item GLASS = register("glass");
    public static final Item GRANITE = register("granite");
    public static final Item SAND = register("sand");
    public static final Item SPRUCE_LOG = register("spruce_log");
    public static final Item STONE_BRICKS = register("stone_bricks");
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item.Properties().pickaxe(ToolMaterial.WOOD, 1.0F, -2.8F));

    // The items the mods' conditions show as their icons.
    public static final Item ANVIL = register("anvil");
    /**
     * Mob buckets here are plain items, not the game's buckets that pour out water and their
     * creature; the tadpole bucket is the same, and the powder snow bucket places no snow.
     */
    public static final Item AXOLOTL_BUCKET = register("axolotl_bucket", 1);
    public static final Item BELL = register("bell");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BOWL = register("bowl");
    public static final Item BROWN_MUSHROOM = register("brown_mushroom");
    public static final Item CAMPFIRE = register("campfire");
    public static final Item CLOCK = register("clock");
    public static final Item COBWEB = register("cobweb");
    public static final Item COMPASS = register("compass");
    public static final Item CONDUIT = register("conduit");
    public static final Item COPPER_BLOCK = register("copper_block");
    public static final Item COPPER_BULB = register("copper_bulb");
    public static final Item DEAD_BUSH = register("dead_bush");
    /**
     * Eggs, ender pearls and snowballs are plain items here and cannot be thrown as in the game.
     */
    public static final Item EGG = register("egg", 16);
    public static final Item ENDER_CHEST = register("ender_chest");
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye");
    public static final Item GLASS_PANE = register("glass_pane");
    public static final Item GLOW_INK_SAC = register("glow_ink_sac");
    public static final Item ICE = register("ice");
    public static final Item KELP = register("kelp");
    public static final Item LIGHTNING_ROD = register("lightning_rod");
    public static final Item NAUTILUS_SHELL = register("nautilus_shell");
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item OAK_DOOR = register("oak_door");
    public static final Item PACKED_ICE = register("packed_ice");
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane");
    public static final Item POPPY = register("poppy");
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", 1);
    public static final Item PUFFERFISH = register("pufferfish");
    public static final Item RABBIT_FOOT = register("rabbit_foot");
    public static final Item RABBIT_HIDE = register("rabbit_hide");
    public static final Item ROOTED_DIRT = register("rooted_dirt");
    public static final Item SKELETON_SKULL = register("skeleton_skull");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item SPYGLASS = register("spyglass", 1);
    public static final Item STRUCTURE_VOID = register("structure_void");
    public static final Item SUGAR = register("sugar");
    public static final Item SUNFLOWER = register("sunflower");
    public static final Item TADPOLE_BUCKET = register("tadpole_bucket", 1);
    public static final Item TORCHFLOWER = register("torchflower");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item WHITE_BANNER = register("white_banner", 16);
    public static final Item WHITE_BED = register("white_bed", 1);
    public static final Item WITHER_ROSE = register("wither_rose");
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item YELLOW_CARPET = register("yellow_carpet");

    public static final net.minecraft.world.level.block.ColorSet<Item> WOOL = new net.minecraft.world.level.block.ColorSet<>(c -> register(c.name().toLowerCase(java.util.Locale.ROOT) + "_wool"));

    public static final Item LEATHER_BOOTS = armour("leather_boots", net.minecraft.world.entity.EquipmentSlot.FEET, 1);

    private static Item register(String name) {
        return register(name, 64);
    }

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = item(id, properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    /** A piece of armour: worn in {@code slot} (by use or shift-click), where it adds its armour points. */
    private static Item armour(String name, net.minecraft.world.entity.EquipmentSlot slot, double points) {
        // Only the slot and armour points are set; the game's armour also wears down and may add
        // toughness, and its modifier is named after the piece (armor.helmet) where this one takes
        // the slot (armor.head).
        return register(name, new Item.Properties().stacksTo(1)
                .component(net.minecraft.core.component.DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(slot).build())
                .component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                        new net.minecraft.world.item.component.ItemAttributeModifiers(java.util.List.of(new net.minecraft.world.item.component.ItemAttributeModifiers.Entry(
                                net.minecraft.world.entity.ai.attributes.Attributes.ARMOR, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                        Identifier.withDefaultNamespace("armor." + slot.name().toLowerCase(java.util.Locale.ROOT)), points,
                                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                                net.minecraft.world.entity.EquipmentSlotGroup.valueOf(slot.name()))))));
    }

    private static Item bucket(String name, net.minecraft.world.level.material.Fluid content, int stack) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id,
                new BucketItem(content, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(stack)));
    }

    /** The properties of a food: what eating it gives, and how it is eaten. */
    private static Item.Properties food(net.minecraft.world.food.FoodProperties food, net.minecraft.world.item.component.Consumable consumable) {
        return new Item.Properties().component(net.minecraft.core.component.DataComponents.FOOD, food)
                .component(net.minecraft.core.component.DataComponents.CONSUMABLE, consumable);
    }

    private static Item register(String name, int stack) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = item(id, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).stacksTo(stack));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }

    /** An item named as a block places that block; air and wheat (the crop's harvest) are plain items. */
    private static Item item(Identifier id, Item.Properties properties) {
        boolean placesBlock = net.minecraft.world.level.block.Blocks.AIR != null && BuiltInRegistries.BLOCK.containsKey(id)
                && !id.getPath().equals("air") && !id.getPath().equals("wheat");
        return placesBlock ? new BlockItem(BuiltInRegistries.BLOCK.getValue(id), properties) : new Item(properties);
    }
}
