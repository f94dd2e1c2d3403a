package com.melnevex.tech.travel.lift;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.steam.BoilerBlockEntity;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.SteamTank;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * A lift drive that winds the car with steam from its own tank, fed by pipe.
 */
public final class SteamWinderBlockEntity extends BlockEntity implements LiftDrive, Device, WinchBlock.Ticking {
	public static final int TANK = 8000;

	/** Ticks between surveys of the tank and the pipe network. */
	private static final int SURVEY = 20;

	/**
	 * Accepts steam only, so any amount it reports is steam.
	 */
	private final SteamTank steam;
	/** Fraction of a millibucket owed from earlier draws: steam comes in whole millibuckets, work is continuous. */
	private double carry;
	/** What the tank held last survey, and what was drawn since. */
	private int lastAmount;
	private int taken;
	/** Steam that arrived between the last two surveys, and whether a boiler is reachable by pipe. */
	private int inflow;
	private boolean boiler;
	private boolean running;
	/** Identifier on the computer bus. */
	private String deviceId;

	public SteamWinderBlockEntity(BlockPos pos, BlockState state) {
		super(LiftContent.STEAM_WINDER_ENTITY.get(), pos, state);
		// Fluids are accepted only if they match steam; setChanged marks the block entity for
		// saving on each change.
		steam = new SteamTank(TANK, f -> f.isSame(SteamContent.STEAM.get()), true, false, this::setChanged);
		deviceId = DeviceIds.fresh();
	}

	/** The winder's tank; it accepts only steam. */
	public SteamTank steam() {
		return steam;
	}

	public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
		return steam;
	}

	@Override
	public void serverTick(ServerLevel level, BlockState state) {
		// Survey on a per-position offset so that winders do not all survey on the same tick.
		if (level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
			// Steam gained beyond what was drawn has come in by pipe.
			inflow = Math.max(0, steam.amount() - lastAmount + taken);
			lastAmount = steam.amount();
			taken = 0;
			boiler = Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class);
		}
		// Writes the block state only on a change, so clients are not updated every tick.
		if (state.getValue(BlockStateProperties.LIT) != running)
			level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, running), Block.UPDATE_CLIENTS);
	}

	@Override
	public boolean electric() {
		return false;
	}

	/** The steam this tank can put in one tick, converted to watts. */
	@Override
	public double availableWatts() {
		// Limited by both the per-tick steam cap and the amount in the tank.
		return Math.min(steam.amount(), LiftPhysics.STEAM_MB_PER_TICK)
				* LiftPhysics.STEAM_J_PER_MB * 20;
	}

	/** Take the steam for this many watts, carrying the fractional millibucket to the next draw. */
	@Override
	public void draw(double watts) {
		if (watts <= 0) return;
		// Example: 100 W is 12.5 mB a tick; 12 are taken now and 0.5 carries over, so the next
		// tick takes 13.
		double wanted = LiftPhysics.steamPerTick(watts) + carry;
		int need = (int) Math.floor(wanted);
		carry = wanted - need;
		// Counts what the tank actually gave, which may be less than need.
		taken += steam.take(need);
	}

	@Override
	public boolean powered() {
		return boiler;
	}

	@Override
	public void running(boolean on) {
		running = on;
	}

	@Override
	public double stored() {
		return steam.amount();
	}

	@Override
	public double capacity() {
		return TANK;
	}

	@Override
	public double suppliedWatts() {
		// Inflow is counted over a 20-tick survey, so steam per survey times 0.4 J is its average
		// rate in watts.
		return inflow * LiftPhysics.STEAM_J_PER_MB;
	}

	@Override
	public DeviceInfo info() {
		return WinchBlock.info(this, deviceId, "steam_winder");
	}

	@Override
	public String rename(String name) {
		return WinchBlock.rename(this, name);
	}

	@Override
	public List<OpSpec> ops() {
		return WinchBlock.OPS;
	}

	@Override
	public Object call(String op, List<Object> args) {
		return WinchBlock.call(this, op, args);
	}

	@Override
	protected void saveAdditional(ValueOutput out) {
		super.saveAdditional(out);
		steam.save(out, "steam");
		DeviceIds.save(out, deviceId);
	}

	@Override
	protected void loadAdditional(ValueInput in) {
		super.loadAdditional(in);
		steam.load(in, "steam");
		// Starts the inflow count from the loaded amount, so the first survey does not count
		// stored steam as inflow.
		lastAmount = steam.amount();
		deviceId = DeviceIds.load(in, deviceId);
	}
}
