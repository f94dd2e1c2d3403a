package com.melnevex.core.world;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;

/**
 * One rule for what a Hard Hoof solid block is, in a tag the game already has: a block in {@link #TAG} stops movers,
 * stops water and closes a heightmap; a full solid cube belongs in it, and a block that is not a full cube does not.
 *
 * <p>Every Hard Hoof block is a decision. {@link Shape} splits the blocks by how they collide, and each block that
 * could go either way is on an allow-list here, with the reason.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class MotionTagGameTests {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Identifier ROOM = Identifier.fromNamespaceAndPath("melnevex_core", "nerve_room");

    /** The script the tag is emitted by, so every failure names the file to edit and the regeneration to run. */
    private static final String GENERATOR = "scripts/generate_motion_tags.py";

    static final TagKey<Block> TAG = BlockTags.BLOCKS_MOTION_NO_LEAVES;

    private static final Identifier PROBE = Identifier.fromNamespaceAndPath("melnevex_core", "steel_block");

    /** Full solid cubes that must NOT carry the tag, and why. */
    static final Map<String, String> KEEP_OUT = Map.of();

    /** Blocks that are in the tag by decision although they are not full cubes in every state, and why. */
    static final Map<String, String> LET_IN = Map.ofEntries(
            Map.entry("melnevex_tech:hatch",
                    "a trapdoor: a full cube shut, a ring open; vanilla keeps doors and trapdoors in"),
            Map.entry("melnevex_tech:steel_hatch",
                    "a trapdoor: a full cube shut, a ring open; vanilla keeps doors and trapdoors in"),
            Map.entry("melnevex_adventure:yellow_wallpaper_stairs", "stairs; vanilla keeps every stair in"),
            Map.entry("melnevex_environment:davy_lamp", "a lantern (a LanternBlock); vanilla keeps lanterns in"),
            Map.entry("melnevex_environment:canary_cage", "a lantern (a LanternBlock); vanilla keeps lanterns in"),
            Map.entry("melnevex_environment:steel_set", "a mine support post; vanilla keeps fences and walls in"),
            Map.entry("melnevex_environment:timber_prop", "a mine support post; vanilla keeps fences and walls in"),
            Map.entry("melnevex_magic:kettle", "a cauldron, by shape; vanilla keeps cauldrons in"),
            Map.entry("melnevex_core:rubber_door",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_fence",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_fence_gate",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_hanging_sign",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_wall_hanging_sign",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_stairs",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_trapdoor",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"),
            Map.entry("melnevex_core:rubber_slab",
                    "the rubber wood set: it joins the vanilla wood tags (doors, fences, stairs, signs), which pull it in, as they do its oak twin"));

    private MotionTagGameTests() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_core", path);
    }

    /**
     * How a block collides over all its states: FULL when every state is a full cube, MIXED when only some are, NONE
     * when no state collides, PARTIAL otherwise. The collision shape is used when there is one, else whether the state
     * is a full block.
     */
    enum Shape { FULL, MIXED, PARTIAL, NONE }

    static Shape shape(Block block) {
        int full = 0;
        int empty = 0;
        int states = 0;
        for (BlockState state : block.getStateDefinition().getPossibleStates()) {
            states++;
            VoxelShape collision;
            try {
                collision = state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO, CollisionContext.empty());
            } catch (RuntimeException e) {
                collision = null;
            }
            // A null shape here means the query threw, so the block is judged by
            // isCollisionShapeFullBlock instead; that path can add to full but never to empty.
            if (collision == null) {
                try {
                    if (state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) full++;
                } catch (RuntimeException ignored) {
                    // a state that throws outside a world is counted as neither
                }
            } else if (collision.isEmpty()) {
                empty++;
            } else if (Block.isShapeFullBlock(collision)) {
                full++;
            }
        }
        // A block with no states would have full == states == 0 and report FULL; every registered
        // block has at least one state, so this only matters for a hand-built block.
        if (full == states) return Shape.FULL;
        // States that throw outside a world count as neither full nor empty, so a block with one
        // such state and no full states falls to PARTIAL, not NONE.
        if (full > 0) return Shape.MIXED;
        return empty == states ? Shape.NONE : Shape.PARTIAL;
    }

    /** The generator's module name for a namespace: {@code melnevex_magic} is {@code MelneVex_Magic}. */
    private static String module(String namespace) {
        // Only valid for namespaces starting with "melnevex_" and with something after it;
        // "melnevex_" alone would throw on charAt(0).
        String rest = namespace.substring("melnevex_".length());
        // Only the first letter is raised: melnevex_magic becomes MelneVex_Magic, and
        // melnevex_tech_extra would become MelneVex_Tech_extra.
        return "MelneVex_" + Character.toUpperCase(rest.charAt(0)) + rest.substring(1);
    }

    @SubscribeEvent
    public static void registerFunctions(RegisterEvent event) {
        event.register(Registries.TEST_FUNCTION, id("motion_tag_audit"), () -> MotionTagGameTests::audit);
        event.register(Registries.TEST_FUNCTION, id("motion_tag_acts_like_stone"), () -> MotionTagGameTests::actsLikeStone);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                id("motion_tags"), new TestEnvironmentDefinition.AllOf());
        // Each test id is the same as its function id, so a name added here also needs a matching
        // register call in registerFunctions.
        for (String name : List.of("motion_tag_audit", "motion_tag_acts_like_stone")) {
            event.registerTest(id(name),
                    new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                            new TestData(environment, ROOM, 40, 0, true, Rotation.NONE)));
        }
    }

    /**
     * Checks every registered Hard Hoof block against the tag: full cubes must be in it, partial and open blocks out of
     * it, unless an allow-list says otherwise. Each failure names the generator module to edit.
     */
    private static void audit(GameTestHelper helper) {
        List<String> problems = new ArrayList<>();
        // TreeMap keeps the per-namespace log in name order, and the inner TreeMap orders shapes
        // as the enum declares them.
        Map<String, Map<Shape, List<String>>> seen = new TreeMap<>();
        int tagged = 0;
        int glassLike = 0;
        for (Map.Entry<ResourceKey<Block>, Block> entry : BuiltInRegistries.BLOCK.entrySet()) {
            Identifier id = entry.getKey().identifier();
            String ns = id.getNamespace();
            if (!ns.startsWith("melnevex_")) continue;
            Block block = entry.getValue();
            String name = id.toString();
            BlockState state = block.defaultBlockState();
            Shape shape = shape(block);
            seen.computeIfAbsent(ns, k -> new TreeMap<>()).computeIfAbsent(shape, k -> new ArrayList<>())
                    .add(id.getPath());

            // leaves count as in the tag
            boolean leaves = state.is(BlockTags.LEAVES);
            // Leaves are treated as in the tag so a leaf block is not reported as a full cube
            // missing from it, and chain then skips the no-leaves heightmap tag for it.
            boolean inTag = state.is(TAG) || leaves;
            if (inTag) tagged++;

            String fix = "add '" + id.getPath() + "' to '" + module(ns) + "' in " + GENERATOR
                    + " and run python " + GENERATOR;
            String unfix = "take '" + id.getPath() + "' out of '" + module(ns) + "' in " + GENERATOR
                    + " and run python " + GENERATOR + " (if another tag it is in pulls it in, such as"
                    + " #minecraft:logs, that tag decides)";

            // KEEP_OUT is checked before LET_IN and before the shape switch, so a block on both
            // lists is judged only as kept out and its shape is never consulted.
            if (KEEP_OUT.containsKey(name)) {
                if (inTag) {
                    problems.add(name + " is on MotionTagGameTests.KEEP_OUT (" + KEEP_OUT.get(name)
                            + ") but is in #" + TAG.location() + ": " + unfix + ", or drop it from KEEP_OUT.");
                }
                continue;
            }

            if (LET_IN.containsKey(name)) {
                if (!inTag) {
                    problems.add(name + " is on MotionTagGameTests.LET_IN (" + LET_IN.get(name)
                            + ") but is not in #" + TAG.location() + ": " + fix
                            + ", or drop it from LET_IN.");
                } else {
                    // Allow-listed blocks skip the shape rule but must still carry the whole
                    // vanilla tag chain.
                    chain(state, leaves, name, problems);
                }
                continue;
            }

            switch (shape) {
                case FULL:
                    if (!inTag) {
                        problems.add(name + " is a full solid cube but not in #" + TAG.location()
                                + ", so nothing suffocates in it, heightmaps and rain pass through it, and water"
                                + " flows beside it as if it were open: " + fix
                                + ". If it must stay out (a portal opening), add it to"
                                + " MotionTagGameTests.KEEP_OUT with the reason.");
                    } else {
                        chain(state, leaves, name, problems);
                        // a full cube in the tag that does not suffocate by its own property is counted as glass-like
                        if (!state.isSuffocating(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) glassLike++;
                    }
                    break;
                case MIXED:
                    // A mixed block always fails until it is put on one of the lists; being in the
                    // tag or not does not settle it.
                    problems.add(name + " is a full cube in some states only: decide. Vanilla keeps doors and"
                            + " trapdoors in the tag. Either " + fix + " and add it to MotionTagGameTests.LET_IN"
                            + " with the reason, or add it to MotionTagGameTests.KEEP_OUT with the reason.");
                    break;
                case PARTIAL:
                case NONE:
                    if (inTag) {
                        problems.add(name + " is in #" + TAG.location() + " but is "
                                + (shape == Shape.NONE ? "not solid at all (no collision)" : "not a full cube")
                                + ", so heightmaps and rain stop on it: " + unfix
                                + ". If it belongs there anyway (vanilla keeps slabs, stairs and panes in), add it"
                                + " to MotionTagGameTests.LET_IN with the reason.");
                    }
                    break;
                default:
            }
        }

        // An allow-list entry whose mod is loaded but whose block is gone is stale; entries of mods that are not
        // loaded are left alone.
        for (Map<String, String> list : List.of(KEEP_OUT, LET_IN)) {
            for (String name : list.keySet()) {
                // Identifier.parse throws on a malformed key, which fails the whole test rather
                // than adding a problem line.
                Identifier id = Identifier.parse(name);
                // Entries of mods that are not loaded are skipped so one mod can be tested alone
                // without every other mod's entries looking stale.
                if (ModList.get().isLoaded(id.getNamespace()) && !BuiltInRegistries.BLOCK.containsKey(id)) {
                    problems.add(name + " is on an allow-list in MotionTagGameTests but is no longer a block: drop it.");
                }
            }
        }

        seen.forEach((ns, byShape) -> byShape.forEach((shape, names) ->
                LOGGER.info("Motion tags: {} {} ({}): {}", ns, shape, names.size(), String.join(" ", names))));
        LOGGER.info("Motion tags: {} Hard Hoof blocks in #{} or #minecraft:leaves, {} of them full cubes that do not"
                + " suffocate by their own property (glass-like)", tagged, TAG.location(), glassLike);

        // Every offence is reported, not just the first.
        if (!problems.isEmpty()) {
            // Sorting makes the failure message, and the first problem it quotes, the same from
            // run to run whatever order the registry gives.
            problems.sort(null);
            problems.forEach(problem -> LOGGER.error("Motion tags: {}", problem));
            helper.fail(problems.size() + " Hard Hoof block(s) break the solid-block tag rule (the log has all; first: "
                    + problems.getFirst() + ")\n" + String.join("\n", problems));
        }
        // After helper.fail has thrown, this is not reached; it runs only when no problem was
        // found.
        helper.succeed();
    }

    /** The vanilla tags a block in the tag must also be in; each one it is missing is reported. */
    private static void chain(BlockState state, boolean leaves, String name, List<String> problems) {
        List<TagKey<Block>> needed = new ArrayList<>(List.of(BlockTags.BLOCKS_MOTION, BlockTags.CAUSES_SUFFOCATION,
                BlockTags.BLOCKS_FLUID_FLOW, BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP));
        // Leaves are kept out of the no-leaves heightmap by definition, so asking a leaf block to
        // be in it would report every leaf block.
        if (!leaves) needed.add(BlockTags.BLOCKS_MOTION_IN_HEIGHTMAP_NO_LEAVES);
        for (TagKey<Block> tag : needed) {
            if (!state.is(tag)) {
                problems.add(name + " is in #" + TAG.location() + " but not in #" + tag.location()
                        + ": the vanilla tag chain is broken.");
            }
        }
    }

    /**
     * Places a probe block from the tag and checks it acts like stone: it closes the heightmaps and removing it opens
     * them again, a zombie with its head in it is in a wall, and water beside it does not pull toward it as it does
     * toward an open edge. The water check is skipped if the game's water does not pull toward an open edge.
     */
    private static void actsLikeStone(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Block probe = BuiltInRegistries.BLOCK.getValue(PROBE);
        helper.assertTrue(probe != null && probe != Blocks.AIR, "no block " + PROBE);
        BlockState solid = probe.defaultBlockState();
        helper.assertTrue(solid.is(TAG), PROBE + " is not in #" + TAG.location());

        BlockPos column = helper.absolutePos(new BlockPos(3, 1, 3));
        // One below the build limit so that nothing above the probe can set the heightmaps, and
        // placing it there needs nothing under it.
        BlockPos top = column.atY(level.getMaxY() - 1);

        // 1. the heightmap: a full solid puts its top as the ground, which is what a mover stands on
        try {
            level.setBlockAndUpdate(top, solid);
            for (Heightmap.Types type : List.of(Heightmap.Types.MOTION_BLOCKING,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Heightmap.Types.OCEAN_FLOOR)) {
                int height = level.getHeight(type, top.getX(), top.getZ());
                // A heightmap holds the first open Y above the topmost blocking block, so a probe
                // at Y 318 must give 319.
                helper.assertTrue(height == top.getY() + 1,
                        type + " stands at " + height + ", not on " + PROBE + " at " + top.getY());
            }
        } finally {
            // Cleared in finally so a failed assertion does not leave a block at the top of the
            // column for the next tests.
            level.setBlockAndUpdate(top, Blocks.AIR.defaultBlockState());
        }
        // Checked after removal to show the heightmap is recomputed when the block goes, not just
        // raised once.
        helper.assertTrue(level.getHeight(Heightmap.Types.MOTION_BLOCKING, top.getX(), top.getZ()) <= top.getY(),
                "MOTION_BLOCKING still stands on the removed " + PROBE);

        // 2. the property: a zombie whose head is in it is in a wall
        helper.assertTrue(solid.isSuffocating(level, column), PROBE + " does not suffocate");
        helper.setBlock(3, 1, 3, solid);
        helper.setBlock(3, 2, 3, solid);
        // The zombie's feet are at Y 1 and its eyes in Y 2, so both blocks are filled to be sure
        // the head is inside the probe.
        Zombie zombie = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(3, 1, 3));
        try {
            helper.assertTrue(zombie.isInWall(), "a zombie with its head in " + PROBE + " is not in a wall");
        } finally {
            zombie.discard();
            helper.setBlock(3, 1, 3, Blocks.AIR);
            helper.setBlock(3, 2, 3, Blocks.AIR);
        }

        // 3. water beside it: the water must not pull toward it the way it pulls toward an open edge
        BlockPos a = helper.absolutePos(new BlockPos(2, 2, 3));
        BlockPos b = a.east();
        try {
            // Stone under a and water under b make b an edge water can fall over, which gives
            // water at a a reason to flow east when b is open.
            level.setBlockAndUpdate(a.below(), Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(b.below(), Blocks.WATER.defaultBlockState());
            // The probe is placed before the water at a, so the first flow reading is taken with b
            // already closed.
            level.setBlockAndUpdate(b, solid);
            level.setBlockAndUpdate(a, Blocks.WATER.defaultBlockState());
            // Only the x part is read because a and b differ only along x; a positive value means
            // pull toward b.
            double beside = level.getFluidState(a).getFlow(level, a).x;
            level.setBlockAndUpdate(b, Blocks.AIR.defaultBlockState());
            double open = level.getFluidState(a).getFlow(level, a).x;
            // Without a clear pull toward the open edge, a zero reading beside the probe would
            // prove nothing, so the check is skipped rather than passed on a weak signal.
            if (open > 0.5) {
                // this game's water pulls toward an open edge, so the comparison means something
                helper.assertTrue(Math.abs(beside) < 1e-6,
                        "water beside " + PROBE + " pulls toward it (" + beside + ") as if it were an open edge");
            } else {
                LOGGER.info("Motion tags: this game's water does not pull toward an open edge ({}); the water check"
                        + " is skipped", open);
            }
        } finally {
            for (BlockPos p : List.of(a, b, b.below(), a.below())) {
                level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState());
            }
        }

        helper.succeed();
    }
}
