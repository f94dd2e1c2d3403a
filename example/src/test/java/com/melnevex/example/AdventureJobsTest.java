/*
 * Drives the adventure mod's features end to end inside one host that is started once for the
 * whole class. Each test either runs a console command through host.run, or sends a client payload
 * with ClientPacketDistributor.sendToServer and then ticks the host so the server handles it, or
 * calls game methods on the single host player directly. Every test shares that player, its levels
 * and its saved data, so each one puts back the species, held items, blocks and open menus it
 * changed, mostly in finally blocks. The helpers wear and takeOff drive the gear menu by slot
 * clicks, and fall replays client move packets. The helper passes runs the mod's registered game
 * tests, each in its own pen of the overworld, counted by the static pens field.
 */
package com.melnevex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.backrooms.BackroomsEvents;
import com.melnevex.adventure.command.BackroomsCommands;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Seabunny;
import com.melnevex.adventure.creature.mob.Smiler;
import com.melnevex.adventure.dim.BackroomsChunkGenerator;
import com.melnevex.adventure.gear.ArmorLook;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.gear.Inlay;
import com.melnevex.adventure.gear.Inlays;
import com.melnevex.adventure.gear.PetCollar;
import com.melnevex.adventure.gear.RingLines;
import com.melnevex.adventure.integration.jei.AdventureJeiPlugin;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.PackMenu;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.AdventureStatuses;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.frame.ConstructFrame;
import com.melnevex.adventure.species.frame.FrameItems;
import com.melnevex.adventure.species.frame.FramePart;
import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.material.Metal;
import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.sight.SightProgress;
import com.melnevex.example.launch.InGameLoader;
import com.melnevex.magic.MagicContent;
import com.melnevex.magic.spell.SpellExamples;

import mezz.jei.api.JeiPlugin;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Adventure's jobs reached from the start, in the game loader with the mods' mixins applied: commands at the
 * console, payloads from the client, the host's events and ticks.
 */
@ExtendWith(InGameLoader.class)
class AdventureJobsTest {
    /**
     * The one host shared by every test. It is started before all tests and stopped after all of
     * them, so its player and levels carry state from one test to the next.
     */
    private static Host host;
    /**
     * Count of game-test pens used so far. passes turns it into an x offset, so each game test
     * gets ground 100 blocks past the last one. It is never reset, so it keeps growing over the
     * whole run.
     */
    private static int pens;

    @BeforeAll
    static void start() throws Exception {
        // A dedicated-server host whose line consumer drops every line it is given. The tick that
        // follows means every test starts with the server already ticked once.
        host = Host.start(Dist.DEDICATED_SERVER, line -> { });
        host.tick();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /**
     * Advances the shared host n ticks, one host.tick() each. An n of zero or less does nothing.
     */
    private static void ticks(int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    @Test
    void backroomsEnterDropsThePlayerIntoTheOfficeMazeAndLeaveSendsThemHome() {
        ServerPlayer me = host.player();
        // host.run returns the console's reply lines as translation keys with their arguments in
        // brackets, so a command's success is checked by its exact message.
        assertEquals(List.of("command.melnevex_adventure.backrooms.enter(Player)"), host.run("backrooms enter"));
        assertEquals(BackroomsCommands.BACKROOMS, me.level().dimension());
        // The dimension is the data pack's, made by the generator type the mod registers.
        assertInstanceOf(BackroomsChunkGenerator.class, me.level().getChunkSource().getGenerator());
        // The player ends up one block above the generator's base floor, which means standing on
        // it.
        assertEquals(BackroomsChunkGenerator.BASE_FLOOR_Y + 1, me.blockPosition().getY());
        assertEquals(List.of("command.melnevex_adventure.backrooms.leave(Player)"), host.run("backrooms leave"));
        assertEquals(Level.OVERWORLD, me.level().dimension());
        // Coming out of the Backrooms leaves its secret mark.
        assertTrue(Conditions.has(me, AdventureStatuses.YELLOWED));
    }

    @Test
    void aBlackoutSmilerSpawnsNearThePlayerInTheDark() {
        ServerPlayer me = host.player();
        // Entering moves the shared player into the Backrooms. The finally below always sends them
        // back, so later tests start in the overworld.
        host.run("backrooms enter");
        try {
            // A dark office floor under a ceiling around the player, who stands in a closed cubicle.
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) {
                    me.level().setBlock(me.blockPosition().offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3);
                    me.level().setBlock(me.blockPosition().offset(x, 4, z), Blocks.STONE.defaultBlockState(), 3);
                    if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
                        for (int y = 0; y < 3; y++) me.level().setBlock(me.blockPosition().offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                    }
                }
            }
            // The fixed seed 7 makes the spawn attempts repeatable. Up to 20 calls are made, and
            // the loop stops at the first one that returns true.
            RandomSource random = RandomSource.create(7);
            boolean spawned = false;
            for (int i = 0; i < 20 && !spawned; i++) spawned = Smiler.spawnNear(me.level(), me, random);
            assertTrue(spawned);
            // The search reaches 24 blocks around the player's box, the same reach as the built
            // square.
            assertTrue(!me.level().getEntitiesOfClass(Smiler.class, me.getBoundingBox().inflate(24)).isEmpty());
        } finally {
            host.run("backrooms leave");
        }
    }

    @Test
    void everyCreatureHasItsTypeAndItsEggInTheCreaturesTab() {
        // The creature list must hold exactly 16 entries, so adding or removing a creature means
        // changing this number.
        assertEquals(16, Creatures.all().size());
        for (String id : List.of("honey_badger", "leopard_seal", "owl", "lampwisp", "smiler")) {
            assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(Identifier.parse("melnevex_adventure:" + id)), id);
        }
        // Builds the Creatures tab's contents by posting the event on the adventure mod's own
        // event bus. It then reads back the registry ids of every item that listeners added.
        var tab = new BuildCreativeModeTabContentsEvent(CoreCreativeTabs.CREATURES.getKey());
        host.mods().get("melnevex_adventure").getEventBus().post(tab);
        var eggs = tab.entries().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList();
        assertTrue(eggs.contains("melnevex_adventure:honey_badger_spawn_egg"), eggs.toString());
    }

    @Test
    void speciesSetAndResetAnswerAtTheConsole() {
        ServerPlayer me = host.player();
        // The species is set and read back through SpeciesData. The reset that follows must leave
        // the species null.
        assertEquals(List.of("command.melnevex_adventure.species.set(Player)"), host.run("adventure species set Player goat"));
        assertEquals(Species.GOAT, SpeciesData.species(me));
        host.run("adventure species reset Player");
        assertNull(SpeciesData.species(me));
    }

    @Test
    void openingAChestBeforeTheWakingGrowsRaccoonKinship() {
        ServerPlayer me = host.player();
        // Resets with the fresh argument before the chest is opened, so the raccoon pull is
        // measured from the state that this reset leaves.
        host.run("adventure species reset Player fresh");
        // The chest sits three blocks along z from the player. The hit below lands at its centre,
        // on the top face.
        BlockPos pos = me.blockPosition().offset(0, 0, 3);
        me.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        // The pull is read before the chest is opened. The assertion later needs it to have risen
        // by at least 1.
        float before = SpeciesData.kinship(me).pull(Species.RACCOON);
        me.gameMode.useItemOn(me, me.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Closes the chest menu that opening left on the player, so later tests do not start with
        // it open.
        me.closeContainer();
        // The deed is credited at the player's next once-a-second sample.
        ticks(20);
        assertTrue(SpeciesData.kinship(me).pull(Species.RACCOON) >= before + 1, Arrays.toString(SpeciesData.kinship(me).pull()));
        // Removes the chest so that later tests find the spot clear.
        me.level().removeBlock(pos, false);
    }

    @Test
    void aSpiderAgainstAWallClimbsAndAGoatDoesNot() {
        ServerPlayer me = host.player();
        // onClimbable is read with horizontalCollision set true, as when the player presses
        // against a wall. The finally clears it and resets the species.
        me.horizontalCollision = true;
        try {
            host.run("adventure species set Player spider");
            assertTrue(me.onClimbable());
            host.run("adventure species set Player goat");
            assertTrue(!me.onClimbable());
        } finally {
            me.horizontalCollision = false;
            host.run("adventure species reset Player");
        }
    }

    @Test
    void theSkillKeyRunsTheSpeciesSkillThenHoldsItOnCooldown() {
        ServerPlayer me = host.player();
        host.run("adventure species set Player rat");
        // The payload is only handled on the next server tick, so the assertions follow
        // host.tick().
        ClientPacketDistributor.sendToServer(new AdventureNetwork.SkillKey(true));
        host.tick();
        assertTrue(me.hasEffect(MobEffects.SPEED));
        // skillReadyAt is a game time that still lies ahead of now, and that gap is the cooldown.
        assertTrue(SpeciesData.state(me).skillReadyAt() > me.level().getGameTime());
        host.run("adventure species reset Player");
    }

    /** A player falling ten blocks by the client's moves is hurt on landing; a Hellcat landing from its pounce is not. */
    @Test
    void aFallByTheClientsMovesHurtsButAHellcatsPounceLandsSafe() {
        ServerPlayer me = host.player();
        // The spot that both falls start above and land back on.
        Vec3 at = me.position();
        // Sends 11 moves, heights 10 down to 0, with the last one marked on ground, so the server
        // works out landing damage from the whole drop.
        fall(me, at, 10, 0);
        assertTrue(me.getHealth() < me.getMaxHealth(), "health " + me.getHealth());
        // Restores full health so that the second fall's assertEquals compares against the
        // maximum.
        me.setHealth(me.getMaxHealth());
        host.run("adventure species set Player hellcat");
        // The skill key, pressed as a hellcat, starts the pounce. The fall from the same ten
        // blocks that follows must then leave health at its maximum.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.SkillKey(true));
        host.tick();
        fall(me, at, 10, 0);
        assertEquals(me.getMaxHealth(), me.getHealth());
        host.run("adventure species reset Player");
    }

    /** A Gull's Ring worn from the gear menu slows a fall once it passes six blocks, before landing; a shorter fall is not slowed. */
    @Test
    void aGullsRingWornFromTheGearMenuSlowsAFallPastItsMark() {
        ServerPlayer me = host.player();
        Vec3 at = me.position();
        wear(me, RingLines.GULLS_RING.get());
        // A fall from 5 blocks: moves at heights 5 down to 0. It must not bring slow falling.
        fall(me, at, 5, 0);
        assertFalse(me.hasEffect(MobEffects.SLOW_FALLING));
        // Falls from 10 but stops at 3, without landing, so slow falling must already be on while
        // still in the air.
        fall(me, at, 10, 3);
        assertTrue(me.hasEffect(MobEffects.SLOW_FALLING));
        // Brings the player the last blocks down, heights 2, 1 and 0, so they stand on the ground
        // before the ring is taken off.
        fall(me, at, 2, 0);
        takeOff(me);
    }

    /** The gear menu's slot of the last hotbar slot (8), which the pack never locks: its 27 main inventory slots come first. */
    private static final int LAST_HOTBAR = GearMenu.OWN_SLOTS + 27 + 8;

    /** Puts the ring on as the player does: shift-clicked from the hotbar into the gear menu, which stays open. */
    private static void wear(ServerPlayer me, Item ring) {
        // Puts the ring into hotbar slot 8, replacing whatever was there.
        me.getInventory().setItem(8, new ItemStack(ring));
        // Opens the gear menu by its payload. The tick lets the server handle it, so containerMenu
        // is the gear menu by the time it is clicked.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear());
        host.tick();
        // A shift-click on hotbar slot 8's menu slot moves the ring into the gear menu's own
        // slots, where the later assertions count it as worn.
        me.containerMenu.clicked(LAST_HOTBAR, 0, ContainerInput.QUICK_MOVE, me);
    }

    /** Takes the worn ring back off into the hotbar, clears it away and closes the gear menu. */
    private static void takeOff(ServerPlayer me) {
        // Picks the worn ring up from menu slot 0 onto the cursor. This relies on wear having put
        // it in slot 0.
        me.containerMenu.clicked(0, 0, ContainerInput.PICKUP, me);
        // Puts the cursor stack down on hotbar slot 8, which wear left empty.
        me.containerMenu.clicked(LAST_HOTBAR, 0, ContainerInput.PICKUP, me);
        // Clears slot 8 so the ring does not stay in the inventory for later tests.
        me.getInventory().setItem(8, ItemStack.EMPTY);
        me.closeContainer();
    }

    /**
     * An orb awarded four blocks from the wearer of a Loremaster's Signet (Seeking Thought, tier 3), as a broken ore
     * drops one, drifts to them and is picked up: its 10 points and the ring's half again go to the player, and each
     * point given counts as adventure XP too.
     */
    @Test
    void anOrbNearASeekingThoughtWearerDriftsToThemAndGivesItsValueAndTheRingsExtraAlsoAsAdventureXp() {
        ServerPlayer me = host.player();
        wear(me, RingLines.LOREMASTERS_SIGNET.get());
        try {
            // Both XP totals are read first, so the assertions check only the gain.
            int vanilla = me.totalExperience;
            long adventure = AdventureData.get(me).xp();
            // Awards an orb of 10 points four blocks along x from the player.
            ExperienceOrb.award(me.level(), me.position().add(4, 0, 0), 10);
            // Ticks up to 20 times and stops as soon as totalExperience changes, which is when the
            // orb has been picked up.
            for (int i = 0; i < 20 && me.totalExperience == vanilla; i++) host.tick();
            assertTrue(me.level().getEntitiesOfClass(ExperienceOrb.class, me.getBoundingBox().inflate(5)).isEmpty());
            // The 10 points from the orb plus half again from the ring, 5, make 15. The same 15
            // must also appear as adventure XP.
            assertEquals(vanilla + 15, me.totalExperience);
            assertEquals(adventure + 15, AdventureData.get(me).xp());
        } finally {
            // Always takes the signet off, so it cannot affect other tests.
            takeOff(me);
        }
    }

    /** The wearer of a Lodestone Ring breaks dirt two blocks off: the ring pulls the drop in and the player picks it up. */
    @Test
    void aLodestoneRingPullsADropToItsWearerWhoPicksItUp() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        BlockPos dirt = me.blockPosition().offset(2, 0, 0);
        // Stone goes under the dirt two blocks east. The finally sets it back to air.
        level.setBlock(dirt.below(), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 3);
        // The count is taken first, so the assertion checks for exactly one more dirt than the
        // player already held.
        int had = me.getInventory().countItem(Items.DIRT);
        wear(me, RingLines.LODESTONE_RING.get());
        try {
            // destroyBlock breaks the dirt as the player would, leaving its drop as an item entity
            // in that block's space.
            assertTrue(me.gameMode.destroyBlock(dirt));
            // The drop is looked for inside the dirt block's own box. getFirst throws if nothing
            // spawned there.
            ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(dirt)).getFirst();
            // Up to 20 ticks for the ring to pull the drop in and the player to pick it up,
            // stopping once the entity is no longer alive.
            for (int i = 0; i < 20 && drop.isAlive(); i++) host.tick();
            assertTrue(drop.isRemoved());
            assertEquals(had + 1, me.getInventory().countItem(Items.DIRT));
        } finally {
            takeOff(me);
            level.setBlock(dirt.below(), Blocks.AIR.defaultBlockState(), 3);
            // Clears every dirt stack from the first 36 inventory slots, including any dirt the
            // player held before.
            for (int i = 0; i < 36; i++) if (me.getInventory().getItem(i).is(Items.DIRT)) me.getInventory().setItem(i, ItemStack.EMPTY);
        }
    }

    /** The client's moves, one a tick: up to {@code from} blocks above where it started, then down a block at a time to {@code to} (0: the ground). */
    private static void fall(ServerPlayer me, Vec3 at, int from, int to) {
        // For example, fall(me, at, 10, 3) sends heights 10 down to 3, which is 8 packets and none
        // of them on ground. fall(me, at, 2, 0) sends 2, 1 and 0, and marks ground only at 0.
        for (int y = from; y >= to; y--) {
            // Each packet keeps the starting x and z and changes only the height. Only the packet
            // at height 0 reports the player on ground, so the landing happens there.
            me.connection.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(at.x, at.y + y, at.z, y == 0, false));
            // One tick per packet, so the server handles each move in turn, as it would from a
            // real client.
            host.tick();
        }
    }

    @Test
    void solarFlaresStartAndStopFromTheConsole() {
        // The start command takes a length of 30, which comes back in the reply key. The stop
        // reply carries no argument.
        assertEquals(List.of("command.melnevex_adventure.solarflare.started(30)"), host.run("melnevex solarflare start 30"));
        assertEquals(List.of("command.melnevex_adventure.solarflare.stopped"), host.run("melnevex solarflare stop"));
    }

    @Test
    void xpRaisesTheAdventureLevelAndTheLevelOpensACalling() {
        ServerPlayer me = host.player();
        // The part of the XP reply after the player name is not fixed here, so only its start is
        // checked.
        assertTrue(host.run("adventure xp add Player 500").getFirst().startsWith("command.melnevex_adventure.xp.add(Player, "));
        // Sets the adventure level directly, then a species, before the delver calling is chosen.
        host.run("adventure level set Player 12");
        host.run("adventure species set Player bunny");
        assertEquals(List.of("command.melnevex_adventure.spec.set(Player)"), host.run("adventure spec set Player delver"));
        assertEquals(Specialization.DELVER, SpeciesData.state(me).specOrNull());
        // Clears the calling and the species, so other tests start without them.
        host.run("adventure spec clear Player");
        host.run("adventure species reset Player");
    }

    @Test
    void harvestingARipeCropPaysFarmingXp() {
        ServerPlayer me = host.player();
        BlockPos pos = me.blockPosition().offset(3, 0, 0);
        // Wheat at its maximum age. Breaking it as the player must pay exactly 4 farming XP.
        me.level().setBlock(pos, ((CropBlock) Blocks.WHEAT).getStateForAge(CropBlock.MAX_AGE), 3);
        long before = RpgData.rpg(me).xp(Skill.FARMING);
        assertTrue(me.gameMode.destroyBlock(pos));
        assertEquals(before + 4, RpgData.rpg(me).xp(Skill.FARMING));
    }

    @Test
    void miningCoresTinOreWithAPickaxeDropsItAndPaysMiningXp() {
        ServerPlayer me = host.player();
        BlockPos pos = me.blockPosition().offset(-3, 0, 0);
        // A tin ore block is placed three blocks west, and an iron pickaxe goes in hand before
        // breaking it.
        me.level().setBlock(pos, CoreMaterials.TIN.block(Metal.Form.ORE).get().defaultBlockState(), 3);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        long before = RpgData.rpg(me).xp(Skill.MINING);
        assertTrue(me.gameMode.destroyBlock(pos));
        // Breaking the ore must pay exactly 6 mining XP and leave exactly one tin ore item within
        // a block of the spot.
        assertEquals(before + 6, RpgData.rpg(me).xp(Skill.MINING));
        assertEquals(1, me.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                e -> e.getItem().is(CoreMaterials.TIN.item(Metal.Form.ORE).get())).size());
        // Empties the hand so the pickaxe does not carry into other tests.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aFreshMobIsGivenALevelWhenItJoinsTheWorld() {
        ServerLevel level = host.server().overworld();
        // Created with the NATURAL reason and placed at 400.5, 0, 400.5, away from the player.
        Smiler smiler = Creatures.SMILER.type().create(level, EntitySpawnReason.NATURAL);
        smiler.snapTo(400.5, 0, 400.5, 0, 0);
        // The mob's level is read right after addFreshEntity, with no tick between, so it must
        // already be set by the time the mob joins.
        level.addFreshEntity(smiler);
        MobInfo info = RpgData.mob(smiler);
        // The mob info must be marked scaled and have a level of at least 1.
        assertTrue(info.scaled() && info.level() >= 1, info.toString());
        smiler.discard();
    }

    @Test
    void pointsFromTheCharacterSheetRaiseAStatRank() {
        ServerPlayer me = host.player();
        // A respec first, so the vitality rank starts at 0, which the final assertion also shows.
        // Level 5 then gives points to spend.
        host.run("adventure respec Player");
        host.run("adventure level set Player 5");
        // One delta per stat, indexed by ordinal. Here only vitality gets +1 and the rest stay 0.
        int[] deltas = new int[AdventureStat.COUNT];
        deltas[AdventureStat.VITALITY.ordinal()] = 1;
        // The payload takes the deltas as a list of boxed integers.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.SpendPoints(Arrays.stream(deltas).boxed().toList()));
        host.tick();
        assertEquals(1, AdventureData.get(me).rank(AdventureStat.VITALITY));
        host.run("adventure respec Player");
        assertEquals(0, AdventureData.get(me).rank(AdventureStat.VITALITY));
    }

    @Test
    void temperingARingWithIronOnTheAnvilInlaysIt() {
        // A copper ring goes on the left of the anvil and four iron ingots on the right, with no
        // name given.
        AnvilUpdateEvent anvil = new AnvilUpdateEvent(new ItemStack(GearContent.COPPER_RING.get()),
                new ItemStack(Items.IRON_INGOT, 4), null, host.player());
        // Posted on the global NeoForge bus. The anvil output must then carry the INLAY component.
        NeoForge.EVENT_BUS.post(anvil);
        // If the output has no inlay, get yields null and the kind() call below throws.
        Inlay inlay = anvil.getOutput().get(GearContent.INLAY.get());
        assertEquals("iron", inlay.kind());
        assertTrue(inlay.grains() > 0);
    }

    @Test
    void coreSightReadsItsLevelFromTheAdventureSightSkill() {
        ServerPlayer me = host.player();
        // Adds exactly the total XP for Sight level 3. setData stores the returned record back on
        // the player.
        me.setData(RpgData.RPG, RpgData.rpg(me).plusSkill(Skill.SIGHT, Skill.totalForLevel(3)));
        // The core's SightProgress must report the same level as the adventure Sight skill.
        assertEquals(RpgData.rpg(me).level(Skill.SIGHT), SightProgress.get().level(me));
        assertTrue(SightProgress.get().level(me) >= 3);
    }

    @Test
    void theGearAndPackPayloadsOpenTheirMenus() {
        ServerPlayer me = host.player();
        // Each payload is handled on the next tick. Each menu is closed afterwards, so the next
        // check starts with none open.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenGear());
        host.tick();
        assertInstanceOf(GearMenu.class, me.containerMenu);
        me.closeContainer();
        ClientPacketDistributor.sendToServer(new AdventureNetwork.OpenPack());
        host.tick();
        assertInstanceOf(PackMenu.class, me.containerMenu);
        me.closeContainer();
    }

    @Test
    void hidingAnArmorPieceSetsItsBitInTheSavedMask() {
        ServerPlayer me = host.player();
        // Hides armour slot 2, which sets its bit in the saved mask.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.HideArmor(2, true));
        host.tick();
        assertTrue(ArmorLook.hidden(me.getData(RpgData.HIDDEN_ARMOR), 2));
        ClientPacketDistributor.sendToServer(new AdventureNetwork.HideArmor(2, false));
        host.tick();
        // Unhiding must bring the whole mask back to 0, which holds only if no other slot was
        // hidden.
        assertEquals(0, me.getData(RpgData.HIDDEN_ARMOR));
    }

    /** Runs one of adventure's registered game tests in its own pen of the level, ticking the server with it. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void passes(String test) {
        // Looks the game test up by id in the host's registry. A missing id fails with a message
        // that names it.
        GameTestInstance instance = host.gameTests().tests().get(Identifier.fromNamespaceAndPath("melnevex_adventure", test));
        assertTrue(instance != null, test + " is not registered");
        ServerLevel level = host.server().overworld();
        // Each pen is at x = 5000 + 100 × pens, y 64, z 5000, and pens is incremented after use.
        // The first pen is at 5000, the second at 5100, and so on.
        GameTestHelper helper = new GameTestHelper(level, new BlockPos(5000 + 100 * pens++, 64, 5000));
        TestEnvironmentDefinition environment = instance.info().environment().value();
        // setup returns a value that teardown must get back. It is held as Object because the
        // environment is used as a raw type.
        Object saved = environment.setup(level);
        try {
            // Starts the test. The loop then ticks both the server and the helper, up to maxTicks
            // inclusive, and stops early on success or failure.
            instance.run(helper);
            for (int t = 0; t <= instance.info().maxTicks() && !helper.succeeded() && helper.failure() == null; t++) {
                host.tick();
                helper.tick();
            }
            // finish is called whether the loop stopped early or ran out of ticks.
            helper.finish();
        } finally {
            // Teardown sits in finally, so the environment is undone even if the test throws.
            environment.teardown(level, saved);
        }
        // The failure message, when there is one, is appended to the test id.
        assertTrue(helper.failure() == null, test + ": " + (helper.failure() == null ? "" : helper.failure().getMessage()));
        assertTrue(helper.succeeded(), test + " did not finish");
    }

    @Test
    void summonedFamiliarsLightTheirSpotAndFetchForTheirCaster() {
        // Each passes call runs one registered game test in a fresh pen, and the first one to fail
        // stops the rest.
        passes("familiar_lampwisp_lights_and_clears");
        passes("familiar_tallymite_gathers_for_its_caster");
    }

    @Test
    void aToolThatBreaksIsReplacedFromThePack() {
        passes("a_broken_tool_is_replaced");
    }

    @Test
    void theWakingCeremonyWakesAPlayerAndTheChrysalisUndoesIt() {
        passes("waking_wake");
        passes("waking_world_wakes");
        passes("waking_chrysalis");
    }

    @Test
    void speciesKitsKeepTheirRules() {
        passes("kin_a_nine_lives_saves");
        passes("kinb_axolotl_plays_dead");
        passes("shark_blood_scent_marks_the_wounded");
        passes("blink_avoids_low_gap");
    }

    @Test
    void callingTechniquesKeepTheirRules() {
        passes("spec_calling_needs_level_10");
        passes("spec_fury_builds_and_cleaves");
        passes("spec_waymark_returns");
        passes("spec_overdrive_asks_the_machine");
    }

    @Test
    void wildCreaturesBehaveAsTheirKindDoes() {
        passes("gazelle_herd_bolts");
        passes("seabunny_bucket");
        passes("water_depth_bands");
    }

    @Test
    void thePackOpensWithLevelAndItsDeepStoreSurvivesDeath() {
        passes("pack_opens_with_level");
        passes("pack_deep_store_keeps");
    }

    @Test
    void theTombCurseTheBackroomsMarkAndTheClassConditionsFollowTheirRules() {
        passes("status_tomb_curse");
        passes("status_yellowed_once");
        passes("status_class_numbers");
    }

    @Test
    void channellingVanillaLevelsPaysWhatTheCharacterSheetPreviews() {
        ServerPlayer me = host.player();
        // A respec before the XP is read. Level 5 is then set, so 3 levels can be channelled.
        host.run("adventure respec Player");
        long before = AdventureData.get(me).xp();
        me.experienceLevel = 5;
        ClientPacketDistributor.sendToServer(new AdventureNetwork.ChannelLevels(3));
        host.tick();
        // Channelling 3 of 5 levels leaves 2.
        assertEquals(2, me.experienceLevel);
        // The adventure XP gained must equal AdventureProgression.worth(5, 3).
        assertEquals(before + AdventureProgression.worth(5, 3), AdventureData.get(me).xp());
        // Clears the vanilla levels this test set.
        me.experienceLevel = 0;
    }

    /** A scroll's cast asks the Arcana skill (Vigil needs 5, which a new caster lacks), and the tuft Mend spends pays Arcana XP. */
    @Test
    void castingAsksTheArcanaSkillAndSpendingTuftPaysIt() {
        ServerPlayer me = host.player();
        // The magic mod's caster progress must be installed, or the Arcana checks below would not
        // apply.
        assertTrue(CasterProgress.installed());
        // Fills the tuft first, so full is the most it can hold.
        Tuft.fill(me);
        float full = Tuft.get(me);
        long xp = RpgData.rpg(me).xp(Skill.ARCANA);
        castScroll(me, "vigil");
        // Vigil is refused. The player's last message is the arcana(5) key, and no tuft is spent.
        assertEquals("message.melnevex_magic.spell.arcana(5)", me.receivedMessages().getLast().getString());
        assertEquals(full, Tuft.get(me));
        castScroll(me, "mend");
        assertTrue(Tuft.get(me) < full);
        // Arcana XP grows by the tuft spent, rounded. For example, a full 20 with 13.4 left spends
        // 6.6, which rounds to 7.
        assertEquals(xp + Math.round(full - Tuft.get(me)), RpgData.rpg(me).xp(Skill.ARCANA));
        // Empties the hand of the last scroll.
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** The player uses a scroll of the example spell, as a right-click does. */
    private static void castScroll(ServerPlayer me, String example) {
        // The scroll is built from the example spell with that id, then used as a right-click in
        // the air would be, and one tick follows.
        me.setItemInHand(InteractionHand.MAIN_HAND, MagicContent.exampleScroll(SpellExamples.byId(example)));
        me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        host.tick();
    }

    @Test
    void theCollarPayloadNamesTheHeldCollar() {
        ServerPlayer me = host.player();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(GearContent.PET_COLLAR.get()));
        // The name is sent with both flags false and padded with spaces. The held collar must then
        // show it trimmed, as Rex.
        ClientPacketDistributor.sendToServer(new AdventureNetwork.NameCollar(false, false, "  Rex  "));
        host.tick();
        assertEquals("Rex", PetCollar.shown(me.getMainHandItem()));
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Spawns the creature beside the player, who right-clicks it with the item in hand. */
    private static <T extends Mob> T rightClicked(Creature<T> creature, Item held) {
        ServerPlayer me = host.player();
        // Created with the TRIGGERED reason and placed one block east of the player.
        T mob = creature.type().create(me.level(), EntitySpawnReason.TRIGGERED);
        mob.setPos(me.getX() + 1, me.getY(), me.getZ());
        me.level().addFreshEntity(mob);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(held));
        // Right-clicks the mob with the main hand, at the hit offset Vec3.ZERO.
        me.interactOn(mob, InteractionHand.MAIN_HAND, Vec3.ZERO);
        return mob;
    }

    /**
     * A honey badger standing on grass is on diggable ground: offered honeycomb, it takes it and digs, and the dig
     * drops one of its one-roll table's entries.
     */
    @Test
    void aHoneyBadgerStandingOnGrassTakesHoneycombToDig() {
        ServerPlayer me = host.player();
        // Grass one block below, two blocks east and two south of the player.
        BlockPos grass = me.blockPosition().offset(2, -1, 2);
        me.level().setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        HoneyBadger badger = Creatures.HONEY_BADGER.type().create(me.level(), EntitySpawnReason.TRIGGERED);
        // The badger is centred on the block above the grass, so it stands on it.
        badger.snapTo(grass.getX() + 0.5, grass.getY() + 1, grass.getZ() + 0.5, 0, 0);
        me.level().addFreshEntity(badger);
        // One tick after the badger joins, before the honeycomb is offered.
        host.tick();
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.HONEYCOMB));
        try {
            me.interactOn(badger, InteractionHand.MAIN_HAND, Vec3.ZERO);
            // An empty hand shows the honeycomb was taken.
            assertTrue(me.getMainHandItem().isEmpty(), me.getMainHandItem().toString());
            AABB around = badger.getBoundingBox().inflate(2);
            // Up to 60 ticks for any item to appear within two blocks of the badger.
            for (int i = 0; i < 60 && me.level().getEntitiesOfClass(ItemEntity.class, around).isEmpty(); i++) host.tick();
            List<ItemEntity> dug = me.level().getEntitiesOfClass(ItemEntity.class, around);
            // Exactly one drop, which must be a bone, honeycomb, potato or gold nugget.
            assertEquals(1, dug.size(), dug.toString());
            assertTrue(List.of(Items.BONE, Items.HONEYCOMB, Items.POTATO, Items.GOLD_NUGGET).contains(dug.getFirst().getItem().getItem()), dug.toString());
            // Removes the dug item so it cannot be counted elsewhere.
            dug.getFirst().discard();
        } finally {
            badger.discard();
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            me.level().setBlock(grass, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** Ticked under open sky, a plains meadow of grass (the player 30 blocks over it) spawns adventure's wild creatures on their ground. */
    @Test
    void aPlainsMeadowSpawnsAdventuresWildCreaturesOnTheirGround() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        Vec3 was = me.position();
        // Takes the player's chunk, moves six chunks west and returns that chunk's first block x.
        // For example, x 5 is chunk 0, then -6, then block -96. z is done the same way.
        int x0 = ((me.getBlockX() >> 4) - 6) << 4;
        int z0 = ((me.getBlockZ() >> 4) - 6) << 4;
        // The meadow lies at the level's lowest y.
        int y0 = level.getMinY();
        // A 32 by 32 box, two chunks each way and four blocks tall, used both for the biome and
        // for finding mobs.
        AABB meadow = new AABB(x0, y0, z0, x0 + 32, y0 + 4, z0 + 32);
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x0 + 31, y0, z0 + 31)) level.setBlock(pos, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        // Makes the whole box plains biome.
        level.fillBiome(meadow, level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME)
                .getOrThrow(net.minecraft.world.level.biome.Biomes.PLAINS));
        // The player is held 30 blocks over the meadow's centre.
        me.teleportTo(x0 + 16.5, y0 + 30, z0 + 16.5);
        try {
            List<Mob> wild = List.of();
            // Up to 100 ticks, until some mob in the box is of a type that Creatures.of maps to an
            // adventure creature.
            for (int i = 0; i < 100 && wild.isEmpty(); i++) {
                host.tick();
                wild = level.getEntitiesOfClass(Mob.class, meadow, mob -> Creatures.of(mob.getType()) != null);
            }
            assertFalse(wild.isEmpty());
            Mob mob = wild.getFirst();
            // The first such mob must stand on a block that matches its creature's ground.
            assertTrue(level.getBlockState(mob.blockPosition().below()).is(Creatures.of(mob.getType()).ground), mob.toString());
        } finally {
            // Discards every mob in the meadow, turns the grass back to air and returns the
            // player.
            level.getEntitiesOfClass(Mob.class, meadow).forEach(Mob::discard);
            for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x0 + 31, y0, z0 + 31)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            me.teleportTo(was.x, was.y, was.z);
        }
    }

    /** Dropped ten blocks onto stone, a meerkat is hurt by the landing; an owl, a flyer, lands unhurt. */
    @Test
    void aMeerkatDroppedOntoStoneIsHurtByTheLandingAndAnOwlIsNot() {
        ServerPlayer me = host.player();
        ServerLevel level = me.level();
        // An 11 by 11 stone pad whose centre is eight blocks east, eight south and one below the
        // player.
        BlockPos centre = me.blockPosition().offset(8, -1, 8);
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-5, 0, -5), centre.offset(5, 0, 5))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        List<Mob> dropped = new ArrayList<>();
        for (Creature<?> creature : List.of(Creatures.MEERKAT, Creatures.OWL)) {
            Mob mob = creature.type().create(level, EntitySpawnReason.TRIGGERED);
            // Both mobs start 11 blocks above the stone, one block apart along x in list order.
            mob.snapTo(centre.getX() + 0.5 + dropped.size(), centre.getY() + 11, centre.getZ() + 0.5, 0, 0);
            level.addFreshEntity(mob);
            dropped.add(mob);
        }
        try {
            // Up to 40 ticks, until both mobs are on the ground.
            for (int i = 0; i < 40 && !dropped.stream().allMatch(Mob::onGround); i++) host.tick();
            assertTrue(dropped.stream().allMatch(Mob::onGround), dropped.toString());
            // The first mob, the meerkat, must be hurt. The last, the owl, must still be at full
            // health.
            assertTrue(dropped.getFirst().getHealth() < dropped.getFirst().getMaxHealth());
            assertEquals(dropped.getLast().getMaxHealth(), dropped.getLast().getHealth());
        } finally {
            dropped.forEach(Mob::discard);
            for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-5, 0, -5), centre.offset(5, 0, 5))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    @Test
    void aSeabunnyRightClickedWithAWaterBucketIsScoopedUp() {
        ServerPlayer me = host.player();
        Seabunny bunny = rightClicked(Creatures.SEABUNNY, Items.WATER_BUCKET);
        // Using the water bucket on the seabunny must turn the held bucket into a seabunny bucket
        // and remove the mob.
        assertTrue(me.getMainHandItem().is(CreatureItems.SEABUNNY_BUCKET.get()), me.getMainHandItem().toString());
        assertTrue(bunny.isRemoved());
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * A seabunny bucket used looking down at the grass underfoot pours its water there and lets the seabunny
     * out into it; a gazelle egg used on the grass hatches a gazelle on top of it.
     */
    @Test
    void aSeabunnyPouredFromItsBucketOntoGrassComesOutAndAnEggHatchesOnIt() {
        ServerPlayer me = host.player();
        ServerLevel level = (ServerLevel) me.level();
        // The block under the player becomes grass. The four blocks beside the space above it
        // become stone.
        BlockPos grass = BlockPos.containing(me.position()).below();
        level.setBlockAndUpdate(grass, Blocks.GRASS_BLOCK.defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) level.setBlockAndUpdate(grass.above().relative(side), Blocks.STONE.defaultBlockState());
        // A pitch of 90 looks straight down, so the bucket targets the grass underfoot. The pitch
        // is set back to 0 after the tick.
        me.setXRot(90);
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CreatureItems.SEABUNNY_BUCKET.get()));
        me.gameMode.useItem(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND);
        host.tick();
        me.setXRot(0);
        // Water must fill the block above the grass, an empty bucket must be left in hand, and one
        // seabunny must be within three blocks.
        assertTrue(level.getFluidState(grass.above()).is(Fluids.WATER), level.getBlockState(grass.above()).toString());
        assertTrue(me.getMainHandItem().is(Items.BUCKET), me.getMainHandItem().toString());
        AABB around = new AABB(grass).inflate(3);
        assertEquals(1, level.getEntitiesOfClass(Seabunny.class, around).size());
        // Grass two blocks east of the first. The gazelle egg is used on its top face.
        BlockPos ground = grass.east(2);
        level.setBlockAndUpdate(ground, Blocks.GRASS_BLOCK.defaultBlockState());
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Creatures.GAZELLE.egg()));
        me.gameMode.useItemOn(me, level, me.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground).add(0, 0.5, 0), Direction.UP, ground, false));
        var gazelles = level.getEntitiesOfClass(com.melnevex.adventure.creature.mob.Gazelle.class, around);
        assertEquals(1, gazelles.size());
        // The gazelle must stand in the block above that grass, and the egg must be used up.
        assertEquals(ground.above(), gazelles.getFirst().blockPosition());
        assertTrue(me.getMainHandItem().isEmpty());
        // Discards the mobs and clears the water and the stone placed earlier.
        level.getEntitiesOfClass(Mob.class, around).forEach(Mob::discard);
        level.setBlockAndUpdate(grass.above(), Blocks.AIR.defaultBlockState());
        for (Direction side : Direction.Plane.HORIZONTAL) level.setBlockAndUpdate(grass.above().relative(side), Blocks.AIR.defaultBlockState());
    }

    @Test
    void aLeopardSealFedFishByThePlayerTrustsThePlayer() {
        LeopardSeal seal = rightClicked(Creatures.LEOPARD_SEAL, Items.COD);
        // Feeding cod through rightClicked must make the seal trust the player.
        assertTrue(seal.trusts(host.player()));
        seal.discard();
        host.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aConstructFitsAFramePartByUsingItAndOthersCannot() {
        ServerPlayer me = host.player();
        // Using a drill arm as the plain species must leave the arm slot empty. As a construct,
        // the same use fits it.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FrameItems.PARTS.get(FramePart.DRILL_ARM).get()));
        me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(ConstructFrame.part(me, FramePart.Slot.ARM).isEmpty());
        host.run("adventure species set Player construct");
        try {
            me.gameMode.useItem(me, me.level(), me.getMainHandItem(), InteractionHand.MAIN_HAND);
            assertEquals(FramePart.DRILL_ARM, ConstructFrame.fitted(me, FramePart.Slot.ARM));
        } finally {
            me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            host.run("adventure species reset Player");
        }
        // An Engineer services another Construct's frame.
        passes("frame_service");
    }

    @Test
    void theElevatorPanelClosesTheCabAndTheRideCarriesTheRiderAway() {
        ServerPlayer me = host.player();
        host.run("backrooms enter");
        try {
            ServerLevel level = (ServerLevel) me.level();
            // The cab's corner is at x 36, z 36 on the base floor. It has an open iron door two
            // blocks east, one up, and a panel at two east, two up, four south.
            BlockPos corner = new BlockPos(36, BackroomsChunkGenerator.BASE_FLOOR_Y, 36);
            BlockPos door = corner.offset(2, 1, 0), panel = corner.offset(2, 2, 4);
            level.setBlock(door, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, true), 3);
            level.setBlock(door.above(), Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, true)
                    .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
            level.setBlock(panel, BackroomsContent.elevatorPanel(), 3);
            // Puts the player inside the cab before the panel is used.
            me.teleportTo(corner.getX() + 2.5, corner.getY() + 1, corner.getZ() + 2.5);
            me.gameMode.useItemOn(me, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(panel), Direction.NORTH, panel, false));
            // Using the panel must close the lower door.
            assertTrue(!level.getBlockState(door).getValue(DoorBlock.OPEN));
            // After 71 ticks the player must have left the spot, by changing level, height or x.
            ticks(71);
            // One ride in ten, or one with no other cab, sends the rider home; else to another floor's cab.
            assertTrue(me.level() != level || me.blockPosition().getY() != corner.getY() + 1
                    || me.blockPosition().getX() != corner.getX() + 2, me.blockPosition().toString());
        } finally {
            host.run("backrooms leave");
        }
    }

    @Test
    void aBackroomsBlackoutCutsTheLitPanelsOverhead() {
        ServerPlayer me = host.player();
        host.run("backrooms enter");
        try {
            ServerLevel level = (ServerLevel) me.level();
            // A lit lamp three blocks east, four above the base floor. The blackout is called
            // directly at the current game time and must turn the lamp off.
            BlockPos lamp = new BlockPos(me.getBlockX() + 3, BackroomsChunkGenerator.BASE_FLOOR_Y + 4, me.getBlockZ());
            level.setBlock(lamp, BackroomsContent.FLUORESCENT_ON.get().defaultBlockState(), 3);
            BackroomsEvents.happen(level, me, BackroomsEvents.Kind.BLACKOUT, level.getGameTime());
            assertTrue(!level.getBlockState(lamp).getValue(BlockStateProperties.LIT));
        } finally {
            host.run("backrooms leave");
        }
    }

    @Test
    void theJeiPluginPagesEveryGearPieceAndEachInlayKind() {
        List<ItemLike> paged = new ArrayList<>();
        List<Object> recipes = new ArrayList<>();
        // Only these two methods are overridden. They collect every item given an info page and
        // every recipe added, and all other calls go to the interface's own methods.
        new AdventureJeiPlugin().registerRecipes(new IRecipeRegistration() {
            @Override
            public void addIngredientInfo(ItemLike item, Component... descriptions) {
                paged.add(item);
            }

            @Override
            public <T> void addRecipes(IRecipeType<T> type, List<T> list) {
                recipes.addAll(list);
            }
        });
        assertTrue(AdventureJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
        assertTrue(paged.contains(GearContent.COPPER_RING.get()) && paged.contains(Creatures.OWL.egg()), paged.toString());
        // One recipe must be added for each inlay kind.
        assertEquals(Inlays.kinds().size(), recipes.size());
    }

    @Test
    void theAdventureGameTestsAndTheConfigAreRegistered() {
        // Every registered game test id, as text, which is then checked for these adventure test
        // names.
        var ids = host.gameTests().tests().keySet().stream().map(Identifier::toString).toList();
        for (String test : List.of("blink_stops_before_wall", "creature_honey_badger", "familiar_lampwisp_lights_and_clears",
                "frame_fit_and_swap", "pack_deep_store_keeps", "delver_motherlode", "kin_a_nine_lives_saves")) {
            assertTrue(ids.contains("melnevex_adventure:" + test), test + " in " + ids);
        }
        // The adventure mod must have at least one config registered.
        assertTrue(!host.mods().get("melnevex_adventure").getConfigs().isEmpty());
    }
}
