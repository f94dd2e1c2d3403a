/*
 * Implements the Arctic Fox species kit: condition kinds, event hooks, a skill, and static queries
 * that mixins call. Per-player server state lives in a weak map keyed by player, holding the last
 * snow contact, the whiteout end tick and a cached heat flag. Each tick a fox updates her crit
 * modifier, refreshes the heat flag once a second, and while the whiteout lasts spreads frost and
 * drops distant hunters. A condition provider grants Snowrunner from snow contact plus a grace
 * window. registerMod must run before the holders can be resolved, and registerGame wires up the
 * game-bus listeners and the provider.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.rpg.AdventureAttributes;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.environment.Environment;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Arctic Fox kit. Snow underfoot or falling on her grants Snowrunner (extra speed, free
 * sprinting); facing north-east gives her a crit bonus; heat doubles her exhaustion; freezing damage
 * never hurts her. The skill calls a whiteout that builds frost on nearby foes and makes hunters
 * further than a few blocks away lose her trail.
 */
public final class ArcticFox implements SpeciesKit {

    public static final ArcticFox KIT = new ArcticFox();

    /** Client effect id for the whiteout. */
    public static final String WHITEOUT_FX = "arctic_fox_whiteout";

    /**
     * The whiteout lasts 160 ticks, which is 8 seconds at the standard 20 ticks per second. The
     * skill uses this for the state, the condition and the client effect alike.
     */
    public static final int WHITEOUT_TICKS = 160;
    public static final double WHITEOUT_RADIUS = 6.0;

    /**
     * Hunters further than LOSE_BEYOND blocks lose her during the whiteout. HUNT_RANGE is the
     * search range passed to loseHunters along with it.
     */
    static final double LOSE_BEYOND = 4.0;
    static final double HUNT_RANGE = 48.0;

    /**
     * Added as a flat value to the crit chance attribute while she faces north-east.
     */
    static final double CRIT_BONUS = 0.15;

    /** Temperature at which her exhaustion doubles, in °C. */
    static final double HOT_C = 30.0;

    /** Frost added per tick to foes inside the whiteout. */
    static final int FROST_PER_TICK = 6;

    /** Ticks Snowrunner holds after her last contact with snow. */
    static final int SNOW_GRACE = 30;

    /**
     * This is the accent value passed to both condition kinds.
     */
    static final int ACCENT = 0xFFBFE3F2;

    /**
     * The modifier id lets pounce detect, add and remove its own crit modifier without touching
     * other modifiers.
     */
    private static final Identifier POUNCE_CRIT = KinA.id("arctic_fox_pounce");

    private static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /**
     * Snowrunner adds 0.2 of the base movement speed, so a base of 0.1 becomes 0.12.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> SNOWRUNNER = KINDS.register("snowrunner", () ->
            ConditionKind.builder(Polarity.BOON, Family.ENVIRONMENT)
                    .accent(ACCENT)
                    .item(KinA.mc("snowball"))
                    .modifier(Attributes.MOVEMENT_SPEED, "speed", AttributeModifier.Operation.ADD_MULTIPLIED_BASE, (s, a) -> 0.2)
                    .build());

    /**
     * Whiteout has no attribute modifiers. It marks the active skill as a condition, while the
     * actual effects come from the tick and target hooks.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WHITEOUT = KINDS.register("whiteout", () ->
            ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .accent(ACCENT)
                    .item(KinA.mc("powder_snow_bucket"))
                    .build());

    /** Per-fox server state. */
    private static final class Fox {
        /** Last tick snow was touched or fell on her; starts far enough back that the grace check cannot overflow. */
        long lastSnow = Long.MIN_VALUE / 2;
        /**
         * Zero by default, so a fresh fox is never inside a whiteout, because game time is never
         * below zero.
         */
        long whiteoutUntil;
        /** Cached "too warm" flag, recomputed once a second. */
        boolean hot;
    }

    /**
     * Entries go away once a player object is no longer referenced. onForget also removes the
     * entry explicitly.
     */
    private static final Map<ServerPlayer, Fox> FOXES = new WeakHashMap<>();

    private ArcticFox() {
    }

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(ArcticFox::onTick);
        NeoForge.EVENT_BUS.addListener(ArcticFox::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(ArcticFox::onChangeTarget);
        Conditions.registerProvider(new Provider());
    }

    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        // Only the press phase fires the skill. Every other phase reports false.
        if (phase != Phase.PRESS) {
            return false;
        }
        ServerLevel level = player.level();
        long until = level.getGameTime() + WHITEOUT_TICKS;
        // The same end tick goes to the per-fox state, the species data and the client effect, so
        // all three agree on when the whiteout stops.
        fox(player).whiteoutUntil = until;
        Conditions.apply(player, WHITEOUT.get(), 1, WHITEOUT_TICKS,
                KinA.origin(WHITEOUT.getId(), Species.ARCTIC_FOX, "skill", player));
        SpeciesData.update(player, s -> s.withData(tag -> tag.putLong("skill_active_until", until)));

        // Hunters further than LOSE_BEYOND lose her trail at once.
        KinA.loseHunters(player, LOSE_BEYOND, HUNT_RANGE);

        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.POWDER_SNOW_BREAK,
                SoundSource.PLAYERS, 1.0F, 0.7F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FOX_SCREECH,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        for (ServerPlayer viewer : level.players()) {
            // The effect is sent to every player within 64 blocks, her included, compared as
            // squared distance, 4096.
            if (viewer.distanceToSqr(player) <= 64.0 * 64.0) {
                KitMessages.fx(viewer, WHITEOUT_FX, player.getId(), List.of(until));
            }
        }
        return true;
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Clears everything the kit adds: both conditions, the crit modifier, the saved skill end
        // tick and the in-memory state.
        Conditions.end(player, SNOWRUNNER.getId(), EndReason.REMOVED);
        Conditions.end(player, WHITEOUT.getId(), EndReason.REMOVED);
        AttributeInstance crit = player.getAttribute(AdventureAttributes.CRIT_CHANCE);
        if (crit != null) {
            crit.removeModifier(POUNCE_CRIT);
        }
        SpeciesData.update(player, s -> s.withData(tag -> tag.remove("skill_active_until")));
        FOXES.remove(player);
    }

    // ------------------------------------------------------------------
    // Mixin-facing statics
    // ------------------------------------------------------------------

    /** Mixin: whether this entity walks on powder snow; true for players that look like an Arctic Fox. */
    public static boolean walksOnPowderSnow(Entity entity) {
        // This is based on the player's look rather than the species, so anyone who looks like an
        // Arctic Fox walks on powder snow. A player with no look data gets false.
        return entity instanceof Player player
                && player.getExistingData(SpeciesData.LOOK)
                .map(look -> look.speciesOrNull() == Species.ARCTIC_FOX)
                .orElse(false);
    }

    /** Mixin: whether her sprinting is free; true while Snowrunner is active. */
    public static boolean sprintFree(ServerPlayer player) {
        return SpeciesData.is(player, Species.ARCTIC_FOX) && Conditions.has(player, SNOWRUNNER.getId());
    }

    /** Mixin: exhaustion multiplier, doubled while she is too warm. */
    public static float exhaustionFactor(Player player) {
        if (player instanceof ServerPlayer sp) {
            Fox fox = FOXES.get(sp);
            // This reads the cached flag without creating state, so a player with no entry, or any
            // client-side player, gets the normal factor.
            return fox != null && fox.hot && SpeciesData.is(sp, Species.ARCTIC_FOX) ? 2.0F : 1.0F;
        }
        return 1.0F;
    }

    private static Fox fox(ServerPlayer player) {
        return FOXES.computeIfAbsent(player, p -> new Fox());
    }

    // ------------------------------------------------------------------
    // Ticking and hooks
    // ------------------------------------------------------------------

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.ARCTIC_FOX)) {
            return;
        }
        Fox fox = fox(player);
        long now = player.level().getGameTime();

        pounce(player);

        // Heat is checked once a second, staggered per player.
        if ((now + player.getId()) % 20 == 0) {
            // The temperature is sampled at the block above her feet.
            fox.hot = Environment.read(player.level(), player.blockPosition().above()).temperatureC() >= HOT_C;
        }

        if (now < fox.whiteoutUntil && player.isAlive()) {
            whirl(player);
            // The trail loss is repeated every 10 ticks for as long as the whiteout lasts, not
            // only at the moment the skill is pressed.
            if (now % 10 == 0) {
                KinA.loseHunters(player, LOSE_BEYOND, HUNT_RANGE);
            }
        }
    }

    /** Crit bonus while she faces north-east. */
    private static void pounce(ServerPlayer player) {
        AttributeInstance crit = player.getAttribute(AdventureAttributes.CRIT_CHANCE);
        if (crit == null) {
            return;
        }
        boolean facing = KinAMath.facingNorthEast(player.getYRot());
        // The attribute is changed only when the facing state differs from the modifier's
        // presence, so nothing is re-added each tick.
        if (facing == crit.hasModifier(POUNCE_CRIT)) {
            return;
        }
        if (facing) {
            // A transient modifier is not saved with the player, so it is rebuilt from her facing
            // after loading.
            crit.addOrUpdateTransientModifier(new AttributeModifier(POUNCE_CRIT, CRIT_BONUS, AttributeModifier.Operation.ADD_VALUE));
        } else {
            crit.removeModifier(POUNCE_CRIT);
        }
    }

    /** Inside the whiteout: foes within the radius build up frost. */
    private static void whirl(ServerPlayer player) {
        ServerLevel level = player.level();
        // The box query is a coarse pass. The predicate trims it to a sphere of WHITEOUT_RADIUS
        // and keeps only foes that can freeze.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(WHITEOUT_RADIUS),
                e -> e.distanceToSqr(player) <= WHITEOUT_RADIUS * WHITEOUT_RADIUS
                        && e.canFreeze() && KinA.foe(player, e))) {
            // Frost may exceed the freezing threshold by 40 ticks. With a threshold of 140 the cap
            // is 180, which a foe starting at zero reaches after 30 ticks of 6 frost each.
            int cap = e.getTicksRequiredToFreeze() + 40;
            e.setTicksFrozen(Math.min(cap, e.getTicksFrozen() + FROST_PER_TICK));
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Freezing damage never hurts her.
        if (event.getEntity() instanceof ServerPlayer player && event.getSource().is(DamageTypeTags.IS_FREEZING)
                && SpeciesData.is(player, Species.ARCTIC_FOX)) {
            // Cancelling the event stops freezing damage from being applied at all.
            event.setCanceled(true);
        }
    }

    private static void onChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.ARCTIC_FOX)) {
            return;
        }
        Fox fox = FOXES.get(player);
        // A fox with no state entry has never started a whiteout, so the targeting is left alone.
        if (fox == null || player.level().getGameTime() >= fox.whiteoutUntil) {
            return;
        }
        // Mobs within LOSE_BEYOND blocks may still target her. Only those further away are
        // refused.
        if (event.getEntity().distanceTo(player) > LOSE_BEYOND) {
            KinA.refuse(event, player);
        }
    }

    // ------------------------------------------------------------------
    // Contact tests
    // ------------------------------------------------------------------

    /** True if she is standing on (or in) snow or ice. */
    static boolean snowUnder(ServerPlayer player) {
        Level level = player.level();
        BlockPos feet = player.blockPosition();
        // Three blocks are checked: the feet block, which holds snow layers; the block below; and
        // the block she stands on, which can differ from the one below when she stands near an
        // edge.
        return snowOrIce(level.getBlockState(feet)) || snowOrIce(level.getBlockState(feet.below()))
                || snowOrIce(level.getBlockState(player.getOnPos()));
    }

    /** True if snow is actually falling where she is. */
    static boolean snowing(ServerPlayer player) {
        // Precipitation is sampled at eye height rather than at her feet.
        return player.level().precipitationAt(
                BlockPos.containing(player.getX(), player.getEyeY(), player.getZ()))
                == Biome.Precipitation.SNOW;
    }

    private static boolean snowOrIce(BlockState state) {
        return state.is(BlockTags.SNOW) || state.is(BlockTags.ICE);
    }

    // ------------------------------------------------------------------
    // Conditions — snowrunner.
    // ------------------------------------------------------------------

    /** Grants Snowrunner while she touches snow or snow falls on her, and for {@link #SNOW_GRACE} ticks after. */
    private static final class Provider implements ConditionProvider {
        private static final Identifier ID = KinA.id("arctic_fox");

        public Identifier id() {
            return ID;
        }

        /**
         * The provider reports a period of 10, so it is collected less often than the per-tick
         * hooks run.
         */
        public int period() {
            return 10;
        }

        public void collect(ServerPlayer player, Sink out) {
            if (!SpeciesData.is(player, Species.ARCTIC_FOX) || !player.isAlive()) {
                return;
            }
            Fox fox = ArcticFox.fox(player);
            long now = player.level().getGameTime();
            // lastSnow moves only when a collect sees snow, so the grace window counts from the
            // last collect that found contact.
            if (ArcticFox.snowUnder(player) || ArcticFox.snowing(player)) {
                fox.lastSnow = now;
            }
            // With snow last seen at tick 100, a collect at tick 130 still grants Snowrunner,
            // since the gap of 30 is not above SNOW_GRACE. A collect at tick 140 does not grant
            // it.
            if (now - fox.lastSnow > SNOW_GRACE) {
                return;
            }
            out.put(SNOWRUNNER.getId(), 1, -1.0F,
                    Component.translatable("condition.melnevex_adventure.snowrunner.until"),
                    KinA.origin(SNOWRUNNER.getId(), Species.ARCTIC_FOX, "passive", player));
        }
    }
}
