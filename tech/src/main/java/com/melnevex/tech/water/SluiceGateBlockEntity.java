/*
 * Keeps a gate's requested opening (setting) and redstone strength (signal), and moves the block
 * state's OPENING and WATER values toward the target that GateRules derives from the two. A crank,
 * a computer call or a redstone change updates its field, marks the entity changed, then calls
 * retarget. On a finite live pool, retarget closes step by step through WaterSupply. Otherwise it
 * reshapes through GateRules and pushes excess water to three neighbours. When the target is not
 * reached, the gate records a jam and schedules a block tick after RETRY_TICKS. The same entity
 * answers device-bus operations and saves setting, signal, the jam flag and the device id.
 */
package com.melnevex.tech.water;

import com.melnevex.core.environment.WaterSupply;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A gate sat in water. {@link #setting} is what you (or a redstone signal, which wins) asked for; the
 * {@code opening} property is what the gate has <em>reached</em>, and it falls short when there is no room for
 * the water to be shed into. See {@link GateRules}.
 */
public final class SluiceGateBlockEntity extends BlockEntity implements Device {

    /** How long a jammed gate waits before trying again. */
    static final int RETRY_TICKS = 20;

    /**
     * Requested opening in eighths, held in 0..8 by set and by loadAdditional.
     */
    private int setting;
    /**
     * Stored as given by redstone(); it is clamped to 0..15 only when loaded.
     */
    private int signal;
    /**
     * Saved so that a reload still shows the jam. Apart from loading, only retarget and
     * closeExactly write it.
     */
    private boolean jammed;
    /**
     * Starts fresh for each new entity and is replaced in loadAdditional, so a saved gate keeps
     * its bus identity.
     */
    private String deviceId = DeviceIds.fresh();

    public SluiceGateBlockEntity(BlockPos pos, BlockState state) {
        super(WaterControlContent.SLUICE_GATE_ENTITY.get(), pos, state);
    }

    /** What the crank or computer asked for. */
    public int setting() {
        return setting;
    }

    /** The redstone signal, 0..15 - it overrides {@link #setting} while positive. */
    public int signal() {
        return signal;
    }

    /** True while the gate cannot reach its target. */
    public boolean jammed() {
        return jammed;
    }

    /**
     * Read from the block state, not a field, so it is whatever retarget or the water supply last
     * wrote.
     */
    public int opening() {
        return getBlockState().getValue(SluiceGateBlock.OPENING);
    }

    /** How much water the gate's block state holds, in eighths. */
    public int held() {
        return getBlockState().getValue(SluiceGateBlock.WATER);
    }

    /**
     * Worked out on each call from signal and setting and never stored.
     */
    public int target() {
        return GateRules.opening(signal, setting);
    }

    /** Turns the crank and shows the gate's state to the player. */
    void crank(ServerLevel level, boolean down, Player player) {
        set(level, GateRules.crank(setting, down));
        // Built after set has run retarget, so the message shows the state just produced.
        player.sendOverlayMessage(describe());
    }

    /** Ask for a setting, in eighths. */
    public void set(ServerLevel level, int eighths) {
        // Out-of-range requests are clamped, not rejected: 12 becomes 8 and -3 becomes 0.
        int next = Math.clamp(eighths, 0, 8);
        if (next != setting) {
            setting = next;
            setChanged();
        }
        // Runs even when the setting is unchanged, so repeating a request makes a jammed gate try
        // again at once.
        retarget(level);
    }

    /** The redstone input changed. */
    void redstone(ServerLevel level, int strength) {
        // An unchanged strength does nothing and does not mark the entity changed.
        if (strength == signal) {
            return;
        }
        signal = strength;
        setChanged();
        retarget(level);
    }

    /**
     * Move the gate toward {@link #target}.
     */
    public void retarget(ServerLevel level) {
        BlockState state = getBlockState();
        // Returns without change if the block here is not a sluice gate, because the property
        // reads below need its state.
        if (!(state.getBlock() instanceof SluiceGateBlock block)) {
            return;
        }
        int target = target();
        int opening = state.getValue(SluiceGateBlock.OPENING);
        int water = state.getValue(SluiceGateBlock.WATER);

        // At rest means the opening equals the target and the held water fits under it. With
        // opening 4 and target 4, water 3 returns here, while water 5 goes on to be reshaped.
        if (opening == target && water <= opening) {
            // At rest: clear any jam.
            if (jammed) {
                jammed = false;
                setChanged();
            }
            return;
        }

        // On a finite live pool, closing goes through the water supply one opening at a time, so only an opening
        // that fits is taken.
        WaterWorld world = WaterWorld.of(level);
        // Only closing takes this path. Opening, or closing in any other kind of world, uses the
        // displacement branch below.
        if (target < opening && world instanceof WaterWorld.Live live && live.finite()) {
            closeExactly(level, block, state, opening, target);
            return;
        }

        // Excess water is displaced to the front, the back and above.
        Direction facing = state.getValue(SluiceGateBlock.FACING);
        List<BlockPos> sides = List.of(worldPosition.relative(facing),
                worldPosition.relative(facing.getOpposite()), worldPosition.above());

        // GateRules returns the reached opening and water, and calls the lambda with the excess so
        // that WaterMoves can shed it into the three sides.
        GateRules.Reshape r = GateRules.reshape(water, target,
                excess -> WaterMoves.displace(world, sides, excess));

        BlockState next = state
                .setValue(SluiceGateBlock.OPENING, r.opening())
                .setValue(SluiceGateBlock.WATER, r.water());
        // Block states are shared per property combination, so reference inequality means a
        // property changed. With no change there is no block update and no sound.
        if (next != state) {
            // Flag 3 both notifies neighbours and sends the change to clients.
            level.setBlock(worldPosition, next, 3);
            // Pitch rises with the reached opening, from 0.7 at 0 to 1.1 at 8.
            level.playSound(null, worldPosition,
                    r.opening() > opening ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.6f, 0.7f + 0.05f * r.opening());
        }

        // The entity is marked changed only when the jam flag flips.
        boolean nowJammed = r.jammed(target);
        if (nowJammed != jammed) {
            jammed = nowJammed;
            setChanged();
        }
        // A jammed gate tries again after RETRY_TICKS.
        if (jammed) {
            // Scheduled again on every pass that ends jammed.
            level.scheduleTick(worldPosition, block, RETRY_TICKS);
        }
    }

    /**
     * Close toward {@code target}, taking the smallest opening from {@code target} upward that the water supply
     * accepts.
     */
    private void closeExactly(ServerLevel level, SluiceGateBlock block, BlockState state, int opening, int target) {
        int water = state.getValue(SluiceGateBlock.WATER);
        // Stays at the current opening if no candidate is accepted, and that then counts as a jam.
        int reached = opening;
        // Tries openings from the target upward and stops at the first one that
        // WaterSupply.reshape accepts. For example, with opening 6 and target 2 it tries 2, 3, 4
        // and 5; if 2 and 3 are refused and 4 is accepted, reached is 4 and the gate is jammed.
        for (int o = target; o < opening; o++) {
            BlockState next = state.setValue(SluiceGateBlock.OPENING, o)
                    .setValue(SluiceGateBlock.WATER, Math.min(water, o));
            if (WaterSupply.reshape(level, worldPosition, next)) {
                reached = o;
                break;
            }
        }
        // The sound plays only when the opening actually moved.
        if (reached != opening) {
            level.playSound(null, worldPosition, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f,
                    0.7f + 0.05f * reached);
        }
        // The gate is jammed whenever any opening other than the target was taken, including
        // staying where it was.
        boolean nowJammed = reached != target;
        if (nowJammed != jammed) {
            jammed = nowJammed;
            setChanged();
        }
        if (jammed) {
            level.scheduleTick(worldPosition, block, RETRY_TICKS);
        }
    }

    public Component describe() {
        int opening = opening();
        // Capped at the opening, the same way as the water_eighths status value.
        int held = Math.min(held(), opening);
        // A jam outranks redstone, and redstone outranks the plain shut or open message.
        if (jammed) {
            return Component.translatable("message.melnevex_tech.sluice_gate.jammed", opening, target());
        }
        if (signal > 0) {
            return Component.translatable("message.melnevex_tech.sluice_gate.redstone", opening, held, setting);
        }
        return Component.translatable(
                opening == 0 ? "message.melnevex_tech.sluice_gate.shut" : "message.melnevex_tech.sluice_gate.open",
                opening, held);
    }

    @Override
    public DeviceInfo info() {
        return WaterDevice.info(this, deviceId, "sluice_gate");
    }

    @Override
    public String rename(String name) {
        return WaterDevice.rename(this, this, name);
    }

    @Override
    public List<OpSpec> ops() {
        // Lists the operations that call handles, except rename, which call also accepts.
        return List.of(
                OpSpec.of("status", "{opening, target, setting, redstone, water_eighths, jammed}: the leaf, "
                        + "in eighths of a block."),
                OpSpec.of("set", "Cranks the gate to that many eighths open (0 shut, "
                        + "8 fully open). A redstone signal still overrides it.", "eighths"),
                OpSpec.of("open", "Cranks it fully open."),
                OpSpec.of("close", "Cranks it shut. The water under the leaf is pushed out to the sides first."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Every operation is refused outside a server level, even status, which changes nothing.
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the gate is not in a world");
        }
        return switch (op) {
            case "status" -> status();
            case "set" -> {
                // WaterDevice.whole reads argument 0. The range check here turns values that set
                // would silently clamp into an error.
                int eighths = WaterDevice.whole(args, 0, "an opening, 0 to 8 eighths");
                if (eighths < 0 || eighths > 8) {
                    throw new DeviceException("an opening is 0 to 8 eighths, not "
                            + eighths);
                }
                set(server, eighths);
                yield status();
            }
            case "open" -> {
                set(server, 8);
                yield status();
            }
            case "close" -> {
                set(server, 0);
                yield status();
            }
            // A missing argument becomes an empty name, and any other value is turned into text by
            // String.valueOf.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the sluice gate has no operation '" + op + "'");
        };
    }

    private Map<String, Object> status() {
        // A LinkedHashMap keeps keys in insertion order, so callers always see the fields in this
        // order.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("opening", opening());
        m.put("target", target());
        m.put("setting", setting);
        m.put("redstone", signal);
        m.put("water_eighths", Math.min(held(), opening()));
        m.put("jammed", jammed);
        return m;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Opening and water live in the block state and are saved with it, so only the request,
        // signal, jam flag and device id are written here.
        super.saveAdditional(out);
        out.putInt("setting", setting);
        out.putInt("signal", signal);
        out.putBoolean("jammed", jammed);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clamped so that an edited save cannot put setting outside 0..8 or signal outside 0..15.
        // Missing keys give 0 and false.
        setting = Math.clamp(in.getIntOr("setting", 0), 0, 8);
        signal = Math.clamp(in.getIntOr("signal", 0), 0, 15);
        jammed = in.getBooleanOr("jammed", false);
        deviceId = DeviceIds.load(in, deviceId);
    }

    /**
     * Returns null when the position holds no block entity, or one of another type.
     */
    static @Nullable SluiceGateBlockEntity at(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof SluiceGateBlockEntity gate ? gate : null;
    }
}
