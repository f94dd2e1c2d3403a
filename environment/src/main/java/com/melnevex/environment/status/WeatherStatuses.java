/*
 * Tracks four weather-driven conditions for survival players: Trench Foot, Sunburn, Cabin Fever
 * and the Deep Diver mark. A game-bus tick listener samples each player every 40 ticks and hands
 * the air temperature to sample. sample reads feet water, sky, sun and nearby heat from the world,
 * advances two clocks and a last-sky game time inside StatusMemory, and applies Sunburn and Deep
 * Diver itself. Trench Foot and Cabin Fever are only reported by the Clocks provider, which reads
 * those same stored values, so the sampler, the provider and the tests all depend on the shared
 * keys staying the same.
 */
package com.melnevex.environment.status;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.status.StatusMemory;
import com.melnevex.core.testkit.TestPlayers;
import com.melnevex.core.time.LocalTime;
import com.melnevex.core.trait.PlayerTraits;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.body.BodyInputs;
import com.melnevex.environment.body.Physiology;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Weather statuses: Trench Foot, Sunburn, Cabin Fever and the Deep Diver mark. Holds their
 * kinds, the sampler that advances the clocks kept in {@link StatusMemory}, and the provider
 * that reports stages from those clocks. Thresholds live in {@link WeatherStatusMath}.
 */
public final class WeatherStatuses {

    /**
     * The holders below only resolve once init has registered this register on the mod bus.
     */
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_environment");

    /**
     * Each identifier's path is the same string as the kind's registration name, so the id passed
     * to Conditions.has, Conditions.apply and the sink names the matching registered kind.
     */
    public static final Identifier TRENCH_FOOT = id("trench_foot");
    public static final Identifier SUNBURN = id("sunburn");
    public static final Identifier CABIN_FEVER = id("cabin_fever");
    public static final Identifier DEEP_DIVER = id("deep_diver");

    // The two persisted clocks (StatusMemory keys).
    static final String WET_FEET = "melnevex_environment.wet_feet";
    /**
     * Holds accrued strong-sun seconds, which go back to zero once a burn is realised.
     */
    static final String SUN = "melnevex_environment.sun";

    /** How long a realised Sunburn lasts, in ticks. */
    public static final int SUNBURN_TICKS = 12000;

    /**
     * Two stages with no fixed duration, since the Clocks provider reports the stage. Movement
     * speed drops by 10% of the total at stage one and 20% at stage two, and trenchTick runs every
     * 40 ticks.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> TRENCH_FOOT_KIND = KINDS.register(
            "trench_foot", () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .stages(2)
                    .accent(0xFF6F8FA8)
                    .item(mc("leather_boots"))
                    .modifier(Attributes.MOVEMENT_SPEED, "sore_feet",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, durationTicks) -> stage >= 2 ? -0.2 : -0.1)
                    .ticker(40, WeatherStatuses::trenchTick)
                    .cure(line("trench_foot.cure"))
                    .build());

    /**
     * A single stage whose penalties ignore stage and duration: minus 2 max health and minus 5
     * heat tolerance, with chafe running every 100 ticks.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SUNBURN_KIND = KINDS.register(
            "sunburn", () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .accent(0xFFE8744A)
                    .item(mc("sunflower"))
                    .modifier(Attributes.MAX_HEALTH, "raw_skin", AttributeModifier.Operation.ADD_VALUE,
                            (stage, durationTicks) -> -2.0)
                    .modifier(PlayerTraits.HEAT_TOLERANCE, "raw_skin",
                            AttributeModifier.Operation.ADD_VALUE, (stage, durationTicks) -> -5.0)
                    .ticker(100, WeatherStatuses::chafe)
                    .cure(line("sunburn.cure"))
                    .build());

    /**
     * No ticker, so its only effects are the attribute penalties, doubled at stage two: mining
     * speed drops from minus 10% to minus 20%, attack speed from minus 5% to minus 10%.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> CABIN_FEVER_KIND = KINDS.register(
            "cabin_fever", () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .stages(2)
                    .accent(0xFF9E8CFF)
                    .item(mc("oak_door"))
                    // restlessness: slower mining and attacking
                    .modifier(Attributes.BLOCK_BREAK_SPEED, "restless",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, durationTicks) -> stage >= 2 ? -0.2 : -0.1)
                    .modifier(Attributes.ATTACK_SPEED, "restless",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, durationTicks) -> stage >= 2 ? -0.1 : -0.05)
                    .cure(line("cabin_fever.cure"))
                    .build());

    /**
     * A lasting mark for going deep below sea level; it raises pressure tolerance and is kept
     * on death.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> DEEP_DIVER_KIND = KINDS.register(
            "deep_diver", () -> ConditionKind.builder(Polarity.BOON, Family.MARK)
                    .accent(0xFFFFD27A)
                    .item(mc("nautilus_shell"))
                    .keepOnDeath()
                    .modifier(PlayerTraits.PRESSURE_TOLERANCE, "deep",
                            AttributeModifier.Operation.ADD_VALUE,
                            (stage, durationTicks) -> WeatherStatusMath.DEEP_TOLERANCE_SHARE * Physiology.HPNS_ONSET_ATM)
                    .build());

    private WeatherStatuses() {
    }

    /** Registers the kinds, the clock provider, the sunburn cure, the sampler and the gametests. */
    public static void init(IEventBus modBus) {
        // Binds the kind holders to the mod bus; without this the .get() calls in sample have no
        // kind behind them.
        WeatherStatuses.KINDS.register(modBus);
        // Without this provider, Trench Foot and Cabin Fever would never be reported at all,
        // because sample only updates their clocks.
        Conditions.registerProvider(new Clocks());
        // Ties a honey bottle to the Sunburn id as an item cure.
        Cures.register(Cure.item(id("honey_soothes_sunburn"), mc("honey_bottle"))
                .kind(WeatherStatuses.SUNBURN)
                .build());
        // PlayerTickEvent is fired on the game bus, not the mod bus, so the listener goes there.
        NeoForge.EVENT_BUS.addListener(WeatherStatuses::tick);
        WeatherStatuses.Tests.install(modBus);
    }

    /** Samples each survival player every 40 ticks, staggered by entity id. */
    private static void tick(PlayerTickEvent.Post event) {
        // Client-side player entities fail this check, so sampling and world reads happen on the
        // server only.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Staggers players so they are not all sampled on the same tick: a player with id 7 is
        // sampled at tickCount 33, 73, 113 and so on. At 20 ticks a second, 40 ticks matches
        // SAMPLE_S of 2 seconds.
        if (((player.tickCount + player.getId()) % 40) != 0) {
            return;
        }
        // For creative and spectator players the clocks freeze rather than shed, because no sample
        // runs.
        if (player.isSpectator() || player.isCreative()) {
            return;
        }
        // 15 °C is above COLD_C, so until a reading exists, wet feet shed instead of accruing.
        sample(player, player.getExistingData(EnvironmentContent.READING)
                .map(Reading::temperatureC).orElse(15.0)); // no reading yet: assume mild air
    }

    /** One sample: advances the wet-feet and sun clocks, and applies Sunburn and Deep Diver. */
    static void sample(ServerPlayer player, double airC) {
        ServerLevel level = player.level();
        BlockPos feet = player.blockPosition();
        // The eye block, not the feet, decides sky, rain and biome, so a player whose head is
        // under cover gets no sun and no sky reset.
        BlockPos eyes = BlockPos.containing(player.getEyePosition());

        boolean wet = level.getFluidState(feet).is(FluidTags.WATER);
        // In dimensions without skylight this is never true, so last_sky is never refreshed there
        // and Cabin Fever can only grow.
        boolean sky = level.dimensionType().hasSkyLight() && level.canSeeSky(eyes);
        int timeOfDay = LocalTime.timeOfDay(level, player.getX());
        boolean daylight = sky && timeOfDay < 12000;
        // Strong sun needs open sky by day, no rain at the eyes, not being in water and a bare
        // head, plus the height or hot-noon test. Height over sea level is measured from the
        // player's feet Y.
        boolean strongSun = daylight && !level.isRainingAt(eyes) && !player.isInWater()
                && player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && WeatherStatusMath.strongSun(timeOfDay,
                        player.getY() - level.getSeaLevel(),
                        level.getBiome(eyes).value().getBaseTemperature());
        // The 75-block heat scan only runs when the feet are dry, since wetFeet ignores byFire on
        // the wet branch.
        boolean fire = !wet && byFire(level, feet);
        long now = level.getGameTime();

        // A one-element array lets the lambda pass the burn result out, because a local assigned
        // in the lambda must be effectively final.
        boolean[] burnt = {false};
        StatusMemory.update(player, t -> {
            double feetClock = t.getDoubleOr(WET_FEET, 0.0);
            t.putDouble(WET_FEET, WeatherStatusMath.wetFeet(feetClock, wet, airC, fire));
            double sunburn = t.getDoubleOr(SUN, 0.0);
            // While already sunburnt the clock sheds instead of accruing. Example: 60 strong-sun
            // samples at 2 s each reach 120, which equals SUN_S and triggers a burn.
            double next = WeatherStatusMath.sun(sunburn, strongSun && !Conditions.has(player, SUNBURN));
            burnt[0] = next >= WeatherStatusMath.SUN_S;
            t.putDouble(SUN, burnt[0] ? 0.0 : next); // a realised burn resets the dose
            // The first sample ever seeds last_sky, so the Cabin Fever count starts from then.
            // After that, only daylight under open sky moves it forward.
            if (daylight || !t.contains("last_sky")) {
                t.putLong("last_sky", now); // only daylight under open sky resets the count
            }
        });
        // The burn is applied after the StatusMemory update returns, using the flag captured
        // inside it, and lasts SUNBURN_TICKS.
        if (burnt[0]) {
            Conditions.apply(player, SUNBURN_KIND.get(), 1, SUNBURN_TICKS,
                    Origin.environment(SUNBURN, Component.empty(), player));
        }
        // Deep Diver is given once, permanently, at the first sample deep enough below sea level.
        if (player.getY() <= level.getSeaLevel() - WeatherStatusMath.DEEP_M
                && !Conditions.has(player, DEEP_DIVER)) {
            // With a sea level of 63, the player's Y must be at or below -937. The has check keeps
            // the mark from being applied again at later deep samples.
            Conditions.apply(player, DEEP_DIVER_KIND.get(), 1, -1,
                    Origin.environment(DEEP_DIVER, Component.empty(), player));
        }
    }

    /** Sunburn's chafe: a chest item rubbing raw skin sometimes hurts. */
    private static void chafe(ServerLevel level, LivingEntity holder, Condition condition) {
        // Any chest item gives a 50% chance of 0.5 generic damage on each 100-tick chafe run.
        if (!holder.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && holder.getRandom().nextFloat() < 0.5f) {
            holder.hurtServer(level, level.damageSources().generic(), 0.5f);
        }
    }

    /** Whether any heat source, lit if it can be lit, is within two blocks around and one above or below the feet. */
    private static boolean byFire(ServerLevel level, BlockPos feet) {
        // The area is closed on both ends: 5 by 3 by 5, or 75 positions.
        for (BlockPos p : BlockPos.betweenClosed(feet.offset(-2, -1, -2), feet.offset(2, 1, 2))) {
            BlockState state = level.getBlockState(p);
            // A tagged block without a LIT property counts as-is; a block that has LIT counts only
            // while lit.
            if (state.is(BodyInputs.HEAT_SOURCES)
                    && (!state.hasProperty(BlockStateProperties.LIT)
                    || state.getValue(BlockStateProperties.LIT))) {
                return true;
            }
        }
        return false;
    }

    /** Trench Foot at the worse stage sometimes hurts while sprinting. */
    private static void trenchTick(ServerLevel level, LivingEntity holder, Condition condition) {
        // Only stage two hurts: while sprinting, each 40-tick run has a 20% chance of 1 generic
        // damage.
        if (condition.stage() >= 2 && holder.isSprinting()
                && holder.getRandom().nextFloat() < 0.2f) {
            holder.hurtServer(level, level.damageSources().generic(), 1.0f);
        }
    }

    /** Reports Trench Foot and Cabin Fever stages from the stored clocks. */
    static final class Clocks implements ConditionProvider {

        @Override
        public Identifier id() {
            return WeatherStatuses.id("clocks");
        }

        @Override
        public int period() {
            // Same 40-tick spacing as the sampler, so a report never lags a clock change by more
            // than one period.
            return 40;
        }

        @Override
        public void collect(ServerPlayer player, Sink out) {
            // Mirrors the sampler's exclusion, so frozen clocks of creative players report
            // nothing.
            if (player.isCreative() || player.isSpectator()) {
                return;
            }
            CompoundTag t = StatusMemory.get(player);
            // Passing whether the player already has Trench Foot gives hysteresis: a clock that
            // has fallen to 200 still reports stage one until it drops to 60 or below.
            int trenchStage = WeatherStatusMath.trenchStage(
                    t.getDoubleOr(WeatherStatuses.WET_FEET, 0.0),
                    Conditions.has(player, WeatherStatuses.TRENCH_FOOT));
            if (trenchStage > 0) {
                out.put(WeatherStatuses.TRENCH_FOOT, trenchStage, -1f,
                        WeatherStatuses.line("trench_foot.until"),
                        Origin.environment(WeatherStatuses.TRENCH_FOOT, Component.empty(), player));
            }
            long now = player.level().getGameTime();
            // A missing last_sky falls back to now, giving 0 days. Example: 72000 ticks since the
            // last sky is 3.0 days.
            double days = (now - t.getLongOr("last_sky", now)) / 24000.0;
            // Hunger scales the days: at 0.5, three days feel like 1.5, which is below CABIN_DAYS
            // and gives no stage.
            double hunger = PlayerTraits.value(player, PlayerTraits.SKY_HUNGER, 1.0);
            int cabinStage = WeatherStatusMath.cabinStage(days, hunger);
            if (cabinStage > 0) {
                out.put(WeatherStatuses.CABIN_FEVER, cabinStage, -1f,
                        WeatherStatuses.line("cabin_fever.until"),
                        Origin.environment(WeatherStatuses.CABIN_FEVER, Component.empty(), player));
            }
        }
    }

    static Component line(String key) {
        return Component.translatable("condition.melnevex_environment." + key);
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_environment", path);
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    /** Gametest functions for the clocks, registered from the mod bus. */
    static final class Tests {

        /**
         * Registers the test functions under the same ids that the test instances below point at.
         */
        private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
                DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_environment");

        private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
                "status_trench_foot_clock", Tests::trench,
                "status_cabin_fever_clock", Tests::cabin);

        static {
            // The static initialiser runs before install's body on its first call, so every
            // function is queued before FUNCTIONS is bound to the bus.
            TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
        }

        static void install(IEventBus modBus) {
            FUNCTIONS.register(modBus);
            modBus.addListener(RegisterGameTestsEvent.class, event -> {
                Holder<TestEnvironmentDefinition<?>> env = event.registerEnvironment(
                        WeatherStatuses.id("weather_statuses"),
                        new TestEnvironmentDefinition.AllOf());
                // Each test instance refers to its function by the same id. All of them share the
                // one environment and the vanilla empty structure.
                TESTS.keySet().forEach(name -> event.registerTest(
                        WeatherStatuses.id(name),
                        new FunctionGameTestInstance(
                                ResourceKey.create(Registries.TEST_FUNCTION, WeatherStatuses.id(name)),
                                new TestData(env, Identifier.withDefaultNamespace("empty"), 40, 0,
                                        true, Rotation.NONE))));
            });
        }

        /** The stage the clock provider would report for {@code kind}, or 0. */
        private static int reported(ServerPlayer player, Identifier kind) {
            // Runs collect directly with a capturing sink, so the result is the last stage put for
            // kind, or 0 if nothing was put.
            int[] stage = {0};
            new Clocks().collect(player, new ConditionProvider.Sink() {
                @Override
                public Condition put(Identifier k, int s, float sev,
                                     Component u, Origin o) {
                    if (k.equals(kind)) {
                        stage[0] = s;
                    }
                    // The returned condition only satisfies the sink's contract; it is not applied
                    // to the player.
                    return Condition.of(k, Polarity.BANE, o,
                            player.level().getGameTime(), -1).withStage(s);
                }

                @Override
                public void put(Condition condition) {
                }
            });
            return stage[0];
        }

        /** Cold water at the feet for the trench threshold reports stage one; a fire nearby dries it again. */
        private static void trench(GameTestHelper helper) {
            ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
            try {
                helper.setBlock(1, 1, 1, Blocks.WATER);
                // ceil(300 / 2) gives 150 samples. At 8 °C, which is below COLD_C but not below
                // BITTER_C, each sample adds 2 seconds, landing exactly on 300, which is stage
                // one.
                int samples = (int) Math.ceil(WeatherStatusMath.TRENCH_S
                        / WeatherStatusMath.SAMPLE_S);
                for (int i = 0; i < samples; i++) {
                    // Calling sample directly skips the tick gating and mode checks in tick.
                    WeatherStatuses.sample(player, 8.0);
                }
                helper.assertTrue(Tests.reported(player, WeatherStatuses.TRENCH_FOOT) == 1,
                        "cold wet feet for 15 minutes report "
                        + Tests.reported(player, WeatherStatuses.TRENCH_FOOT));
                // dry feet by a campfire shed the clock
                helper.setBlock(1, 1, 1, Blocks.AIR);
                // The campfire sits one block over and one down, inside the scan. Dry feet by a
                // fire shed 12 per sample, so 300 falls to 0 within 25 of the 150 samples.
                helper.setBlock(2, 0, 1, Blocks.CAMPFIRE);
                for (int i = 0; i < samples; i++) {
                    WeatherStatuses.sample(player, 8.0);
                }
                helper.assertTrue(Tests.reported(player, WeatherStatuses.TRENCH_FOOT) == 0,
                        "dry feet by a fire still report "
                        + Tests.reported(player, WeatherStatuses.TRENCH_FOOT));
                helper.succeed();
            } finally {
                // The finally block removes the test player even when an assertion fails.
                helper.getLevel().getServer().getPlayerList().remove(player);
            }
        }

        /** Three days without the sky report stage one; no sky hunger reports nothing. */
        private static void cabin(GameTestHelper helper) {
            ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
            try {
                long now = helper.getLevel().getGameTime();
                // 72000 ticks is three days, so with a sky hunger of 1 the felt value of 3 lands
                // between 2 and 4, which is stage one.
                StatusMemory.update(player, t -> t.putLong("last_sky",
                        now - 72000L));
                helper.assertTrue(Tests.reported(player, WeatherStatuses.CABIN_FEVER) == 1,
                        "three days without the sky report "
                        + Tests.reported(player, WeatherStatuses.CABIN_FEVER));
                AttributeInstance need = player.getAttribute(PlayerTraits.SKY_HUNGER);
                helper.assertTrue(need != null, "players have no sky hunger");
                // A base value of zero makes cabinStage return 0 before it looks at the days.
                need.setBaseValue(0.0);
                helper.assertTrue(Tests.reported(player, WeatherStatuses.CABIN_FEVER) == 0,
                        "no sky hunger still reports Cabin Fever");
                helper.succeed();
            } finally {
                helper.getLevel().getServer().getPlayerList().remove(player);
            }
        }
    }
}
