package com.melnevex.adventure.creature;

import java.util.Optional;
import java.util.function.Consumer;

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
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A game test for every creature. Each test builds a pen, spawns an adult (and a baby,
 * for ageable mobs), checks the creature's registration, and after five seconds checks
 * that the mobs are still alive and that the adult loads back from its save.
 */
public final class CreatureGameTests {

    /** The structure template each test is registered with. */
    private static final Identifier PEN = id("creature_pen");

    /**
     * The test functions, in the {@code minecraft:test_function} registry; the tests
     * themselves are registered separately and refer to these by key.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

    static {
        // Each creature gets its own test function, keyed by the same name its test is registered
        // under in register; a creature added to Creatures.all() gets a test without further
        // changes here.
        for (Creature<?> creature : Creatures.all()) {
            FUNCTIONS.register(name(creature), () -> helper -> lives(helper, creature));
        }
    }

    /** Registers the test functions and the tests on the mod bus. */
    public static void install(IEventBus modBus) {
        FUNCTIONS.register(modBus);
        modBus.addListener(CreatureGameTests::register);
    }

    /**
     * Every test shares one environment. Each uses the pen template, a 200-tick time limit and no
     * rotation; 200 ticks leaves room for the 100-tick delay before the checks run.
     */
    private static void register(RegisterGameTestsEvent event) {
        Holder<TestEnvironmentDefinition<?>> environment =
                event.registerEnvironment(id("creatures"), new TestEnvironmentDefinition.AllOf());

        for (Creature<?> creature : Creatures.all()) {
            TestData<Holder<TestEnvironmentDefinition<?>>> data =
                    new TestData<>(environment, PEN, 200, 0, true, Rotation.NONE);

            // The function key must equal the name the static block registered, or the test refers
            // to a function that does not exist.
            event.registerTest(id(name(creature)), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, id(name(creature))), data));
        }
    }

    private static void lives(GameTestHelper helper, Creature<?> creature) {
        ServerLevel level = helper.getLevel();
        // Aquatic creatures get a pen of water held in by stone walls; the rest get a dry pen
        // fenced with oak.
        boolean water = creature.movement().aquatic();

        // A 5x5 pen on a stone floor: fenced for land creatures, walled with stone and
        // filled with water for aquatic ones.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
                // The ring x or z at 0 or 4 is the wall; the 3x3 inside stays open air or becomes
                // water.
                boolean edge = x == 0 || z == 0 || x == 4 || z == 4;
                for (int y = 1; y <= 2; y++) {
                    if (edge) {
                        helper.setBlock(x, y, z, water ? Blocks.STONE : Blocks.OAK_FENCE);
                    } else if (water) {
                        helper.setBlock(x, y, z, Blocks.WATER);
                    }
                }
            }
        }

        // The adult stands at the centre of the pen and the baby at (1, 1, 1), the inner corner,
        // so the two do not spawn in the same block.
        Mob adult = (Mob) helper.spawn(creature.type(), new BlockPos(2, 1, 2));
        Mob baby = null;
        // Only ageable mobs get a baby.
        if (adult instanceof AgeableMob) {
            // The baby is spawned as an adult and then made a baby; the check after the delay
            // shows whether it stays a baby.
            baby = (Mob) helper.spawn(creature.type(), new BlockPos(1, 1, 1));
            baby.setBaby(true);
        }

        // The registration must agree with the creature's definition.
        helper.assertTrue(creature.type().getCategory() == creature.category(),
                creature.id() + ": its mob category does not match its definition");
        // Both sides are compared as booleans: the test fails if a hostile creature is not an
        // Enemy, and also if a creature that is not hostile is one.
        helper.assertTrue(creature.kind() == Creature.Kind.HOSTILE == (adult instanceof Enemy),
                creature.id() + ": hostile creatures, and only they, must be monsters"
                        + " (extend HostileCreature)");

        helper.assertTrue(SpawnEggItem.getType(new ItemStack(creature.egg())) == creature.type(),
                creature.id() + ": its spawn egg spawns something else");

        // A loot table counts as missing both when the type has no key and when the key resolves
        // to the empty table.
        Optional<ResourceKey<LootTable>> loot = creature.type().getDefaultLootTable();
        helper.assertTrue(loot.isPresent() && level.getServer().reloadableRegistries()
                        .getLootTable(loot.get()) != LootTable.EMPTY,
                creature.id() + ": no loot table (run scripts/generate_mobs.py)");

        // After five seconds (100 ticks) the mobs must still be alive, and the baby
        // still a baby.
        Mob young = baby;
        // All checks after this point run 100 ticks later inside the callback; the test succeeds
        // only when that callback reaches succeed().
        helper.runAfterDelay(100, () -> {
            helper.assertTrue(adult.isAlive() && !adult.isRemoved(),
                    creature.id() + ": did not survive five seconds at home");
            // The message is built eagerly, so its reading of the baby's state is guarded by the
            // null check on young.
            helper.assertTrue(young == null || young.isAlive() && young.isBaby(),
                    young == null ? "" : creature.id()
                            + ": its baby did not survive, or grew up at once"
                            + " (alive " + young.isAlive() + ", baby " + young.isBaby()
                            + ", removed " + young.getRemovalReason()
                            + ", last hurt by " + young.getLastDamageSource() + ")");

            // Save the adult and create a new entity from that save.
            TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            // The adult is saved without its type id, so the load below has to be told the type
            // explicitly.
            adult.saveWithoutId(out);
            Entity loaded = EntityType.create(creature.type(),
                            TagValueInput.create(ProblemReporter.DISCARDING,
                                    level.registryAccess(), out.buildResult()),
                            level, EntitySpawnReason.LOAD)
                    .orElse(null);
            // If the entity cannot be rebuilt from the save, create gives an empty Optional; that
            // becomes null here and fails the test.
            helper.assertTrue(loaded != null && loaded.getType() == creature.type(),
                    creature.id() + ": does not load back from its save");

            helper.succeed();
        });
    }

    /**
     * This name serves as both the function key and the test id, so the two always match.
     */
    private static String name(Creature<?> creature) {
        return "creature_" + creature.id();
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    private CreatureGameTests() {}
}
