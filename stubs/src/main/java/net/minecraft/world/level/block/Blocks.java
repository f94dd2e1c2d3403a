// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The vanilla blocks the mods name, registered under their minecraft ids. */
public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone", p -> new Block(p.strength(1.5F, 6.0F)));
    public static final Block BARRIER = register("barrier", p -> new Block(p.strength(-1.0F, 3600000.0F)));
    public static final Block DEEPSLATE = register("deepslate", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone");
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate");
    public static final Block GLASS = register("glass");
    public static final Block ICE = register("ice");
    public static final Block SNOW = register("snow", SnowLayerBlock::new);
    public static final Block LIGHT = register("light", LightBlock::new);
    public static final Block COBWEB = register("cobweb");
    public static final Block OAK_FENCE = register("oak_fence");
    public static final Block BEEHIVE = register("beehive", BeehiveBlock::new);
    public static final Block IRON_CHAIN = register("iron_chain");
    public static final Block POLISHED_ANDESITE = register("polished_andesite");
    public static final Block WATER = register("water", p -> new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, p));
    public static final Block LAVA = register("lava", p -> new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, p));
    public static final Block FIRE = register("fire");
    public static final Block CAMPFIRE = register("campfire", CampfireBlock::new);
    public static final Block CAULDRON = register("cauldron", CauldronBlock::new);
    public static final Block WATER_CAULDRON = register("water_cauldron", LayeredCauldronBlock::new);
    public static final Block BEACON = register("beacon");
    public static final Block IRON_BLOCK = register("iron_block");
    public static final Block CONDUIT = register("conduit");
    public static final Block WITHER_ROSE = register("wither_rose");
    public static final Block SHORT_GRASS = register("short_grass");
    public static final Block TALL_GRASS = register("tall_grass");
    public static final Block FERN = register("fern");
    public static final Block LARGE_FERN = register("large_fern");

    /**
     * The game's copper blocks age over time; these are plain blocks that never weather.
     */
    public static final WeatheringCopperFamily COPPER_BLOCK = new WeatheringCopperFamily(new WeatheringCopperBlocks(
            register("copper_block"), register("exposed_copper"), register("weathered_copper"), register("oxidized_copper")));
    public static final WeatheringCopperFamily LIGHTNING_ROD = new WeatheringCopperFamily(new WeatheringCopperBlocks(
            register("lightning_rod", LightningRodBlock::new), register("exposed_lightning_rod", LightningRodBlock::new),
            register("weathered_lightning_rod", LightningRodBlock::new), register("oxidized_lightning_rod", LightningRodBlock::new)));

    private Blocks() {
    }

    public static final Block OAK_LOG = register("oak_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block OAK_WOOD = register("oak_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block BIRCH_LOG = register("birch_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block STRIPPED_BIRCH_LOG = register("stripped_birch_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", p -> new Block(p.strength(2.0F, 3.0F)));
    public static final Block COAL_ORE = register("coal_ore", p -> new DropExperienceBlock(UniformInt.of(0, 2), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block IRON_ORE = register("iron_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", p -> new Block(p.strength(1.5F).randomTicks()));
    public static final Block DIRT = register("dirt", p -> new Block(p.strength(0.5F)));
    /**
     * The game's sand and gravel fall when nothing is under them; here they are plain blocks that
     * stay put.
     */
    public static final Block SAND = register("sand", p -> new Block(p.strength(0.5F)));
    public static final Block GRAVEL = register("gravel", p -> new Block(p.strength(0.6F)));
    /**
     * The game's magma block burns entities standing on it and gives light level 3; here it is a
     * plain block.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", p -> new Block(p.requiresCorrectToolForDrops().strength(0.5F)));

    public static final Block ACACIA_LEAVES = register("acacia_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block ACACIA_LOG = register("acacia_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block ACACIA_WOOD = register("acacia_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block ANDESITE = register("andesite");
    /**
     * The game's basalt has strength 1.25, resistance 4.2 and needs the right tool to drop; this
     * stub gives it log strength.
     */
    public static final Block BASALT = register("basalt", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block BEDROCK = register("bedrock", p -> new Block(p.strength(-1.0F, 3600000.0F)));
    public static final Block BEE_NEST = register("bee_nest", p -> new BeehiveBlock(p.strength(0.3F)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block BIRCH_WOOD = register("birch_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block BLACKSTONE = register("blackstone");
    public static final Block BLUE_ICE = register("blue_ice");
    public static final Block BONE_BLOCK = register("bone_block", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta");
    public static final Block CALCITE = register("calcite");
    public static final Block CHERRY_LEAVES = register("cherry_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block CHERRY_LOG = register("cherry_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block CHERRY_WOOD = register("cherry_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block CHEST = register("chest", p -> new ChestBlock(p) { });
    public static final Block CRAFTING_TABLE = register("crafting_table", CraftingTableBlock::new);
    public static final Block RED_BED = register("red_bed", p -> new BedBlock(p.strength(0.2F)));
    public static final Block CAKE = register("cake", p -> new CakeBlock(p.strength(0.5F)));
    public static final Block CLAY = register("clay");
    public static final Block COARSE_DIRT = register("coarse_dirt");
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block DARK_OAK_WOOD = register("dark_oak_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector");
    public static final Block DEAD_TUBE_CORAL_FAN = register("dead_tube_coral_fan");
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", p -> new DropExperienceBlock(UniformInt.of(0, 2), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", p -> new DropExperienceBlock(UniformInt.of(2, 5), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", p -> new DropExperienceBlock(UniformInt.of(1, 5), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DISPENSER = register("dispenser", DispenserBlock::new);
    public static final Block DROPPER = register("dropper");
    public static final ColorSet<Block> DYED_TERRACOTTA = new ColorSet<>(register("white_terracotta"), register("orange_terracotta"), register("pink_terracotta"));
    public static final Block EMERALD_ORE = register("emerald_ore", p -> new DropExperienceBlock(UniformInt.of(3, 7), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block FIRE_CORAL = register("fire_coral");
    public static final Block GLOWSTONE = register("glowstone", p -> new Block(p.lightLevel(state -> 15)));
    public static final Block GOLD_ORE = register("gold_ore", p -> new Block(p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block GRASS_BLOCK = register("grass_block");
    public static final Block HOPPER = register("hopper");
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block JUNGLE_LOG = register("jungle_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block JUNGLE_WOOD = register("jungle_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", p -> new DropExperienceBlock(UniformInt.of(2, 5), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta");
    public static final Block MOSS_BLOCK = register("moss_block");
    public static final Block MUD = register("mud");
    public static final Block MYCELIUM = register("mycelium");
    public static final Block NOTE_BLOCK = register("note_block", NoteBlock::new);
    public static final Block OAK_LEAVES = register("oak_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block ORANGE_TERRACOTTA = DYED_TERRACOTTA.orange();
    public static final Block PACKED_ICE = register("packed_ice");
    public static final Block PODZOL = register("podzol");
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block");
    public static final Block REDSTONE_BLOCK = register("redstone_block", PoweredBlock::new);
    /**
     * The game's redstone ore lights up when touched; here it only drops experience.
     */
    public static final Block REDSTONE_ORE = register("redstone_ore", p -> new DropExperienceBlock(UniformInt.of(1, 5), p.requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block RED_SAND = register("red_sand");
    public static final Block RED_TERRACOTTA = register("red_terracotta");
    public static final Block SANDSTONE = register("sandstone");
    public static final Block SMOOTH_BASALT = register("smooth_basalt");
    public static final Block SMOOTH_STONE = register("smooth_stone");
    public static final Block SNOW_BLOCK = register("snow_block");
    public static final Block FROSTED_ICE = register("frosted_ice");
    public static final Block POWDER_SNOW = register("powder_snow", PowderSnowBlock::new);
    public static final Block SPONGE = register("sponge", SpongeBlock::new);
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", p -> new LeavesBlock(net.minecraft.world.level.block.sounds.AmbientLeavesBlockSoundPlayer.noAmbientSound(), p.strength(0.2F)));
    public static final Block SPRUCE_LOG = register("spruce_log", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block SPRUCE_WOOD = register("spruce_wood", p -> new RotatedPillarBlock(p.strength(2.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks");
    public static final Block SULFUR = register("sulfur");
    public static final Block TERRACOTTA = register("terracotta");
    public static final Block TUFF = register("tuff");
    public static final Block VINE = register("vine", p -> new VineBlock(p.strength(0.2F)));
    public static final Block WET_SPONGE = register("wet_sponge");
    public static final Block WHITE_TERRACOTTA = DYED_TERRACOTTA.white();
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta");

    public static final Block OAK_DOOR = register("oak_door", p -> new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, p.strength(3.0F).noOcclusion()));
    public static final Block IRON_DOOR = register("iron_door", p -> new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.IRON, p.requiresCorrectToolForDrops().strength(5.0F).noOcclusion()));

    public static final Block FARMLAND = register("farmland", p -> new FarmlandBlock(p.randomTicks().strength(0.6F)));
    public static final Block WHEAT = register("wheat", p -> new CropBlock(p.noCollision().randomTicks()));
    /**
     * The game's anvils fall when unsupported and open a repair screen; these three are plain
     * blocks.
     */
    public static final Block ANVIL = register("anvil", p -> new Block(p.requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", p -> new Block(p.requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", p -> new Block(p.requiresCorrectToolForDrops().strength(5.0F, 1200.0F)));
    public static final Block IRON_BARS = register("iron_bars", p -> new IronBarsBlock(p.requiresCorrectToolForDrops().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", p -> new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.IRON, p.requiresCorrectToolForDrops().strength(5.0F).noOcclusion()));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", p -> new Block(p.requiresCorrectToolForDrops().strength(5.0F, 6.0F)));

    public static final Block LANTERN = register("lantern", p -> new LanternBlock(p.strength(3.5F)));
    public static final Block TORCH = register("torch", p -> new TorchBlock(p.noCollision().instabreak().lightLevel(s -> 14)));
    public static final Block BAMBOO = register("bamboo");
    public static final Block OBSIDIAN = register("obsidian", p -> new Block(p.requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    /**
     * The game's poppy is a flower that needs soil below it; here it is a plain block.
     */
    public static final Block POPPY = register("poppy", p -> new Block(p.noCollision().instabreak()));

    public static final ColorSet<Block> WOOL = new ColorSet<>(c -> register(c.name().toLowerCase(java.util.Locale.ROOT) + "_wool"));
    public static final ColorSet<Block> CONCRETE = new ColorSet<>(c -> register(c.name().toLowerCase(java.util.Locale.ROOT) + "_concrete"));
    public static final ColorSet<Block> CONCRETE_POWDER = new ColorSet<>(c -> register(c.name().toLowerCase(java.util.Locale.ROOT) + "_concrete_powder"));

    public static final Block OAK_SLAB = register("oak_slab", p -> new SlabBlock(p.strength(2.0F, 3.0F)));
    /**
     * The game bases oak stairs on oak planks; this stub bases them on the oak log.
     */
    public static final Block OAK_STAIRS = register("oak_stairs", p -> new StairBlock(OAK_LOG.defaultBlockState(), p.strength(2.0F, 3.0F)));
    public static final Block SCAFFOLDING = register("scaffolding", p -> new Block(p.noOcclusion()));

    /**
     * The game gives most of these blocks their own class and properties; a block registered here
     * gets a plain Block with default properties, so cobblestone, glass, ice, fire or hoppers have
     * none of their behaviour, hardness or sound.
     */
    private static Block register(String name) {
        return register(name, Block::new);
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Block block = factory.apply(BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, id)));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
