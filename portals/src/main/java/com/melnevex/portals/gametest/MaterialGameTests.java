/*
 * Registers four NeoForge game tests and runs them: crafting and smelting recipe checks,
 * dowsing-rod tuning and range checks, and ore-density measurements on freshly generated worlds.
 * Registration takes two events: registerFunctions puts each test method into the TEST_FUNCTION
 * registry, and registerTests binds a test instance to the same id, so the names in TESTS must
 * match the ids used there. The rate tests create temporary dimensions, count ore per chunk with
 * perChunk, and delete those dimensions in finally blocks. compare, find and findTall choose
 * sample sites and set home density against lowland density.
 */
package com.melnevex.portals.gametest;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Dowsing;
import com.melnevex.core.material.DowsingTarget;
import com.melnevex.core.material.Metal;
import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.command.PortalCommandHooks;
import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.dim.GeneratorSpec;
import com.melnevex.portals.dim.planet.PlanetBiome;
import com.melnevex.portals.dim.planet.PlanetChunkGenerator;
import com.melnevex.portals.dim.planet.PlanetModel;
import com.melnevex.portals.dim.planet.PlanetSettings;
import com.melnevex.portals.dim.planet.PlanetWorlds;
import com.melnevex.portals.dim.planet.TallColumn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Game tests for the core materials: their recipes, the dowsing rod,
 * and how much ore generated worlds hold.
 */
@EventBusSubscriber(modid = "melnevex_portals")
public final class MaterialGameTests {

    /**
     * Holds only static members and event handlers, so it is never instantiated.
     */
    private MaterialGameTests() {
    }

    /**
     * Every test runs in this vanilla structure; the dowsing test places its own blocks and the
     * rate tests work in dimensions they create.
     */
    private static final Identifier EMPTY_STRUCTURE = Identifier.withDefaultNamespace("empty");

    /**
     * Uses the same namespace as the subscriber's modid, so test ids and function keys share one
     * namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_portals", path);
    }

    /** The test names; each is also the id of its test function. */
    static final String[] TESTS = {
            "materials_recipes",
            "materials_dowsing_rod",
            "materials_overworld_rates",
            "materials_planet_rates",
    };

    /**
     * Runs before registerTests, which looks each function up by a ResourceKey built from the same
     * id.
     */
    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        // When PlanetBench.enabled() returns true, no functions are registered; registerTests
        // makes the same check, because a test instance would otherwise point at a function key
        // with no registry entry.
        if (PlanetBench.enabled()) {
            return;
        }
        // Each supplier returns a method reference whose signature matches the test function type,
        // taking the GameTestHelper.
        event.register(Registries.TEST_FUNCTION, id("materials_recipes"),
                () -> MaterialGameTests::recipes);
        event.register(Registries.TEST_FUNCTION, id("materials_dowsing_rod"),
                () -> MaterialGameTests::dowsingRod);
        event.register(Registries.TEST_FUNCTION, id("materials_overworld_rates"),
                () -> MaterialGameTests::overworldRates);
        event.register(Registries.TEST_FUNCTION, id("materials_planet_rates"),
                () -> MaterialGameTests::planetRates);
    }

    /**
     * Called once per registration pass; it builds one shared environment and one test per name in
     * TESTS.
     */
    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        // This must stay in step with the check in registerFunctions.
        if (PlanetBench.enabled()) {
            return;
        }

        // An AllOf with no members, so the tests get no extra environment setup.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("materials"), new TestEnvironmentDefinition.AllOf());

        // The rate tests generate whole worlds, so they get far more ticks.
        for (String name : TESTS) {
            // The two names ending in "_rates" get 12,000 ticks, ten minutes at 20 ticks a second;
            // recipes and dowsing_rod get 200.
            int ticks = name.endsWith("_rates") ? 12_000 : 200;
            // TestData arguments are the shared environment, the empty structure, the tick limit,
            // zero setup ticks, required, and no rotation.
            event.registerTest(id(name), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                    new TestData<>(environment, EMPTY_STRUCTURE, ticks, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Three copper and a tin craft four bronze blend, which smelts to a
     * bronze ingot; the added metals smelt from raw and deepslate ore;
     * uranium does not smelt; and the generated recipes have loaded.
     */
    private static void recipes(GameTestHelper helper) {
        var level = helper.getLevel();
        var server = level.getServer();

        // Three copper and a tin.
        var grid = net.minecraft.world.item.crafting.CraftingInput.of(2, 2, java.util.List.of(
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COPPER_INGOT),
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COPPER_INGOT),
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COPPER_INGOT),
                new net.minecraft.world.item.ItemStack(CoreMaterials.TIN.ingot().get())));
        // If no crafting recipe matches the 2x2 grid, the result becomes ItemStack.EMPTY, so the
        // assertion reports the empty stack instead of throwing.
        var blend = server.getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.CRAFTING, grid, level)
                .map(holder -> holder.value().assemble(grid))
                .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        // Both the item and a count of exactly 4 are required; the right item in any other amount
        // fails.
        helper.assertTrue(blend.is(CoreMaterials.BRONZE_BLEND.get()) && blend.getCount() == 4,
                "3 copper and 1 tin made " + blend);

        // Only the SMELTING recipe type is checked here, not blasting.
        smelts(helper, new net.minecraft.world.item.ItemStack(CoreMaterials.BRONZE_BLEND.get()),
                CoreMaterials.BRONZE.ingot().get().getDefaultInstance());

        // The added metals smelt from raw and from deepslate ore.
        for (var metal : List.of(CoreMaterials.TIN, CoreMaterials.LEAD, CoreMaterials.ZINC,
                CoreMaterials.SILVER, CoreMaterials.NICKEL, CoreMaterials.CHROMIUM,
                CoreMaterials.COBALT, CoreMaterials.MANGANESE)) {
            // These eight metals are checked in their RAW and DEEPSLATE_ORE forms only; the stone
            // ORE form is not smelted here.
            smelts(helper, new net.minecraft.world.item.ItemStack(metal.item(Metal.Form.RAW).get()),
                    metal.ingot().get().getDefaultInstance());
            smelts(helper, new net.minecraft.world.item.ItemStack(metal.item(Metal.Form.DEEPSLATE_ORE).get()),
                    metal.ingot().get().getDefaultInstance());
        }

        // Uranium has neither a smelting nor a blasting recipe, in any form.
        for (var uranium : List.of(
                new net.minecraft.world.item.ItemStack(CoreMaterials.URANIUM.item(Metal.Form.RAW).get()),
                new net.minecraft.world.item.ItemStack(CoreMaterials.URANIUM.item(Metal.Form.ORE).get()),
                new net.minecraft.world.item.ItemStack(CoreMaterials.URANIUM.item(Metal.Form.DEEPSLATE_ORE).get()))) {
            // One input wraps the stack and serves both the smelting and the blasting lookup.
            var input = new net.minecraft.world.item.crafting.SingleRecipeInput(uranium);
            // The check passes only when both lookups come back empty for that form.
            helper.assertTrue(server.getRecipeManager()
                            .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING, input, level).isEmpty()
                            && server.getRecipeManager()
                            .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.BLASTING, input, level).isEmpty(),
                    uranium + " smelts in a furnace");
        }

        // Generated recipes must be present in the loaded recipe manager.
        for (String path : List.of("bronze_blend", "dowsing_rod",
                "tin_block", "lead_ingot_from_nuggets", "raw_tin_block",
                "uranium_block", "uranium_ingot_from_nuggets", "raw_uranium_block",
                "zinc_block", "raw_silver_block", "nickel_ingot_from_nuggets",
                "chromium_block", "raw_cobalt", "manganese_nugget")) {
            // Only the presence of the recipe key in the melnevex_core namespace is checked, not
            // what the recipe makes.
            helper.assertTrue(server.getRecipeManager()
                            .byKey(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("melnevex_core", path)))
                            .isPresent(),
                    "recipe melnevex_core:" + path + " did not load");
        }

        // Reached only if every assertion above passed, since a failed assertTrue throws and ends
        // the test.
        helper.succeed();
    }

    /**
     * Looks up a SMELTING recipe for one input and assembles it; a missing recipe yields
     * ItemStack.EMPTY, which never matches a real expected item.
     */
    private static void smelts(GameTestHelper helper,
                               net.minecraft.world.item.ItemStack input,
                               net.minecraft.world.item.ItemStack expected) {
        var level = helper.getLevel();
        var recipe = new net.minecraft.world.item.crafting.SingleRecipeInput(input);
        var result = level.getServer().getRecipeManager()
                .getRecipeFor(net.minecraft.world.item.crafting.RecipeType.SMELTING, recipe, level)
                .map(holder -> holder.value().assemble(recipe))
                .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        // isSameItem compares item type only, so the count and components of the result are
        // ignored.
        helper.assertTrue(net.minecraft.world.item.ItemStack.isSameItem(result, expected),
                input + " smelts to " + result + ", not " + expected);
    }

    /**
     * The rod tunes to a metal from its ore or raw form, and finds the
     * nearest placed ore of that metal within range.
     */
    private static void dowsingRod(GameTestHelper helper) {
        // The checks below place blocks directly in the shared test level.
        var level = helper.getLevel();

        var tinOre = CoreMaterials.TIN.block(Metal.Form.ORE).get();
        // Each lookup returns an Optional target whose ores() tag is what the scan matches
        // against.
        var fromOre = DowsingTarget.ofBlock(tinOre.defaultBlockState());
        var fromRaw = DowsingTarget.ofItem(new ItemStack(CoreMaterials.TIN.item(Metal.Form.RAW).get()));
        var fromLead = DowsingTarget.ofItem(new ItemStack(CoreMaterials.LEAD.item(Metal.Form.RAW).get()));

        // The ore block and the raw item must both resolve to exactly TIN's ore tag.
        helper.assertTrue(fromOre.isPresent() && fromRaw.isPresent()
                        && fromOre.get().ores().equals(CoreMaterials.TIN.ores())
                        && fromRaw.get().ores().equals(CoreMaterials.TIN.ores()),
                "tin ore and raw tin tune to " + fromOre + " and " + fromRaw);
        // orElse(false) makes an empty Optional fail the check instead of throwing.
        helper.assertTrue(fromLead.map(t -> t.ores().equals(CoreMaterials.LEAD.ores())).orElse(false),
                "raw lead tunes to " + fromLead);
        // A non-ore block must give no target at all.
        helper.assertTrue(DowsingTarget.ofBlock(Blocks.STONE.defaultBlockState()).isEmpty(),
                "stone is not an ore");

        // Vanilla raw copper tunes to the copper ore tag.
        var forgeRaw = DowsingTarget.ofItem(new ItemStack(Items.RAW_COPPER));
        // Only the tag path is compared, so a copper ore tag in any namespace passes.
        helper.assertTrue(forgeRaw.map(t -> t.ores().location().getPath().equals("ores/copper")).orElse(false),
                "raw copper tunes to copper ore");

        // The test world must hold no tin before any is placed.
        BlockPos from = helper.absolutePos(new BlockPos(1, 2, 1));
        // The tin scan must come up empty before placement, otherwise the later nearest-ore check
        // would mean nothing.
        helper.assertTrue(Dowsing.nearest(level, from, CoreMaterials.TIN.ores()).nearest() == null,
                "the flat test world holds tin already");

        // The squared distance from the origin is 144 + 1 + 25 = 170, about 13 blocks.
        BlockPos near = from.offset(12, -1, 5);
        // The squared distance is 400 + 9 = 409, about 20.2 blocks, so near should win.
        BlockPos far = from.offset(-20, 0, 3);
        // The squared distance is 3600, which exceeds 48 squared (2304).
        BlockPos out = from.offset(60, 0, 0); // beyond 48 blocks

        // The nearest ore is the deepslate form, so the match has to come through the tag and not
        // the single stone ore block.
        BlockState deepTin = CoreMaterials.TIN.block(Metal.Form.DEEPSLATE_ORE).get().defaultBlockState();
        level.setBlockAndUpdate(far, tinOre.defaultBlockState());
        level.setBlockAndUpdate(near, deepTin);
        level.setBlockAndUpdate(out, tinOre.defaultBlockState());

        // The finally block clears all three positions even if an assertion throws, so no tin is
        // left in the level for later runs.
        try {
            // The result gives the closest match as nearest() and a count as read().
            var scan = Dowsing.nearest(level, from, CoreMaterials.TIN.ores());
            helper.assertTrue(near.equals(scan.nearest()),
                    "the rod found " + scan.nearest() + ", not the nearest ore " + near);
            // Caps read() at 4; the failure message describes it as sections read block by block.
            helper.assertTrue(scan.read() <= 4,
                    "the rod read " + scan.read() + " sections block by block");

            // Tuned to lead, the tin is not found.
            helper.assertTrue(Dowsing.nearest(level, from, CoreMaterials.LEAD.ores()).nearest() == null,
                    "a rod tuned to lead found tin");

            // With the near ores gone, nothing past 48 blocks may be found.
            level.setBlockAndUpdate(near, Blocks.AIR.defaultBlockState());
            // After this, only the ore at out, 60 blocks away, is still placed.
            level.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
            // Anything still found must lie within 48 blocks, 2304 squared, and it must not be the
            // block at out.
            var empty = Dowsing.nearest(level, from, CoreMaterials.TIN.ores()).nearest();
            helper.assertTrue(empty == null || empty.distSqr(from) <= 2304.0,
                    "the rod reached " + empty + ", past 48 blocks");
            helper.assertTrue(!out.equals(empty), "the rod found the ore 60 blocks away");
        } finally {
            // These repeat the clearing of near and far because an earlier assertion may have
            // thrown before they were removed.
            level.setBlockAndUpdate(near, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(out, Blocks.AIR.defaultBlockState());
        }

        helper.succeed();
    }

    /** Average count of a metal's stone and deepslate ore per chunk over a square of chunks. */
    private static double perChunk(ServerLevel level, int cx, int cz, int radius, Metal metal) {
        // Both the stone and the deepslate ore count toward the metal's total.
        var ore = metal.block(Metal.Form.ORE).get();
        var deep = metal.block(Metal.Form.DEEPSLATE_ORE).get();
        java.util.function.Predicate<BlockState> match = s -> s.is(ore) || s.is(deep);
        long found = 0;
        int chunks = 0;
        // Covers a square of (2r+1)² chunks: radius 2 gives 25 chunks and radius 1 gives 9.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Fetching a full LevelChunk generates it if needed, which is why the rate tests
                // get thousands of ticks.
                LevelChunk chunk = level.getChunk(cx + x, cz + z);
                chunks++;
                for (LevelChunkSection section : chunk.getSections()) {
                    // maybeHas checks only the section's palette, so sections with no matching
                    // state in their palette are skipped without counting.
                    if (section.hasOnlyAir() || !section.maybeHas(match)) {
                        continue; // skipped without reading its blocks
                    }
                    // A one-element array lets the lambda add to a running total, since captured
                    // locals must be effectively final.
                    long[] n = {0};
                    // count visits each distinct state in the section together with how many
                    // blocks hold it.
                    section.getStates().count((state, count) -> {
                        if (match.test(state)) {
                            n[0] += count;
                        }
                    });
                    found += n[0];
                }
            }
        }
        // The total is divided by the number of chunks, not sections; callers pass radius 1 or 2,
        // so the count is never zero.
        return (double) found / chunks;
    }

    private static void overworldRates(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // Twelve hex characters of a random UUID give each run its own dimension id, so a leftover
        // dimension from an earlier run cannot clash.
        var dim = id("gametest_materials_"
                + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        // A fixed seed of 29015 makes the same terrain, and so the same counts, on every run.
        var definition = new DimensionDefinition(dim,
                BuiltinDimensionTypes.OVERWORLD, GeneratorSpec.noise(29015L, java.util.Optional.empty()), 0);
        // An empty Optional becomes null so the assertion below can report it.
        var level = (ServerLevel) PortalCommandHooks.manager().createAndRecord(server, definition).orElse(null);
        // This check sits before the try, so a world that was never made is never passed to
        // delete.
        helper.assertTrue(level != null, "the noise world was not made");
        try {
            // Centre chunk (40,40) with radius 2 covers chunks 38 to 42 on both axes, block
            // coordinates 608 to 687.
            var tin = perChunk(level, 40, 40, 2, CoreMaterials.TIN);   // 25 chunks
            var lead = perChunk(level, 40, 40, 2, CoreMaterials.LEAD);
            var uranium = perChunk(level, 40, 40, 2, CoreMaterials.URANIUM);
            // Tin and lead must each average between 4 and 40 ore blocks a chunk.
            double lo = 4.0;
            double hi = 40.0;
            MelneVexPortals.LOGGER.info("Materials test: a vanilla-style Overworld "
                    + "holds {} tin, {} lead and {} uranium ore a chunk", fmt(tin), fmt(lead), fmt(uranium));
            helper.assertTrue(tin >= lo && tin <= hi,
                    "tin: " + fmt(tin) + " ore a chunk in a vanilla-style Overworld");
            helper.assertTrue(lead >= lo && lead <= hi,
                    "lead: " + fmt(lead) + " ore a chunk in a vanilla-style Overworld");
            // Uranium has a much lower band, 0.4 to 10 a chunk.
            double uLo = 0.4;
            double uHi = 10.0;
            helper.assertTrue(uranium >= uLo && uranium <= uHi,
                    "uranium: " + fmt(uranium) + " ore a chunk in a vanilla-style Overworld");
            // Zinc must match tin's lower bound; the other metals need only be present.
            for (var metal : List.of(CoreMaterials.ZINC, CoreMaterials.SILVER, CoreMaterials.NICKEL,
                    CoreMaterials.CHROMIUM, CoreMaterials.COBALT, CoreMaterials.MANGANESE)) {
                var n = perChunk(level, 40, 40, 2, metal);
                // Zinc must reach 4.0 a chunk and the others 0.4; all share a ceiling of 60.
                double least = metal == CoreMaterials.ZINC ? 4.0 : 0.4;
                double most = 60.0;
                MelneVexPortals.LOGGER.info("Materials test: a vanilla-style Overworld holds {} {} ore a chunk", fmt(n), metal.name());
                helper.assertTrue(n >= least && n <= most,
                        metal.name() + ": " + fmt(n)
                                + " ore a chunk in a vanilla-style Overworld");
            }
        } finally {
            // delete returns an Optional message, and an empty one means the dimension was
            // removed.
            var gone = PortalCommandHooks.manager().delete(server, dim, true);
            helper.assertTrue(gone.isEmpty(), "cleanup failed: " + gone.orElse(""));
        }
        helper.succeed();
    }


    /**
     * On a Classic and a Tall planet, each metal is richer at its home
     * terrain than in lowland, yet still findable in lowland.
     */
    private static void planetRates(GameTestHelper helper) {
        var server = helper.getLevel().getServer();
        // Collects the id of each planet once it exists, so the finally block deletes every planet
        // made even if a later step fails.
        var made = new ArrayList<Identifier>();
        try {
            // planet() fails the test if creation fails, and it records the id before returning.
            var classic = planet(helper, "gametest_materials_classic",
                    PlanetSettings.square(29015L, 128, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 45), made);
            // The model answers column queries such as height, water, cave and deepDark that the
            // site searches test.
            var g2 = ((PlanetChunkGenerator) PlanetWorlds.generator(classic).orElseThrow()).model();
            // Heights are measured from sea level at 63.
            int[] hills = find(g2, c -> !c.water() && c.height() - 63 >= 34, 24);
            // Lowland sits 2 to 12 blocks above sea level (65 to 75), with no cave biome and no
            // deep dark, checked 32 blocks out.
            int[] low = find(g2, c -> !c.water() && c.height() - 63 >= 2
                    && c.height() - 63 <= 12 && c.cave() == null && !c.deepDark(), 32);
            // Karst is any dry column whose cave biome is DRIPSTONE_CAVES.
            int[] karst = find(g2, c -> !c.water() && c.cave() == PlanetBiome.DRIPSTONE_CAVES, 32);
            helper.assertTrue(hills != null && low != null && karst != null,
                    "the Classic planet lacks hills, lowland or karst");
            // Tin and uranium use hills as home and lead and zinc use karst, all set against the
            // same lowland site; uranium uses the lower floor of 0.4 a chunk.
            compare(helper, "Classic tin", classic, hills, low, CoreMaterials.TIN);
            compare(helper, "Classic lead", classic, karst, low, CoreMaterials.LEAD);
            compare(helper, "Classic uranium", classic, hills, low, CoreMaterials.URANIUM, 0.4);
            compare(helper, "Classic zinc", classic, karst, low, CoreMaterials.ZINC);

            var tall = planet(helper, "gametest_materials_tall",
                    PlanetSettings.tall(29015L, 512, PlanetSettings.Terrain.HILLS, PlanetSettings.Climate.PLANET, 55), made);
            // Tall sites are picked from tallColumn data, which gives altitude and province
            // instead of height.
            var g3 = ((PlanetChunkGenerator) PlanetWorlds.generator(tall).orElseThrow()).model();
            int[] upland = findTall(g3, c -> !c.water()
                    && c.province() == TallColumn.Province.INTERIOR && c.altitude() >= 60);
            // Tall lowland is 2 to 30 blocks of altitude outside basin and passive-margin
            // provinces, so it never overlaps the limestone site.
            int[] flat = findTall(g3, c -> !c.water() && c.altitude() >= 2 && c.altitude() <= 30
                    && c.cave() == null && !c.deepDark()
                    && c.province() != TallColumn.Province.BASIN
                    && c.province() != TallColumn.Province.PASSIVE_MARGIN);
            // Raised ground in a basin or passive-margin province.
            int[] limestone = findTall(g3, c -> !c.water() && c.altitude() >= 20
                    && (c.province() == TallColumn.Province.BASIN
                    || c.province() == TallColumn.Province.PASSIVE_MARGIN));
            // The message lists each site type that could not be found.
            helper.assertTrue(upland != null && flat != null && limestone != null,
                    "the Tall World lacks: " + (upland == null ? "uplands " : "")
                            + (flat == null ? "lowland " : "") + (limestone == null ? "limestone hills" : ""));
            compare(helper, "Tall tin", tall, upland, flat, CoreMaterials.TIN);
            compare(helper, "Tall lead", tall, limestone, flat, CoreMaterials.LEAD);
            compare(helper, "Tall uranium", tall, upland, flat, CoreMaterials.URANIUM, 0.4);
            compare(helper, "Tall zinc", tall, limestone, flat, CoreMaterials.ZINC);

            // The remaining metals need only be present in the lowland of both planets.
            for (var metal : List.of(CoreMaterials.SILVER, CoreMaterials.NICKEL,
                    CoreMaterials.CHROMIUM, CoreMaterials.COBALT, CoreMaterials.MANGANESE)) {
                // Shifting a block coordinate right by 4 gives its chunk: x = 104 becomes chunk 6,
                // and radius 1 then covers chunks 5 to 7.
                double c = perChunk(classic, low[0] >> 4, low[1] >> 4, 1, metal);
                double t = perChunk(tall, flat[0] >> 4, flat[1] >> 4, 1, metal);
                MelneVexPortals.LOGGER.info("Materials test: {}: {} ore a chunk in Classic "
                        + "lowland, {} in Tall lowland", metal.name(), fmt(c), fmt(t));
                // Both planets must reach 0.4 a chunk; one passing does not save the other.
                helper.assertTrue(c >= 0.4 && t >= 0.4, metal.name() + ": " + fmt(c) + " and "
                        + fmt(t) + " ore a chunk in the lowland");
            }
        } finally {
            // Planets are deleted in creation order, and any returned message fails the test.
            for (var id : made) {
                var gone = PortalCommandHooks.manager().delete(server, id, true);
                helper.assertTrue(gone.isEmpty(), "planet cleanup failed: " + gone.orElse(""));
            }
        }
        helper.succeed();
    }

    /**
     * Uses the default floor of 2.0 ore a chunk away from home.
     */
    private static void compare(GameTestHelper helper, String what, ServerLevel level,
                                int[] home, int[] away, Metal metal) {
        compare(helper, what, level, home, away, metal, 2.0);
    }

    /**
     * Measures a 3x3 chunk square around each site; the home site must beat the away site by at
     * least 1.8 times, and the away site must reach the floor.
     */
    private static void compare(GameTestHelper helper, String what, ServerLevel level,
                                int[] home, int[] away, Metal metal, double floor) {
        double h = perChunk(level, home[0] >> 4, home[1] >> 4, 1, metal);
        double a = perChunk(level, away[0] >> 4, away[1] >> 4, 1, metal);
        // The logged ratio divides by at least 0.01, so an away count of 0 logs h/0.01 and does
        // not divide by zero.
        MelneVexPortals.LOGGER.info("Materials test: {}: {} ore a chunk at home ({},{}), "
                        + "{} elsewhere ({},{}), {}x", what, fmt(h), home[0], home[1],
                fmt(a), away[0], away[1], fmt(h / Math.max(0.01, a)));
        // Findable away from home,
        helper.assertTrue(a >= floor, what + ": only " + fmt(a)
                + " ore a chunk away from home: a spawn there would hunt for it");
        // and clearly richer at home.
        helper.assertTrue(h >= 1.8 * a, what + ": home holds " + fmt(h)
                + " a chunk, elsewhere " + fmt(a));
    }

    /**
     * A point on a coarse grid that qualifies together with its four
     * neighbours at the given reach, or null.
     */
    private static int[] find(PlanetModel model,
                              java.util.function.Predicate<PlanetModel.Column> test, int reach) {
        // Scans a grid with a step of 40 and a margin of 64 from each edge, z in the outer loop,
        // so the first match in row order is returned; the probes at plus and minus reach stay on
        // the map while reach is under 64.
        int w = model.settings().blocksX();
        for (int z = 64; z < w - 64; z += 40) {
            for (int x = 64; x < w - 64; x += 40) {
                // At reach 24, the centre (64,64) is tested along with (88,64), (40,64), (64,88)
                // and (64,40), so the site is uniform over a cross about 48 blocks wide.
                if (test.test(model.column(x, z)) && test.test(model.column(x + reach, z))
                        && test.test(model.column(x - reach, z)) && test.test(model.column(x, z + reach))
                        && test.test(model.column(x, z - reach))) {
                    return new int[]{x, z};
                }
            }
        }
        return null;
    }

    private static int[] findTall(PlanetModel model,
                                  java.util.function.Predicate<TallColumn> test) {
        // Uses a step of 32, a margin of 256 and a fixed reach of 24, otherwise working like find.
        int w = model.settings().blocksX();
        for (int z = 256; z < w - 256; z += 32) {
            for (int x = 256; x < w - 256; x += 32) {
                if (test.test(model.tallColumn(x, z)) && test.test(model.tallColumn(x + 24, z))
                        && test.test(model.tallColumn(x - 24, z)) && test.test(model.tallColumn(x, z + 24))
                        && test.test(model.tallColumn(x, z - 24))) {
                    return new int[]{x, z};
                }
            }
        }
        return null;
    }

    private static ServerLevel planet(GameTestHelper helper, String name,
                                      PlanetSettings settings, List<Identifier> made) {
        // An empty Optional becomes null so the assertion reports which planet failed.
        var level = (ServerLevel) PlanetWorlds.create(helper.getLevel().getServer(), name, settings).orElse(null);
        helper.assertTrue(level != null, "the planet " + name + " was not made");
        // The id is recorded only after creation succeeds, so cleanup never tries to delete a
        // dimension that was never made.
        made.add(level.dimension().identifier());
        return level;
    }

    private static String fmt(double v) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the default locale; one decimal
        // place, so 12.345 prints as "12.3".
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
