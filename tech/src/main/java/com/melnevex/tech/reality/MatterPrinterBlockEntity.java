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
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** The printer breaks blocks into its store and places blocks from it, anywhere within its field. */
public final class MatterPrinterBlockEntity extends BlockEntity implements MenuProvider, Device {
    public static final int RADIUS = 8;
    public static final int BUFFER_SLOTS = 18;
    /** Edits a second: edit tokens refill at this rate, up to this many. */
    public static final double EDITS_PER_SECOND = 5;
    public static final long CAPACITY_MJ = 30_000_000L;
    /** Drawn every tick, whatever the printer does. */
    public static final long IDLE_MW = 1_000L;
    /** An edit costs a fixed part plus a part per point of the block's hardness. */
    public static final double PLACE_J = 8;
    public static final double PLACE_J_PER_HARDNESS = 4;
    public static final double BREAK_J = 10;
    public static final double BREAK_J_PER_HARDNESS = 6;
    public static final double SCAN_J = 0.2;
    /** Joules per block read by survey, find and slice. */
    public static final double SURVEY_J_PER_BLOCK = 0.1;
    /** The volume of the whole field. */
    public static final int MAX_SURVEY = (2 * RADIUS + 1) * (2 * RADIUS + 1) * (2 * RADIUS + 1);
    public static final int MAX_FOUND = 256;
    /** The most blocks all reads together may decode in one game tick: two whole fields. */
    public static final int MAX_READ_PER_TICK = 2 * MAX_SURVEY;

    /**
     * One shared stack, used only to work out drops.
     */
    private static final ItemStack TOOL = new ItemStack(Items.DIAMOND_PICKAXE);
    /** The profile the printer acts as when it has no owner. */
    static final GameProfile NOBODY =
        new GameProfile(UUID.nameUUIDFromBytes("melnevex_tech:matter_printer".getBytes(StandardCharsets.UTF_8)), "[Matter Printer]");
    public enum Status { READY, WORKING, NO_POWER }

    private final MachinePower power = new MachinePower(CAPACITY_MJ, 2_000);
    private final MachineSlots buffer;
    private double tokens = EDITS_PER_SECOND;
    private int workingTicks, showTicks, placed, broken, scanned;
    private String last = "";
    private Status status = Status.READY;
    private String deviceId = DeviceIds.fresh();
    /** Whose it is: edits are performed as this player, so protections read them as theirs. */
    private @Nullable UUID owner;
    private String ownerName = "";

    /** The game tick reads were last counted on, and how many blocks were read within it: the budget. */
    private long readTick = Long.MIN_VALUE;
    private int readThisTick;

    public final MachineData data = new MachineData()
        .add(() -> status.ordinal())
        .clamped(() -> power.storedMillijoules() / 1_000)
        .clamped(() -> CAPACITY_MJ / 1_000)
        .flag(power::supplied)
        .clamped(() -> placed).clamped(() -> broken).clamped(() -> scanned / 10)
        .add(() -> (int) Math.round(tokens * 10))
        .flag(() -> showTicks > 0);

    public MatterPrinterBlockEntity(BlockPos pos, BlockState state) {
        super(RealityContent.PRINTER_ENTITY.get(), pos, state);
        MachineSlots.Role[] roles = new MachineSlots.Role[BUFFER_SLOTS];
        Arrays.fill(roles, MachineSlots.Role.BUFFER);
        buffer = new MachineSlots(this::setChanged, roles);
    }

    public MachineSlots buffer() { return buffer; }
    public MachinePower power() { return power; }
    public Status status() { return status; }

    /** The player it works for, or null. */
    public @Nullable UUID owner() { return owner; }

    /** Makes the player its owner: every edit is made as them. */
    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().name();
        setChanged();
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // Tokens refill at 5 / 20 = 0.25 a tick, so an empty printer regains a full five in 20
        // ticks.
        tokens = Math.min(EDITS_PER_SECOND, tokens + EDITS_PER_SECOND / 20);
        /** Idle is not free: the printer draws a little doing nothing. */
        boolean paid = power.run(IDLE_MW);
        if (workingTicks > 0) workingTicks--;
        status = !paid ? Status.NO_POWER : workingTicks > 0 ? Status.WORKING : Status.READY;
        /** While shown, the outline is redrawn every six ticks. */
        if (showTicks > 0 && --showTicks % 6 == 0) outline(level);
        boolean lit = status == Status.WORKING;
        // The block state is written only when LIT changes, which avoids a block update every
        // tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /** Turquoise dust for the frame of the field. */
    private static final DustParticleOptions EDGE =
        new DustParticleOptions(0x3FE0D0, 1.6F);

    /** Traces the twelve edges of the field, with an end rod burst at each corner. */
    private void outline(ServerLevel level) {
        // The field's minimum corner is taken at block corners. It spans s = 17 blocks, so the far
        // faces lie at x0 + 17.
        double x0 = worldPosition.getX() - RADIUS, y0 = worldPosition.getY() - RADIUS, z0 = worldPosition.getZ() - RADIUS;
        double s = 2 * RADIUS + 1;
        // i runs to 17 inclusive, so each edge gets a particle at both of its corners.
        for (int i = 0; i <= 2 * RADIUS + 1; i += 1)
            for (int a = 0; a < 2; a++)
                for (int b = 0; b < 2; b++) {
                    level.sendParticles(EDGE, true, true, x0 + i, y0 + a * s, z0 + b * s, 1, 0, 0, 0, 0);
                    level.sendParticles(EDGE, true, true, x0 + a * s, y0 + i, z0 + b * s, 1, 0, 0, 0, 0);
                    level.sendParticles(EDGE, true, true, x0 + a * s, y0 + b * s, z0 + i, 1, 0, 0, 0, 0);
                }
        // The three bits of c choose, for each axis, the near or far face, giving the eight
        // corners.
        for (int c = 0; c < 8; c++)
            level.sendParticles(ParticleTypes.END_ROD, true, true,
                x0 + (c & 1) * s, y0 + (c >> 1 & 1) * s, z0 + (c >> 2 & 1) * s, 2, 0.05, 0.05, 0.05, 0.0);
    }

    /**
     * 160 ticks is the eight seconds the show op promises.
     */
    public void show() { showTicks = 160; }

    // --- ops (positions are offsets from the printer, kept within the field) ------------------------------

    private ServerLevel world() {
        if (level instanceof ServerLevel s) return s;
        throw new DeviceException("the printer is not in a world");
    }

    private BlockPos at(List<Object> args, int from) {
        if (args.size() < from + 3) throw new DeviceException("needs a position: x y z, counted from the printer");
        int[] d = new int[3];
        for (int i = 0; i < 3; i++) {
            if (!(args.get(from + i) instanceof Number n)) throw new DeviceException("a position is three numbers");
            // Offsets are floored, so -0.5 becomes -1, not 0.
            d[i] = (int) Math.floor(n.doubleValue());
            // Each axis is checked on its own, so the field is a cube of side 17, not a sphere.
            if (Math.abs(d[i]) > RADIUS) throw new DeviceException("outside the field: each of x y z must be within " + RADIUS + " of the printer");
        }
        if (d[0] == 0 && d[1] == 0 && d[2] == 0) throw new DeviceException("that is the printer itself");
        BlockPos pos = worldPosition.offset(d[0], d[1], d[2]);
        if (!world().isLoaded(pos)) throw new DeviceException("that part of the field is not loaded");
        return pos;
    }

    private static String id(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

    private boolean spend(double joules) {
        // Joules are turned into millijoules with rounding: 0.2 J becomes 200 mJ. The entity is
        // marked changed only when energy was actually taken.
        if (!power.spend(Math.round(joules * 1_000))) return false;
        setChanged();
        return true;
    }

    /**
     * Takes one edit token and shows the printer as working for a second. Tokens refill at EDITS_PER_SECOND,
     * so a big job takes as long as its number of edits allows.
     */
    private boolean edit() {
        // A failed take leaves tokens and workingTicks unchanged.
        if (tokens < 1) return false;
        tokens -= 1;
        workingTicks = 20;
        return true;
    }

    /** The block's hardness, never below zero. */
    private static double hardness(BlockState state, ServerLevel level, BlockPos pos) {
        // Negative hardness, as bedrock has, is treated as zero for cost.
        return Math.max(0F, state.getDestroySpeed(level, pos));
    }

    /** What the printer acts as: the player whose it is, as a {@link FakePlayer} so the permission hooks see a
     *  player. With no owner it acts as NOBODY. */
    FakePlayer hands(ServerLevel level) {
        // NOBODY's UUID is derived from a fixed string, so it is the same on every run. An owner
        // with no stored name acts under NOBODY's name.
        GameProfile who = owner == null ? NOBODY : new GameProfile(owner, ownerName.isEmpty() ? NOBODY.name() : ownerName);
        FakePlayer hands = FakePlayerFactory.get(level, who);
        // The fake player stands at the centre of the printer's block.
        hands.setPos(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
        return hands;
    }

    /** May the owner touch this block: the world's own answer, and inside the world border. */
    private static boolean mayEdit(ServerLevel level, BlockPos pos, FakePlayer hands) {
        // Both checks must pass: the level's own interaction rule and the world border.
        return level.mayInteract(hands, pos) && level.getWorldBorder().isWithinBounds(pos);
    }

    /** Place a block the way a player places one, so the place event may cancel it. Returns whether the block
     *  stands; when it does not, the world is restored. */
    private static boolean placeAs(ServerLevel level, BlockPos pos, BlockState placing, FakePlayer hands) {
        boolean capturing = level.captureBlockSnapshots;
        int from = level.capturedBlockSnapshots.size();
        level.captureBlockSnapshots = true;
        // The earlier capture flag and list size are kept so that a capture already running around
        // this call is resumed afterwards, and only the snapshots this one setBlock added are
        // taken out.
        try { level.setBlock(pos, placing, Block.UPDATE_ALL); } finally { level.captureBlockSnapshots = capturing; }
        List<BlockSnapshot> taken = level.capturedBlockSnapshots.subList(from, level.capturedBlockSnapshots.size());
        List<BlockSnapshot> snapshots = new ArrayList<>(taken);
        // Clearing the sublist removes exactly this call's snapshots from the world's shared list,
        // so an outer capture never sees or replays them.
        taken.clear();
        // An empty list means setBlock changed nothing, so nothing stands and there is nothing to
        // restore.
        if (snapshots.isEmpty()) return false;

        if (EventHooks.onBlockPlace(hands, snapshots.getFirst(), Direction.UP)) {
            /** cancelled: restore what was there, newest change first */
            for (BlockSnapshot snapshot : snapshots.reversed()) {
                // The restoring flag is set for each restore and cleared in finally, so a throwing
                // restore never leaves the world marked as restoring.
                level.restoringBlockSnapshots = true;
                try { snapshot.restore(snapshot.getFlags() | Block.UPDATE_CLIENTS); } finally { level.restoringBlockSnapshots = false; }
            }
            return false;
        }
        /** accepted: run the placement callbacks and send the updates that capturing held back */
        for (BlockSnapshot snapshot : snapshots) {
            BlockState now = level.getBlockState(snapshot.getPos());
            now.onPlace(level, snapshot.getPos(), snapshot.getState(), false);
            level.markAndNotifyBlock(snapshot.getPos(), level.getChunkAt(snapshot.getPos()),
                snapshot.getState(), now, snapshot.getFlags(), 512);
        }
        return true;
    }

    /** Put the drops away under a transaction, committed only when keep is set: so finding the store full is
     *  found out before the block touches the world or a joule is spent. */
    private boolean store(List<ItemStack> drops, boolean keep) {
        // The root transaction is rolled back on close unless committed. With keep false, this
        // only tests whether every drop fits and leaves the buffer as it was.
        try (var tx = Transaction.openRoot()) {
            for (ItemStack drop : drops) {
                int left = drop.getCount();
                // Each drop is spread over the slots in order until its count is used up. Any
                // remainder means the store is full.
                for (int i = 0; i < BUFFER_SLOTS && left > 0; i++) left -= buffer.insert(i, ItemResource.of(drop), left, tx);
                if (left > 0) return false;
            }
            if (keep) tx.commit();
            return true;
        }
    }

    /** Records where an edit was refused and reports it as protected. */
    private String refused(BlockPos pos) {
        BlockPos d = pos.subtract(worldPosition);
        last = "refused at " + d.getX() + " " + d.getY() + " " + d.getZ();
        return "protected";
    }

    public String place(BlockPos pos, String itemId) {
        ServerLevel level = world();
        // An unparsable id falls back to air, which is not a BlockItem and so is rejected.
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(itemId)).orElse(Items.AIR);
        if (!(item instanceof BlockItem blockItem))
            throw new DeviceException(itemId + " is not a block the printer can place");
        int slot = find(item);
        if (slot < 0) throw new DeviceException("no " + itemId + " in the printer's store");
        BlockState there = level.getBlockState(pos);
        // Only a replaceable block, such as air, grass or fluid, can be placed over.
        if (!there.canBeReplaced()) return "occupied";
        // The default state is placed, ignoring the direction a player would place it in.
        BlockState placing = blockItem.getBlock().defaultBlockState();
        if (!placing.canSurvive(level, pos)) return "unsupported";

        // The cost is a fixed part plus a part per point of hardness. Stone, at hardness 1.5,
        // costs 8 + 4 × 1.5 = 14 J.
        double cost = PLACE_J + PLACE_J_PER_HARDNESS * Math.max(0F, placing.getDestroySpeed(level, pos));
        // Tokens and energy are only checked here, not taken, so a later refusal costs nothing but
        // the checks.
        if (tokens < 1 || power.storedMillijoules() < cost * 1_000) return "wait";
        FakePlayer hands = hands(level);
        if (!mayEdit(level, pos, hands)) return refused(pos);
        // The token is spent before placeAs, so a placement the event cancels still uses an edit.
        // Energy and the item are taken only once the block stands.
        edit();
        if (!placeAs(level, pos, placing, hands)) return refused(pos);
        spend(cost);

        try (var tx = Transaction.openRoot()) {
            // One item leaves the slot that find returned. That slot held the item when place
            // began.
            buffer.extract(slot, ItemResource.of(buffer.stack(slot)), 1, tx);
            tx.commit();
        }
        level.playSound(null, pos, placing.getSoundType(level, pos, null).getPlaceSound(), SoundSource.BLOCKS, 0.7F, 1.1F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6,
            0.3, 0.3, 0.3, 0.02);
        placed++;
        last = "placed " + itemId;
        return "done";
    }

    public String breakBlock(BlockPos pos) {
        ServerLevel level = world();
        BlockState state = level.getBlockState(pos);
        // Air, and a replaceable block holding fluid such as water, count as nothing to break.
        if (state.isAir() || !state.getFluidState().isEmpty() && state.canBeReplaced()) return "empty";
        if (state.getDestroySpeed(level, pos) < 0) return "protected"; // bedrock and the like stay put
        if (level.getBlockEntity(pos) != null) return "protected";     // the printer does not take what machines keep

        // Stone at hardness 1.5 costs 10 + 6 × 1.5 = 19 J to break.
        double cost = BREAK_J + BREAK_J_PER_HARDNESS * hardness(state, level, pos);
        if (tokens < 1 || power.storedMillijoules() < cost * 1_000) return "wait";
        FakePlayer hands = hands(level);
        if (!mayEdit(level, pos, hands)) return refused(pos);

        /** Check the drops fit before anything changes, so none are lost. */
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, null, TOOL);
        // This is a dry run. The event, the token, the energy and the world are untouched if the
        // drops would not fit.
        if (!store(drops, false)) return "full";
        // The token is taken before the break event fires, so a break the event cancels still uses
        // an edit.
        edit();
        if (CommonHooks.fireBlockBreak(level, GameType.SURVIVAL, hands, pos, state).isCanceled())
            return refused(pos);
        // The same drops are stored again with commit. The dry run above already showed they fit.
        store(drops, true);
        spend(cost);
        // The break particles use the state's id, read before removeBlock replaces it with air.
        level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, pos, Block.getId(state));
        level.removeBlock(pos, false);
        broken++;
        last = "broke " + id(state);
        return "done";
    }

    private int find(Item item) {
        for (int i = 0; i < BUFFER_SLOTS; i++) if (buffer.stack(i).is(item)) return i;
        return -1;
    }

    /** At most MAX_READ_PER_TICK blocks a game tick, whoever asks. The count resets when the tick turns; a read
     *  that does not fit is an error, thrown before any energy is spent. */
    void reading(long now, long blocks) {
        // A new game time resets the count. Several calls in the same tick share one budget.
        if (now != readTick) { readTick = now; readThisTick = 0; }
        // The sum is checked before it is added, so a refused read leaves the count as it was.
        if (readThisTick + blocks > MAX_READ_PER_TICK)
            throw new DeviceException("the printer reads at most " + MAX_READ_PER_TICK + " blocks a tick; try again next tick");
        readThisTick += (int) blocks;
    }

    /** Counts every block in a box (two offsets from the printer, clamped to the field) and spends for what it
     *  read. Given a wanted block id it returns that block's coordinates rather than counts: that is `find`. */
    private Object survey(int[] a, int[] b, @Nullable String wanted) {
        ServerLevel level = world();
        // The corners may be given in either order. Each axis is sorted and then clamped to
        // ±RADIUS, so a box that reaches outside the field is cut to fit.
        int x0 = Math.max(-RADIUS, Math.min(a[0], b[0])), x1 = Math.min(RADIUS, Math.max(a[0], b[0]));
        int y0 = Math.max(-RADIUS, Math.min(a[1], b[1])), y1 = Math.min(RADIUS, Math.max(a[1], b[1]));
        int z0 = Math.max(-RADIUS, Math.min(a[2], b[2])), z1 = Math.min(RADIUS, Math.max(a[2], b[2]));
        // The volume is a long so the product cannot overflow before the budget check. An axis
        // that clamps to an inverted range makes the volume zero.
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (x1 < x0 || y1 < y0 || z1 < z0) volume = 0;
        // The budget is checked before energy is spent, so a read that does not fit costs nothing.
        reading(level.getGameTime(), volume);
        // The energy is paid up front for the whole box, even for cells that turn out unloaded. A
        // whole field, as find reads it, costs 4913 × 0.1 = 491.3 J.
        if (!spend(volume * SURVEY_J_PER_BLOCK))
            throw new DeviceException("not enough stored energy to survey " + volume + " blocks (" + Math.round(volume * SURVEY_J_PER_BLOCK) + " J)");
        scanned += (int) volume;

        Map<String, Double> counts = new TreeMap<>();
        List<Object> found = new ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The loop runs top layer down, then west to east and north to south. Found positions come
        // back in that order, capped at MAX_FOUND, though the whole box is still read.
        for (int y = y1; y >= y0; y--) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            p.set(worldPosition.getX() + x, worldPosition.getY() + y, worldPosition.getZ() + z);
            // Unloaded cells are skipped: they are neither counted nor found.
            if (!level.isLoaded(p)) continue;
            String id = id(level.getBlockState(p));
            if (wanted == null) counts.merge(id, 1.0, Double::sum);
            else if (id.equals(wanted) && found.size() < MAX_FOUND) {
                Map<String, Object> at = new LinkedHashMap<>();
                at.put("x", (double) x);
                at.put("y", (double) y);
                at.put("z", (double) z);
                found.add(at);
            }
        }
        last = wanted == null ? "surveyed " + volume + " blocks" : "found " + found.size() + " " + wanted;
        return wanted == null ? new LinkedHashMap<>(counts) : found;
    }

    /** One layer of the field: a colour and a block id for every cell (unloaded cells read as air), rows from
     *  the north edge to the south and each row's cells west to east. It costs what reading a layer costs. */
    private Object slice(int y) {
        ServerLevel level = world();
        // A y outside the field is clamped to the nearest layer. A layer is 17 × 17 = 289 cells,
        // costing 28.9 J.
        int layer = Math.clamp(y, -RADIUS, RADIUS), size = 2 * RADIUS + 1;
        reading(level.getGameTime(), size * size);
        if (!spend(size * size * SURVEY_J_PER_BLOCK))
            throw new DeviceException("not enough stored energy to read a layer (" + Math.round(size * size * SURVEY_J_PER_BLOCK) + " J)");
        scanned += size * size;
        List<Object> colors = new ArrayList<>(size * size), blocks = new ArrayList<>(size * size);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int z = -RADIUS; z <= RADIUS; z++) for (int x = -RADIUS; x <= RADIUS; x++) {
            p.set(worldPosition.getX() + x, worldPosition.getY() + layer, worldPosition.getZ() + z);
            BlockState state = level.isLoaded(p) ? level.getBlockState(p) : Blocks.AIR.defaultBlockState();
            MapColor color = state.getMapColor(level, p);
            String id = id(state);
            /** Ores get a colour of their own, so they stand out from the ground around them. */
            double rgb = color == MapColor.NONE ? -1
                : color.calculateARGBColor(MapColor.Brightness.NORMAL) & 0xFFFFFF;
            if (state.is(Tags.Blocks.ORES)) rgb = oreColor(id);
            colors.add(rgb);
            blocks.add(id);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("size", (double) size);
        m.put("y", (double) layer);
        m.put("colors", colors);
        m.put("blocks", blocks);
        last = "read layer " + layer;
        return m;
    }

    /** A distinct colour for ore, matched on the block id; an ore the table does not know gets the fallback. */
    private static double oreColor(String id) {
        String[][] table = {
            {"coal", "2B2B2B"}, {"iron", "D8AF93"}, {"copper", "E0734F"}, {"gold", "FCEE4B"},
            {"redstone", "FF2020"}, {"lapis", "4A80FF"}, {"diamond", "5CDBD5"}, {"emerald", "00D93A"}, {"quartz", "F0EAE0"},
        };
        // Rows are matched by substring in table order, and the first match wins.
        // "deepslate_iron_ore" contains "iron", so it gets the iron colour.
        for (String[] row : table) if (id.contains(row[0])) return Integer.parseInt(row[1], 16);
        return 0xE0C060;
    }

    private static int[] box(List<Object> args, int from) {
        int[] v = new int[3];
        for (int i = 0; i < 3; i++) {
            if (args.size() <= from + i || !(args.get(from + i) instanceof Number n))
                throw new DeviceException("a corner is three numbers");
            v[i] = (int) Math.floor(n.doubleValue());
        }
        return v;
    }

    // --- Device -----------------------------------------------------------------------------------------

    @Override public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel s ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "matter_printer", label);
    }

    @Override public String rename(String name) {
        String set = NetworkNames.set(world(), worldPosition, name);
        return set == null ? info().label() : set;
    }

    @Override public List<OpSpec> ops() {
        return List.of(
            OpSpec.of("status", "{status, stored_j, capacity_j, radius, edits_per_s, placed, broken, last, owner}"),
            OpSpec.of("scan", "The block at x y z (counted from the printer), like minecraft:stone. 0.2 J.", "x", "y", "z"),
            OpSpec.of("survey", "Counts every block in the box between two corners: {block: count}. 0.1 J a block.", "x1", "y1", "z1", "x2", "y2", "z2"),
            OpSpec.of("find", "Where a block is in the whole field: [{x, y, z}], up to " + MAX_FOUND + ". 0.1 J a block.", "block"),
            OpSpec.of("place", "Places a block from its store at x y z: done, wait (try again), occupied, unsupported, or protected (its owner may not build there).", "x", "y", "z", "item"),
            OpSpec.of("break", "Breaks the block at x y z into its store: done, wait, empty, full or protected.", "x", "y", "z"),
            OpSpec.of("items", "What its store holds: [{slot, item, count}]."),
            OpSpec.of("slice", "One layer of the field, y counted from the printer: {size, y, colors, blocks}, rows north to south, each west to east; a map colour (-1 for air) and a block id per cell. 0.1 J a block.", "y"),
            OpSpec.of("show", "Outlines the field in the world for eight seconds."));
    }

    @Override public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("status", status.name().toLowerCase(Locale.ROOT));
                m.put("stored_j", power.storedMillijoules() / 1e3);
                m.put("capacity_j", power.capacityMillijoules() / 1e3);
                m.put("radius", (double) RADIUS);
                m.put("edits_per_s", EDITS_PER_SECOND);
                m.put("placed", (double) placed);
                m.put("broken", (double) broken);
                m.put("last", last);
                m.put("owner", ownerName);
                yield m;
            }
            case "scan" -> {
                BlockPos pos = at(args, 0);
                if (!spend(SCAN_J)) throw new DeviceException("not enough stored energy to scan");
                scanned++;
                yield id(world().getBlockState(pos));
            }
            case "survey" -> survey(box(args, 0), box(args, 3), null);
            case "find" -> {
                if (args.isEmpty()) throw new DeviceException("find needs a block, like minecraft:iron_ore");
                // A block given without a namespace is looked up under minecraft:.
                String wanted = String.valueOf(args.getFirst());
                if (!wanted.contains(":")) wanted = "minecraft:" + wanted;
                yield survey(new int[]{-RADIUS, -RADIUS, -RADIUS}, new int[]{RADIUS, RADIUS, RADIUS}, wanted);
            }
            case "place" -> {
                if (args.size() < 4) throw new DeviceException("place needs x y z and an item, like minecraft:stone");
                String item = String.valueOf(args.get(3));
                // The item is the fourth argument, after the three offsets, and a bare name gets
                // the minecraft: prefix.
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
            // A missing or non-numeric layer reads the printer's own layer, 0.
            case "slice" -> slice(args.isEmpty() || !(args.getFirst() instanceof Number n) ? 0 : (int) Math.floor(n.doubleValue()));
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the matter printer has no operation '" + op + "'");
        };
    }

    // --- IO ---------------------------------------------------------------------------------------------

    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // A null side means internal access and gets the whole buffer without port rules.
        if (side == null) return buffer;
        // The back face, opposite FACING, takes no items. It is the power terminal's face.
        if (side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()) return null;
        return buffer.sided(PortMode.BOTH);
    }

    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // Power is offered only on the back face and never to a null side.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite() ? power : null;
    }

    @Override public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new MatterPrinterMenu(id, inv, buffer, data, worldPosition);
    }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level == null) return;
        for (int i = 0; i < BUFFER_SLOTS; i++)
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), buffer.stack(i).copy());
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out);
        power.save(out);
        out.putInt("placed", placed);
        out.putInt("broken", broken);
        out.putInt("scanned", scanned);
        // No owner is written when there is none, so loading reads it back as null.
        if (owner != null) out.store("owner", UUIDUtil.CODEC, owner);
        out.putString("owner_name", ownerName);
        DeviceIds.save(out, deviceId);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        buffer.deserialize(in);
        power.load(in);
        placed = in.getIntOr("placed", 0);
        broken = in.getIntOr("broken", 0);
        scanned = in.getIntOr("scanned", 0);
        owner = in.read("owner", UUIDUtil.CODEC).orElse(null);
        ownerName = in.getStringOr("owner_name", "");
        // If no id is saved, the fresh id made at construction is kept.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
