/*
 * Runs a powered network exchange in the world. Each server tick it draws power and, only when the
 * on/off state flips, switches its lazily built ExchangeCore online or offline. While powered it
 * ticks the core, and it mirrors the state into the block's LIT property. The NIC looks up the
 * data-network grid beside the backplane each time it is asked, so it never holds a stale grid.
 * The id and hw strings are persisted and reused whenever the core is rebuilt. Removal, chunk
 * unload and loading all take the core offline and clear running, so the next powered tick counts
 * as a transition again.
 */
package com.melnevex.tech.computer.net;

import com.melnevex.tech.computer.bus.DataNetwork;
import com.melnevex.tech.electricity.MachinePowerInfo;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.machine.base.MachinePower;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** The exchange block entity: owns an {@link ExchangeCore} (hw id + identity) and, while powered,
*  exposes its NIC as a NetHost on the face opposite the block's facing (the backplane). Power is
*  taken from below, and the block lights while running. */
public final class ExchangeBlockEntity extends BlockEntity implements NetHost, MachinePowerInfo {

    /**
     * Demand passed to power.run on every server tick; its boolean result alone decides whether
     * the exchange runs this tick.
     */
    public static final long MILLIWATTS = 10_000;

    private final MachinePower power = new MachinePower(40_000, 1000);
    private String id = UUID.randomUUID().toString();
    /**
     * nextInt(0x1000000) yields 0 to 0xFFFFFF, so %06x always gives six lowercase hex digits, e.g.
     * 255 becomes 0000ff.
     */
    private String hw = String.format(Locale.ROOT, "%06x", ThreadLocalRandom.current().nextInt(0x1000000));
    /**
     * Null until the first server tick builds it, and reset to null by loadAdditional so a rebuilt
     * core picks up the loaded id and hw.
     */
    private @Nullable ExchangeCore core;
    private boolean running;

    public ExchangeBlockEntity(BlockPos pos, BlockState state) {
        super(NetContent.EXCHANGE_ENTITY.get(), pos, state);
    }

    /**
     * Read from the current block state on every call, so the exposed face follows any change to
     * FACING.
     */
    private Direction backplane() {
        return getBlockState().getValue(ExchangeBlock.FACING).getOpposite();
    }

    /**
     * The NIC's suppliers read this.level and worldPosition when invoked rather than capturing the
     * argument, yielding null or an empty list while the entity is not on a server level.
     */
    private ExchangeCore core(ServerLevel level) {
        if (core == null) {
            Nic nic = new Nic(hw, true,
                    () -> this.level instanceof ServerLevel s ? s : null,
                    () -> {
                        if (this.level instanceof ServerLevel s) {
                            Grid grid = DataNetwork.at(s, worldPosition.relative(backplane()));
                            return grid == null ? List.<Object>of() : List.<Object>of(grid);
                        }
                        return List.<Object>of();
                    });
            MinecraftServer server = level.getServer();
            // The level parameter is used only here, to reach the server for both address sources.
            core = new ExchangeCore(nic, PublicAddresses.backbone(server), PublicAddresses.of(server), id);
        }
        return core;
    }

    public void serverTick(ServerLevel level) {
        ExchangeCore c = core(level);
        boolean on = power.run(MILLIWATTS);
        // online is called only on a change of state, not every tick.
        if (on != running) {
            running = on;
            c.online(on);
        }
        if (on) {
            c.tick();
        }
        BlockState state = getBlockState();
        // Comparing first avoids sending a block update every tick when LIT already matches.
        if (state.getValue(ExchangeBlock.LIT) != on) {
            level.setBlock(worldPosition, state.setValue(ExchangeBlock.LIT, on), Block.UPDATE_ALL);
        }
        // Marks the entity dirty once every 20 game ticks rather than every tick, so changing
        // power state still gets saved.
        if (level.getGameTime() % 20 == 0) {
            setChanged();
        }
    }

    public @Nullable ExchangeCore core() {
        return core;
    }

    public boolean running() {
        return running;
    }

    @Override
    public void setRemoved() {
        if (core != null) {
            core.online(false);
        }
        // Clearing running means that if this entity ticks again, its first powered tick is a
        // transition and calls online(true).
        running = false;
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (core != null) {
            core.online(false);
        }
        running = false;
        super.onChunkUnloaded();
    }

    /**
     * Only the bottom face is a power terminal; other sides and a null side get null, which
     * NetContent's capability provider passes on unchanged.
     */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        return side == Direction.DOWN ? power : null;
    }

    @Override
    public List<Nic> nics(@Nullable Direction face) {
        // The NIC is offered only while running, on the backplane face or to a query with no face.
        if (running && core != null && (face == null || face == backplane())) {
            return List.of(core.nic());
        }
        return List.of();
    }

    @Override
    public int supplyMillivolts() {
        return power.supplyMillivolts();
    }

    @Override
    public int currentMilliamps() {
        return power.currentMilliamps();
    }

    @Override
    public long powerMilliwatts() {
        return power.powerMilliwatts();
    }

    @Override
    public long storedMillijoules() {
        return power.storedMillijoules();
    }

    @Override
    public long capacityMillijoules() {
        return power.capacityMillijoules();
    }

    @Override
    public String powerStatus() {
        return power.powerStatus();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        out.putString("ExchangeId", id);
        out.putString("Hw", hw);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // getStringOr keeps the freshly generated value when the key is absent, e.g. in data saved
        // without it.
        id = in.getStringOr("ExchangeId", id);
        hw = in.getStringOr("Hw", hw);
        if (core != null) {
            core.online(false);
        }
        // Dropping the core forces core(level) to rebuild it with the loaded id and hw; running is
        // cleared so the next powered tick calls online(true) on the new core.
        core = null;
        running = false;
    }
}
