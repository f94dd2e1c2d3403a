package com.melnevex.tech.water;

import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The brain of a water gauge: it holds the last {@link GaugeRules.Reading} of the water in front of it,
 * refreshed every {@link #CYCLE} ticks, and puts out its {@link #signal comparator level} from that reading.
 *
 * <p>It is a {@link Device} besides: a computer reads it as {@code level}, on demand and beside the signal.
 */
public final class WaterGaugeBlockEntity extends BlockEntity implements Device {
    /** Ticks between readings. */
    public static final int CYCLE = 10;

    /**
     * The dry reading, with NaN surface, is the starting value until the first sample.
     */
    private GaugeRules.Reading reading = new GaugeRules.Reading(0, Double.NaN, 0);
    private int signal;
    private String deviceId = DeviceIds.fresh();

    public WaterGaugeBlockEntity(BlockPos pos, BlockState state) {
        super(WaterControlContent.WATER_GAUGE_ENTITY.get(), pos, state);
    }

    /** The last reading; before the first sample it is the dry one. */
    public GaugeRules.Reading reading() {
        return reading;
    }

    /** The current comparator output, 0-15. */
    public int signal() {
        return signal;
    }

    /** The cell the gauge reads: the block the sensor faces. */
    public BlockPos front() {
        return worldPosition.relative(getBlockState().getValue(HorizontalDirectionalBlock.FACING));
    }

    /** Re-reads the water every cycle; offset by position so a row of gauges is not one tick. */
    void serverTick(ServerLevel level) {
        // floorMod keeps the phase in 0 to 9 even for negative packed positions, so every gauge
        // fires once per cycle.
        if (level.getGameTime() % CYCLE != Math.floorMod(worldPosition.asLong(), CYCLE)) {
            return;
        }
        read(level);
    }

    /** Samples the column now, without waiting for the next cycle. */
    public GaugeRules.Reading read(ServerLevel level) {
        return read(level, WaterWorld.of(level));
    }

    /** {@link #read(ServerLevel)} over a water view the caller gives. */
    public GaugeRules.Reading read(ServerLevel level, WaterWorld water) {
        BlockPos front = front();
        reading = GaugeRules.read(front.getY(), dy -> water.stored(front.above(dy)));
        int next = reading.signal();
        // Neighbours are updated only when the signal changes, so a steady reading makes no block
        // updates every cycle.
        if (next != signal) {
            signal = next;
            setChanged();
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
        return reading;
    }

    /** The gauge's read-out as a translatable message. */
    public net.minecraft.network.chat.Component describe() {
        if (!reading.wet()) {
            // The number 16 is passed to the dry message as it stands.
            return Component.translatable(
                    "message.melnevex_tech.water_gauge.dry", 16);
        }
        return Component.translatable("message.melnevex_tech.water_gauge.reading",
                reading.mb(), reading.eighths(), fmt(reading.surfaceY()), fmt(reading.depth()), signal);
    }

    private static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }

    // --- Device ---

    @Override
    public DeviceInfo info() {
        return WaterDevice.info(this, deviceId, "water_gauge");
    }

    @Override
    public String rename(String name) {
        return WaterDevice.rename(this, this, name);
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("level",
                "{mb, eighths, signal, surface_y, depth_m}: the water in front of the gauge now;"
                        + " surface_y is null when it is dry."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the gauge is not in a world");
        }
        return switch (op) {
            // "status" is an alias for "level"; both take a fresh sample instead of returning the
            // cached one.
            case "level", "status" -> {
                GaugeRules.Reading r = read(server);
                // Insertion order and an explicit null for surface_y, neither of which Map.of keeps.
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("mb", r.mb());
                m.put("eighths", r.eighths());
                m.put("signal", r.signal());
                m.put("surface_y", r.wet() ? r.surfaceY() : null);
                m.put("depth_m", r.depth());
                yield m;
            }
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the water gauge has no operation '" + op + "'");
        };
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("signal", signal);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The saved signal is clamped to the comparator range 0 to 15 on load.
        signal = Math.clamp(in.getIntOr("signal", 0), 0, 15);
        deviceId = DeviceIds.load(in, deviceId);
    }
}
