package com.melnevex.tech.water;

import com.melnevex.tech.steam.FluidPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * The hand pump. It draws water from the column below it, up to {@link PumpRules#SUCTION_LIMIT} blocks
 * down, 125 mb per stroke, and releases it out of its spout: into an adjacent fluid handler first,
 * otherwise into the world in front. Water the spout cannot release waits in the cylinder.
 *
 * <p>Suction is decided by {@link PumpRules}: the column below is followed through open cells until
 * water is found, and anything solid stops the pump.
 */
public final class PitcherPumpBlockEntity extends BlockEntity {

    /** The lifted water in the cylinder, 0..{@link PumpRules#CYLINDER_MB}, spout-bound. */
    private int cylinder;

    /** Game time of the last stroke. */
    private long lastStroke = Long.MIN_VALUE / 2;

    /** Total millibuckets ever lifted. */
    private long lifted;

    public PitcherPumpBlockEntity(BlockPos pos, BlockState state) {
        super(WaterControlContent.PITCHER_PUMP_ENTITY.get(), pos, state);
    }

    public int cylinder() {
        return cylinder;
    }

    public long lifted() {
        return lifted;
    }

    /** The direction the spout faces: the block's facing. */
    public Direction spout() {
        return getBlockState().getValue(HorizontalDirectionalBlock.FACING);
    }

    /** Probes the column under the pump for water, up to the suction limit. */
    public PumpRules.Intake intake(ServerLevel level, WaterWorld water) {
        return PumpRules.intake(d -> probe(level, water, worldPosition.below(d)));
    }

    /**
     * One stroke by a player, at most once every {@link PumpRules#STROKE_TICKS} ticks. Returns the
     * stroke's numbers when it happened and null when it came too soon.
     */
    public PumpRules.Stroke stroke(ServerLevel level, Player player) {
        long now = level.getGameTime();
        // Strokes closer than STROKE_TICKS apart are refused; lastStroke starts at half of
        // Long.MIN_VALUE so the subtraction for the first stroke cannot overflow.
        if (now - lastStroke < PumpRules.STROKE_TICKS) return null;
        lastStroke = now;
        WaterWorld water = WaterWorld.of(level);
        PumpRules.Intake intake = intake(level, water);
        PumpRules.Stroke s = stroke(level, water, intake);
        if (player != null) {
            // Exhaustion is charged only for a stroke that lifted water.
            if (s.lifted() > 0) player.causeFoodExhaustion(PumpRules.EXHAUSTION);
            player.sendOverlayMessage(message(intake, s));
        }
        return s;
    }

    /**
     * The stroke over a known intake: spout what the cylinder holds, lift 125 mb when the cylinder has
     * room for the whole stroke, spout again. Plays the pump sound when water was lifted.
     */
    public PumpRules.Stroke stroke(ServerLevel level, WaterWorld water, PumpRules.Intake intake) {
        // Without water in reach the draw returns 0, so the stroke can still empty the cylinder
        // out the spout.
        BlockPos from = intake.found() ? worldPosition.below(intake.depth()) : null;
        var s = PumpRules.stroke(cylinder, max -> from == null ? 0 : water.withdraw(from, max),
            mb -> spill(level, water, mb));
        // The entity is marked dirty only when the cylinder or the lifted total changed.
        if (s.cylinder() != cylinder || s.lifted() > 0) {
            cylinder = s.cylinder();
            lifted += s.lifted();
            setChanged();
        }
        if (s.lifted() > 0) {
            level.playSound(null, worldPosition, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.35f, 0.8f + level.getRandom().nextFloat() * 0.2f);
        }
        return s;
    }

    private Component message(PumpRules.Intake intake, PumpRules.Stroke s) {
        if (!intake.found()) {
            return Component.translatable(intake.stop() == PumpRules.Probe.BLOCKED
                    ? "message.melnevex_tech.pitcher_pump.blocked"
                    : "message.melnevex_tech.pitcher_pump.no_water", PumpRules.SUCTION_LIMIT);
        }
        if (s.lifted() == 0) {
            // Nothing lifted while water was found means the cylinder had no room for a whole
            // stroke.
            return Component.translatable("message.melnevex_tech.pitcher_pump.spout_blocked", s.cylinder());
        }
        return Component.translatable("message.melnevex_tech.pitcher_pump.stroke", s.lifted(), intake.depth());
    }

    private static PumpRules.Probe probe(ServerLevel level, WaterWorld water, BlockPos pos) {
        // Unloaded or out-of-height cells count as blocked, so a probe never loads chunks.
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return PumpRules.Probe.BLOCKED;
        // Water is checked before the block state, so a water cell ends the search as water even
        // if it has a collision shape.
        if (water.stored(pos) > 0) return PumpRules.Probe.WATER;
        BlockState state = level.getBlockState(pos);
        //Air and fluid pipes keep a column open; anything with a collision shape seals it.
        if (state.isAir() || state.getBlock() instanceof FluidPipeBlock) return PumpRules.Probe.OPEN;
        // Blocks with no collision shape keep the column open.
        return state.getCollisionShape(level, pos).isEmpty() ? PumpRules.Probe.OPEN : PumpRules.Probe.BLOCKED;
    }

    /** Offers up to {@code mb} out the spout: to an adjacent fluid handler first, else into the world
     *  in front of the spout. */
    private int spill(ServerLevel level, WaterWorld water, int mb) {
        if (mb <= 0) return 0;
        Direction spout = spout();
        BlockPos front = worldPosition.relative(spout);
        // The handler is queried on the face looking back toward the pump, and only when that
        // block is loaded.
        var handler = level.isLoaded(front)
                ? level.getCapability(Capabilities.Fluid.BLOCK, front, spout.getOpposite())
                : null;
        if (handler != null) {
            try (var tx = Transaction.openRoot()) {
                int n = handler.insert(FluidResource.of(Fluids.WATER), mb, tx);
                // Commits right away, so whatever the handler reported taking is final.
                tx.commit();
                return n;
            }
        }
        // With no handler in front, water goes to the world, where a deposit can spill upward.
        return water.deposit(front, mb);
    }

    /** Pours whatever the cylinder still holds into the world before the pump is removed. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (cylinder > 0 && level instanceof ServerLevel server) {
            WaterWorld water = WaterWorld.of(server);
            //Out the spout first, then at each horizontal side in turn for what the front refused.
            BlockPos front = pos.relative(state.getValue(HorizontalDirectionalBlock.FACING));
            // Whatever no side accepts is discarded along with the block.
            cylinder -= water.deposit(front, cylinder);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                if (cylinder > 0) cylinder -= water.deposit(pos.relative(d), cylinder);
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    // ---- persistence --------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("cylinder", cylinder);
        out.putLong("lifted", lifted);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clamped so stored data cannot leave more in the cylinder than its capacity.
        cylinder = Math.clamp(in.getIntOr("cylinder", 0), 0, PumpRules.CYLINDER_MB);
        lifted = in.getLongOr("lifted", 0L);
    }
}
