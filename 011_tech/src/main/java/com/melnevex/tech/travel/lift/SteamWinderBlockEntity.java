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
 * The steam winder: the steam-fed drive of the lift. It draws the steam in its
 * own tank, converted by {@link LiftPhysics#steamPerTick}, and counts as powered
 * while a boiler reaches it by pipe.
 */
public final class SteamWinderBlockEntity extends BlockEntity implements LiftDrive, Device, WinchBlock.Ticking {
    public static final int TANK = 8_000;

    /** How often, in ticks, it measures the feed and looks for a boiler by pipe. */
    private static final int SURVEY = 20;

    private final SteamTank steam = new SteamTank(TANK,
            fluid -> fluid.isSame(SteamContent.STEAM.get()),
            true, false, this::setChanged);

    /** The fraction of a millibucket owed but not yet taken. */
    private double carry;

    /** The tank level at the last survey. */
    private int lastAmount;

    /** Steam taken since the last survey. */
    private int taken;

    /** The steam that came in over the last survey period. */
    private int inflow;

    /** Whether a boiler reached it by pipe at the last survey. */
    private boolean boiler;

    /** Whether the lift is driving it; shown by the LIT state. */
    private boolean running;

    private String deviceId = DeviceIds.fresh();

    public SteamWinderBlockEntity(BlockPos pos, BlockState state) {
        super(LiftContent.STEAM_WINDER_ENTITY.get(), pos, state);
    }

    public SteamTank steam() {
        return steam;
    }

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return steam;
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Each winder surveys on a different tick within every 20, offset by its position, so the
        // pipe searches are spread out.
        if (level.getGameTime() % SURVEY == Math.floorMod(worldPosition.asLong(), SURVEY)) {
            // The rise in the tank plus what was drawn gives the steam fed in over the last 20
            // ticks. It is clamped at zero so that steam lost in other ways cannot show as
            // negative feed.
            inflow = Math.max(0, steam.amount() - lastAmount + taken);
            lastAmount = steam.amount();
            taken = 0;
            boiler = Reach.any(Reach.byPipe(level, worldPosition), BoilerBlockEntity.class);
        }
        if (state.getValue(BlockStateProperties.LIT) != running) {
            // Flag 2 sends the change to clients without a neighbour update. The state is only set
            // when it differs, so there is no write on every tick.
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT, running), 2);
        }
    }

    // ----- LiftDrive -----

    @Override
    public boolean electric() {
        return false;
    }

    @Override
    public double availableWatts() {
        // At most 64 mB in the tank counts, at 0.5 per mB per tick over 20 ticks, which caps the
        // figure at 640 watts.
        return Math.min(steam.amount(), 64) * 0.5 * 20.0;
    }

    @Override
    public void draw(double watts) {
        if (watts <= 0) {
            return;
        }
        // Fractions of a millibucket carry over between calls, so small draws still empty the tank
        // over time. For example, three draws of 0.4 take 0, 0, then 1.
        double mb = LiftPhysics.steamPerTick(watts) + carry;
        int whole = (int) Math.floor(mb);
        carry = mb - whole;
        taken += steam.take(whole);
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
        // This is the surveyed inflow per 20-tick period, scaled by the same 0.5 factor as
        // availableWatts.
        return inflow * 0.5;
    }

    // ----- Device -----

    @Override
    public DeviceInfo info() {
        return WinchBlock.info(this, deviceId, "steam_winder");
    }

    @Override
    public String rename(String name) {
        return WinchBlock.rename(this, name);
    }

    @Override
    public List<com.melnevex.tech.computer.bus.OpSpec> ops() {
        return WinchBlock.OPS;
    }

    @Override
    public Object call(String op, List<Object> args) {
        return WinchBlock.call(this, op, args);
    }

    // ----- Persistence -----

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
        // This resets the survey baseline so the first survey after loading does not count the
        // saved tank as inflow.
        lastAmount = steam.amount();
        deviceId = DeviceIds.load(in, deviceId);
    }
}
