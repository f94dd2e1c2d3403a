/*
 * Kobold species kit: a snare skill, a damage bonus for direct blows with allies nearby, and
 * status conditions reported through a provider. registerMod must attach the deferred registers to
 * the mod bus before any holder here is resolved. registerGame then hooks incoming damage and adds
 * a provider that, each time it is polled, reports DRAGONS_KIN and Bat's dazzled condition for
 * Kobold players while their checks pass. The skill ray-casts along the player's view, and snare
 * applies SNARED, halts the target and draws a lead-particle line. onForget ends both
 * provider-reported conditions.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;

import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Kobold kit: a lead-line snare as the skill, a damage bonus for fighting
 * beside allies, and a boon while a dragon stands near.
 */
public final class Kobold implements SpeciesKit {

    /**
     * Sole instance; the constructor is private.
     */
    public static final Kobold KIT = new Kobold();

    /**
     * Both registers only take effect once registerMod hands them to the mod bus; calling get() on
     * SNARED, DRAGONS_KIN or YIP before that would fail.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melnevex_adventure");

    /**
     * Played by snare at the caster's position.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> YIP =
            SOUNDS.register("species.kobold.yip",
                    () -> SoundEvent.createVariableRangeEvent(KinB.id("species.kobold.yip")));

    /** Held by the Kobold's lead line: no walking, no jumping. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SNARED =
            KINDS.register("snared", () -> ConditionKind.builder(Polarity.BANE, Family.AFFLICTION)
                    .accent(0xFFB08A3E)
                    .item(KinA.mc("lead"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "rooted",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (state, index) -> -0.9)
                    // A root you can jump out of is not a root: zero the lift as well.
                    .modifier(Attributes.JUMP_STRENGTH, "rooted",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (state, index) -> -1.0)
                    .cure(Component.translatable("condition.melnevex_adventure.snared.cure"))
                    .build());

    /** A dragon stands near - the Kobold's patron. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DRAGONS_KIN =
            KINDS.register("dragons_kin", () -> ConditionKind.builder(Polarity.BOON, Family.BOND)
                    .accent(0xFFD4402A)
                    .item(KinA.mc("gold_nugget"))
                    .modifier(Attributes.ATTACK_DAMAGE, "kin",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (state, index) -> KoboldMath.KIN_DAMAGE)
                    .modifier(Attributes.MOVEMENT_SPEED, "kin",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (state, index) -> KoboldMath.KIN_SPEED)
                    .build());

    @Override
    public void registerMod(IEventBus modBus) {
        // The kinds and sounds registers are attached here, and the game tests are installed on
        // the same bus.
        KINDS.register(modBus);
        SOUNDS.register(modBus);
        KoboldGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        // Every incoming-damage event reaches onIncomingDamage, which itself filters down to
        // direct hits by Kobold players.
        NeoForge.EVENT_BUS.addListener(Kobold::onIncomingDamage);

        // collect is called per player; conditions listed here are reported only while their
        // checks pass, and onForget ends them explicitly when the species is dropped.
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return KinA.id("kobold");
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                // Non-Kobolds get neither condition, even near a dragon or in daylight.
                if (!SpeciesData.is(player, Species.KOBOLD)) {
                    return;
                }
                // Dazzling is decided by Bat; here it only gains a daylight environment origin.
                if (Bat.dazzling(player)) {
                    out.put(Bat.DAZZLED.getId(), 1, -1.0f,
                            Component.translatable("condition.melnevex_adventure.dazzled.until"),
                            Origin.environment(KinB.id("daylight"),
                                    Component.translatable("condition.melnevex_adventure.dazzled.reading"),
                                    player));
                }
                // nearDragon scans every player in the level, so this costs one pass over the
                // player list per collect.
                if (nearDragon(player)) {
                    out.put(DRAGONS_KIN.getId(), 1, -1.0f,
                            Component.translatable("condition.melnevex_adventure.dragons_kin.until"),
                            KinA.origin(DRAGONS_KIN.getId(), Species.KOBOLD, "nature", player));
                }
            }
        });
    }

    /** Snare what is looked at: 12 blocks down the eye ray, 4 seconds of lead. */
    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        // Only the press phase acts; any other phase reports false without effect.
        if (phase != Phase.PRESS) {
            return false;
        }
        // The filter skips the caster, dead entities, armor stands and anything Allegiance
        // forbids, so the ray can pass over those to a valid target within 12 blocks.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(player,
                entity -> entity instanceof LivingEntity l && l != player && l.isAlive()
                        && !(l instanceof ArmorStand)
                        && Allegiance.mayTarget(player, l),
                KoboldMath.SNARE_RANGE);
        if (!(hit instanceof EntityHitResult found)
                || !(found.getEntity() instanceof LivingEntity target)) {
            // SNARE_RANGE is cast to int for the message, so 12.0 shows as 12.
            player.sendOverlayMessage(KinB.say("kobold.snare.none", (int) KoboldMath.SNARE_RANGE));
            return false;
        }
        snare(player, target);
        return true;
    }

    /**
     * Package-private so the game tests can snare a chosen mob directly, without aiming the ray.
     */
    static void snare(ServerPlayer player, LivingEntity target) {
        ServerLevel level = player.level();

        // Level 1 for SNARE_TICKS, 80 ticks, which is 4 seconds at 20 ticks a second.
        Conditions.apply(target, SNARED.get(), 1, KoboldMath.SNARE_TICKS,
                KinA.origin(SNARED.getId(), Species.KOBOLD, "skill", player));
        // Stop the target's momentum; the snare holds it from here.
        target.setDeltaMovement(Vec3.ZERO);

        Vec3 from = player.getEyePosition();
        // Aims at 30% of the target's height; a mob 2.0 tall is hit 0.6 above its feet.
        Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.3, 0.0);
        // i runs 0 to 8 inclusive, so 9 particles are placed, with both the eye and the target
        // point included.
        for (int i = 0; i <= 8; i++) {
            Vec3 p = from.lerp(to, i / 8.0);
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, Items.LEAD),
                    p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
        }
        // A null player sends the sound to everyone nearby, the caster too.
        level.playSound(null, player.blockPosition(), YIP.get(),
                SoundSource.PLAYERS, 1.0f, 1.1f);
    }

    @Override
    public void onForget(ServerPlayer player) {
        // SNARED is not ended here: it sits on targets, not on the Kobold.
        Conditions.end(player, DRAGONS_KIN.getId(), EndReason.REMOVED);
        Conditions.end(player, Bat.DAZZLED.getId(), EndReason.REMOVED);
    }

    /** Fighting among friends: more allies by the target, harder direct blows. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Both source and direct entity must be the player, so hits through a projectile, whose
        // direct entity is the projectile, get no bonus.
        if (!(source.getEntity() instanceof ServerPlayer player)
                || source.getDirectEntity() != player
                || !SpeciesData.is(player, Species.KOBOLD)) {
            return;
        }
        // Worked numbers: 2 allies give 0.2, so the amount becomes ×1.2; 5 allies cap at 0.3,
        // giving ×1.3; 0 allies give 0 and the amount is untouched.
        double bonus = KoboldMath.pack(allies(player, event.getEntity()));
        if (bonus > 0.0) {
            event.setAmount((float) (event.getAmount() * (1.0 + bonus)));
        }
    }

    /** Allied players and the Kobold's own tamed beasts near the target. */
    static int allies(ServerPlayer player, LivingEntity target) {
        // The inflated box is a cube around the target's bounds; the squared-distance check trims
        // it to 8 blocks from the target itself. Counted are allied players and ownable entities
        // whose owner UUID is this player's; a missing owner reference compares as null and never
        // matches.
        return target.level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(KoboldMath.PACK_RANGE),
                e -> e != player
                        && e != target
                        && e.isAlive()
                        && e.distanceToSqr(target) <= KoboldMath.PACK_RANGE * KoboldMath.PACK_RANGE
                        && ((e instanceof Player && Allegiance.allied(player, e))
                        || (e instanceof OwnableEntity own
                        && player.getUUID().equals(
                        own.getOwnerReference() == null ? null
                                : own.getOwnerReference().getUUID()))))
                .size();
    }

    static boolean nearDragon(ServerPlayer player) {
        // Squared range, 16 × 16 = 256, compared against squared distances to skip a square root.
        double range = KoboldMath.DRAGON_RANGE * KoboldMath.DRAGON_RANGE;
        // Only players in the Kobold's own level are checked, and the first one that looks like a
        // dragon within range ends the search.
        for (Player other : player.level().players()) {
            if (other != player && KinB.looks(other, Species.DRAGON)
                    && other.distanceToSqr(player) <= range) {
                return true;
            }
        }
        return false;
    }

    private Kobold() {
    }
}
