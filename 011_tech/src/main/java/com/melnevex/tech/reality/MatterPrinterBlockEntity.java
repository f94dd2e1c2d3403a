/*
 * Block entity for a machine that reads and edits blocks in a cube around itself, mainly through
 * named device calls. Each server tick refills a bucket of edit tokens, pays an idle draw from the
 * stored energy, works out the status and draws the field outline while one is requested. The call
 * dispatcher checks positions and arguments and hands off to scanning, surveying, layer reading,
 * placing and breaking. Place and break need a token and enough stored energy before they change
 * anything. Placing takes items from the 18-slot buffer, breaking puts drops into it, and the
 * counters, buffer, energy and device id are saved with the block.
 */
package com.melnevex.tech.reality;

import com.melnevex.core.machine.PortMode;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.machine.base.MachineSlots;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * A machine that reads and edits the blocks within eight of itself on each axis.
 * <ul>
 *   <li><b>Edits are tokens.</b> The printer earns five block-edits per
 *       second; each place/break spends one.</li>
 *   <li><b>Its store is an 18-slot buffer</b>; breaks deposit drops
 *       into it and stop with "full" when it is.</li>
 *   <li><b>Devices</b> see the field in numbers: block scans at 0.2
 *       J, surveys at 0.1 J per block, edits at a base cost plus a cost
 *       per unit of hardness.</li>
 *   <li><b>show</b> outlines the field's edges in the world for eight seconds.</li>
 * </ul>
 */
public final class MatterPrinterBlockEntity extends BlockEntity implements MenuProvider, Device {

    /** Blocks out along each axis. */
    public static final int RADIUS = 8;
    /**
     * Every slot has the BUFFER role; all slot loops below run over this count.
     */
    public static final int BUFFER_SLOTS = 18;
    /** Edits earned per second. */
    public static final double EDITS_PER_SECOND = 5.0;
    /** Stored energy capacity, mJ. */
    public static final long CAPACITY_MJ = 30_000_000;   // 30 kJ
    /** Idle draw, mW. */
    public static final long IDLE_MW = 1_000;

    /** J per block placed, plus J per unit of hardness. */
    public static final double PLACE_J = 8.0;
    /**
     * Example: a block of hardness 2 costs 8 + 4 × 2 = 16 J to place.
     */
    public static final double PLACE_J_PER_HARDNESS = 4.0;
    /** J per block broken, plus J per unit of hardness. */
    public static final double BREAK_J = 10.0;
    /**
     * Example: a block of hardness 3 costs 10 + 6 × 3 = 28 J to break.
     */
    public static final double BREAK_J_PER_HARDNESS = 6.0;
    /** J per block scanned, and per block surveyed. */
    public static final double SCAN_J = 0.2;
    /**
     * A full-field find covers 4913 blocks, so it costs 491.3 J.
     */
    public static final double SURVEY_J_PER_BLOCK = 0.1;
    /** The whole field's volume: 17³ blocks. */
    public static final int MAX_SURVEY = 17 * 17 * 17;
    /** Positions a `find` returns at most. */
    public static final int MAX_FOUND = 256;

    /**
     * NO_POWER wins whenever the idle draw went unpaid this tick, even during an edit. WORKING
     * lasts 20 ticks after an edit, and READY covers the rest.
     */
    public enum Status {READY, WORKING, NO_POWER}

    /**
     * Holds energy in millijoules. run pays the per-tick idle draw and spend takes the cost of
     * each operation.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, 2000);

    private final MachineSlots buffer;

    /**
     * Starts full and is capped at EDITS_PER_SECOND. It is not saved, so a reloaded printer begins
     * with a full bucket again.
     */
    private double tokens = EDITS_PER_SECOND;
    /**
     * Set to 20 by each edit and counted down each tick; it keeps the status at WORKING and the
     * block lit.
     */
    private int workingTicks;
    /**
     * Set to 160 by show and counted down each tick while the outline is drawn.
     */
    private int showTicks;

    private int placed;
    private int broken;
    /**
     * Counts every block read by scan, survey, find and slice.
     */
    private int scanned;
    /**
     * A short note on the latest action, reported by the status operation; it is not saved.
     */
    private String last = "";
    private Status status = Status.READY;
    /**
     * A fresh id is replaced by the saved one on load, if there is one.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * Values are added in this order: status ordinal, stored J, capacity J, supply flag, placed,
     * broken, scanned in tens, tokens in tenths and the outline flag. For example, 2.5 tokens go
     * out as 25 and 137 scanned blocks as 13.
     */
    public final MachineData data = new MachineData().add(() -> status.ordinal())
            .clamped(() -> power.storedMillijoules() / 1000).clamped(() -> CAPACITY_MJ / 1000)
            .flag(power::supplied).clamped(() -> placed).clamped(() -> broken)
            .clamped(() -> scanned / 10).add(() -> (int) Math.round(tokens * 10))
            .flag(() -> showTicks > 0);

    public MatterPrinterBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.PRINTER_ENTITY.get(), pos, state);
        MachineSlots.Role[] roles = new MachineSlots.Role[BUFFER_SLOTS];
        Arrays.fill(roles, MachineSlots.Role.BUFFER);
        // setChanged is passed in so that slot changes mark the block entity for saving.
        this.buffer = new MachineSlots(this::setChanged, roles);
    }

    public MachineSlots buffer() { return buffer; }
    public MachinePower power() { return power; }
    public Status status() { return status; }

    public void serverTick(ServerLevel level, BlockState state) {
        // Adds 0.25 tokens a tick, so an empty bucket earns one edit every 4 ticks and is full
        // again after 20.
        tokens = Math.min(EDITS_PER_SECOND, tokens + EDITS_PER_SECOND / 20.0);
        boolean paid = power.run(IDLE_MW);
        if (workingTicks > 0) workingTicks--;
        // The countdown runs before status is chosen, so an edit's 20 ticks show as WORKING for 19
        // ticks, counting the tick of the edit.
        status = !paid ? Status.NO_POWER : workingTicks > 0 ? Status.WORKING : Status.READY;
        if (showTicks > 0) {
            showTicks--;
            // From 160, showTicks reaches 156, 150 and so on down to 0, so the outline is sent 27
            // times over eight seconds.
            if (showTicks % 6 == 0) outline(level);
        }
        boolean lit = status == Status.WORKING;
        // Writes the block only when LIT really changes, so an unchanged state causes no block
        // update each tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    private static final DustParticleOptions EDGE = new DustParticleOptions(0x3FE0D0, 1.6f);

    /** The field's twelve edges in the world, with its corners marked. */
    private void outline(ServerLevel level) {
        // The minimum corner of the field. s = 17 is the field's width, so x0 + s is the far face,
        // and i runs from 0 to 17 along each edge.
        double x0 = worldPosition.getX() - RADIUS;
        double y0 = worldPosition.getY() - RADIUS;
        double z0 = worldPosition.getZ() - RADIUS;
        double s = RADIUS * 2 + 1;
        for (int i = 0; i <= RADIUS * 2 + 1; i++) {
            // a and b choose between the near and far faces on the two other axes, so each pass of
            // i marks one point on each of the twelve edges.
            for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
                level.sendParticles(EDGE, true, true, x0 + i, y0 + a * s, z0 + b * s, 1, 0, 0, 0, 0);
                level.sendParticles(EDGE, true, true, x0 + a * s, y0 + i, z0 + b * s, 1, 0, 0, 0, 0);
                level.sendParticles(EDGE, true, true, x0 + a * s, y0 + b * s, z0 + i, 1, 0, 0, 0, 0);
            }
        }
        // Bits 0, 1 and 2 of c choose the near or far face in x, y and z, which gives all eight
        // corners.
        for (int c = 0; c < 8; c++) {
            level.sendParticles(ParticleTypes.END_ROD, true, true,
                    x0 + (c & 1) * s, y0 + ((c >> 1) & 1) * s, z0 + ((c >> 2) & 1) * s, 2, 0.05, 0.05, 0.05, 0);
        }
    }

    /** Outlines the field for eight seconds. */
    public void show() { showTicks = 160; }

    /**
     * Device calls need a server world; a missing or client-side level becomes a DeviceException
     * that the caller sees.
     */
    private ServerLevel world() {
        if (level instanceof ServerLevel s) return s;
        throw new DeviceException("the printer is not in a world");
    }

    /**
     * A position inside the field from three coordinates counted from the
     * printer, each within {@value #RADIUS} of it.
     */
    private BlockPos at(List<Object> args, int from) {
        // Reads args[from..from+2] and floors each value, so -0.5 gives -1, not 0. Each offset
        // must be within ±8, the origin is refused, and the target must be loaded.
        if (args.size() < from + 3) throw new DeviceException("needs a position: x y z, counted from the printer");
        int[] d = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(args.get(from + i) instanceof Number n)) throw new DeviceException("a position is three numbers");
            d[i] = (int) Math.floor(n.doubleValue());
            if (Math.abs(d[i]) > RADIUS) throw new DeviceException("outside the field: each of x y z must be within " + RADIUS + " of the printer");
        }
        if (d[0] == 0 && d[1] == 0 && d[2] == 0) throw new DeviceException("that is the printer itself");
        BlockPos pos = worldPosition.offset(d[0], d[1], d[2]);
        if (!world().isLoaded(pos)) throw new DeviceException("that part of the field is not loaded");
        return pos;
    }

    /**
     * The registry key in namespace:path form, such as minecraft:stone.
     */
    private static String id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /** Spends stored energy; false when there is not enough. */
    private boolean spend(double joules) {
        // Converts joules to rounded millijoules, so 0.2 J becomes 200 mJ. The block entity is
        // marked changed only when the payment went through.
        if (!power.spend(Math.round(joules * 1000))) return false;
        setChanged();
        return true;
    }

    /** Spends one token for an edit; false when the bucket is dry. */
    private boolean edit() {
        // Setting workingTicks here keeps the machine lit and WORKING for the next second.
        if (tokens < 1) return false;
        tokens -= 1;
        workingTicks = 20;
        return true;
    }

    /**
     * Unbreakable blocks report a negative destroy speed, which is clamped to 0 so that a cost
     * never goes below its base.
     */
    private static double hardness(BlockState state, ServerLevel level, BlockPos pos) {
        return Math.max(0f, state.getDestroySpeed(level, pos));
    }

    /**
     * Bad item ids and an empty store throw an error. Occupied, unsupported and wait come back as
     * results and charge nothing. Unknown or unparseable ids fall back to air before the BlockItem
     * check.
     */
    public String place(BlockPos pos, String itemId) {
        ServerLevel level = world();
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(itemId)).orElse(net.minecraft.world.item.Items.AIR);
        if (!(item instanceof BlockItem)) throw new DeviceException(itemId + " is not a block the printer can place");
        int slot = find(item);
        if (slot < 0) throw new DeviceException("no " + itemId + " in the printer's store");
        BlockState there = level.getBlockState(pos);
        if (!there.canBeReplaced()) return "occupied";
        BlockState placing = ((BlockItem) item).getBlock().defaultBlockState();
        if (!placing.canSurvive(level, pos)) return "unsupported";
        // Uses the hardness of the block being placed, not of the block already there.
        double cost = PLACE_J + PLACE_J_PER_HARDNESS * Math.max(0f, placing.getDestroySpeed(level, pos));
        // Checks both the token and the energy before spending, so a "wait" takes neither; spend
        // rounds to millijoules the same way this check compares.
        if (tokens < 1 || power.storedMillijoules() < cost * 1000) return "wait";
        edit();
        spend(cost);
        // Takes one item from the first slot that holds it and commits at once.
        try (Transaction tx = Transaction.openRoot()) {
            buffer.extract(slot, ItemResource.of(buffer.stack(slot)), 1, tx);
            tx.commit();
        }
        level.setBlock(pos, placing, Block.UPDATE_ALL);
        level.playSound(null, pos, placing.getSoundType(level, pos, null).getPlaceSound(), SoundSource.BLOCKS, 0.7f, 1.1f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.02);
        placed++;
        last = "placed " + itemId;
        return "done";
    }

    /**
     * Drops are worked out as if a diamond pickaxe had mined the block, so blocks that need a tool
     * still give their items.
     */
    private static final ItemStack TOOL = new ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE);

    /**
     * Results, in the order they are checked: empty for air or replaceable fluid, protected for
     * unbreakable blocks or blocks with a block entity, wait for no token or energy, full when the
     * drops won't fit, otherwise done.
     */
    public String breakBlock(BlockPos pos) {
        ServerLevel level = world();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || (!state.getFluidState().isEmpty() && state.canBeReplaced())) return "empty";
        if (state.getDestroySpeed(level, pos) < 0) return "protected";
        if (level.getBlockEntity(pos) != null) return "protected";
        double cost = BREAK_J + BREAK_J_PER_HARDNESS * hardness(state, level, pos);
        if (tokens < 1 || power.storedMillijoules() < cost * 1000) return "wait";

        // Check the store can take every drop before changing anything.
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, null, TOOL);
        // Every drop is inserted within one transaction. Returning "full" leaves it uncommitted,
        // so closing it undoes the earlier drops too, and the block, token and energy stay
        // untouched.
        try (Transaction tx = Transaction.openRoot()) {
            for (ItemStack drop : drops) {
                int left = drop.getCount();
                // Fills slots in order, subtracting what each insert accepted, until the drop is
                // placed or the slots run out.
                for (int i = 0; i < BUFFER_SLOTS && left > 0; i++) left -= buffer.insert(i, ItemResource.of(drop), left, tx);
                if (left > 0) return "full";
            }
            tx.commit();
        }
        // Tokens and energy are spent only after the drops are committed, which leaves nothing
        // half done.
        edit();
        spend(cost);
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.removeBlock(pos, false);
        broken++;
        last = "broke " + id(state);
        return "done";
    }

    /**
     * Returns the lowest slot that holds the item, or -1 when none does.
     */
    private int find(Item item) {
        for (int i = 0; i < BUFFER_SLOTS; i++) {
            if (buffer.stack(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * Counts blocks in an inclusive box (corners counted from the printer,
     * clamped to the field), or with {@code wanted} lists where that block is.
     */
    private Object survey(int[] a, int[] b, @Nullable String wanted) {
        ServerLevel level = world();
        // Sorts each pair of corners, then clamps them to the field. For x = -20 and 3 the range
        // is -8..3. For 10 and 12 it becomes 10..8, which is empty, and the volume is set to 0.
        int x0 = Math.max(-RADIUS, Math.min(a[0], b[0])), x1 = Math.min(RADIUS, Math.max(a[0], b[0]));
        int y0 = Math.max(-RADIUS, Math.min(a[1], b[1])), y1 = Math.min(RADIUS, Math.max(a[1], b[1]));
        int z0 = Math.max(-RADIUS, Math.min(a[2], b[2])), z1 = Math.min(RADIUS, Math.max(a[2], b[2]));
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (x1 < x0 || y1 < y0 || z1 < z0) volume = 0;
        // The whole clamped box is charged before reading, including unloaded cells that the loop
        // then skips.
        if (!spend(volume * SURVEY_J_PER_BLOCK)) {
            throw new DeviceException("not enough stored energy to survey " + volume + " blocks ("
                    + Math.round(volume * SURVEY_J_PER_BLOCK) + " J)");
        }
        scanned += (int) volume;

        // A TreeMap keeps the counts sorted by block id, and the copy below keeps that order.
        Map<String, Double> counts = new TreeMap<>();
        List<Object> found = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Top-down, so the first finds are the highest.
        for (int y = y1; y >= y0; y--) {
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    p.set(worldPosition.getX() + x, worldPosition.getY() + y, worldPosition.getZ() + z);
                    // Unloaded cells are neither counted nor searched.
                    if (!level.isLoaded(p)) continue;
                    String blockId = id(level.getBlockState(p));
                    if (wanted == null) counts.merge(blockId, 1.0, Double::sum);
                    else if (blockId.equals(wanted) && found.size() < MAX_FOUND) {
                        Map<String, Object> at = new LinkedHashMap<>();
                        at.put("x", (double) x);
                        at.put("y", (double) y);
                        at.put("z", (double) z);
                        found.add(at);
                    }
                }
            }
        }
        last = wanted == null ? "surveyed " + volume + " blocks" : "found " + found.size() + " " + wanted;
        return wanted == null ? new LinkedHashMap<String, Object>(counts) : found;
    }

    /**
     * One horizontal layer of the field, 17×17. Returns {@code size},
     * {@code y}, {@code colors} (one integer map color per cell, row by
     * row north to south, west to east; -1 for air) and {@code blocks}
     * (the matching ids). Ore blocks get a colour for their mineral.
     */
    private Object slice(int y) {
        ServerLevel level = world();
        // Out-of-range layers are clamped, so y = 20 reads layer 8.
        int layer = Math.clamp(y, -RADIUS, RADIUS);
        int size = RADIUS * 2 + 1;
        // A layer is 289 cells, so reading one costs 28.9 J.
        if (!spend(size * size * SURVEY_J_PER_BLOCK)) {
            throw new DeviceException("not enough stored energy to read a layer ("
                    + Math.round(size * size * SURVEY_J_PER_BLOCK) + " J)");
        }
        scanned += size * size;
        List<Object> colors = new ArrayList<>(size * size);
        List<Object> blocks = new ArrayList<>(size * size);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // z runs outside x, so each row goes west to east and the rows run north to south, as the
        // doc describes.
        for (int z = -RADIUS; z <= RADIUS; z++) {
            for (int x = -RADIUS; x <= RADIUS; x++) {
                p.set(worldPosition.getX() + x, worldPosition.getY() + layer, worldPosition.getZ() + z);
                // Unloaded cells are read as air and so come out as -1.
                BlockState state = level.isLoaded(p) ? level.getBlockState(p) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
                net.minecraft.world.level.material.MapColor color = state.getMapColor(level, p);
                String blockId = id(state);
                // Air-like colours become -1. Others keep only the 24 RGB bits of the ARGB value
                // and are sent as a double.
                double rgb = color == net.minecraft.world.level.material.MapColor.NONE
                        ? -1.0 : color.calculateARGBColor(net.minecraft.world.level.material.MapColor.Brightness.NORMAL) & 0xFFFFFF;
                // Ores tagged for the common ore tag replace their map colour with a mineral
                // colour.
                if (state.is(net.neoforged.neoforge.common.Tags.Blocks.ORES)) rgb = oreColor(blockId);
                colors.add(rgb);
                blocks.add(blockId);
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("size", (double) size);
        m.put("y", (double) layer);
        m.put("colors", colors);
        m.put("blocks", blocks);
        last = "read layer " + layer;
        return m;
    }

    /**
     * The first table word found in the id decides the colour, so table order matters, and
     * 0xE0C060 is used when none matches.
     */
    private static double oreColor(String id) {
        String[][] table = {
                {"coal", "2B2B2B"}, {"iron", "D8AF93"}, {"copper", "E0734F"}, {"gold", "FCEE4B"},
                {"redstone", "FF2020"}, {"lapis", "4A80FF"}, {"diamond", "5CDBD5"}, {"emerald", "00D93A"},
                {"quartz", "F0EAE0"},
        };
        for (String[] row : table) {
            if (id.contains(row[0])) return Integer.parseInt(row[1], 16);
        }
        return 0xE0C060;
    }

    /**
     * Floors each of the three numbers with no range check; survey clamps them afterwards. A
     * missing or non-number value throws.
     */
    private static int[] box(List<Object> args, int from) {
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            if (args.size() <= from + i || !(args.get(from + i) instanceof Number n)) {
                throw new DeviceException("a corner is three numbers");
            }
            v[i] = (int) Math.floor(n.doubleValue());
        }
        return v;
    }

    @Override
    public DeviceInfo info() {
        // The label is the network name given to this position, or the block's translated name
        // when none is set or no server world is known.
        String fallback = net.minecraft.network.chat.Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel s ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "matter_printer", label);
    }

    @Override
    public String rename(String name) {
        String set = NetworkNames.set(world(), worldPosition, name);
        // When set returns null, the current label is returned instead.
        return set == null ? info().label() : set;
    }

    @Override
    public List<OpSpec> ops() {
        // Lists each operation with its text and argument names. call also handles rename, which
        // is not listed here.
        return List.of(
                OpSpec.of("status", "{status, stored_j, capacity_j, radius, edits_per_s, placed, broken, last}"),
                OpSpec.of("scan", "The block at x y z (counted from the printer), like minecraft:stone. 0.2 J.", "x", "y", "z"),
                OpSpec.of("survey", "Counts every block in the box between two corners: {block: count}. 0.1 J a block.", "x1", "y1", "z1", "x2", "y2", "z2"),
                OpSpec.of("find", "Where a block is in the whole field: [{x, y, z}], up to 256. 0.1 J a block.", "block"),
                OpSpec.of("place", "Places a block from its store at x y z: done, wait (try again), occupied or unsupported.", "x", "y", "z", "item"),
                OpSpec.of("break", "Breaks the block at x y z into its store: done, wait, empty, full or protected.", "x", "y", "z"),
                OpSpec.of("items", "What its store holds: [{slot, item, count}]."),
                OpSpec.of("slice", "One layer of the field, y counted from the printer: {size, y, colors, blocks}, "
                        + "rows north to south, each west to east; a map colour (-1 for air) and a block id per cell. 0.1 J a block.", "y"),
                OpSpec.of("show", "Outlines the field in the world for eight seconds."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Numbers go back as doubles, and bad input throws DeviceException with a message for the
        // caller.
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase(Locale.ROOT));
                m.put("stored_j", power.storedMillijoules() / 1000.0);
                m.put("capacity_j", power.capacityMillijoules() / 1000.0);
                m.put("radius", (double) RADIUS);
                m.put("edits_per_s", EDITS_PER_SECOND);
                m.put("placed", (double) placed);
                m.put("broken", (double) broken);
                m.put("last", last);
                yield m;
            }
            case "scan" -> {
                BlockPos pos = at(args, 0);
                // The position is checked before the 0.2 J is charged, so a bad position costs
                // nothing.
                if (!spend(SCAN_J)) throw new DeviceException("not enough stored energy to scan");
                scanned++;
                yield id(world().getBlockState(pos));
            }
            case "survey" -> survey(box(args, 0), box(args, 3), null);
            case "find" -> {
                if (args.isEmpty()) throw new DeviceException("find needs a block, like minecraft:iron_ore");
                String wanted = String.valueOf(args.getFirst());
                // Bare names get the minecraft namespace, so iron_ore becomes minecraft:iron_ore.
                if (!wanted.contains(":")) wanted = "minecraft:" + wanted;
                // Always searches the full field, 4913 blocks, for 491.3 J.
                yield survey(new int[]{-RADIUS, -RADIUS, -RADIUS}, new int[]{RADIUS, RADIUS, RADIUS}, wanted);
            }
            case "place" -> {
                if (args.size() < 4) throw new DeviceException("place needs x y z and an item, like minecraft:stone");
                String item = String.valueOf(args.get(3));
                // The position is checked before the item, and the item id gets the same namespace
                // default as find.
                yield place(at(args, 0), item.contains(":") ? item : "minecraft:" + item);
            }
            case "break" -> breakBlock(at(args, 0));
            case "items" -> {
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < BUFFER_SLOTS; i++) {
                    ItemStack s = buffer.stack(i);
                    if (s.isEmpty()) continue;
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("slot", (double) i);
                    m.put("item", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                    m.put("count", (double) s.getCount());
                    out.add(m);
                }
                yield out;
            }
            case "show" -> { show(); yield true; }
            // A missing or non-number layer reads layer 0, the printer's own level.
            case "slice" -> slice(!args.isEmpty() && args.getFirst() instanceof Number n ? (int) Math.floor(n.doubleValue()) : 0);
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the matter printer has no operation '" + op + "'");
        };
    }

    /**
     * A null side gives the whole buffer and the back face (opposite FACING) gives none. Every
     * other side gets a view that allows both insert and extract.
     */
    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        if (side == null) return buffer;
        if (side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()) return null;
        return buffer.sided(PortMode.BOTH);
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power connects only through the back face, the one the item handler closes.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite() ? power : null;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new MatterPrinterMenu(id, inv, buffer, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        // Drops a copy of each slot's stack at the printer's position before it is removed.
        for (int i = 0; i < BUFFER_SLOTS; i++) {
            net.minecraft.world.Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), buffer.stack(i).copy());
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        // tokens, status, last and showTicks are left out, so they reset on load.
        super.saveAdditional(out);
        buffer.serialize(out);
        power.save(out);
        out.putInt("placed", placed);
        out.putInt("broken", broken);
        out.putInt("scanned", scanned);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        buffer.deserialize(in);
        power.load(in);
        // Missing counters default to 0.
        placed = in.getIntOr("placed", 0);
        broken = in.getIntOr("broken", 0);
        scanned = in.getIntOr("scanned", 0);
        // Keeps the freshly made id when no id was saved.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
