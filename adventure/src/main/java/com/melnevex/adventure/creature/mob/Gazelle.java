package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.CreatureAction;
import com.melnevex.adventure.creature.CreatureSounds;
import com.melnevex.adventure.creature.CreatureWorld;
import com.melnevex.adventure.creature.PassiveCreature;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The gazelle: a skittish grazer. It eats the short grass it stands in if griefing allows, and threats alarm it and
 * nearby kin; alarmed adults flee, stotting now and then as they run, while juveniles freeze.
 */
public class Gazelle extends PassiveCreature {
    private long alarmedUntil;
    private @Nullable Vec3 threat;
    private int snortCooldown;

    public Gazelle(EntityType<? extends Gazelle> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return passiveAttributes(12.0, 0.3);
    }

    @Override
    protected void addGoals() {
        goalSelector.addGoal(1, new WatchfulGoal());
        goalSelector.addGoal(5, new GrazeGoal());
    }

    @Override
    public Set<CreatureAction> actions() {
        return EnumSet.of(CreatureAction.GRAZE, CreatureAction.REST);
    }

    public boolean isAlarmed() {
        return alarmedUntil > level().getGameTime();
    }

    /** Alarm: remember {@code threat} to flee from and, with {@code spread}, alarm nearby gazelles too. */
    void alarm(Vec3 threat, boolean spread) {
        boolean wasCalm = !isAlarmed();
        // Alarm lasts 100 game ticks from the latest call, so repeated threats keep extending it.
        alarmedUntil = level().getGameTime() + 100L;
        this.threat = threat;
        // Only adults snort, only on going from calm to alarmed, and at most once per 60 ticks.
        if (wasCalm && snortCooldown == 0 && !isBaby()) {
            makeSound(CreatureSounds.named("gazelle.snort"));
            snortCooldown = 60;
        }
        // Spreading is one level deep: kin are alarmed with spread false, which stops alarms from
        // bouncing between gazelles forever.
        if (spread) {
            // Kin are searched in a box reaching 16 blocks sideways and 6 vertically around this
            // gazelle's block.
            for (Gazelle kin : level().getEntitiesOfClass(Gazelle.class,
                    new AABB(blockPosition()).inflate(16.0, 6.0, 16.0))) {
                if (kin != this) {
                    kin.alarm(threat, false);
                }
            }
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (snortCooldown > 0) snortCooldown--;
    }

    /** Players who are sneaking *and* holding food are friends, not predators. */
    private boolean scary(LivingEntity entity) {
        // Both sneaking and food in either hand are required; either one alone still lets the
        // player count as a threat.
        if (entity instanceof Player player
                && player.isShiftKeyDown()
                && (isFood(player.getMainHandItem()) || isFood(player.getOffhandItem()))) {
            return false;
        }
        return CreatureWorld.threatens(this, entity);
    }

    /**
     * Panic and the stot. Threats within twenty blocks alarm the gazelle and its herd; while alarmed, adults run away
     * from the threat and stot now and then, juveniles stay put. Scans are staggered by entity id so not every gazelle
     * looks around on the same tick.
     */
    private final class WatchfulGoal extends Goal {
        private int stotCooldown;

        WatchfulGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Calm gazelles scan one tick in five, offset by entity id; once alarmed, the goal
            // starts without scanning.
            return isAlarmed() || (tickCount + getId()) % 5 == 0 && lookAround();
        }

        /** Let the nearest scary thing act as this herd's predator and spread the word. */
        private boolean lookAround() {
            // Entity lookup happens only on the server; on the client a scan never raises an
            // alarm.
            if (!(level() instanceof ServerLevel server)) {
                return false;
            }
            LivingEntity predator = server.getNearestEntity(LivingEntity.class,
                    TargetingConditions.forNonCombat().range(20.0).selector((entity, lvl) -> scary(entity)),
                    Gazelle.this, getX(), getY(), getZ(),
                    getBoundingBox().inflate(20.0, 6.0, 20.0));
            if (predator == null) {
                return false;
            }
            alarm(predator.position(), true);
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return isAlarmed();
        }

        @Override
        public void start() {
            // Juveniles give up with grace; only adults make a run of it.
            if (isBaby()) {
                navigation.stop();
                act(CreatureAction.REST, 0);
            } else {
                flee();
            }
        }

        @Override
        public void stop() {
            if (action() == CreatureAction.REST) act(CreatureAction.NONE, 0);
            navigation.stop();
            threat = null;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // While fleeing, it rescans every tenth tick, so a threat still in range renews the
            // alarm and updates the flee point.
            if ((tickCount + getId()) % 10 == 0) lookAround();
            if (isBaby()) {
                navigation.stop();
                return;
            }
            // When a flee path finishes while still alarmed, a new point away from the threat is
            // chosen.
            if (navigation.isDone()) {
                flee();
            }
            if (stotCooldown > 0) stotCooldown--;
            // A stot is a 0.55 upward jump that keeps 120 % of horizontal speed, tried one tick in
            // five once the 10-tick cooldown runs out.
            if (onGround() && stotCooldown == 0 && random.nextInt(5) == 0) {
                Vec3 vel = getDeltaMovement();
                setDeltaMovement(vel.x * 1.2, 0.55, vel.z * 1.2);
                // The velocity set here has to be marked for sync to reach clients.
                needsSync = true;
                stotCooldown = 10;
            }
        }

        private void flee() {
            // With no remembered threat there is nothing to flee from, so the gazelle stays where
            // it is.
            if (threat == null) return;
            // Targets a spot up to 16 blocks away and 6 up or down; if none is found, the gazelle
            // stays put until the next tick.
            Vec3 away = DefaultRandomPos.getPosAway(Gazelle.this, 16, 6, threat);
            if (away != null) {
                navigation.moveTo(away.x, away.y, away.z, 1.9);
            }
        }

    }

    /**
     * Grazing: now and then, calm and on the ground over grass, a gazelle stops and works through its chew counter. The
     * short grass it stands in only breaks when mobGriefing allows.
     */
    private final class GrazeGoal extends Goal {
        private int ticks;

        GrazeGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Babies try to graze about once in 120 ticks and adults once in 300.
            if (isAlarmed() || !onGround() || random.nextInt(isBaby() ? 120 : 300) != 0) {
                return false;
            }
            BlockPos at = blockPosition();
            return level().getBlockState(at).is(Blocks.SHORT_GRASS)
                    || level().getBlockState(at.below()).is(Blocks.GRASS_BLOCK);
        }

        @Override
        public boolean canContinueToUse() {
            return ticks > 0 && !isAlarmed();
        }

        @Override
        public void start() {
            // Grazing lasts 40 to 99 ticks.
            ticks = 40 + random.nextInt(60);
            navigation.stop();
            act(CreatureAction.GRAZE, 0);
        }

        @Override
        public void stop() {
            act(CreatureAction.NONE, 0);
        }

        @Override
        public void tick() {
            // Runs once, when the counter reaches zero; canContinueToUse then fails and the goal
            // stops.
            if (--ticks != 0) return;
            // Grass standing on a grass block with no short grass lets the gazelle graze but never
            // eat. Eating also needs the server and mobGriefing.
            if (level().getBlockState(blockPosition()).is(Blocks.SHORT_GRASS)
                    && level() instanceof ServerLevel server
                    && server.getGameRules().get(GameRules.MOB_GRIEFING)) {
                level().destroyBlock(blockPosition(), false);
                ate();
            }
        }
    }
}
