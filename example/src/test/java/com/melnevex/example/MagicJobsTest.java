package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.adventure.creature.Creatures;
import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.CoreMagic;
import com.melnevex.core.magic.Tuft;
import com.melnevex.example.launch.InGameLoader;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.desk.RuneDeskMenu;
import com.melnevex.magic.glyph.CommonGlyphs;
import com.melnevex.magic.glyph.Glyphs;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.item.WandNotches;
import com.melnevex.magic.net.MagicNetwork;
import com.melnevex.magic.school.divine.DivineContent;
import com.melnevex.magic.school.divine.Favour;
import com.melnevex.magic.school.divine.FavourState;
import com.melnevex.magic.school.divine.Hallows;
import com.melnevex.magic.school.divine.Power;
import com.melnevex.magic.school.witchery.WitcheryContent;
import com.melnevex.magic.school.oneiromancy.DreamConditions;
import com.melnevex.magic.school.oneiromancy.DreamRules;
import com.melnevex.magic.school.xenomancy.XenoContent;
import com.melnevex.magic.school.xenomancy.XenoGlyphs;
import com.melnevex.magic.spell.Spell;
import com.melnevex.magic.spell.SpellExamples;
import com.melnevex.magic.school.necromancy.NecroGlyphs;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Magic's jobs reached from the start, with the mods' mixins applied (every cast reads the place's air and
 * weather, which the environment mod keeps on the level): payloads, items and casts on the host's player,
 * and the mod's own game tests (registered at the start) run on the stand-in level as a game test server
 * would run them.
 */
@ExtendWith(InGameLoader.class)
class MagicJobsTest {
    private static Host host;
    private static int pens;

    @BeforeAll
    static void start() throws Exception {
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        host.tick();
    }

    @AfterAll
    @Test
    static void stop() {
        host.stop();
    }

    /** Runs one of magic's registered game tests in its own pen of the level, ticking the server with it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void passes(String test) {
        GameTestInstance instance = host.gameTests().tests().get(Identifier.fromNamespaceAndPath("melnevex_magic", test));
        assertTrue(instance != null, test + " is not registered");
        ServerLevel level = host.server().overworld();
        GameTestHelper helper = new GameTestHelper(level, new BlockPos(2000 + 100 * pens++, 64, 2000));
        // The test's environment (game rules, time) is set first and put back after.
        TestEnvironmentDefinition environment = instance.info().environment().value();
        Object saved = environment.setup(level);
        try {
            instance.run(helper);
            for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                host.tick();
                helper.tick();
            }
            helper.finish();
        } finally {
            environment.teardown(level, saved);
        }
        assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
        assertTrue(helper.succeeded(), test + " did not finish");
    }

    @Test
    void everyGlyphSchoolAndEveryGameTestGroupIsRegistered() {
        // Divine works through shrines and beads, not glyphs; every other school has its glyphs.
        for (School school : School.values()) {
            assertEquals(school == School.DIVINE, Glyphs.ofSchool(school).isEmpty(), school.name());
        }
        var ids = host.gameTests().tests().keySet().stream().map(Identifier::getPath).toList();
        for (String group : List.of("rune_desk_", "wand_", "status_", "fabric_", "wiring_", "mind_", "mindless_", "necro_",
                "witchery_", "divine_", "pestilence_", "eldritch_", "dream_")) {
            assertTrue(ids.stream().anyMatch(id -> id.startsWith(group)), group + " in " + ids);
        }
    }

    @Test
    void theRuneDeskInscribesASpell() {
        passes("rune_desk_inscribes");
        passes("rune_desk_asks_marks_and_reagents");
    }

    @Test
    void theRuneDeskOffersWornTriggersOnArmourAndWritesThem() {
        ServerPlayer me = host.player();
        ServerLevel level = host.server().overworld();
        BlockPos pos = me.blockPosition().east(2);
        level.setBlock(pos, MagicContent.RUNE_DESK.get().defaultBlockState(), 3);
        me.getInventory().add(new ItemStack(Items.IRON_CHESTPLATE));
        me.getInventory().add(new ItemStack(CoreMagic.TUFT_SHARD.get()));
        me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        RuneDeskMenu desk = assertInstanceOf(RuneDeskMenu.class, me.containerMenu);
        for (int i = 2; i < desk.slots.size(); i++) {
            ItemStack held = desk.slots.get(i).getItem();
            if (held.is(Items.IRON_CHESTPLATE) || held.is(CoreMagic.TUFT_SHARD.get())) desk.clicked(i, 0, ContainerInput.QUICK_MOVE, me);
        }
        assertEquals(List.of(Spell.Trigger.ON_HURT, Spell.Trigger.PULSE), List.of(RuneDeskMenu.triggers(desk.target())));
        var heal = SpellExamples.all().stream().map(SpellExamples.Example::spell)
                .filter(s -> s.form().equals(CommonGlyphs.SELF.get())).findFirst().orElseThrow();
        Spell ward = Spell.of(Spell.Trigger.ON_HURT, heal.glyphs().toArray(new com.melnevex.magic.glyph.Glyph[0]));
        ClientPacketDistributor.sendToServer(new MagicNetwork.InscribeSpell(ward));
        host.tick();
        assertEquals(ward, desk.target().get(MagicContent.SPELL.get()));
        me.closeContainer();
    }

    @Test
    void aPickNotchPayloadTurnsTheHeldWand() {
        ServerPlayer me = host.player();
        ItemStack wand = new ItemStack(MagicContent.TUFT_WAND.get());
        me.setItemInHand(InteractionHand.MAIN_HAND, wand);
        ClientPacketDistributor.sendToServer(new MagicNetwork.PickNotch(2));
        host.tick();
        assertEquals(2, WandNotches.of(me.getMainHandItem()).picked());
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theWandCastsItsPickedNotchAndCoolsDown() {
        passes("wand_cooldowns_are_per_spell");
        passes("wand_desk_writes_the_picked_notch");
        passes("tuft_is_paid_from_core");
    }

    @Test
    void aScrollCastsOnceAndIsUsedUp() {
        ServerPlayer me = host.player();
        SpellExamples.Example example = SpellExamples.all().stream()
                .filter(e -> e.langKey().endsWith(".miners_light")).findFirst().orElseThrow();
        CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
        try {
            Tuft.fill(me);
            float full = Tuft.get(me);
            me.setItemInHand(InteractionHand.MAIN_HAND, MagicContent.exampleScroll(example));
            me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
            host.tick();
            assertTrue(me.getMainHandItem().isEmpty(), "the scroll was not used up");
            assertTrue(Tuft.get(me) < full, "the cast cost no tuft");
        } finally {
            CasterProgress.swap(before);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void aBrewDrunkToTheEndGivesItsEffect() {
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WitcheryContent.MOONSIGHT.get()));
        me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        for (int i = 0; i < 40 && !me.hasEffect(MobEffects.NIGHT_VISION); i++) host.tick();
        assertTrue(me.hasEffect(MobEffects.NIGHT_VISION));
        assertTrue(me.getMainHandItem().is(Items.GLASS_BOTTLE), me.getMainHandItem().toString());
        me.removeEffect(MobEffects.NIGHT_VISION);
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void gearWrittenWithASpellFiresOnHit() {
        passes("imbued_weapon_fires_on_hit");
    }

    @Test
    void frequentCastingGivesARushThenWithdrawal() {
        passes("status_tuft_rush_withdrawal");
    }

    @Test
    void theGrimoireHoldsASoftLimit() {
        passes("grimoire_soft_limit_on_a_player");
    }

    @Test
    void aCastTeachesGraspOfItsGlyphs() {
        ServerPlayer me = host.player();
        CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
        try {
            Tuft.fill(me);
            var heal = SpellExamples.all().stream().map(SpellExamples.Example::spell)
                    .filter(s -> s.form().equals(CommonGlyphs.SELF.get())).findFirst().orElseThrow();
            float grasp = com.melnevex.magic.lore.Lore.of(me).grasp(heal.glyphs().get(1));
            assertTrue(SpellCaster.cast(me, heal, null, true));
            host.tick();
            assertTrue(com.melnevex.magic.lore.Lore.of(me).grasp(heal.glyphs().get(1)) > grasp);
        } finally {
            CasterProgress.swap(before);
        }
    }

    @Test
    void aPracticeBlockMakesItsReagent() {
        passes("hearth_gives_ember_and_marks");
    }

    @Test
    void theCommonFormsCarryTheirEffects() {
        passes("firebolt_burns_and_hurts");
        passes("wiring_burst_spares_teammate");
        passes("wiring_pvp_off_blocks_harmful_bolt");
        passes("wiring_pvp_off_spares_strangers_debt_boons");
        passes("wiring_swap_asks_the_rider");
    }

    @Test
    void earthBendsLiftAndSink() {
        passes("example_pitfall");
        passes("example_rampart");
        passes("pry_pays_by_hardness");
    }

    @Test
    void wardsHoldHeatPressureAndLee() {
        passes("wiring_heat_ward_in_a_hot_cave");
        passes("wiring_pressure_ward_holds_one_atm");
        passes("wiring_lee_cuts_wind_chill");
    }

    @Test
    void fireAndWaterWorkOnTheLevel() {
        passes("kindle_refused_under_water_costs_nothing");
        passes("wet_then_freeze_is_frozen");
        passes("example_water_whip");
        passes("example_drench");
        passes("example_thaw");
        passes("example_divers_bubble");
        passes("conditions_name_the_spell_and_caster");
    }

    @Test
    void theFabricSchoolsActOnAPig() {
        passes("fabric_jump_start_charges_the_pig");
        passes("fabric_trade_places_swaps");
        passes("fabric_slow_lags_the_pig");
        passes("fabric_rewind_needs_a_moment");
        passes("fabric_veil_hides");
        passes("fabric_silence_suppresses_the_pig");
        passes("blink_spell_avoids_low_gap");
    }

    @Test
    void theMindSoothesRalliesAndCommands() {
        passes("mind_steady_and_rally");
        passes("mind_command_sends_your_creatures");
        passes("mind_afflictions_shaken_to_recovered");
        passes("mind_beguile_charms_and_mind_40_blocks");
        passes("mind_unnerve_and_daunt_diminish");
        passes("mindless_zombie_keeps_its_mind");
        passes("mind_campfire_meets_mind");
    }

    /** Spawns a creature of {@code type} beside the player, {@code east} blocks to the east, on a floor of stone. */
    private static <T extends Mob> T beside(EntityType<T> type, int east) {
        ServerPlayer me = host.player();
        T mob = type.create(me.level(), EntitySpawnReason.TRIGGERED);
        mob.setPos(me.getX() + east, me.getBlockY(), me.getZ() + 1);
        BlockPos under = mob.blockPosition().below();
        for (BlockPos pos : BlockPos.betweenClosed(under.offset(-1, 0, -1), under.offset(1, 0, 1))) {
            me.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        me.level().addFreshEntity(mob);
        return mob;
    }

    /** The player right-clicks {@code target} holding {@code item}. */
    private static void fed(Mob target, net.minecraft.world.item.Item item) {
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        me.interactOn(target, InteractionHand.MAIN_HAND, Vec3.ZERO);
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Mind's company comes by the game's own ways: a wolf fed bones until it is tamed, two cows fed wheat that
     * breed a calf, and a weakened zombie villager fed a golden apple that is cured; each gives the player a
     * heartstring.
     */
    @Test
    void aTamedWolfABredCalfAndACuredVillagerEachBringAHeartstring() {
        ServerPlayer me = host.player();
        var wolf = beside(EntityTypes.WOLF, 2);
        for (int i = 0; i < 40 && !wolf.isTame(); i++) fed(wolf, Items.BONE);
        assertTrue(wolf.isOwnedBy(me) && com.melnevex.magic.school.mind.Company.given(wolf), "the wolf was not tamed");
        var cow = beside(EntityTypes.COW, 4);
        var other = beside(EntityTypes.COW, 5);
        fed(cow, Items.WHEAT);
        fed(other, Items.WHEAT);
        for (int i = 0; i < 80; i++) host.tick();
        var calves = me.level().getEntitiesOfClass(net.minecraft.world.entity.animal.cow.Cow.class, cow.getBoundingBox().inflate(4),
                net.minecraft.world.entity.animal.cow.Cow::isBaby);
        assertTrue(calves.size() == 1 && com.melnevex.magic.school.mind.Company.given(calves.getFirst()), "no calf: " + calves);
        var zombie = beside(EntityTypes.ZOMBIE_VILLAGER, -3);
        zombie.addEffect(new net.minecraft.world.effect.MobEffectInstance(MobEffects.WEAKNESS, 1200));
        fed(zombie, Items.GOLDEN_APPLE);
        // The cure's minutes pass on the zombie villager's own ticks, not the whole server's.
        for (int i = 0; i <= 6000 && !zombie.isRemoved(); i++) zombie.tick();
        var villagers = me.level().getEntitiesOfClass(net.minecraft.world.entity.npc.villager.Villager.class, zombie.getBoundingBox());
        assertTrue(villagers.size() == 1 && com.melnevex.magic.school.mind.Company.given(villagers.getFirst()), "not cured");
        List.of(wolf, cow, other, calves.getFirst(), villagers.getFirst()).forEach(Mob::discard);
    }

    @Test
    void dreamsAreScriptedAndTheLoomIncubates() {
        passes("dream_script_tells_the_day");
        passes("dream_loom_takes_feathers_and_ore");
        passes("wiring_incubation_reads_local_weather");
    }

    /** A right-click on a bed: refused by day or from afar; at night the player sleeps on (the night is not skipped), dreams, and wakes at dawn. */
    @Test
    void aBedAtNightGivesADreamAndDawnWakesTheSleeper() {
        ServerLevel level = host.server().overworld();
        ServerPlayer me = host.player();
        BlockPos bed = me.blockPosition().east();
        BlockPos far = me.blockPosition().east(6);
        level.setBlock(bed, Blocks.RED_BED.defaultBlockState(), 3);
        level.setBlock(far, Blocks.RED_BED.defaultBlockState(), 3);
        level.setDayTime(6000);
        useBed(me, bed);
        assertEquals("block.minecraft.bed.no_sleep", me.receivedMessages().getLast().getString());
        level.setDayTime(18000);
        useBed(me, far);
        assertEquals("block.minecraft.bed.too_far_away", me.receivedMessages().getLast().getString());
        // Awake half a day.
        me.getStats().setValue(Stats.CUSTOM.get(Stats.TIME_SINCE_REST), DreamRules.LIVED_DAY);
        useBed(me, bed);
        assertTrue(me.isSleeping());
        assertEquals("time.melnevex_core.no_skip", me.receivedMessages().getLast().getString());
        for (int i = 0; i < 110; i++) host.tick();
        assertTrue(me.isSleeping() && level.getDayTime() < 24000, "night skipped at " + level.getDayTime());
        assertTrue(Conditions.has(me, DreamConditions.DREAMING.getId()));
        level.setDayTime(25000);
        host.tick();
        assertFalse(me.isSleeping());
        level.setBlock(bed, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(far, Blocks.AIR.defaultBlockState(), 3);
    }

    private static void useBed(ServerPlayer me, BlockPos bed) {
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
    }

    @Test
    void raiseRefusesPlayersAndSummons() {
        passes("necro_raise_refuses_named_players_and_summons");
        passes("necro_servants_never_target_allies");
        passes("necro_remains_appear_and_expire");
    }

    /** A pig the player kills leaves remains; the player's Raise scroll aimed at them calls adventure's bone hound. */
    @Test
    void aPigKilledByThePlayerRisesAsItsForm() {
        ServerPlayer me = host.player();
        // Raise asks Arcana 2, earned by casting as any player does.
        earnArcana(me, NecroGlyphs.RAISE.get().arcana());
        ServerLevel level = me.level();
        BlockPos floor = me.blockPosition().offset(3, -1, 0);
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.snapTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5);
        level.addFreshEntity(pig);
        pig.setHealth(1);
        me.attack(pig);
        host.tick();
        try {
            Tuft.fill(me);
            me.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(floor).add(0, 0.5, 0));
            me.setItemInHand(InteractionHand.MAIN_HAND, MagicContent.exampleScroll(SpellExamples.byId("raise")));
            me.gameMode.useItem(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals(List.of(Creatures.BONE_HOUND.type()), summons(me), me.receivedMessages().toString());
            // A new mob starts at its own full health: the bone hound's 14.
            assertEquals(14.0F, Summons.summonsOf(me.getUUID()).getFirst().getHealth());
        } finally {
            Summons.summonsOf(me.getUUID()).forEach(Mob::discard);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** A riptide scroll touched to a pig on the floor draws it toward the caster, and it comes to rest on the floor. */
    @Test
    void aRiptideDrawsThePigTowardTheCaster() {
        ServerPlayer me = host.player();
        earnArcana(me, com.melnevex.magic.school.water.WaterGlyphs.DRAW.get().arcana());
        ServerLevel level = me.level();
        BlockPos floor = me.blockPosition().below();
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, 0, -2), floor.offset(5, 0, 2))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // Riptide draws its water from near the caster.
        level.setBlock(floor.offset(-2, 1, -2), Blocks.WATER.defaultBlockState(), 3);
        Pig pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.snapTo(me.getX() + 2.5, floor.getY() + 1, me.getZ(), 0, 0);
        level.addFreshEntity(pig);
        try {
            Tuft.fill(me);
            me.lookAt(EntityAnchorArgument.Anchor.EYES, pig.getBoundingBox().getCenter());
            me.setItemInHand(InteractionHand.MAIN_HAND, MagicContent.exampleScroll(SpellExamples.byId("riptide")));
            me.gameMode.useItem(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND);
            for (int i = 0; i < 10; i++) host.tick();
            assertTrue(pig.getX() - me.getX() < 1.5, pig.getX() - me.getX() + " " + me.receivedMessages());
            assertTrue(pig.onGround());
            assertEquals(floor.getY() + 1, pig.getY(), 1.0E-6);
        } finally {
            pig.discard();
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, 0, -2), floor.offset(5, 1, 2))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /** The player casts Mend from scrolls, paying tuft for Arcana, until the Arcana reaches {@code level}. */
    private static void earnArcana(ServerPlayer me, int level) {
        for (int i = 0; i < 40 && CasterProgress.get().level(me) < level; i++) {
            Tuft.fill(me);
            me.setItemInHand(InteractionHand.MAIN_HAND, MagicContent.exampleScroll(SpellExamples.byId("mend")));
            me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
            host.tick();
        }
        assertTrue(CasterProgress.get().level(me) >= level, "Arcana " + CasterProgress.get().level(me) + " earned by casting");
    }

    private static List<EntityType<?>> summons(ServerPlayer me) {
        return Summons.summonsOf(me.getUUID()).stream().<EntityType<?>>map(Mob::getType).toList();
    }

    /** The lampwisp seal offered twice at a Binding Circle signs its Pact, which calls adventure's lampwisp. */
    @Test
    void aLampwispSealsPactCallsAdventuresLampwisp() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        BlockPos circle = me.blockPosition().offset(-3, 0, 0);
        level.setBlock(circle, XenoContent.BINDING_CIRCLE.get().defaultBlockState(), 3);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(XenoContent.LAMPWISP_SEAL.get()));
        me.getInventory().add(new ItemStack(XenoContent.WRIT.get()));
        me.getInventory().add(new ItemStack(Items.GLOWSTONE_DUST, 8));
        try {
            for (int press = 0; press < 2; press++) {
                me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(circle), Direction.UP, circle, false));
            }
            assertEquals(List.of(Creatures.LAMPWISP.type()), summons(me));
        } finally {
            Summons.summonsOf(me.getUUID()).forEach(Mob::discard);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void bindPutsAFoldToolInTheCastersEmptyHand() {
        ServerPlayer me = host.player();
        CasterProgress before = CasterProgress.swap(CasterProgress.NONE);
        try {
            Tuft.fill(me);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            assertTrue(SpellCaster.cast(me, Spell.of(Spell.Trigger.CAST, CommonGlyphs.SELF.get(), XenoGlyphs.BIND.get()), null, true));
            assertTrue(me.getMainHandItem().is(XenoContent.FOLD_PICK.get()));
            assertEquals(me.getUUID(), me.getMainHandItem().get(XenoContent.BOUND.get()).owner());
        } finally {
            CasterProgress.swap(before);
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    @Test
    void divineFavourMovesWithDeeds() {
        passes("divine_deeds_and_taboos_move_favour");
        passes("divine_petition_asks_rung_and_price");
        passes("divine_rungs_and_the_plea");
    }

    private static final List<BlockPos> REFUSED = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Natural spawns under a dark roof of forest, hallowed at its middle by the player's sneaking use of a shrine: some fail. */
    @Test
    void hallowedGroundRefusesNaturalSpawns() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        Vec3 was = me.position();
        FavourState favour = FavourState.of(me);
        // A room two chunks by two at the bottom of the world, the player 30 blocks over its middle.
        int x0 = ((me.getBlockX() >> 4) + 4) << 4;
        int z0 = ((me.getBlockZ() >> 4) + 4) << 4;
        int y0 = level.getMinY();
        BlockPos shrine = new BlockPos(x0 + 16, y0, z0 + 16);
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x0 + 31, y0, z0 + 31)) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(pos.above(3), Blocks.STONE.defaultBlockState(), 3);
        }
        level.fillBiome(new AABB(x0, y0, z0, x0 + 31, y0 + 3, z0 + 31),
                level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(
                        net.minecraft.resources.ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("forest"))));
        // The shrine stands in the floor, walled in stone so its glow does not light the room.
        level.setBlock(shrine, DivineContent.REST_SHRINE.get().defaultBlockState(), 3);
        level.setBlock(shrine.above(), Blocks.STONE.defaultBlockState(), 3);
        me.teleportTo(shrine.getX() + 0.5, y0 + 30, shrine.getZ() + 0.5);
        Favour.add(me, Power.REST, Hallows.COST, Favour.Source.DEED, false);
        me.setShiftKeyDown(true);
        try {
            me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(shrine), Direction.UP, shrine, false));
            assertTrue(Hallows.forbidsRaising(level, shrine));
            REFUSED.clear();
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, MobSpawnEvent.PositionCheck.class, check -> {
                if (check.getSpawnType() == EntitySpawnReason.NATURAL && check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL) {
                    REFUSED.add(check.getEntity().blockPosition());
                }
            });
            for (int i = 0; i < 60 && REFUSED.isEmpty(); i++) host.tick();
            assertFalse(REFUSED.isEmpty());
            assertTrue(Hallows.forbidsRaising(level, REFUSED.getFirst()), REFUSED.toString());
        } finally {
            me.setShiftKeyDown(false);
            for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x0 + 31, y0 + 3, z0 + 31)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            level.getEntitiesOfClass(Mob.class, new AABB(x0, y0, z0, x0 + 32, y0 + 4, z0 + 32)).forEach(Mob::discard);
            me.teleportTo(was.x, was.y, was.z);
            FavourState.set(me, favour);
        }
    }

    @Test
    void eldritchGlimpseAndCommune() {
        passes("eldritch_glimpse_opens_the_eyes");
        passes("eldritch_commune_touches_and_costs_nerve");
    }

    @Test
    void pestilenceCulturesMouldAndCure() {
        passes("status_culture_jar_moulds_bread");
        passes("status_mould_antibiotic");
        passes("pestilence_sicken_then_phage");
    }

    @Test
    void witcheryReceiptsAndHexes() {
        passes("witchery_receipts_match_their_makings");
        passes("witchery_hex_and_unravel");
    }

    @Test
    void theMagicTabListsTheWandTheDeskAndTheExampleScrolls() {
        var tab = new BuildCreativeModeTabContentsEvent(CoreCreativeTabs.MAGIC.getKey());
        host.mods().get("melnevex_magic").getEventBus().post(tab);
        var items = tab.entries().stream().map(ItemStack::getItem).toList();
        assertTrue(items.contains(MagicContent.TUFT_WAND.get()) && items.contains(MagicContent.RUNE_DESK_ITEM.get()), items.toString());
        assertEquals(SpellExamples.all().size(), items.stream().filter(i -> i == MagicContent.SPELL_SCROLL.get()).count());
    }

    @Test
    void theSchoolsBlocksAndItemsAreRegistered() {
        for (String id : List.of("rune_desk", "tuft_wand", "spell_scroll", "standing_stone", "rain_basin", "hearth",
                "weathervane", "binding_chalk", "fold_pick")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("melnevex_magic", id)), id);
        }
    }
}
