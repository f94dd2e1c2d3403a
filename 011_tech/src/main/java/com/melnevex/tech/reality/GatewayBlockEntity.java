/*
 * Runs the gateway on the server: every tick it chooses between closing, waiting, opening or
 * holding a doorway to a target world through the optional WorldMaker service, and keeps the
 * block's LIT state in step. Opening takes a lump of stored energy and holding draws a fixed power
 * each tick; an unpaid doorway closes after a grace period, but only once the far world has no
 * players. Computer bus calls only change the target through aim and release, and the next tick
 * does the opening. The target, its name, the doorway handle, the refusal reason and the device id
 * are saved; status, frame, unpaid, ticks and retryAt start afresh after a load.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.world.WorldMaker;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.computer.rack.ServerRackBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.Reach;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The gateway's state: the world it is aimed at, the doorway it holds open there, and
 * the power that pays for opening and holding it. It is also a device on the computer
 * bus, where it can list made worlds, aim at one, and close.
 */
public final class GatewayBlockEntity extends BlockEntity implements MenuProvider, Device {

    /** Energy spent to open the doorway, in joules. */
    public static final long OPEN_J = 10_000L;
    /** Milliwatts drawn each tick while the doorway is open. */
    public static final long HOLD_MW = 12_000L;
    /** Storage, in millijoules. */
    public static final long CAPACITY_MJ = 20_000L * 1_000;
    /**
     * Passed with CAPACITY_MJ to the MachinePower below.
     */
    public static final int CHARGE_MA = 4_000;

    /** Ticks the doorway may go unpaid before it closes, once nobody is across. */
    public static final int GRACE_TICKS = 200;
    /** Ticks before a refused opening tries again. */
    public static final int RETRY_TICKS = 100;

    /**
     * The panel receives status.ordinal() through data, so reordering these constants changes what
     * the client shows.
     */
    public enum Status { NO_FRAME, IDLE, OPENING, OPEN, NO_POWER, BLOCKED }

    /**
     * Holds 20,000,000 mJ (20,000 J), twice the 10,000 J one opening spends.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, CHARGE_MA);

    /**
     * The world id the gateway is aimed at, set by aim and cleared by release; null makes the tick
     * go IDLE.
     */
    private @Nullable Identifier target;
    /** The doorway that is open right now: the handle that closes it. */
    private @Nullable Identifier doorway;
    /**
     * The path of target, sent to the client when the menu opens and shown in reports.
     */
    private String targetName = "";
    /** The reason the last opening was refused, empty when it was not. */
    private String problem = "";

    private Status status = Status.IDLE;
    // Rechecked once a second; assumed whole until the first check.
    private boolean frame = true;

    /**
     * Consecutive ticks the hold draw failed; reset by a paid tick or a new opening.
     */
    private int unpaid;
    /**
     * Counts ticks since this object was built; it is not saved, so it restarts at zero after a
     * load.
     */
    private long ticks;
    /**
     * The tick value before which a refused opening waits; set by block, cleared by aim.
     */
    private long retryAt;

    /**
     * A new id for a new block, replaced by the saved one in loadAdditional.
     */
    private String deviceId = DeviceIds.fresh();

    /** The values the menu syncs to the panel. */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1_000)
            .clamped(() -> CAPACITY_MJ / 1_000)
            .flag(power::supplied)
            .flag(() -> frame)
            .flag(() -> doorway != null)
            .clamped(() -> power.powerMilliwatts() / 100)
            .flag(() -> target != null)
            .add(() -> this.setup);

    /** The panel's setup bits, from {@link Reach#bits}. */
    private int setup;

    public GatewayBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.GATEWAY_ENTITY.get(), pos, state);
    }

    public MachinePower power() {
        return power;
    }

    public Status status() {
        return status;
    }

    public String targetName() {
        return targetName;
    }

    public boolean isOpen() {
        return doorway != null;
    }

    private Direction facing() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    /**
     * Checks the frame, then opens, holds or closes the doorway as the frame, the
     * target and the power allow, and keeps the block lit while it is open.
     */
    public void serverTick(ServerLevel level, BlockState state) {
        // After a load the first check runs on tick 1, then on ticks 21, 41 and so on.
        ticks++;
        if (ticks % 20 == 1) {
            frame = frameIntact(level);
            // Packs the frame state, supply, whether a terminal or server rack is found through
            // Reach, and whether a target is set, for the panel.
            setup = Reach.bits(frame, power.supplied(),
                    Reach.any(Reach.byData(level, worldPosition),
                            TerminalBlockEntity.class, ServerRackBlockEntity.class),
                    target != null);
        }

        // A broken frame is tested first, so it shuts the doorway even when a target is set.
        if (!frame) {
            power.run(0);
            close(level);
            status = Status.NO_FRAME;
        } else if (target == null) {
            power.run(0);
            close(level);
            status = Status.IDLE;
        } else if (doorway == null) {
            power.run(0);
            // A refusal at tick 500 sets retryAt to 600, so ticks 501 to 599 read BLOCKED and tick
            // 600 tries again.
            if (!problem.isEmpty() && ticks < retryAt) {
                status = Status.BLOCKED;
            } else if (power.storedMillijoules() >= OPEN_J * 1_000) {
                open(level);
            } else {
                status = Status.OPENING;
            }
        } else if (power.run(HOLD_MW)) {
            unpaid = 0;
            status = Status.OPEN;
            if (ticks % 40 == 0) {
                shimmer(level);
            }
        } else {
            // Unpaid ticks add up; the doorway stays open while anyone is across, however long
            // that is.
            unpaid++;
            status = Status.NO_POWER;
            // Past the grace, close only once nobody is on the far side.
            if (unpaid > GRACE_TICKS && nobodyAcross(level)) {
                close(level);
            }
        }

        // Lit means the doorway is open.
        var lit = doorway != null;
        // The block is written only when LIT differs, so a steady state sends no updates.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /**
     * The frame is whole only if every frame cell is a gateway frame block on the
     * node's own axis.
     */
    private boolean frameIntact(Level level) {
        // Matches the removal check in GatewayBlock: a frame block on another axis counts as
        // missing.
        var axis = facing().getAxis();
        for (var ring : GatewayGeometry.frame(worldPosition, facing())) {
            var there = level.getBlockState(ring);
            if (!(there.getBlock() instanceof GatewayFrameBlock) || there.getValue(GatewayFrameBlock.AXIS) != axis) {
                return false;
            }
        }
        return true;
    }

    private boolean nobodyAcross(ServerLevel level) {
        if (target == null) {
            return true;
        }
        // The target id is used as a dimension key; a world that is not loaded counts as empty.
        ServerLevel far = level.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, target));
        return far == null || far.players().isEmpty();
    }

    private void open(ServerLevel level) {
        // WorldMaker is optional; without it the opening is refused and retried later.
        var maker = WorldMaker.get();
        if (maker.isEmpty()) {
            block("no world maker is installed (Hard Hoof Portals is missing)");
            return;
        }

        // A 3 by 3 doorway at the opening, framed like the gateway's own frame.
        var result = maker.get().openDoorway(level, GatewayGeometry.openingBottom(worldPosition), facing(), 3, 3, target, GatewayFrameBlock.facing(facing()));
        if (!result.ok()) {
            block(result.problem());
            return;
        }

        // Energy is taken only after the doorway really opened.
        power.spend(OPEN_J * 1_000);
        // Keeps the handle the close call needs later.
        doorway = result.value().orElseThrow().here();
        problem = "";
        unpaid = 0;
        status = Status.OPEN;

        level.playSound(null, worldPosition.above(2), SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.5f, 1.6f);
        setChanged();
    }

    /**
     * Records the reason and waits RETRY_TICKS from the current tick before the next try.
     */
    private void block(String why) {
        problem = why;
        retryAt = ticks + RETRY_TICKS;
        status = Status.BLOCKED;
        setChanged();
    }

    private void close(ServerLevel level) {
        if (doorway == null) {
            return;
        }
        // Copied to a local because the lambda needs a fixed value; the handle is dropped even
        // when no WorldMaker is present.
        var here = doorway;
        WorldMaker.get().ifPresent(m -> m.closeDoorway(level.getServer(), here));
        doorway = null;
        setChanged();
    }

    private void shimmer(ServerLevel level) {
        // Six particles, each at a random cell one step either side or in line, one to three
        // blocks up, plus a random fraction inside that cell.
        var across = facing().getClockWise();
        for (int i = 0; i < 6; i++) {
            var at = worldPosition.relative(across, level.getRandom().nextInt(3) - 1).above(1 + level.getRandom().nextInt(3));
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.getX() + level.getRandom().nextDouble(), at.getY() + level.getRandom().nextDouble(), at.getZ() + level.getRandom().nextDouble(), 1, 0, 0.02, 0, 0.01);
        }
    }

    /**
     * Points the gateway at a world, closing whatever was open; it is left alone if
     * it already stands open to that world.
     */
    public void aim(ServerLevel level, WorldMaker.World world) {
        // Re-aiming at the same world while it is closed still runs the reset below, so the next
        // tick tries at once.
        if (world.id().equals(target) && doorway != null) {
            return;
        }
        close(level);
        target = world.id();
        targetName = world.id().getPath();
        problem = "";
        // Clearing problem and retryAt lifts any pending refusal.
        retryAt = 0;
        setChanged();
    }

    /**
     * With target null the next tick reports IDLE.
     */
    public void release(ServerLevel level) {
        close(level);
        target = null;
        targetName = "";
        problem = "";
        setChanged();
    }

    private static WorldMaker.@Nullable World find(List<WorldMaker.World> worlds, Object which) {
        // A number picks by position in the list, counted from one.
        if (which instanceof Number n) {
            // 2.6 rounds to 3 and becomes index 2; 0, negative and too-large values give null.
            int index = (int) Math.round(n.doubleValue()) - 1;
            return index >= 0 && index < worlds.size() ? worlds.get(index) : null;
        }
        var text = String.valueOf(which).trim();
        // Text that parses as a number is a position too.
        try {
            // "2" is parsed and handed back as an Integer, which the Number branch takes.
            return find(worlds, Integer.parseInt(text));
        } catch (NumberFormatException notANumber) {
            // Then the full id, or the path in any case; then the path without its
            // last underscore part.
            for (var w : worlds) {
                // The first world in list order that matches wins; the full id match is
                // case-sensitive, the path match is not.
                if (w.id().toString().equals(text) || w.id().getPath().equalsIgnoreCase(text)) {
                    return w;
                }
            }
            for (var w : worlds) {
                var path = w.id().getPath();
                var cut = path.lastIndexOf('_');
                // "forest" matches a path "forest_2"; cut > 0 keeps a path starting with "_" from
                // matching the empty text.
                if (cut > 0 && path.substring(0, cut).equalsIgnoreCase(text)) {
                    return w;
                }
            }
            return null;
        }
    }

    // — computer bus ——————————————————————————————————————————————————————————————

    @Override
    public DeviceInfo info() {
        // The translated block name is used when no network name is set, or off the server.
        var fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        var label = level instanceof ServerLevel sl
                ? NetworkNames.getOr(sl, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "gateway", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel sl) {
            var set = NetworkNames.set(sl, worldPosition, name);
            // A null from NetworkNames falls back to the current label.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the gateway is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "{status, problem, world, world_id, open, frame, watts, stored_j, open_j, hold_w}"),
                OpSpec.of("worlds", "Every made world it can open to: "
                        + "[{n, id, name, size, terrain, climate, ocean, open}]."),
                OpSpec.of("open", "Leads the doorway to a made world, by number, name or id. It opens when charged.", "world"),
                OpSpec.of("close", "Closes the doorway and forgets the world."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Numbers go out as doubles.
        return switch (op) {
            case "status" -> report();
            case "worlds" -> {
                var worlds = worlds();
                var out = new ArrayList<Object>();
                for (int i = 0; i < worlds.size(); i++) {
                    var w = worlds.get(i);
                    Map<String, Object> m = new LinkedHashMap<>();
                    // Counted from one, the same numbering find accepts.
                    m.put("n", (double) (i + 1));
                    m.put("id", w.id().toString());
                    m.put("name", w.id().getPath());
                    m.put("size", (double) w.size());
                    m.put("terrain", w.terrain());
                    m.put("climate", w.climate());
                    m.put("ocean", (double) w.ocean());
                    // True for the aimed world whether or not its doorway is open yet.
                    m.put("open", w.id().equals(target));
                    out.add(m);
                }
                yield out;
            }
            case "open" -> {
                if (args.isEmpty()) {
                    throw new DeviceException("open needs a world: its number from gate list, or its name");
                }
                var w = find(worlds(), args.getFirst());
                if (w == null) {
                    throw new DeviceException("there is no made world '" + args.getFirst() + "'; gate list shows them");
                }
                // aim only sets the target; the doorway opens on a later tick, so this report
                // still shows the status from the last tick.
                aim(server(), w);
                yield report();
            }
            case "close" -> {
                release(server());
                yield report();
            }
            // With no argument the name passed on is the empty string.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the gateway has no operation '" + op + "'");
        };
    }

    private ServerLevel server() {
        // The bus calls that touch the world use this; off the server they fail with a
        // DeviceException.
        if (level instanceof ServerLevel sl) {
            return sl;
        }
        throw new DeviceException("the gateway is not in a world");
    }

    private List<WorldMaker.World> worlds() {
        // Throws a DeviceException rather than returning an empty list when no WorldMaker is
        // present.
        var m = WorldMaker.get().<WorldMaker>map(maker -> maker).orElseThrow(() -> new DeviceException("no world maker is installed"));
        return m.worlds(server().getServer());
    }

    private Map<String, Object> report() {
        Map<String, Object> m = new LinkedHashMap<>();
        // Units are converted from storage: 12,000 mW reports as 12.0 W and 20,000,000 mJ as
        // 20,000.0 J.
        m.put("status", status.name().toLowerCase(Locale.ROOT));
        m.put("problem", problem);
        // world and world_id are null when nothing is aimed.
        m.put("world", target == null ? null : targetName);
        m.put("world_id", target == null ? null : target.toString());
        m.put("open", doorway != null);
        m.put("frame", frame);
        m.put("watts", power.powerMilliwatts() / 1000.0);
        m.put("stored_j", power.storedMillijoules() / 1000.0);
        m.put("open_j", (double) OPEN_J);
        m.put("hold_w", HOLD_MW / 1000.0);
        return m;
    }

    // — cable networks —————————————————————————————————————————————————————————————

    /** Power connects through the bottom and the back face only. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Every other side, including a null side, gets no connection.
        return side == Direction.DOWN || side == facing().getOpposite() ? power : null;
    }

    // — screen and menu ----------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu shares the live data and the target name as it stands now.
        return new GatewayMenu(id, data, worldPosition, targetName, inv.player.level());
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // The doorway does not outlive the machine that made it.
        if (level instanceof ServerLevel server) {
            // Runs before the block goes, so the handle is still held when close needs it.
            close(server);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        // Target and doorway are written only when set, so their absence on load reads back as
        // null.
        if (target != null) {
            out.putString("target", target.toString());
            out.putString("target_name", targetName);
        }
        if (doorway != null) {
            out.putString("doorway", doorway.toString());
        }
        // retryAt is not saved, so a loaded refusal retries on the first tick that reaches that
        // branch.
        out.putString("problem", problem);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // tryParse gives null for a bad string, and map then yields an empty Optional, so a
        // corrupt id loads as no target.
        target = in.getString("target").map(Identifier::tryParse).orElse(null);
        targetName = in.getStringOr("target_name", "");
        doorway = in.getString("doorway").map(Identifier::tryParse).orElse(null);
        problem = in.getStringOr("problem", "");
        deviceId = DeviceIds.load(in, deviceId);
    }
}
