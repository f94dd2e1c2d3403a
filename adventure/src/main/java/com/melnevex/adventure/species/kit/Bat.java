package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Bats spread their wings: Wing Spread grants gliding flight for a while,
 * and during a glide a few flaps can be spent. In the dark
 * ({@link #dark}) they get night vision.
 *
 * <p><b>The bane is dazzle.</b> Under a full sun ({@link KinB#fullSun})
 * a bat is slowed and weakened.
 */
public final class Bat implements SpeciesKit {
    public static final Bat KIT = new Bat();

    /** Species data: game time the wings fold. */
    public static final String WINGS_UNTIL = "bat_wings_until";
    /** Species data: whether this opening has glided yet. */
    public static final String GLIDED = "bat_glided";
    /** Species data: flaps spent this opening. */
    public static final String FLAPS = "bat_flaps";

    /** Wing Spread lasts this long. */
    public static final int WINGS_TICKS = 200;
    /** Flaps allowed per opening. */
    public static final int FLAPS_MAX = 3;

    /** At or below this raw brightness the bat counts as in the dark. */
    public static final int DARK = 4;

    /**
     * Not read by the methods in this class.
     */
    public static final int ECHO_REACH = 20;

    /** The Flap action id. */
    public static final String FLAP_ACTION = "bat_flap";

    /**
     * Fixed modifier id, so toggling on adds one gliding modifier and toggling off removes that
     * same one.
     */
    static final Identifier WINGS = KinB.id("bat_wings");

    /** Night vision length, refreshed every second in the dark. */
    private static final int NIGHT_EYES_TICKS = 240;

    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** "Dazzled": reported while outside under a full sun. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DAZZLED =
            KINDS.register("dazzled", () -> ConditionKind
                    .builder(Polarity.BANE, Family.ENVIRONMENT)
                    .accent(0xFFFFD970)
                    .item(Identifier.withDefaultNamespace("sunflower"))
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.10)
                    .modifier(Attributes.ATTACK_DAMAGE, "weak",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, v) -> -0.15)
                    .cure(Component.translatable("condition.melnevex_adventure.dazzled.cure"))
                    .build());

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return DAZZLED.getId();
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                if (!SpeciesData.is(player, Species.BAT) || !dazzling(player)) {
                    return;
                }
                out.put(DAZZLED.getId(), 1, -1.0F,
                        Component.translatable("condition.melnevex_adventure.dazzled.until"),
                        Origin.environment(KinB.id("daylight"),
                                Component.translatable("condition.melnevex_adventure.dazzled.reading"), player));
            }
        });
        KitMessages.onAction(FLAP_ACTION, Bat::flapped);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Bat::tick);
    }

    // --- the verb ----------------------------------------------------------

    /** Open the wings, or fold them early if already open. */
    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        if (phase != SpeciesKit.Phase.PRESS) {
            return false;
        }

        // A press while open folds the wings; returning false keeps the caller from treating this
        // as a fresh use.
        if (wingsOpen(player)) {
            // Folding early still starts the cooldown.
            fold(player, true);
            return false;
        }
        long until = player.level().getGameTime() + WINGS_TICKS;
        KinB.edit(player, tag -> {
            tag.putLong(WINGS_UNTIL, until);
            tag.putLong("skill_active_until", until);
            // Each opening starts with no glide and no flaps spent.
            tag.remove(GLIDED);
            tag.remove(FLAPS);
        });
        wings(player, true);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.BAT_TAKEOFF, SoundSource.PLAYERS, 0.7F, 0.9F);
        player.sendOverlayMessage(KinB.say("bat.wings", 3));
        // Returns false even on success; the cooldown starts only when fold runs with cooldown
        // set.
        return false;
    }

    @Override
    public void onForget(ServerPlayer player) {
        fold(player, false);
        Conditions.end(player, DAZZLED.getId(), EndReason.REMOVED);
    }

    public static boolean wingsOpen(Player player) {
        return SpeciesData.is(player, Species.BAT)
                && KinB.getLong(player, WINGS_UNTIL, 0L) > player.level().getGameTime();
    }

    private static void wings(ServerPlayer player, boolean open) {
        // The ADD_VALUE of 1.0 on GLIDING_FLIGHT is on while open and removed when folded.
        KinB.toggle(player, NeoForgeMod.GLIDING_FLIGHT, WINGS, 1.0, AttributeModifier.Operation.ADD_VALUE, open);
    }

    /** Fold the wings and clear the opening; with {@code cooldown}, the
     *  skill cooldown starts if the wings were open. */
    static void fold(ServerPlayer player, boolean cooldown) {
        wings(player, false);
        // Read before clearing, so the cooldown starts only if there was an opening; forgetting
        // the kit folds without a cooldown.
        boolean wasOpen = KinB.getLong(player, WINGS_UNTIL, 0L) > 0L;
        KinB.clear(player, WINGS_UNTIL, GLIDED, FLAPS, "skill_active_until");
        if (cooldown && wasOpen) {
            SpeciesSkills.startCooldown(player);
        }
    }

    // --- things that are just true -----------------------------------------

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.BAT)) {
            return;
        }

        long until = KinB.getLong(player, WINGS_UNTIL, 0L);
        if (until > 0) {
            // Re-assert the gliding modifier while the wings are open.
            wings(player, true);
            // Landing after a glide ends the opening.
            boolean glided = SpeciesData.state(player).data().getBooleanOr(GLIDED, false);
            // Landing counts only after a glide has begun, so standing on the ground right after
            // opening does not fold the wings at once.
            boolean landed = glided && !player.isFallFlying()
                    && (player.onGround() || player.isInLiquid());
            if (player.level().getGameTime() >= until || landed || !player.isAlive()) {
                fold(player, true);
            } else if (player.isFallFlying() && !glided) {
                KinB.edit(player, tag -> tag.putBoolean(GLIDED, true));
            }
        }

        if (player.tickCount % 20 == 0 && dark(player)) {
            // With 240 ticks refreshed every 20, the effect never runs low in the dark; the flags
            // make it ambient without particles, showing an icon.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, NIGHT_EYES_TICKS, 0, true, false, true));
        }
    }

    private static void flapped(ServerPlayer player, int data) {
        // Flaps count only while gliding in an open opening; other action messages are ignored.
        if (!wingsOpen(player) || !player.isFallFlying()) {
            return;
        }
        int flaps = SpeciesData.state(player).getInt(FLAPS, 0);
        // At most FLAPS_MAX, 3, flaps per opening; the count resets only when the wings are opened
        // again.
        if (flaps >= FLAPS_MAX) {
            // Out of flaps for this opening.
            return;
        }
        KinB.edit(player, tag -> tag.putInt(FLAPS, flaps + 1));
        ServerLevel level = player.level();
        level.playSound(null, player.blockPosition(),
                SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 0.8F, 1.5F);
        level.sendParticles(ParticleTypes.SMALL_GUST,
                player.getX(), player.getY(0.5), player.getZ(), 3, 0.4, 0.1, 0.4, 0);
    }

    /** Whether the raw brightness at the eyes is at or below {@link #DARK}. */
    public static boolean dark(Player player) {
        // Raw brightness at the block holding the eyes, using the brighter of sky and block light;
        // DARK of 4 or less counts as dark.
        return player.level().getMaxLocalRawBrightness(
                BlockPos.containing(player.getEyePosition())) <= DARK;
    }

    /** Out under a full sun. Shared by the condition's provider. */
    public static boolean dazzling(ServerPlayer player) {
        return KinB.fullSun(player);
    }

    private Bat() {}
}
