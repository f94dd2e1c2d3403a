/*
 * Registers named dev screenshot scenes with ScreenCapture. Each scene's factory first writes
 * sample data onto the given player, usually through sample, then adjusts it for that shot and
 * returns the screen to capture. The HUD scene returns no screen at all, and before that it fills
 * the XP feed directly. Each creature gets a pose-sheet scene, and the method ends by letting four
 * other client classes add their own scenes.
 */
package com.melnevex.adventure.client.dev;

import com.melnevex.adventure.client.hud.SkillHud;
import com.melnevex.adventure.client.hud.XpFeed;
import com.melnevex.adventure.client.screen.CharacterScreen;
import com.melnevex.adventure.client.screen.GearScreen;
import com.melnevex.adventure.client.screen.PackScreen;
import com.melnevex.adventure.client.screen.SkillsScreen;
import com.melnevex.adventure.client.screen.WakingScreen;
import com.melnevex.adventure.client.spec.CallingClient;
import com.melnevex.adventure.client.species.SpeciesLookClient;
import com.melnevex.adventure.client.species.WakingClient;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.pack.PackData;
import com.melnevex.adventure.pack.PackMenu;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureLevels;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.magic.Tuft;
import com.melnevex.core.resist.ResistKind;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** The screens registered for the dev screenshot capture. */
public final class AdventureCaptureShots {
    public static void registerAll() {
        // One pose sheet per creature.
        for (final Creature<?> creature : Creatures.all()) {
            // The scene name is built from the id, so a creature with id "owl" is captured as
            // "creature_owl".
            ScreenCapture.registerWhole("creature_" + creature.id(), player -> new CreaturePosesScreen(creature));
        }

        ScreenCapture.register("adventure_1_character", player -> {
            // The player is given sample data before the screen is constructed.
            sample(player, Species.ARCTIC_FOX);
            return new CharacterScreen(null);
        });
        // Resistance page: ranked resistances plus worn bonuses on two kinds.
        ScreenCapture.register("adventure_1b_character_resist", player -> {
            sample(player, Species.CONSTRUCT);
            // Starts from the ranks of the sample profile just stored, raises three resistances,
            // and then wraps them in a new profile.
            final int[] ranks = AdventureData.get(player).ranks();
            ranks[AdventureStat.MIND_RESISTANCE.ordinal()] = 6;
            ranks[AdventureStat.TOXIN_RESISTANCE.ordinal()] = 10;
            ranks[AdventureStat.HEX_RESISTANCE.ordinal()] = 2;
            // The total XP is set 900 past the amount needed for level 40.
            final AdventureProfile profile = new AdventureProfile(
                    AdventureLevels.totalForLevel(40) + 900L,
                    ranks);
            player.setData(AdventureData.PROFILE, profile);
            // Applies the new ranks to the player's attributes before the worn modifiers are added
            // on top.
            AdventureProgression.applyStats(player, profile);
            // One identifier serves both kinds, and addOrReplacePermanentModifier replaces it on a
            // rerun, so repeating the shot does not stack the bonus.
            final Identifier worn = Identifier.fromNamespaceAndPath("melnevex_adventure", "capture/worn");
            for (final ResistKind kind : new ResistKind[] {ResistKind.HEX, ResistKind.THERMAL}) {
                final AttributeInstance instance = player.getAttribute(kind.attribute());
                // A kind whose attribute the player lacks is skipped and gets no worn bonus.
                if (instance != null) {
                    instance.addOrReplacePermanentModifier(new AttributeModifier(
                            worn,
                            kind == ResistKind.HEX ? 15.0 : 5.0,
                            AttributeModifier.Operation.ADD_VALUE));
                }
            }
            return new CharacterScreen(null).showResistances();
        });
        ScreenCapture.register("adventure_2_species", player -> {
            sample(player, Species.GOAT);
            return new WakingScreen(null);
        });
        ScreenCapture.register("adventure_3_skills", player -> {
            sample(player, Species.BAT);
            return new SkillsScreen(null);
        });
        ScreenCapture.register("adventure_4_gear", player -> {
            sample(player, Species.RACCOON);
            // 9100 is this menu's container id; the pack scene uses 9101.
            final GearMenu menu = new GearMenu(9100, player.getInventory());
            // Ring slots, with one left empty, and an amulet.
            final ItemStack[] worn = {
                    new ItemStack(GearContent.RING_OF_VITALITY.get()),
                    new ItemStack(GearContent.RING_OF_PRECISION.get()),
                    new ItemStack(GearContent.VAMPIRES_SIGNET.get()),
                    new ItemStack(GearContent.RING_OF_FOCUS.get()),
                    ItemStack.EMPTY,
                    new ItemStack(GearContent.RAMS_HORN_BAND.get()),
                    new ItemStack(GearContent.GOLD_RING.get()),
            };
            // Fills slots 0 to 6 in array order, which leaves slot 4 empty.
            for (int i = 0; i < worn.length; i++) {
                menu.slots.get(i).set(worn[i]);
            }
            menu.slots.get(10).set(new ItemStack(GearContent.AMULET_OF_TUFT.get()));
            return new GearScreen(menu, player.getInventory(), Component.translatable("gui.melnevex_adventure.gear"));
        });
        ScreenCapture.register("adventure_4b_pack", player -> {
            sample(player, Species.BUNNY);
            player.setData(PackData.BACKPACK, 18);
            final PackMenu menu = new PackMenu(9101, player.getInventory());
            menu.slots.get(10).set(new ItemStack(GearContent.IRON_BACKPACK.get()));
            // A few stacks spread over the pack slots.
            final Item[] carried = {
                    Items.COBBLESTONE, Items.OAK_LOG, Items.IRON_INGOT, Items.BREAD,
                    Items.TORCH, Items.COAL, Items.STRING, Items.LEATHER
            };
            for (int i = 0; i < carried.length; i++) {
                // Stacks go into every third slot with growing counts: i=0 puts 16 in slot 11, and
                // i=7 puts 58 in slot 32.
                menu.slots.get(11 + 3 * i).set(new ItemStack(carried[i], 16 + 6 * i));
            }
            return new PackScreen(menu, player.getInventory(), Component.translatable("gui.melnevex_adventure.pack"));
        });
        // The factory returns null, so the capture shows the world with the HUD, using the feed
        // entries pushed below.
        ScreenCapture.registerWhole("adventure_6_hud", player -> {
            sample(player, Species.HELLCAT);
            // Three XP gains and one combat skill-up are queued so that the feed shows several
            // entries at once.
            XpFeed.xp(new AdventureNetwork.XpGain(3, "hud.melnevex_adventure.xp.orbs", 0, 0));
            XpFeed.xp(new AdventureNetwork.XpGain(41, "entity.minecraft.zombie", 12, 0));
            XpFeed.xp(new AdventureNetwork.XpGain(188, "entity.minecraft.skeleton", 17, 1));
            XpFeed.skill(new AdventureNetwork.SkillUp(Skill.COMBAT.ordinal(), 9));
            return null;
        });
        // The other client classes register their own scenes after these.
        WakingClient.captureShots();
        SpeciesLookClient.captureShots();
        CallingClient.captureShots();
        SkillHud.captureShots();
    }

    /** Gives the player sample stats, skills, species state and tuft for the shots. */
    public static void sample(final Player player, final Species species) {
        // Sized to the full stat count; any stat not set below stays at rank 0.
        final int[] ranks = new int[AdventureStat.COUNT];
        ranks[AdventureStat.VITALITY.ordinal()] = 8;
        ranks[AdventureStat.MIGHT.ordinal()] = 6;
        ranks[AdventureStat.AGILITY.ordinal()] = 4;
        ranks[AdventureStat.FOCUS.ordinal()] = 5;
        ranks[AdventureStat.PRECISION.ordinal()] = 3;
        // Level 23 plus 180 XP.
        player.setData(AdventureData.PROFILE, new AdventureProfile(AdventureLevels.totalForLevel(23) + 180L, ranks));

        // Skills not listed stay at 0 XP, and farming and foraging stay close to their level
        // totals.
        final long[] skills = new long[Skill.COUNT];
        skills[Skill.COMBAT.ordinal()] = Skill.totalForLevel(12) + 300L;
        skills[Skill.ARCHERY.ordinal()] = Skill.totalForLevel(4) + 90L;
        skills[Skill.MINING.ordinal()] = Skill.totalForLevel(27) + 1200L;
        skills[Skill.FORAGING.ordinal()] = Skill.totalForLevel(6);
        skills[Skill.FARMING.ordinal()] = Skill.totalForLevel(2) + 40L;
        skills[Skill.ARCANA.ordinal()] = Skill.totalForLevel(9) + 500L;
        player.setData(RpgData.RPG, new RpgState(skills));

        // Game time anchors the timestamps: the species and the specialization begin now, and the
        // skill is ready 180 ticks later.
        final long now = player.level().getGameTime();
        player.setData(SpeciesData.STATE, SpeciesState.NEW
                .withSpecies(species, 0, Omen.STORM_BORN, true, now)
                .withSkillReadyAt(now + 180L)
                .withSpec(Specialization.DELVER, now, 0L));
        // Stores a tuft value of 34.0 on the player's attachment.
        player.setData(Tuft.ATTACHMENT, 34.0f);
    }

    private AdventureCaptureShots() {}
}
