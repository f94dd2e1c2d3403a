/*
 * Runs a timed, per-player ceremony on the server. begin stores a Rite in RITES and lifts the
 * player, and the server tick listener then advances each rite's age: it draws a tightening
 * particle spiral with rising chimes, hands out slow falling at RISE and fires the burst at BURST.
 * The burst applies the new look, sends the title, broadcasts a chat line and rewards nearby
 * witnesses. RITES is the state shared by tick, finish, the logout and damage listeners, active
 * and underWay. A rite that ends before BURST still gets reveal but no title, announcement or
 * witnesses. registerMod must run on the mod bus so WITNESSED is registered, and registerGame
 * hooks the game-side listeners.
 */
package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesLook;
import com.melnevex.adventure.species.SpeciesStats;
import com.melnevex.adventure.species.kit.Dragon;
import com.melnevex.adventure.species.kit.Kobold;
import com.melnevex.adventure.species.kit.Moth;
import com.melnevex.adventure.species.kit.RedPanda;
import com.melnevex.adventure.species.kit.Shark;
import com.melnevex.adventure.species.kit.Snake;
import com.melnevex.adventure.species.kit.Spider;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.magic.Nerve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.feline.CatSoundVariants;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The server-side waking ceremony: particles spiral around the player, a burst at {@link #BURST}
 * reveals the new species, and nearby players are marked as witnesses.
 */
public final class WakingCeremony {

    /** Total length. The title is stamped at {@link #BURST}. */
    public static final int LENGTH = 100;
    /**
     * Tick on which the burst fires. step draws the spiral for ages 0 to 69, bursts once at 70,
     * and shows nothing for ages 71 to 99 until the rite is dropped when its age reaches LENGTH.
     */
    public static final int BURST = 70;
    /** When {@code Slow Falling} is handed over. */
    public static final int RISE = 40;
    /** Only those this close count as witnesses. */
    public static final double WITNESS_RANGE = 24.0;
    /** How long the witness condition lasts on the onlooker. */
    public static final int WITNESS_TICKS = 6_000;
    /** Nerve restored to each witness. */
    public static final float WITNESS_NERVE = 20f;

    /**
     * Holds the witness condition under the mod's namespace; its entries, including WITNESSED,
     * exist only after registerMod has attached this register to the mod bus.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Condition given to players who see a waking. */
    public static final DeferredHolder<ConditionKind, ConditionKind> WITNESSED = KINDS.register(
            "witnessed_waking",
            () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(0xFFFFB319)
                    .item(Identifier.fromNamespaceAndPath("melnevex_adventure", "chrysalis"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.LUCK, "", AttributeModifier.Operation.ADD_VALUE, (s, v) -> 1.0)
                    .cure(Component.translatable("condition.melnevex_adventure.witnessed_waking.cure"))
                    .build());

    /**
     * Shared source id for both the levitation and slow-falling origins, so both effects are
     * attributed to the waking.
     */
    private static final Identifier ORIGIN = Identifier.fromNamespaceAndPath("melnevex_adventure", "waking");

    /**
     * Per-player ceremony state; everything except player and age is fixed when begin creates it.
     */
    private static final class Rite {
        /**
         * Not final because tick replaces it each tick with whatever ServerPlayer the player list
         * currently holds for the same UUID.
         */
        ServerPlayer player;
        final Species species;
        final int coat;
        final Omen omen;
        /**
         * When set, announce adds an extra line to the species hover text.
         */
        final boolean called;
        /**
         * Chooses the alternate chat key for the broadcast line.
         */
        final boolean byWorld;
        /**
         * Server ticks since begin, starting at 0; step reads it before tick increments it.
         */
        int age;

        Rite(ServerPlayer player, Species species, int coat, Omen omen, boolean called, boolean byWorld) {
            this.player = player;
            this.species = species;
            this.coat = coat;
            this.omen = omen;
            this.called = called;
            this.byWorld = byWorld;
        }
    }

    /**
     * At most one rite per player, keyed by UUID; a second begin for the same player overwrites
     * the entry and restarts at age 0 without revealing the earlier rite.
     */
    private static final Map<UUID, Rite> RITES = new HashMap<>();

    // =================================================================================================
    // Wiring

    static void registerMod(IEventBus modBus) {
        // Must run during mod setup, before WITNESSED is used in witnesses.
        KINDS.register(modBus);
    }

    static void registerGame() {
        // Runs after each server tick and drives every rite's progress.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, WakingCeremony::tick);
        // Blocks damage to players while they are mid-rite.
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, WakingCeremony::untouchable);
        // A player who logs out mid-rite still gets the new look.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, e -> {
            // finish removes the rite and reveals only if the burst has not happened yet, so
            // logging out after age 70 just drops the entry.
            if (e.getEntity() instanceof ServerPlayer p) finish(p);
        });
    }

    // =================================================================================================
    // The ceremony

    public static boolean active(Player player) {
        // True from begin until the rite is removed by tick, finish or the logout listener;
        // untouchable relies on it.
        return RITES.containsKey(player.getUUID());
    }

    /** Starts the rite and lifts the player. */
    static void begin(ServerPlayer player, Species species, int coat, Omen omen, boolean called, boolean byWorld) {
        Rite rite = new Rite(player, species, coat, omen, called, byWorld);
        // put replaces any rite already running for this player.
        RITES.put(player.getUUID(), rite);
        // Levitation lifts the player until RISE.
        Origin how = Origin.ability(ORIGIN, Component.translatable("gui.melnevex_adventure.waking"), player);
        // Lasts exactly RISE (40) ticks, so levitation runs out on the tick step hands over slow
        // falling. The three false flags make the effect non-ambient, hide its particles and hide
        // its icon.
        Conditions.addEffect(player, new MobEffectInstance(MobEffects.LEVITATION, RISE, 0, false, false, false), how);

        ServerLevel level = player.level();
        // A low heartbeat, pitch 0.8, marks the start.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2f, 0.8f);
    }

    /**
     * Ends the rite early. A player who has not reached the burst still gets the new look.
     */
    public static void finish(ServerPlayer player) {
        // Removing first keeps tick from processing the rite again.
        Rite rite = RITES.remove(player.getUUID());
        // The age guard avoids applying reveal twice, since burst has already done so. Example:
        // finish at age 30 reveals, while finish at age 85 only removes.
        if (rite != null && rite.age < BURST) reveal(rite);
    }

    private static void tick(ServerTickEvent.Post event) {
        // Skips the player lookup loop when no rite is running.
        if (RITES.isEmpty()) return;
        MinecraftServer server = event.getServer();
        // Iterates over a copy because the loop removes entries from RITES, which would break
        // iteration over the live HashMap.
        for (Rite rite : new ArrayList<>(RITES.values())) {
            // Looks the player up by UUID rather than trusting the stored reference.
            ServerPlayer player = server.getPlayerList().getPlayer(rite.player.getUUID());
            if (player == null) {
                // Player gone: drop the rite, but still apply the new look.
                RITES.remove(rite.player.getUUID());
                // Same rule as finish: reveal only if the burst has not yet applied the look.
                if (rite.age < BURST) reveal(rite);
                continue;
            }
            // Keeps later steps working on the current player object.
            rite.player = player;

            // step sees the pre-increment age, so ages 0 to 99 are each processed once, LENGTH
            // (100) steps in total.
            step(rite);
            rite.age++;
            // Removal after age 99 ends the invulnerability that active grants.
            if (rite.age >= LENGTH) RITES.remove(player.getUUID());
        }
    }

    private static void step(Rite rite) {
        ServerPlayer player = rite.player;
        ServerLevel level = player.level();
        int age = rite.age;

        // At age 40, slow falling for 80 ticks lasts until age 120, past the end of the rite, so
        // the player keeps drifting down after removal.
        if (age == RISE) {
            // Levitation ends here; slow falling brings the player down.
            Origin how = Origin.ability(ORIGIN, Component.translatable("gui.melnevex_adventure.waking"), player);
            Conditions.addEffect(player, new MobEffectInstance(MobEffects.SLOW_FALLING, 80, 0, false, false, false), how);
        }

        // Once age reaches BURST, the burst fires only on its exact tick, and later ages return
        // before any spiral or chime.
        if (age >= BURST) {
            if (age == BURST) burst(rite);
            return;
        }

        // Two strands spiral around the player, tightening as they rise.
        float t = age / (float) BURST;
        // Shrinks from 1.1 blocks at age 0 to about 0.61 at age 69.
        double radius = 1.1 - 0.5 * t;
        // Rises from 10% to about 118% of the bounding box height; for a 1.8-block player that is
        // 0.18 to about 2.13 blocks above the feet.
        double height = player.getBbHeight() * (0.1 + 1.1 * t);
        for (int strand = 0; strand < 2; strand++) {
            // The strands are offset by pi, so they sit on opposite sides. Each advances 0.42
            // radians per tick, about one full turn every 15 ticks.
            double angle = age * 0.42 + strand * Math.PI;
            double x = player.getX() + Math.cos(angle) * radius;
            double z = player.getZ() + Math.sin(angle) * radius;
            // One particle per strand with almost no spread and zero speed, so it marks the exact
            // point.
            level.sendParticles(mote(rite.species), x, player.getY() + height, z, 1, 0.02, 0.02, 0.02, 0.0);
            // Dust in the species' colour every third tick.
            if (age % 3 == 0) {
                // Runs on ages 0, 3, ..., 69. The mask keeps only the RGB bits of the species
                // color for the dust.
                level.sendParticles(new DustParticleOptions(rite.species.color() & 0xFFFFFF, 1.1f), x, player.getY() + height, z, 1, 0.05, 0.05, 0.05, 0.0);
            }
        }

        // A chime every ten ticks, rising in pitch.
        if (age % 10 == 5) {
            // Integer division gives steps 0 to 6, so the pitch climbs from 0.6 to 1.38.
            float n = 0.6f + 0.13f * (age / 10);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.NOTE_BLOCK_CHIME, SoundSource.PLAYERS, 0.7f, n);
        }
    }

    // =================================================================================================
    // The reveal

    private static void burst(Rite rite) {
        ServerPlayer player = rite.player;
        ServerLevel level = player.level();
        double x = player.getX();
        // Centers the burst at 55% of the player's height.
        double y = player.getY() + player.getBbHeight() * 0.55;
        double z = player.getZ();

        // Base pitch 1.0, scaled per species by the voice helper.
        voice(level, x, y, z, rite.species, 1.6f, 1.0f);
        level.playSound(null, x, y, z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.2f, 0.9f);

        // 48 species particles spread around the center with speed 0.12, so they fly outward.
        level.sendParticles(burstMote(rite.species), x, y, z, 48, 0.6, 0.8, 0.6, 0.12);
        // 30 larger dust specks in the species' RGB color, spread wider but with no speed.
        level.sendParticles(new DustParticleOptions(rite.species.color() & 0xFFFFFF, 1.6f), x, y, z, 30, 0.9, 0.9, 0.9, 0.0);

        if (rite.omen == Omen.STORM_BORN) {
            // Visual-only lightning for storm-born omens.
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
            // create can return null, in which case no bolt appears.
            if (bolt != null) {
                bolt.snapTo(x, player.getY(), z);
                // Visual-only, so the bolt is spawned purely for show.
                bolt.setVisualOnly(true);
                level.addFreshEntity(bolt);
            }
        }

        // The new look, the title, the announcement and the witnesses all land at the burst.
        reveal(rite);
        // Sent after reveal; the packet carries the species id, coat and omen id.
        Waking.send(player, new AdventureNetwork.WakingTitle(rite.species.id(), rite.coat, rite.omen.id()));
        announce(rite);
        witnesses(rite);
    }

    private static void reveal(Rite rite) {
        ServerPlayer player = rite.player;
        // Stores the new species id and coat as the player's look before stats are recomputed.
        SpeciesData.setLook(player, new SpeciesLook(rite.species.id(), rite.coat));
        SpeciesStats.apply(player);
        // The species kit's onWake runs last, after the look and stats are in place.
        rite.species.kit().onWake(player);
    }

    /**
     * Broadcasts the waking to the server, with the species and omen details on hover.
     */
    private static void announce(Rite rite) {
        ServerPlayer me = rite.player;
        Species sp = rite.species;

        // Hover text built in three lines: the colored species name, then the passive and skill,
        // each shown as its name and description. Every key is formed by appending a suffix to the
        // species langKey.
        MutableComponent detail = Component.translatable(sp.langKey())
                .withColor(rgb(sp.color()));
        detail.append(Component.literal("\n"))
                .append(Component.translatable("chat.melnevex_adventure.woke.passive",
                        Component.translatable(sp.langKey() + ".passive").withColor(rgb(sp.color())),
                        Component.translatable(sp.langKey() + ".passive.desc")));
        detail.append(Component.literal("\n"))
                .append(Component.translatable("chat.melnevex_adventure.woke.skill",
                        Component.translatable(sp.langKey() + ".skill").withColor(rgb(sp.color())),
                        Component.translatable(sp.langKey() + ".skill.desc")));
        // Called wakings get a fourth hover line.
        if (rite.called) {
            detail.append(Component.literal("\n")).append(Component.translatable("chat.melnevex_adventure.woke.called"));
        }

        // The visible species word uses the ".a" key and carries the detail tooltip.
        MutableComponent word = Component.translatable(sp.langKey() + ".a")
                .withStyle(s -> s.withColor(rgb(sp.color())).withHoverEvent(new HoverEvent.ShowText(detail)));
        // The omen name is tinted with the omen's own color and hovers its ".desc" text.
        MutableComponent omen = Component.translatable(rite.omen.langKey())
                .withStyle(s -> s.withColor(rgb(rite.omen.color()))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(rite.omen.langKey() + ".desc"))));

        // Three arguments go to whichever key is chosen: the player's display name, the species
        // word and the omen word.
        Component line = Component.translatable(rite.byWorld
                ? "chat.melnevex_adventure.woke.world" : "chat.melnevex_adventure.woke",
                me.getDisplayName(), word, omen);

        // Sent to every online player; false sends it as a chat message rather than an action-bar
        // overlay.
        me.level().getServer().getPlayerList().broadcastSystemMessage(line, false);
    }

    // =================================================================================================
    // The witness

    private static void witnesses(Rite rite) {
        ServerPlayer player = rite.player;
        // The Nerve origin names the waking player for both sides, while each condition below gets
        // an origin pointing from the player to that witness.
        Origin origin = Origin.player(player, player);
        // Label for the Nerve restore, taken from the witness condition's name key.
        Component who = Component.translatable(ConditionKind.nameKey(WITNESSED.getId()));

        // Only players in the same level as the waking player are checked.
        for (ServerPlayer seer : player.level().players()) {
            // Skips the waking player, spectators and anyone beyond 24 blocks. Squared distances
            // are compared, so the limit is 576.
            if (seer == player || seer.isSpectator() || seer.distanceToSqr(player) > WITNESS_RANGE * WITNESS_RANGE) {
                continue;
            }
            Conditions.apply(seer, WITNESSED.get(), 1, WITNESS_TICKS, Origin.player(player, seer));
            // Restores WITNESS_NERVE (20) Nerve to each qualifying witness, tagged with the
            // condition's id.
            Nerve.restore(seer, WITNESS_NERVE, WITNESSED.getId(), who, origin);
        }
    }

    // =================================================================================================
    // Staying alive

    private static void untouchable(LivingIncomingDamageEvent event) {
        // Players mid-rite take no damage, except from sources that bypass invulnerability.
        if (event.getEntity() instanceof ServerPlayer player && active(player)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Cancelling drops the whole hit while active is true.
            event.setCanceled(true);
        }
    }

    // =================================================================================================
    // Particles & voices

    /** Particle for the spiral. */
    static ParticleOptions mote(Species sp) {
        // Spiral particle per species. The switch expression has no default, so adding a Species
        // constant without a case here stops compilation; the same holds for burstMote, voice and
        // call.
        return switch (sp) {
            case HELLCAT -> ParticleTypes.FLAME;
            case GOAT -> ParticleTypes.WHITE_ASH;
            case ARCTIC_FOX -> ParticleTypes.SNOWFLAKE;
            case BUNNY -> ParticleTypes.CHERRY_LEAVES;
            case CONSTRUCT -> ParticleTypes.ELECTRIC_SPARK;
            case AXOLOTL -> ParticleTypes.BUBBLE_POP;
            case BAT -> ParticleTypes.ASH;
            case RACCOON -> ParticleTypes.DUST_PLUME;
            case DEER -> ParticleTypes.ORANGE_POPLAR_LEAVES;
            case SNAKE -> new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
            case SPIDER -> new ItemParticleOption(ParticleTypes.ITEM, Items.STRING);
            // Uses white concrete powder for the falling dust.
            case MOTH -> new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.CONCRETE_POWDER.pick(DyeColor.WHITE).defaultBlockState());
            case SHARK -> ParticleTypes.BUBBLE;
            case RED_PANDA -> new ItemParticleOption(ParticleTypes.ITEM, Items.BAMBOO);
            case KOBOLD -> new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.GRAVEL.defaultBlockState());
            case DRAGON -> ParticleTypes.SMALL_FLAME;
            case RAT -> new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.COARSE_DIRT.defaultBlockState());
            case FROG -> ParticleTypes.FALLING_WATER;
        };
    }

    /** Particle for the burst. */
    static ParticleOptions burstMote(Species sp) {
        // Particle for the 48-particle burst; several species share POOF, SPLASH or LAVA.
        return switch (sp) {
            case HELLCAT -> ParticleTypes.LAVA;
            case GOAT -> ParticleTypes.POOF;
            case ARCTIC_FOX -> ParticleTypes.ITEM_SNOWBALL;
            case BUNNY -> ParticleTypes.CHERRY_LEAVES;
            case CONSTRUCT -> ParticleTypes.ELECTRIC_SPARK;
            case AXOLOTL -> ParticleTypes.SPLASH;
            case BAT -> ParticleTypes.SQUID_INK;
            case RACCOON -> ParticleTypes.POOF;
            case DEER -> ParticleTypes.RED_POPLAR_LEAVES;
            case SNAKE -> new ItemParticleOption(ParticleTypes.ITEM, AdventureItems.SHED_SKIN.get());
            case SPIDER -> new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState());
            case MOTH -> ParticleTypes.WHITE_ASH;
            case SHARK -> ParticleTypes.SPLASH;
            case RED_PANDA -> ParticleTypes.CHERRY_LEAVES;
            case KOBOLD -> ParticleTypes.POOF;
            case DRAGON -> ParticleTypes.LAVA;
            case RAT -> ParticleTypes.POOF;
            case FROG -> ParticleTypes.SPLASH;
        };
    }

    /** The species' voice, played at the burst. */
    public static Holder<SoundEvent> voice(Species sp) {
        return switch (sp) {
            // The hiss comes from the classic cat sound set's adult sounds.
            case HELLCAT -> SoundEvents.CAT_SOUNDS.get(CatSoundVariants.SoundSet.CLASSIC).adultSounds().hissSound();
            case GOAT -> holder(SoundEvents.GOAT_SCREAMING_AMBIENT);
            case ARCTIC_FOX -> holder(SoundEvents.FOX_SCREECH);
            case BUNNY -> holder(SoundEvents.RABBIT_JUMP);
            case CONSTRUCT -> holder(SoundEvents.ANVIL_LAND);
            case AXOLOTL -> holder(SoundEvents.AXOLOTL_SPLASH);
            case BAT -> holder(SoundEvents.BAT_TAKEOFF);
            case RACCOON -> holder(SoundEvents.BUNDLE_DROP_CONTENTS);
            case DEER -> holder(SoundEvents.HORSE_ANGRY);
            // Several species use sounds defined by their own kit classes instead of vanilla
            // SoundEvents.
            case SNAKE -> Snake.HISS;
            case SPIDER -> Spider.HISS;
            case MOTH -> Moth.WINGS;
            case SHARK -> Shark.BITE;
            case RED_PANDA -> RedPanda.CHIRP;
            case KOBOLD -> Kobold.YIP;
            case DRAGON -> Dragon.RUMBLE;
            case RAT -> holder(SoundEvents.RABBIT_HURT);
            case FROG -> holder(SoundEvents.FROG_AMBIENT);
        };
    }

    /** The species' softer call sound. */
    public static Holder<SoundEvent> call(Species sp) {
        return switch (sp) {
            // Mirrors voice with quieter sounds. Moth, red panda, kobold and dragon use the same
            // sound for both.
            case HELLCAT -> SoundEvents.CAT_SOUNDS.get(CatSoundVariants.SoundSet.CLASSIC).adultSounds().purrSound();
            case GOAT -> holder(SoundEvents.GOAT_AMBIENT);
            case ARCTIC_FOX -> holder(SoundEvents.FOX_AMBIENT);
            case BUNNY -> holder(SoundEvents.RABBIT_AMBIENT);
            case CONSTRUCT -> holder(SoundEvents.IRON_GOLEM_REPAIR);
            case AXOLOTL -> holder(SoundEvents.AXOLOTL_IDLE_AIR);
            case BAT -> holder(SoundEvents.BAT_AMBIENT);
            case RACCOON -> holder(SoundEvents.FOX_SNIFF);
            case DEER -> holder(SoundEvents.HORSE_BREATHE);
            case SNAKE -> Snake.RATTLE;
            case SPIDER -> Spider.SKITTER;
            case MOTH -> Moth.WINGS;
            case SHARK -> holder(SoundEvents.DOLPHIN_SWIM);
            case RED_PANDA -> RedPanda.CHIRP;
            case KOBOLD -> Kobold.YIP;
            case DRAGON -> Dragon.RUMBLE;
            case RAT -> holder(SoundEvents.BAT_AMBIENT);
            case FROG -> holder(SoundEvents.FROG_TONGUE);
        };
    }

    /**
     * Wraps a vanilla SoundEvent as a registry holder, so vanilla and kit sounds share the return
     * type.
     */
    private static Holder<SoundEvent> holder(SoundEvent sound) {
        return BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
    }

    /**
     * Plays the species voice with a per-species pitch multiplier.
     */
    static void voice(ServerLevel level, double x, double y, double z, Species sp, float volume, float pitch) {
        // Some species' voices are pitch-shifted.
        Holder<SoundEvent> sound = voice(sp);
        // At the burst's base pitch of 1.0, a rat plays at 1.5, a bunny at 0.6, a construct at 1.4
        // and a deer at 0.55; every other species keeps the pitch passed in.
        float raised = sp == Species.RAT ? pitch * 1.5f
                : sp == Species.BUNNY ? pitch * 0.6f
                : sp == Species.CONSTRUCT ? pitch * 1.4f
                : sp == Species.DEER ? pitch * 0.55f
                : pitch;
        level.playSound(null, x, y, z, sound, SoundSource.PLAYERS, volume, raised);
    }

    /**
     * Drops the alpha byte, e.g. 0xFFFFB319 becomes 0xFFB319, so the color can be used for text.
     */
    private static int rgb(int argb) {
        return argb & 0xFFFFFF;
    }

    /** UUIDs of the players with a rite under way. */
    static List<UUID> underWay() {
        // Returns an unmodifiable snapshot, so later changes to RITES do not show in the result.
        return List.copyOf(RITES.keySet());
    }

    /**
     * Only static members; no instances are made.
     */
    private WakingCeremony() {
    }
}
