/*
 * Runs a standing gateway frame on the server that keeps a doorway to a made world. Each tick it
 * chooses a status from four checks in order: whether the frame is whole, whether a world is
 * chosen, whether a doorway exists, and whether power pays the hold cost. Opening goes through
 * WorldMaker.openDoorway and charges OPEN_J only on success; a refusal is stored as the problem
 * text and stops further tries for RETRY_TICKS. The Device ops change the same target and doorway
 * fields from a network, and MachineData exposes the state to the menu. The target, its name, the
 * doorway id, the problem and the device id are saved; status, frame and the tick timers are
 * rebuilt after loading.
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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** A standing frame that opens a doorway to a made world. */
public final class GatewayBlockEntity extends BlockEntity
        implements MenuProvider, Device {

    /** What the doorway costs to open, in joules. */
    public static final long OPEN_J = 10_000L;
    /** What it costs to hold, in milliwatts. */
    public static final long HOLD_MW = 12_000L;
    /**
     * Stored energy limit in millijoules: 20,000,000 mJ is 20,000 J, which holds two openings of
     * OPEN_J (10,000,000 mJ each).
     */
    public static final long CAPACITY_MJ = 20_000_000L;
    public static final int CHARGE_MA = 4_000;
    /** How long an unpowered doorway stays open before it closes, if nobody is across. */
    public static final int GRACE_TICKS = 200;
    /** How long to wait before an open that would not open is tried again. */
    public static final int RETRY_TICKS = 100;
    /**
     * Minimum ticks between open attempts. triedAt starts at -TRY_TICKS, so on the first tick 1 -
     * (-20) = 21 passes the check at once.
     */
    public static final int TRY_TICKS = 20;

    /**
     * The menu receives the ordinal as the first data slot, so reordering these constants changes
     * what it shows.
     */
    public enum Status { NO_FRAME, IDLE, OPENING, OPEN, NO_POWER, BLOCKED }

    /**
     * serverTick calls run every tick, with HOLD_MW while a doorway is open and 0 otherwise.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, CHARGE_MA);
    /**
     * The chosen made world; null means idle and closes any doorway.
     */
    @Nullable private Identifier target;
    /** The last thing that stopped an opening. */
    private String problem = "";
    /**
     * The id openDoorway returned. It is non-null exactly while a doorway stands, and it drives
     * isOpen, the LIT state and the "open" report field.
     */
    @Nullable private Identifier doorway;
    private Status status = Status.IDLE;
    /**
     * Starts true and is rechecked on the first tick, then every 20 ticks.
     */
    private boolean frame = true;
    /**
     * Consecutive ticks on which an open doorway could not pay HOLD_MW; a paid tick or a new
     * opening resets it.
     */
    private int unpaid;
    /**
     * Not saved, so it restarts at 0 after loading; retryAt and triedAt are compared against this
     * count.
     */
    private long ticks;
    private long retryAt;          // Earliest tick to try again after a block.
    private long triedAt = -TRY_TICKS; // Tick of the last try.

    /**
     * Replaced by the saved id in loadAdditional when one exists.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * The menu reads slots by position: status ordinal, stored J, capacity J, supplied, frame,
     * open, power in hundreds of milliwatts, target set, setup. The lambda reads setup on each
     * call, so declaring the field below it is fine.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1_000L).clamped(() -> CAPACITY_MJ / 1_000L)
            .flag(power::supplied).flag(() -> frame).flag(() -> this.doorway != null)
            .clamped(() -> power.powerMilliwatts() / 100L).flag(() -> this.target != null)
            .add(() -> this.setup);

    /** Readiness flags, as packed by Reach.bits. */
    private int setup;

    public GatewayBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.GATEWAY_ENTITY.get(), pos, state);
    }

    public MachinePower power() { return power; }
    public Status status() { return status; }
    public String targetName() { return targetName; }
    /**
     * Set from the path of the target id and shown by the menu and in the status report.
     */
    private String targetName = "";
    public boolean isOpen() { return doorway != null; }

    /** The way the gateway faces. */
    private Direction facing() {
        // Reuses the furnace FACING and LIT properties, so the gateway block state must carry
        // both.
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    /** Opens, holds and closes the doorway, one tick at a time. */
    public void serverTick(ServerLevel level, BlockState state) {
        ticks++;
        // Runs on ticks 1, 21, 41 and so on. setup packs frame, supply, whether a terminal or
        // server rack is within reach, and whether a target is set.
        if (ticks % 20 == 1) {
            frame = frameIntact(level);
            setup = Reach.bits(frame, power.supplied(),
                    Reach.any(Reach.byData(level, worldPosition),
                            TerminalBlockEntity.class, ServerRackBlockEntity.class),
                    target != null);
        }

        // Order matters: a broken frame or a cleared target closes the doorway before any open or
        // hold logic runs.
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
            // Example: a refusal at tick 50 sets retryAt to 150, so ticks 51 to 149 report BLOCKED
            // and tick 150 tries again if the store is charged. Energy is not checked against the
            // open cost until the charge test below.
            if (!problem.isEmpty() && ticks < retryAt) {
                // It said no, and the answer has not changed — stop asking.
                status = Status.BLOCKED;
            } else if (power.storedMillijoules() < OPEN_J * 1_000L || ticks - triedAt < TRY_TICKS) {
                // Not charged yet, or tried too recently.
                status = Status.OPENING;
            } else { triedAt = ticks; open(level); }
        } else if (power.run(HOLD_MW)) {
            // A paid hold clears the unpaid count, so the grace period only counts an unbroken run
            // of short ticks.
            unpaid = 0;
            status = Status.OPEN;
            // Particles every 40 ticks, only while the hold is paid.
            if (ticks % 40 == 0) {
                shimmer(level);
            }
        } else {
            unpaid++;
            status = Status.NO_POWER;
            // The doorway closes on the 201st unpaid tick at the earliest. If a player is in the
            // far world it stays open, showing NO_POWER, until power returns or that world
            // empties.
            if (unpaid > GRACE_TICKS && nobodyAcross(level)) {
                close(level);
            }
        }

        boolean lit = doorway != null;
        // Writes the block state only when LIT differs, so a steady doorway causes no block
        // updates.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition,
                    state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /** Every post still standing. A broken frame drops its doorway. */
    private boolean frameIntact(Level level) {
        // Every frame cell must be a GatewayFrameBlock whose AXIS matches the axis of the facing;
        // any other block fails at once.
        var axis = facing().getAxis();
        for (BlockPos cell : GatewayGeometry.frame(worldPosition, facing())) {
            BlockState there = level.getBlockState(cell);
            if (!(there.getBlock() instanceof GatewayFrameBlock)
                    || there.getValue(GatewayFrameBlock.AXIS) != axis) {
                return false;
            }
        }
        return true;
    }

    private boolean nobodyAcross(ServerLevel level) {
        if (target == null) {
            return true;
        }
        // The target dimension may not be loaded; a null level counts as nobody across.
        ServerLevel far = level.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, target));
        return far == null || far.players().isEmpty();
    }

    /** Puts the doorway in through the world maker. */
    private void open(ServerLevel level) {
        var maker = WorldMaker.get();
        // Treated like any refusal: blocked, with a retry after RETRY_TICKS.
        if (maker.isEmpty()) {
            block("no world maker is installed (Hard Hoof Portals is missing)");
            return;
        }
        // Asks for a 3 by 3 opening starting at the bottom cell GatewayGeometry gives. The frame's
        // own facing is derived from the gateway facing.
        var result = maker.get().openDoorway(level,
                GatewayGeometry.openingBottom(worldPosition), facing(),
                3, 3,
                target, GatewayFrameBlock.facing(facing()));
        if (!result.ok()) {
            block(result.problem());
            return;
        }
        // Energy is spent only after the maker says yes, so a refused attempt costs nothing. The
        // tick's check already guaranteed this much is stored.
        power.spend(OPEN_J * 1_000L);
        // A successful result is expected to carry a value; orElseThrow fails loudly if it does
        // not.
        doorway = result.value().orElseThrow().here();
        problem = "";
        unpaid = 0;
        status = Status.OPEN;
        level.playSound(null, worldPosition.above(2), SoundEvents.END_PORTAL_SPAWN,
                SoundSource.BLOCKS, 0.5F, 1.6F);
        setChanged();
    }

    /** Say what stopped this, and when to look again. */
    private void block(String why) {
        problem = why;
        retryAt = ticks + RETRY_TICKS;
        // Sets BLOCKED at once so the same tick reports it, not only later ticks.
        status = Status.BLOCKED;
        setChanged();
    }

    private void close(ServerLevel level) {
        if (doorway == null) {
            return;
        }
        // Captured so the lambda gets the value, not the field.
        var here = doorway;
        // Without a world maker nothing is removed, but the field is still cleared, so the gateway
        // counts as closed.
        WorldMaker.get().ifPresent(m -> m.closeDoorway(level.getServer(), here));
        doorway = null;
        setChanged();
    }

    private void shimmer(ServerLevel level) {
        // Each particle lands one to three blocks up and up to one block to either side across the
        // face, plus a random offset inside the block.
        Direction across = facing().getClockWise();
        for (int i = 0; i < 6; i++) {
            BlockPos where = worldPosition
                    .relative(across, level.getRandom().nextInt(3) - 1)
                    .above(1 + level.getRandom().nextInt(3));
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    where.getX() + level.getRandom().nextDouble(),
                    where.getY() + level.getRandom().nextDouble(),
                    where.getZ() + level.getRandom().nextDouble(),
                    1, 0, 0.02, 0, 0.01);
        }
    }

    /** Aims at a made world. Changing aim closes the door first — you are going somewhere else. */
    public void aim(ServerLevel level, WorldMaker.World world) {
        // Aiming again at the world already open does nothing. Aiming at the same world while
        // closed still clears problem and retryAt, which forces an immediate retry.
        if (world.id().equals(target) && doorway != null) {
            return;
        }
        close(level);
        target = world.id();
        targetName = world.id().getPath();
        problem = "";
        retryAt = 0;
        setChanged();
    }

    /**
     * Leaves retryAt as it is; the next aim resets it anyway.
     */
    public void release(ServerLevel level) {
        close(level);
        target = null;
        targetName = "";
        problem = "";
        setChanged();
    }

    /** A made world by number, name or full id. The numbers are the ones gate list shows. */
    private static WorldMaker.@Nullable World find(List<WorldMaker.World> worlds, Object which) {
        if (which instanceof Number n) {
            // Numbers are 1-based and rounded. For example, 2.6 rounds to 3, which is index 2; 0
            // or anything past the list size gives null.
            int i = (int) Math.round(n.doubleValue()) - 1;
            return i >= 0 && i < worlds.size() ? worlds.get(i) : null;
        }
        // Numeric text such as " 2 " is trimmed, parsed and sent back through the Number branch.
        String text = String.valueOf(which).trim();
        try {
            return find(worlds, Integer.parseInt(text));
        } catch (NumberFormatException notANumber) {
            // Fall through to a name match.
        }
        for (WorldMaker.World w : worlds) {
            // An exact full id wins, or a path that matches ignoring case; the first match in list
            // order is returned.
            if (w.id().toString().equals(text) || w.id().getPath().equalsIgnoreCase(text)) {
                return w;
            }
        }
        // The short name without its serial: "moor" matches "moor_2".
        for (WorldMaker.World w : worlds) {
            String path = w.id().getPath();
            // The cut > 0 test means a path that starts with its only underscore never matches by
            // prefix.
            int cut = path.lastIndexOf('_');
            if (cut > 0 && path.substring(0, cut).equalsIgnoreCase(text)) {
                return w;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Device

    @Override
    public DeviceInfo info() {
        // A name set through NetworkNames takes precedence; otherwise the label is the translated
        // block name.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "gateway", label);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel server)) {
            throw new DeviceException("the gateway is not in a world");
        }
        String set = NetworkNames.set(server, worldPosition, name);
        // A null from NetworkNames.set falls back to the current label.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        // call also accepts "rename", which is not listed here.
        return List.of(
                OpSpec.of("status",
                        "{status, problem, world, world_id, open, frame, watts, stored_j, open_j, hold_w}"),
                OpSpec.of("worlds", "Every made world it can open to: "
                        + "[{n, id, name, size, terrain, climate, ocean, open}]."),
                OpSpec.of("open", "Leads the doorway to a made world, by number, name or id. It opens when charged.", "world"),
                OpSpec.of("close", "Closes the doorway and forgets the world."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> report();
            case "worlds" -> {
                List<WorldMaker.World> worlds = worlds();
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < worlds.size(); i++) {
                    WorldMaker.World w = worlds.get(i);
                    Map<String, Object> m = new LinkedHashMap<>();
                    // Numbers are sent as doubles; n is 1-based so it can be passed straight back
                    // to open.
                    m.put("n", (double) (i + 1));
                    m.put("id", w.id().toString());
                    m.put("name", w.id().getPath());
                    m.put("size", (double) w.size());
                    m.put("terrain", w.terrain());
                    m.put("climate", w.climate());
                    m.put("ocean", (double) w.ocean());
                    // True when this world is the current target, even before the doorway has
                    // actually opened.
                    m.put("open", w.id().equals(target));
                    out.add(m);
                }
                yield out;
            }
            case "open" -> {
                if (args.isEmpty()) {
                    throw new DeviceException("open needs a world: its number from gate list, or its name");
                }
                WorldMaker.World w = find(worlds(), args.getFirst());
                if (w == null) {
                    throw new DeviceException("there is no made world '" + args.getFirst()
                            + "'; gate list shows them");
                }
                // Only sets the target; the doorway opens on a later tick once charged and
                // allowed.
                aim(server(), w);
                yield report();
            }
            case "close" -> {
                release(server());
                yield report();
            }
            // With no argument the name passed on is an empty string.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the gateway has no operation '" + op + "'");
        };
    }

    private ServerLevel server() {
        if (level instanceof ServerLevel server) {
            return server;
        }
        throw new DeviceException("the gateway is not in a world");
    }

    /**
     * Throws a DeviceException when no world maker is present or the gateway is not in a server
     * level.
     */
    private List<WorldMaker.World> worlds() {
        WorldMaker maker = WorldMaker.get()
                .orElseThrow(() -> new DeviceException("no world maker is installed"));
        return maker.worlds(server().getServer());
    }

    private Map<String, Object> report() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status.name().toLowerCase(Locale.ROOT));
        m.put("problem", problem);
        m.put("world", target == null ? null : targetName);
        m.put("world_id", target == null ? null : target.toString());
        m.put("open", doorway != null);
        m.put("frame", frame);
        // Converts milliwatts to watts and millijoules to joules so callers see plain units.
        m.put("watts", power.powerMilliwatts() / 1_000.0);
        m.put("stored_j", power.storedMillijoules() / 1_000.0);
        m.put("open_j", (double) OPEN_J);
        m.put("hold_w", HOLD_MW / 1_000.0);
        return m;
    }

    // ---------------------------------------------------------------- energy

    /** The base and the back take energy; the doorway is the front. */
    @Nullable
    public MachinePower powerTerminal(@Nullable Direction side) {
        // Only the bottom and the face opposite the doorway connect; any other side, including
        // null, gets no terminal.
        return side == Direction.DOWN || side == facing().getOpposite() ? power : null;
    }

    // -------------------------------------------------------------- display

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu gets the name as it is when opened; later changes reach it only through data
        // slots.
        return new GatewayMenu(containerId, data, worldPosition, targetName, playerInventory.player.level());
    }

    /** Removing the gateway closes its doorway. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Removing the block runs close, so the far side is torn down along with the gateway.
        if (level instanceof ServerLevel server) {
            close(server);
        }
    }

    // --------------------------------------------------------------- storage

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        // With no target, neither key is written, so loading reads them as absent.
        if (target != null) {
            out.putString("target", target.toString());
            out.putString("target_name", targetName);
        }
        if (doorway != null) {
            out.putString("doorway", doorway.toString());
        }
        out.putString("problem", problem);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // An id tryParse rejects maps to null, which leaves the gateway untargeted instead of
        // failing the load.
        target = in.getString("target").map(Identifier::tryParse).orElse(null);
        targetName = in.getStringOr("target_name", "");
        doorway = in.getString("doorway").map(Identifier::tryParse).orElse(null);
        problem = in.getStringOr("problem", "");
        // Keeps the freshly made id when the save has none.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
