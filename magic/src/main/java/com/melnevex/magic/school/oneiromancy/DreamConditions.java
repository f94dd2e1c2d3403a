package com.melnevex.magic.school.oneiromancy;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Oneiromancy's conditions: dreaming, lucid, nightmare, warded,
 * lulled and drowsy, plus the listeners that wake a lulled body
 * when it is hit and keep phantoms from spawning on the warded.
 */
public final class DreamConditions {
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    // Accents for the kinds that don't wear the school's own colour.
    public static final int LUCID_ACCENT = 0xFFE6DAFF;
    /**
     * Colours are ARGB with full alpha in the top byte.
     */
    public static final int NIGHTMARE_ACCENT = 0xFF7B5EA7;
    public static final int WARD_ACCENT = 0xFFF4E3B0;

    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /** Nightmare is resisted through MIND at this value. */
    public static final double NIGHTMARE_BLOCKED_AT = 60.0;

    /** Lulled is resisted through MIND at this value. */
    public static final double LULL_BLOCKED_AT = 50.0;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    // --- dreaming ("dreaming") -------------------------------------------
    /** The sleeper in the dream: neutral, a new one replaces the old. */
    public static final DeferredHolder<ConditionKind, ConditionKind> DREAMING =
            KINDS.register("dreaming", () -> ConditionKind.builder(
                            Polarity.NEUTRAL, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(School.ONEIROMANCY.accent())
                    .item(id("dream_thread"))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("dreaming"))
                    .build());

    // --- lucid ("lucid"): the dream made workable -----------------------
    /** A boon; a new one replaces the old. */
    public static final DeferredHolder<ConditionKind, ConditionKind> LUCID =
            KINDS.register("lucid", () -> ConditionKind.builder(
                            Polarity.BOON, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(LUCID_ACCENT)
                    .item(mc("amethyst_shard"))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("lucid"))
                    .build());

    // --- nightmare ("nightmare") ----------------------------------------
    /** A bane resisted through {@code MIND} ({@link #NIGHTMARE_BLOCKED_AT});
     *  a new one replaces the old. */
    public static final DeferredHolder<ConditionKind, ConditionKind> NIGHTMARE =
            KINDS.register("nightmare", () -> ConditionKind.builder(
                            Polarity.BANE, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(NIGHTMARE_ACCENT)
                    .item(mc("phantom_membrane"))
                    .resist(ResistRule.of(ResistKind.MIND, NIGHTMARE_BLOCKED_AT))
                    .stacking(ConditionKind.Stacking.REPLACE)
                    .cure(cure("nightmare"))
                    .build());

    // --- warded ("warded"): the holder is not reachable by phantoms ----
    /**
     * A boon that keeps phantoms off: {@link #phantomsKeepOff} denies
     * phantom spawns for a warded player, and the ticker turns any
     * phantom already targeting the holder every 20 ticks. Reapplying
     * refreshes it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> WARDED =
            KINDS.register("warded", () -> ConditionKind.builder(
                            Polarity.BOON, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(WARD_ACCENT)
                    .item(mc("lantern"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("warded"))
                    .ticker(20, DreamConditions::turnPhantoms)
                    .build());

    /** How far around the holder the ward turns phantoms, in blocks. */
    public static final double WARD_REACH = 48.0;

    /** Any phantom within the ward's reach that targets the holder
     *  drops its target. */
    private static void turnPhantoms(ServerLevel level, LivingEntity holder,
                                     Condition self) {
        // The box is the holder's block grown 48 blocks each way, a cube rather than a sphere, so
        // corner phantoms up to about 83 blocks off are also reached.
        for (Phantom phantom : level.getEntitiesOfClass(Phantom.class,
                new AABB(holder.blockPosition()).inflate(WARD_REACH))) {
            // Phantoms targeting anyone else keep their target.
            if (phantom.getTarget() == holder) {
                phantom.setTarget(null);
            }
        }
    }

    // --- lulled ("lulled"): put to sleep ---------------------------------
    /**
     * A bane resisted through MIND ({@link #LULL_BLOCKED_AT}); reapplying
     * refreshes it. It stops movement, keeps the holder asleep every
     * 5 ticks, and lets it stand up when it ends. A hit ends it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> LULLED =
            KINDS.register("lulled", () -> ConditionKind.builder(
                            Polarity.BANE, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(School.ONEIROMANCY.accent())
                    .item(mc("white_wool"))
                    .resist(ResistRule.of(ResistKind.MIND, LULL_BLOCKED_AT))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED,
                            "asleep",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> -1.0) // can't walk while asleep
                    .cure(cure("lulled"))
                    .ticker(5, (level, holder, c) -> sleep(level, holder))
                    .onEnd((holder, c, reason) -> wake(holder))
                    .build());

    /** Keeps the holder lying down unless it rides something, stops a
     *  mob's navigation and clears its target, and now and then shows
     *  a note above its head. */
    private static void sleep(ServerLevel level, LivingEntity holder) {
        // Mounted holders keep their pose; forcing the sleeping pose on a rider would clash with
        // sitting.
        if (holder.getPose() != Pose.SLEEPING && !holder.isPassenger()) {
            holder.setPose(Pose.SLEEPING);
        }
        if (holder instanceof Mob mob) {
            // Navigation stop and target clear repeat every 5 ticks, since the mob's own AI may
            // pick both up again between ticks.
            mob.getNavigation().stop();
            if (mob.getTarget() != null) {
                mob.setTarget(null);
            }
        }
        // a faint tell that the sleep is on
        if (level.getGameTime() % 30 == 0L) {
            level.sendParticles(ParticleTypes.NOTE,
                    holder.getX(), holder.getY() + holder.getBbHeight() + 0.5,
                    holder.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
        }
    }

    /** Stands the holder up again, unless it is really asleep in a bed. */
    private static void wake(LivingEntity holder) {
        // A holder in a real bed keeps its pose, so ending lulled doesn't pull a sleeping player
        // out of bed.
        if (holder.getPose() == Pose.SLEEPING && !holder.isSleeping()) {
            holder.setPose(Pose.STANDING);
        }
    }

    /** Drowsy is resisted through MIND at this value. */
    public static final double DROWSY_BLOCKED_AT = 50.0;

    // Magnitudes for the DROWSY modifiers, all ADD_MULTIPLIED_TOTAL.
    public static final double DROWSY_SLOW = -0.3;     // 30% slower
    /**
     * Mining at -0.7 leaves 30% of normal break speed.
     */
    public static final double DROWSY_MINING = -0.7;   // 70% slower mining
    public static final double DROWSY_SWING = -0.1;    // 10% slower swings

    // --- drowsy ("drowsy") ----------------------------------------------
    /**
     * Slower walking, mining and swinging, and no sprinting. A bane
     * resisted through MIND ({@link #DROWSY_BLOCKED_AT}); reapplying
     * refreshes it.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> DROWSY =
            KINDS.register("drowsy", () -> ConditionKind.builder(
                            Polarity.BANE, Family.DREAM)
                    .school(School.ONEIROMANCY.key())
                    .accent(School.ONEIROMANCY.accent())
                    .item(mc("white_bed"))
                    .resist(ResistRule.of(ResistKind.MIND, DROWSY_BLOCKED_AT))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "slow",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> DROWSY_SLOW)
                    .modifier(Attributes.BLOCK_BREAK_SPEED, "fatigue",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> DROWSY_MINING)
                    .modifier(Attributes.ATTACK_SPEED, "swing",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                            (stage, severity) -> DROWSY_SWING)
                    .cure(cure("drowsy"))
                    .ticker(1, (level, holder, c) -> Drowsy.noSprint(holder))
                    .build());

    private static void hitWakes(LivingIncomingDamageEvent event) {
        LivingEntity holder = event.getEntity();
        // Only the server ends conditions, and a cancelled hit wakes nobody.
        if (holder.level().isClientSide() || event.isCanceled()) return;
        // Any damage that gets through ends lulled at once, whatever its amount; a holder without
        // lulled is left alone.
        if (has(holder, LULLED)) Conditions.end(holder, LULLED.getId(), EndReason.REMOVED);
    }

    public static boolean has(LivingEntity holder, DeferredHolder<ConditionKind, ConditionKind> kind) {
        // Checks by registered id, so the holder must have been registered before this runs.
        return Conditions.has(holder, kind.getId());
    }

    // --- lifecycle glue -------------------------------------------------

    public static void register(IEventBus modBus) {
        KINDS.register(modBus);
        // Lowest priority, so hits cancelled by other listeners are seen
        // as cancelled and don't wake the sleeper.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                LivingIncomingDamageEvent.class, DreamConditions::hitWakes);
        // Default priority is enough here: denying only needs to happen before spawning proceeds.
        NeoForge.EVENT_BUS.addListener(DreamConditions::phantomsKeepOff);
    }

    private static void phantomsKeepOff(final PlayerSpawnPhantomsEvent event) {
        // The check runs per player event, so an unwarded player nearby still gets phantoms.
        if (has(event.getEntity(), WARDED)) {
            event.setResult(PlayerSpawnPhantomsEvent.Result.DENY);
        }
    }

    private DreamConditions() {}
}
