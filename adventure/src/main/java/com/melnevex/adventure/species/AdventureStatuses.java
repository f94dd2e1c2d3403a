package com.melnevex.adventure.species;

import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.testkit.TestPlayers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Adventure mod's conditions.
 *
 * <ul>
 *   <li>{@link #TOMB_CURSE} &mdash; opening certain tombs may curse you; a golden apple
 *       lifts it.</li>
 *   <li>The class &mdash; your species and trade, presented by a
 *       {@linkplain ConditionProvider provider} for as long as you have them.</li>
 *   <li>{@link #YELLOWED} &mdash; a secret mark for stepping out of the Backrooms.</li>
 * </ul>
 *
 * <p>This class registers the kinds, the cures, the provider and the event hooks, and
 * the {@linkplain Tests tests} that hold them to their word.
 */
public final class AdventureStatuses {

    /**
     * Kinds are created under this mod's namespace, so every kind id below resolves to
     * "melnevex_adventure:<name>", the same ids that id() builds for TOMB_CURSE and YELLOWED.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Opening the wrong chest. */
    public static final Identifier TOMB_CURSE = id("tomb_curse");

    /** Having lingered somewhere you should not have. */
    public static final Identifier YELLOWED = id("yellowed");

    /** One hour, in ticks. */
    public static final int TOMB_CURSE_TICKS = 20 * 60 * 60;

    /** Whether opening a tomb brings it down. */
    public static final double TOMB_CURSE_CHANCE = 1.0 / 3.0;

    /** How much harder undead attackers hit you while cursed. */
    public static final float TOMB_UNDEAD_HARDER = 1.25f;

    /**
     * The tombs worth naming: the pyramid, the temple, and the city.
     */
    private static final List<String> TOMBS =
        List.of("minecraft:chests/desert_pyramid",
                "minecraft:chests/jungle_temple",
                "minecraft:chests/ancient_city",
                "minecraft:chests/ancient_city_ice_box");

    // ---- kinds ----

    public static final DeferredHolder<ConditionKind, ConditionKind> TOMB_CURSE_KIND =
        KINDS.register("tomb_curse", () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
            .accent(0xFF8A7A52)
            .item(Identifier.withDefaultNamespace("skeleton_skull"))
            .keepOnDeath()
            .modifier(Attributes.LUCK, "tomb", AttributeModifier.Operation.ADD_VALUE, (s, v) -> -1.0)
            .cure(Component.translatable("condition.melnevex_adventure.tomb_curse.cure"))
            .build());

    /**
     * Unlike the tomb curse this kind is a boon with no cure, and it is secret; yellow() applies
     * it with -1 ticks, and that duration is never counted down here.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> YELLOWED_KIND =
        KINDS.register("yellowed", () -> ConditionKind.builder(Polarity.BOON, Family.MARK)
            .accent(0xFFE8D66A)
            .item(Identifier.withDefaultNamespace("yellow_carpet"))
            .keepOnDeath()
            .secret()
            .modifier(Attributes.LUCK, "yellow", AttributeModifier.Operation.ADD_VALUE, (s, v) -> 1.0)
            .build());

    /** Registered once per species, so each shows under its own name. */
    private static final Map<Species, DeferredHolder<ConditionKind, ConditionKind>> KIND_OF =
        new EnumMap<>(Species.class);

    /** Registered once per trade, bestowed at its tier. */
    private static final Map<Specialization, DeferredHolder<ConditionKind, ConditionKind>> TRADE_OF =
        new EnumMap<>(Specialization.class);

    static {
        // One kind per species, named "kind_" plus the species id; the collect() in ClassProvider
        // looks these up by species, so every species in VALUES must have an entry or that lookup
        // yields null.
        for (var s : Species.VALUES) {
            KIND_OF.put(s, KINDS.register("kind_" + s.id(), () ->
                ConditionKind.builder(Polarity.BOON, Family.CLASS)
                    .accent(s.color())
                    .keepOnDeath()
                    .build()));
        }

        // The four stages fit the amplifier that collect() passes as tier + 1, so a tier outside
        // 0..3 would ask for a stage the kind does not have.
        for (var t : Specialization.VALUES) {
            TRADE_OF.put(t, KINDS.register("trade_" + t.id(), () ->
                ConditionKind.builder(Polarity.BOON, Family.CLASS)
                    .accent(t.color())
                    // One stage per tier.
                    .stages(4)
                    .keepOnDeath()
                    .build()));
        }
    }

    /**
     * Holds only static registrations and hooks; never instantiated.
     */
    private AdventureStatuses() {}

    // ---- boot ----

    /** Registers the kinds, cures, provider, listeners and tests. */
    public static void init(IEventBus modBus) {
        // Must run before the registry event fires, or none of the kinds above exist when
        // TOMB_CURSE_KIND.get() or KIND_OF lookups are reached.
        KINDS.register(modBus);

        // A golden apple, plain or enchanted, lifts the tomb curse.
        Cures.register(Cure.item(id("golden_apple_lifts_tomb_curse"),
                Identifier.withDefaultNamespace("golden_apple"))
            .kind(TOMB_CURSE)
            .build());

        // A second cure for the enchanted apple, because a cure names one item and the two apples
        // are different items.
        Cures.register(Cure.item(id("enchanted_apple_lifts_tomb_curse"),
                Identifier.withDefaultNamespace("enchanted_golden_apple"))
            .kind(TOMB_CURSE)
            .build());

        // Registered once at boot; the provider then refreshes every player's class conditions at
        // its own period.
        Conditions.registerProvider(new ClassProvider());

        // These three go on the game bus, not the mod bus, because they are gameplay events.
        NeoForge.EVENT_BUS.addListener(AdventureStatuses::opened);
        NeoForge.EVENT_BUS.addListener(AdventureStatuses::incoming);
        NeoForge.EVENT_BUS.addListener(AdventureStatuses::changedDimension);

        // Test functions need the mod bus for their deferred register and for
        // RegisterGameTestsEvent.
        Tests.install(modBus);
    }

    // ---- the hooks ----

    /** Whether this is a tomb worth the telling. */
    public static boolean tomb(ResourceKey<LootTable> table) {
        // The full id is matched against the named vanilla tombs, while the bare path is used for
        // the name match so that any namespace counts.
        String id = table.identifier().toString();
        String path = table.identifier().getPath();

        // Any loot table whose path contains "tomb" or "crypt" also counts, so
        // "melnevex_adventure:chests/sunken_crypt" is a tomb and a village smithy is not.
        return TOMBS.contains(id)
            || path.contains("tomb")
            || path.contains("crypt");
    }

    private static void opened(PlayerInteractEvent.RightClickBlock event) {
        // Only the server side rolls, so the curse is never laid twice or on a client copy.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Creative and spectator players are never cursed.
        if (player.isCreative() || player.isSpectator()) return;

        BlockEntity be = event.getLevel().getBlockEntity(event.getPos());
        // Only containers that carry a loot table can be tombs; other block entities are ignored.
        if (!(be instanceof RandomizableContainer chest)) return;

        // The table is null once the chest has been looted or never had one, so only an unopened
        // tomb can curse.
        ResourceKey<LootTable> table = chest.getLootTable();
        if (table == null || !tomb(table)) return;

        // One chance in three per right-click; every click on a still-unlooted tomb rolls again.
        if (player.getRandom().nextDouble() < TOMB_CURSE_CHANCE) {
            curse(player, event.getPos());
        }
    }

    /** Lay the curse, made by whatever sits there now. */
    static void curse(ServerPlayer player, BlockPos pos) {
        // Level 1 for one hour; the origin is the block at pos as it stands now, read before
        // anything replaces it.
        Conditions.apply(player, TOMB_CURSE_KIND.get(), 1, TOMB_CURSE_TICKS,
            Origin.block(player.level().getBlockState(pos).getBlock(), pos, player.level()));
    }

    private static void incoming(LivingIncomingDamageEvent event) {
        // Damage amounts are only scaled on the server.
        if (event.getEntity().level().isClientSide()) return;

        if (!Conditions.has(event.getEntity(), TOMB_CURSE)) return;

        var source = event.getSource();

        // Only a living undead attacker counts, so indirect damage with no entity is never scaled;
        // a 4-point hit becomes 5.
        if (source.getEntity() != null && source.getEntity().is(EntityTypeTags.UNDEAD)) {
            event.setAmount(event.getAmount() * TOMB_UNDEAD_HARDER);
        }
    }

    /** Step out of the Backrooms and something follows you back. */
    private static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only server players can be marked.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // Only leaving the Backrooms counts; entering it or moving between two other dimensions
        // does not.
        if (event.getFrom().equals(BackroomsCommands.BACKROOMS)
            && !event.getTo().equals(BackroomsCommands.BACKROOMS)) {
            yellow(player);
        }
    }

    /** Mark a soul who has just come out of the Backrooms. No-op if already marked. */
    static void yellow(ServerPlayer player) {
        // The check keeps a second exit from restarting the mark, which the yellowed test asserts
        // through an unchanged startedAt.
        if (Conditions.has(player, YELLOWED)) return;

        // -1 ticks gives a duration with no end.
        Conditions.apply(player, YELLOWED_KIND.get(), 1, -1, Origin.unknown(player));
    }

    // ---- the class ----

    /**
     * Present your species and trade as conditions, along with the numbers they grant.
     */
    static final class ClassProvider implements ConditionProvider {

        /**
         * Provider id is "melnevex_adventure:class".
         */
        @Override
        public Identifier id() {
            return AdventureStatuses.id("class");
        }

        /**
         * The period is in ticks, 5 * 20 = 100.
         */
        @Override
        public int period() {
            // Every five seconds.
            return 5 * 20;
        }

        /**
         * Called each period to add this player's class conditions to the sink; a player with
         * neither species nor trade gets none.
         */
        @Override
        public void collect(ServerPlayer player, Sink out) {
            // Species and trade are checked separately, so a player may show either one alone.
            var state = SpeciesData.state(player);
            var species = state.speciesOrNull();

            if (species != null) {
                // Level 1 with -1 duration; the magnitude line is attached only when some bonus
                // actually moves an attribute.
                var c = out.put(KIND_OF.get(species).getId(), 1, -1f,
                    Component.translatable("condition.melnevex_adventure.class.kind_until"),
                    Origin.unknown(player));

                // The species bonuses become a line such as "+2 Max Health, +10% Attack Speed".
                var numbers = numbers(species.bonuses());
                if (numbers != null) out.put(c.withMagnitude(numbers));
            }

            var trade = state.specOrNull();
            if (trade != null) {
                // The tier read from RPG data picks both the stage (tier + 1, so tier 0 is stage
                // 1) and the bonuses shown.
                int tier = trade.tier(player.getData(RpgData.RPG));

            var c = out.put(TRADE_OF.get(trade).getId(), tier + 1, -1f,
                Component.translatable("condition.melnevex_adventure.class.trade_until"),
                Origin.unknown(player));

            // What the trade does for you at this tier.
            var numbers = numbers(trade.kit().bonuses(tier));
            // Null means this tier grants nothing that moves an attribute, and then no magnitude
            // is attached.
            if (numbers != null) out.put(c.withMagnitude(numbers));
            }
        }
    }

    /**
     * What a calling's bonuses come to, as one line.
     *
     * <p>Null when none of them moves anything.
     */
    static MutableComponent numbers(List<Bonus> bonuses) {
        // Bonuses whose attribute resolves to null or whose amount is zero are skipped.
        List<Component> parts = new ArrayList<>();

        for (var b : bonuses) {
            var attribute = b.attribute().get();
            if (attribute == null || b.amount() == 0) continue;

            parts.add(Component.translatable(
                    "condition.melnevex_adventure.class.number",
                    amount(b),
                    Component.translatable(attribute.value().getDescriptionId())));
        }

        // An empty list, or one made only of skipped bonuses, gives null, never an empty
        // component.
        if (parts.isEmpty()) return null;

        // Parts are joined with ", ", with no separator before the first.
        var out = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(parts.get(i));
        }
        return out;
    }

    /**
     * The number the attribute actually moves by, which is not always the number in its
     * definition: an {@code ADD_MULTIPLIED_BASE} of 0.25 is a 25% rise.
     */
    static String amount(Bonus b) {
        // ADD_VALUE reads as a flat amount; anything else reads as a percentage.

        boolean percent = b.operation() != AttributeModifier.Operation.ADD_VALUE;
        // For a percentage, 0.25 becomes 25; a flat amount is shown as it stands.
        double shown = percent ? b.amount() * 100 : b.amount();

        // Whole numbers within 1e-6 print without a point, so 10.000000001 shows as 10; otherwise
        // two places, so -0.15 stays -0.15 and 0.5 shows as 0.5.
        String n = Math.abs(shown - Math.rint(shown)) < 1.0e-6
            ? Long.toString(Math.round(shown))
            // Two places, with trailing zeros and a bare point trimmed.
            : String.format(Locale.ROOT, "%.2f", shown)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");

        // Zero and positive amounts take a "+"; negatives already carry "-" from the number, so -2
        // reads "-2".
        return (shown >= 0 ? "+" : "") + n + (percent ? "%" : "");
    }

    // ---- utility ----

    static Identifier id(String path) {
        // Every id made here is in the mod's namespace.
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    // ---- tests ----

    /**
     * Holds the conditions to their word against the live registries.
     */
    static final class Tests {

        /**
         * Test functions are registered under the mod's namespace, under the same names that
         * install() gives the tests.
         */
        private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "melnevex_adventure");

        /**
         * Each key names both the registered function and its test, so the two lists cannot drift
         * apart.
         */
        private static final Map<String, Consumer<GameTestHelper>> TESTS = Map.of(
            "status_tomb_curse",  Tests::tombCurse,
            "status_yellowed_once", Tests::yellowed,
            "status_class_numbers", Tests::classNumbers);

        static {
            // This runs during class init, before install() attaches FUNCTIONS to the bus.
            TESTS.forEach((name, test) -> FUNCTIONS.register(name, () -> test));
        }

        /**
         * The functions' register must be attached before RegisterGameTestsEvent refers to them by
         * key.
         */
        static void install(IEventBus modBus) {
            FUNCTIONS.register(modBus);
            modBus.addListener((RegisterGameTestsEvent event) -> {
                // All the tests share one environment with no setup of its own.
                Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(
                    id("adventure_statuses"), new TestEnvironmentDefinition.AllOf());

                // Each test uses the vanilla "empty" structure with a 40-tick limit and must pass.
                TESTS.keySet().forEach(name -> event.registerTest(
                    id(name),
                    new FunctionGameTestInstance(
                        ResourceKey.create(Registries.TEST_FUNCTION, id(name)),
                        new TestData(environment,
                            Identifier.withDefaultNamespace("empty"),
                            40, 0, true, Rotation.NONE))));
            });
        }

        /**
         * The player is removed in the finally block even when an assert throws, so no test player
         * outlives the test.
         */
        private static void tombCurse(GameTestHelper helper) {
            ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
            try {
                // These checks cover the explicit list, the path rule and a table that matches
                // neither.
                helper.assertTrue(tomb(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.parse("minecraft:chests/desert_pyramid"))),
                    "a pyramid is no tomb");
                helper.assertTrue(tomb(ResourceKey.create(Registries.LOOT_TABLE,
                        id("chests/sunken_crypt"))),
                    "a crypt is no tomb");
                helper.assertTrue(!tomb(ResourceKey.create(Registries.LOOT_TABLE,
                        Identifier.parse("minecraft:chests/village/village_weaponsmith"))),
                    "a smithy is a tomb");

                // curse() is called directly to skip the random roll.
                curse(player, helper.absolutePos(new BlockPos(1, 1, 1)));
                helper.assertTrue(Conditions.has(player, TOMB_CURSE),
                    "the curse did not take");

                // A golden apple lifts it.
                Cures.apply(player, new ItemStack(Items.GOLDEN_APPLE));
                helper.assertTrue(!Conditions.has(player, TOMB_CURSE),
                    "a golden apple left the curse");

                helper.succeed();
            } finally {
                helper.getLevel().getServer().getPlayerList().remove(player);
            }
        }

        /**
         * Yellowed is laid twice; the second call must leave startedAt as it was.
         */
        private static void yellowed(GameTestHelper helper) {
            ServerPlayer player = TestPlayers.survivor(helper, new BlockPos(1, 1, 1));
            try {
                yellow(player);
                // The fallbacks differ (-1 and -2), so a mark missing on the second read can never
                // equal the first.
                long started1 = Conditions.get(player, YELLOWED).map(c -> c.startedAt()).orElse(-1L);
                helper.assertTrue(started1 >= 0, "leaving the Backrooms left no Yellowed");

                yellow(player);
                long started2 = Conditions.get(player, YELLOWED).map(c -> c.startedAt()).orElse(-2L);
                helper.assertTrue(started2 == started1, "a second exit restarted it");

                helper.assertTrue(YELLOWED_KIND.get().secret(), "Yellowed is not secret");

                // The mark is ended so it does not linger on the player.
                Conditions.end(player, YELLOWED, EndReason.REMOVED);
                helper.succeed();
            } finally {
                helper.getLevel().getServer().getPlayerList().remove(player);
            }
        }

        /**
         * The asserts mirror the rules in amount(): "+10%" for a percent, "-2" for a flat loss,
         * "-0.15" for a small fraction.
         */
        private static void classNumbers(GameTestHelper helper) {
            // The Goat's books, so a balance pass that changes a number is felt here.
            var goat = numbers(Species.GOAT.bonuses());

            // The check passes only if at least one Goat bonus is positive.
            helper.assertTrue(goat != null && goat.getString().contains("+"),
                "the Goat's numbers read " + goat);

            // A percentage reads as one.
            helper.assertTrue(amount(Bonus.percent(() -> Attributes.ATTACK_SPEED, 0.10)).equals("+10%"),
                "a percent reads " + amount(Bonus.percent(() -> Attributes.ATTACK_SPEED, 0.10)));

            // A whole negative number prints without a point and with its own sign.
            helper.assertTrue(amount(Bonus.add(() -> Attributes.MAX_HEALTH, -2)).equals("-2"),
                "a flat loss reads " + amount(Bonus.add(() -> Attributes.MAX_HEALTH, -2)));

            // A fractional amount keeps its two places.
            helper.assertTrue(amount(Bonus.add(() -> Attributes.SCALE, -0.15)).equals("-0.15"),
                "a small one reads " + amount(Bonus.add(() -> Attributes.SCALE, -0.15)));

            // A calling that grants nothing says nothing.
            helper.assertTrue(numbers(List.of()) == null, "no bonuses made a line");

            // No player is made here, so nothing needs cleaning up.
            helper.succeed();
        }
    }
}
