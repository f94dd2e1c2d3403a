package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A summoned fetcher: it picks up free, unthrown item drops near its caster, one stack at a
 *  time, and brings them back. A carried stack goes into the caster's inventory (or is dropped
 *  at the caster, else at the Tallymite) once the caster is within {@link #GIVE} blocks or
 *  after {@link #CARRY_MOST} ticks of carrying. On removal the stack is handed back the same
 *  way, except when the Tallymite is only unloaded and its caster is not present. */
public class Tallymite extends SummonedCreature {

    /** Radius around the caster in which drops are looked for. */
    public static final double REACH = 6.0;
    /** Inside this of a dropped item, it takes the item. */
    public static final double TAKE = 1.5;
    /** Inside this of the caster, it hands over the carried item. */
    public static final double GIVE = 2.5;
    /** Ticks after which a carried item is handed over regardless of the caster's distance. */
    public static final int CARRY_MOST = 200;
    /** How many of the nearest drops are considered. */
    private static final int LOOK_CLOSELY = 6;

    /** The item being hauled; {@link #carrying} is ticks carried, reset on each take. */
    private ItemStack carried = ItemStack.EMPTY;
    private int carrying;

    public Tallymite(EntityType<? extends Tallymite> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(8.0, 0.32, 0.0);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }

    public ItemStack carried() {
        return carried.copy();
    }

    @Override
    protected void addGoals() {
        // a pure fetcher: strip the inherited melee and targeting, then add the return and gather jobs.
        goalSelector.removeAllGoals(goal -> goal instanceof MeleeAttackGoal);
        targetSelector.removeAllGoals(goal -> true);
        goalSelector.addGoal(2, new ReturnGoal());
        goalSelector.addGoal(2, new GatherGoal());
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (level().isClientSide() || carried.isEmpty()) {
            return;
        }
        Entity caster = caster();
        // carrying rises only while something is carried; after 200 ticks the stack is handed over
        // even if the caster is far away.
        if (++carrying >= CARRY_MOST
                || caster != null && caster.level() == level() && distanceToSqr(caster) <= GIVE * GIVE) {
            give();
        }
    }

    /** Nearest free drop without a thrower among the {@link #LOOK_CLOSELY} closest ones within
     *  {@link #REACH} of the caster. Null when none, or when the caster is missing or in another
     *  level. */
    public @Nullable ItemEntity nearestDrop() {
        Entity caster = caster();
        if (caster == null || caster.level() != level()) {
            return null;
        }
        List<ItemEntity> near = level().getEntitiesOfClass(ItemEntity.class,
                caster.getBoundingBox().inflate(REACH),
                item -> free(item, caster) && item.distanceToSqr(caster) <= REACH * REACH);
        // Sorted by distance to the Tallymite, not to the caster, so it fetches what it can reach
        // first.
        near.sort(Comparator.comparingDouble(this::distanceToSqr));
        for (int i = 0; i < near.size() && i < LOOK_CLOSELY; i++) {
            // A drop with a thrower is passed over, but only the nearest six are examined, so a
            // seventh thrower-free drop is ignored.
            if (thrower(near.get(i)) == null) {
                return near.get(i);
            }
        }
        return null;
    }

    /** Available to gather: alive, out of pickup delay, not empty, and not reserved for anyone
     *  but the caster. */
    private static boolean free(ItemEntity item, Entity caster) {
        if (!item.isAlive() || item.hasPickUpDelay() || item.getItem().isEmpty()) {
            return false;
        }
        UUID target = item.getTarget();
        return target == null || target.equals(caster.getUUID());
    }

    /** The drop&rsquo;s thrower — its owner entity if loaded, else the saved {@code Thrower} UUID;
     *  null if it has none. */
    static @Nullable UUID thrower(ItemEntity item) {
        Entity owner = item.getOwner();
        if (owner != null) {
            return owner.getUUID();
        }
        // With no loaded owner, the entity is saved to read the stored Thrower UUID, so a thrower
        // who is offline still counts.
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                item.registryAccess());
        item.saveWithoutId(out);
        return out.buildResult().read("Thrower", UUIDUtil.CODEC).orElse(null);
    }

    /** Seize {@code item} &mdash; copy it, discard the entity, start the carry. Returns true if
     *  taken; refused while already carrying, without a caster, or if the drop is not free or has
     *  a thrower. */
    public boolean take(ItemEntity item) {
        Entity caster = caster();
        if (!carried.isEmpty() || caster == null || !free(item, caster)) {
            return false;
        }
        if (thrower(item) != null) {
            return false;
        }
        // The stack is copied before the entity is discarded, so the carried stack does not share
        // state with the removed drop.
        carried = item.getItem().copy();
        carrying = 0;
        item.discard();
        playSound(SoundEvents.ITEM_PICKUP, 0.3F, 1.6F);
        return true;
    }

    /** Put {@link #carried} into the caster's inventory, else drop what is left at the caster
     *  (or at this Tallymite if the caster is gone or elsewhere). */
    public void give() {
        if (carried.isEmpty() || !(level() instanceof ServerLevel level)) {
            return;
        }
        Entity caster = caster();
        // carried is cleared before delivery, so give() is not re-entered for the same stack and
        // the stack cannot be delivered twice.
        ItemStack give = carried;
        carried = ItemStack.EMPTY;
        carrying = 0;
        if (caster instanceof Player player && player.isAlive()
                && player.getInventory().add(give) && give.isEmpty()) {
            level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.3F, 1.2F);
            return;
        }
        // Not fully delivered: drop at the caster if alive in this level, else at the Tallymite.
        Entity dropper = caster != null && caster.level() == level && caster.isAlive() ? caster : this;
        ItemEntity drop = new ItemEntity(level, dropper.getX(), dropper.getY() + 0.3, dropper.getZ(), give);
        // The dropped stack gets the normal pickup delay, so it cannot be gathered again the very
        // next tick.
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    @Override
    public void remove(RemovalReason reason) {
        // A carried item must not vanish with this entity: hand it back the way a completed haul is.
        if (!level().isClientSide() && !carried.isEmpty()) {
            boolean casterHere = caster() instanceof Player p && p.isAlive() && p.level() == level();
            // An unload keeps the stack in the saved entity to be handed back later; any other
            // removal, or a caster here, delivers it now.
            if (casterHere || !(reason == RemovalReason.UNLOADED_TO_CHUNK
                    || reason == RemovalReason.UNLOADED_WITH_PLAYER)) {
                give();
            }
            // On a plain unload without the caster present, the stack stays with the saved entity.
        }
        super.remove(reason);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (!carried.isEmpty()) {
            output.store("Carried", ItemStack.CODEC, carried);
        }
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        carried = input.read("Carried", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    /** While carrying nothing: move to the nearest free drop and take it. */
    private final class GatherGoal extends Goal {
        private @Nullable ItemEntity target;
        private int recalc;

        GatherGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!carried.isEmpty()) {
                return false;
            }
            target = nearestDrop();
            return target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Gathering ends once something is carried, the drop disappears, or the caster is
            // gone.
            return carried.isEmpty() && target != null && target.isAlive() && caster() != null;
        }

        @Override
        public void start() {
            recalc = 0;
        }

        @Override
        public void stop() {
            target = null;
            getNavigation().stop();
        }

        @Override
        public void tick() {
            if (target == null) {
                return;
            }
            if (distanceToSqr(target) <= TAKE * TAKE) {
                if (!take(target)) {
                    // A refused take clears the target, so canContinueToUse ends the goal and
                    // canUse picks a new drop.
                    target = null; // could not take it — drop the target
                }
                return;
            }
            if (--recalc <= 0) {
                recalc = 10;
                // The navigation is refreshed every 10 ticks, since item drops can move.
                getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0, 1.2);
            }
            // no path left: steer straight at the drop
            if (getNavigation().isDone()) {
                getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.2);
            }
        }
    }

    /** While carrying: move back to the caster, re-pathing every 10 ticks. */
    private final class ReturnGoal extends Goal {
        private int recalc;

        ReturnGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            Entity caster = caster();
            // Returns only to a caster in this level; otherwise the CARRY_MOST timeout in aiStep
            // delivers the stack.
            return !carried.isEmpty() && caster != null && caster.level() == level();
        }

        @Override
        public void start() {
            recalc = 0;
        }

        @Override
        public void tick() {
            Entity caster = caster();
            if (caster == null) {
                return;
            }
            if (--recalc <= 0) {
                recalc = 10;
                getNavigation().moveTo(caster, 1.2);
            }
        }
    }
}
