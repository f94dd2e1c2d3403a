/*
 * Gives per-species game tests the shared setup that KinBGameTests writes out for itself. install
 * takes an environment name and a map of named test functions, builds its own deferred registry
 * for them, and adds a listener that registers the environment and one test per name in the
 * creature_pen structure. player builds a mock survival player of one species, and with wraps a
 * synchronous test body so that success is reported and the player removed.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.waking.Omen;

import java.util.Map;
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Install machinery shared by the per-species game tests. */
final class KinTests {
	static final Identifier PEN = Identifier.fromNamespaceAndPath("melnevex_adventure", "creature_pen");

	/**
	 * Each call makes its own deferred registry, but all of them write into the same namespace, so
	 * test names must differ across every call.
	 */
	static void install(IEventBus modBus, String env, Map<String, Consumer<GameTestHelper>> tests) {
		DeferredRegister<Consumer<GameTestHelper>> functions =
				DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");
		// Each supplier returns the caller's consumer instance as it is.
		tests.forEach((name, test) -> functions.register(name, () -> test));
		functions.register(modBus);
		// The lambda closes over env and tests, so each call registers only its own environment
		// and tests.
		modBus.addListener((RegisterGameTestsEvent event) -> {
			Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
					id(env), new TestEnvironmentDefinition.AllOf());
			// A 20-tick limit, no setup ticks, required, unrotated, the same as in KinBGameTests.
			tests.keySet().forEach(name -> event.registerTest(id(name),
					new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
							new TestData(environment, PEN, 20, 0, true, Rotation.NONE))));
		});
	}

	/** A surviving player, wearing {@code species} and ready at a pen-relative position. */
	static ServerPlayer player(GameTestHelper helper, Species species, BlockPos rel) {
		ServerPlayer player = helper.makeMockServerPlayerInLevel();
		GameType.SURVIVAL.updatePlayerAbilities(player.getAbilities());
		long now = helper.getLevel().getGameTime();
		// The species state goes in before stats and the kit wake, which are given only the
		// player.
		SpeciesData.set(player, SpeciesState.NEW.withSpecies(species, 0, Omen.UNMARKED, false, now));
		SpeciesStats.apply(player);
		species.kit().onWake(player);
		BlockPos at = helper.absolutePos(rel);
		player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
		return player;
	}

	/** {@link #player} with teardown, for tests whose every check is synchronous. */
	static void with(GameTestHelper helper, Species species, BlockPos rel, Consumer<ServerPlayer> body) {
		ServerPlayer player = player(helper, species, rel);
		try {
			// succeed runs only if the body returned without throwing; a failed assertion
			// propagates instead.
			body.accept(player);
			helper.succeed();
		} finally {
			// Runs whether the body passed or threw, so no mock player is left behind.
			helper.getLevel().getServer().getPlayerList().remove(player);
		}
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
	}

	private KinTests() {
	}
}
