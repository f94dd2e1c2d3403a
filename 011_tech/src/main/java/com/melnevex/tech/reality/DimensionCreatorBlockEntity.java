/*
 * Holds a plan for a new world, charges energy into it from its power buffer over server ticks,
 * and asks the WorldMaker to create the world once the charge covers the plan's cost. Players and
 * networked computers edit the plan through set and the Device call operations. The "make"
 * operation only raises the charging flag; serverTick then pours energy and calls make() when the
 * charge is full, which records the world in the worlds list and gives the plan a new seed. The
 * status, problem and charging fields are shared between the tick, the call operations, the menu
 * data slots and the report map. The plan, charge, problem, worlds, doorway and device id persist
 * through saveAdditional and loadAdditional.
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
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.machine.base.Reach;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * <p>The Dimension Creator.</p>
 * <p>A player plans a world: how big, what it is made of, where the sea
 * sits, the seed. Making it takes energy, charged in over time. The cost
 * in joules grows with the size, and the World Core in the slot sets the
 * largest size allowed.</p>
 * <p>When the charge is full the world is made from the plan.</p>
 */
public final class DimensionCreatorBlockEntity extends BlockEntity
        implements MenuProvider, Device
{
    // ---- balance: energy and time -----------------------------------------

    /** Joules per chunk to make a world (mJ in the code). */
    public static final long JOULES_PER_CHUNK = 4_000L;
    /** Fastest charge, in milliwatts. */
    public static final long MAX_CHARGE_MW = 384_000L;
    /** Power buffer, in millijoules. */
    public static final long CAPACITY_MJ = 20_000_000L;
    /** Charge current, in mA. */
    public static final int CHARGE_MA = 16_000;
    /** Default preview side length, in pixels. */
    public static final int PREVIEW_PIXELS = 48;
    /** Largest preview side length, in pixels. */
    public static final int PREVIEW_MAX = 96;
    public static final int MAX_NAME = 24;
    /** Largest seed a plan accepts. */
    public static final int MAX_SEED = 999_999_999;

    /**
     * serverTick recomputes the status each tick: NO_CORE when maxSize is 0, IDLE or BLOCKED when
     * not charging, and CHARGING or NO_POWER while charging. Its ordinal goes to data slot 0, so
     * reordering the constants changes what the menu reads.
     */
    public enum Status
    {NO_CORE, IDLE, CHARGING, NO_POWER, BLOCKED}

    /**
     * Index of the World Core slot in core; the slot filter, maxSize and the drop on removal all
     * use it.
     */
    public static final int CORE_SLOT = 0;

    /** The recipe for one world, and the question of its size and cost. */
    public record Plan(String name, int size, String terrain, String climate, int ocean, long seed)
    {
        /**
         * These field names are the keys stored under "plan". If a saved plan fails to decode,
         * loadAdditional keeps the plan the constructor made.
         */
        static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("name").forGetter(Plan::name),
                Codec.INT.fieldOf("size").forGetter(Plan::size),
                Codec.STRING.fieldOf("terrain").forGetter(Plan::terrain),
                Codec.STRING.fieldOf("climate").forGetter(Plan::climate),
                Codec.INT.fieldOf("ocean").forGetter(Plan::ocean),
                Codec.LONG.fieldOf("seed").forGetter(Plan::seed)
        ).apply(i, Plan::new));

        /**
         * cost gives joules, so this multiplies by 1000. For size 4: 4,000 × 4 = 16,000 J =
         * 16,000,000 mJ. A size of 0 or less is costed as 1 chunk.
         */
        long costMillijoules()
        {
            return cost(size) * 1000L;
        }

        /**
         * Passes all six plan fields to the world maker; both make() and the preview operation
         * build their requests here.
         */
        WorldMaker.Request request()
        {
            return new WorldMaker.Request(name, size, terrain, climate, ocean, seed);
        }
    }

    /** A world this creator has made, kept so it can be reached by number. */
    public record Made(String id, String name, int size, String terrain, String climate, int ocean, long seed)
    {
        /**
         * id holds the string form of the created world's id, as make() records it.
         */
        static final Codec<Made> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Made::id),
                Codec.STRING.fieldOf("name").forGetter(Made::name),
                Codec.INT.fieldOf("size").forGetter(Made::size),
                Codec.STRING.fieldOf("terrain").forGetter(Made::terrain),
                Codec.STRING.fieldOf("climate").forGetter(Made::climate),
                Codec.INT.fieldOf("ocean").forGetter(Made::ocean),
                Codec.LONG.fieldOf("seed").forGetter(Made::seed)
        ).apply(i, Made::new));
    }

    // ---- state -----------------------------------------------------------

    private final MachinePower power = new MachinePower(CAPACITY_MJ, CHARGE_MA);
    /**
     * The setChanged callback marks the block dirty whenever the slot changes; the filter admits
     * only WorldCoreItem stacks into CORE_SLOT.
     */
    private final MachineSlots core = new MachineSlots(this::setChanged, MachineSlots.Role.UPGRADE)
            .filter(CORE_SLOT, stack -> stack.getItem() instanceof WorldCoreItem);

    /**
     * Never null after construction; because Plan is a record, set and make() replace it whole
     * rather than editing it.
     */
    private Plan plan;
    /**
     * Set by the "make" operation; cleared by "cancel", by make() and when the core no longer fits
     * the plan.
     */
    private boolean charging;
    /**
     * Millijoules already poured into the plan. "cancel" keeps them, and a successful make()
     * subtracts the cost, so any surplus carries over to the next world.
     */
    private long chargedMj;
    /** mW poured in this tick, for the pane. */
    private long pouredMw;
    /**
     * NO_CORE only until the first tick sets the real status.
     */
    private Status status = Status.NO_CORE;
    /**
     * Empty means no problem; a non-empty reason makes an idle creator report BLOCKED.
     */
    private String problem = "";
    /**
     * Kept in creation order; index i is reported as world number i + 1.
     */
    private final List<Made> worlds = new ArrayList<>();

    /** The doorway this creator keeps open, if any, by id and by world. */
    private @Nullable Identifier doorway;
    /**
     * Both ids are saved only when both are non-null.
     */
    private @Nullable Identifier doorwayWorld;
    /**
     * Counts ticks since load and is not saved; it drives the once-a-second setup refresh and the
     * particle cadence.
     */
    private long ticks;

    /**
     * Replaced on load by the saved id; DeviceIds.load falls back to this fresh one.
     */
    private String deviceId = DeviceIds.fresh();

    /** Cached preview, and the plan and size it was drawn for. */
    private @Nullable List<Object> preview;
    /**
     * Holds plan.toString() + "@" + pixels for the cached map; the empty string means nothing is
     * cached.
     */
    private String previewFor = "";

    /**
     * The slot order is the contract with the menu. Longs pass through clamped, and units are
     * scaled to fit. For example, slot 11 is pouredMw / 100, so a full-rate 384,000 mW shows as
     * 3840 tenths of a watt. Slot 15 reads setup when it is called, so setup being declared below
     * does not matter.
     */
    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())                    // 0 status
            .clamped(() -> power.storedMillijoules() / 1000L) // 1 stored J
            .clamped(() -> CAPACITY_MJ / 1000L)              // 2 capacity
            .flag(power::supplied)                           // 3 supplied
            .add(this::maxSize)                              // 4 the Core's ceiling
            .add(() -> plan.size)                            // 5 planned size
            .add(() -> DimensionCreatorRules.index(DimensionCreatorRules.TERRAINS, plan.terrain)) // 6
            .add(() -> DimensionCreatorRules.index(DimensionCreatorRules.CLIMATES, plan.climate)) // 7
            .add(() -> plan.ocean)                           // 8 sea %
            .clamped(() -> plan.costMillijoules() / 1_000_000L) // 9 need, kJ
            .clamped(() -> chargedMj / 1_000_000L)           // 10 charged, kJ
            .clamped(() -> pouredMw / 100L)                  // 11 tenths of a watt
            .flag(() -> charging)                            // 12 charging
            .add(worlds::size)                               // 13 worlds made
            .add(() -> DimensionCreatorRules.tier(maxSize()))  // 14 the Core's mark
            .add(() -> this.setup);                          // 15 setup bits
    /** Which parts of the setup are in place, refreshed once a second. */
    private int setup;

    // ----------------------------------------------------------------------

    public DimensionCreatorBlockEntity(BlockPos pos, BlockState state)
    {
        // Binds this entity to the registered creator block entity type.
        super(RealityContent.CREATOR_ENTITY.get(), pos, state);
        // The default seed comes from the position. floorMod gives 0 to MAX_SEED−1 even when the
        // product wraps negative, and adding 1 gives 1 to MAX_SEED, so the same position always
        // starts with the same seed.
        this.plan = new Plan("pocket", 1, "hills", "temperate", 20,
                1 + Math.floorMod(pos.asLong() * 31, MAX_SEED));
    }

    // ---- public ----------------------------------------------------------

    public MachineSlots core()
    {
        return core;
    }

    public MachinePower power()
    {
        return power;
    }

    public Status status()
    {
        return status;
    }

    public Plan plan()
    {
        return plan;
    }

    public List<Made> worlds()
    {
        // Returns a copy so callers cannot change the creator's record.
        return List.copyOf(worlds);
    }

    /** The ceiling: what the Core in the slot allows. */
    public int maxSize()
    {
        // Everything in this class treats 0 as "no core".
        return WorldCoreItem.maxSize(core.stack(CORE_SLOT));
    }

    /** Joules to make a world of {@code size} chunks. */
    public static long cost(int size)
    {
        // cost(0) = cost(1) = 4,000 J; cost(3) = 12,000 J.
        return JOULES_PER_CHUNK * Math.max(1, size);
    }

    // ---- ticking ---------------------------------------------------------

    public void serverTick(ServerLevel level, BlockState state)
    {
        ticks++;
        // Matches on the first tick after load and every 20 ticks after that, so setup is filled
        // at once instead of after a second.
        if (ticks % 20 == 1)
        {
            List<BlockEntity> joined = Reach.byData(level, worldPosition);
            // The bit order is: a core present, power supplied, a terminal or server rack reached,
            // and a gateway reached. Data slot 15 passes this value to the menu.
            setup = Reach.bits(
                    maxSize() > 0,
                    power.supplied(),
                    Reach.any(joined, TerminalBlockEntity.class, ServerRackBlockEntity.class),
                    Reach.any(joined, GatewayBlockEntity.class));
        }
        power.run(0L);
        // Reset every tick so the pane shows zero on any tick that pours nothing.
        this.pouredMw = 0L;

        // Checked in this order: no core first, then idle, then a plan that no longer fits, then
        // charging.
        int max = maxSize();
        if (max == 0)
        {
            status = Status.NO_CORE;
        }
        else if (!charging)
        {
            status = problem.isEmpty() ? Status.IDLE : Status.BLOCKED;
        }
        else if (plan.size > max)
        {
            // The core was swapped out part-way; the plan no longer fits.
            charging = false;
            // The charge so far is kept; only charging stops and the reason is recorded.
            fail("the plan is " + plan.size + " chunks across but this core allows " + max);
        }
        else
        {
            // Can be 0 or negative when the carried charge already covers the plan. In that case
            // no energy is poured and make() runs below.
            long need = plan.costMillijoules() - chargedMj;
            // Capped at 384,000 / 20 = 19,200 mJ per tick, which is 384 W at 20 ticks a second. At
            // that rate a 1-chunk world (4,000,000 mJ) takes 209 ticks.
            long pour = Math.min(Math.min(need, MAX_CHARGE_MW / 20), power.storedMillijoules());
            // Nothing is added to the charge unless the buffer actually pays the amount.
            if (pour > 0L && power.spend(pour))
            {
                chargedMj += pour;
                // Converts mJ per tick back to mW: 19,200 × 20 = 384,000.
                pouredMw = pour * 20L;
                status = Status.CHARGING;
                // While pouring, particles appear every tenth tick.
                if (ticks % 10 == 0)
                {
                    swirl(level, false);
                }
                setChanged();
            }
            else
            {
                // A positive need with nothing poured means the buffer is empty; otherwise the
                // charge is already full.
                status = need > 0L ? Status.NO_POWER : Status.CHARGING;
            }
            // Checked even on ticks that pour nothing, so a full carried charge still makes the
            // world.
            if (chargedMj >= plan.costMillijoules())
            {
                make(level);
            }
        }

        // The LIT state follows CHARGING. The block is rewritten only on a change; flag 3 updates
        // neighbours and sends the change to clients.
        boolean lit = status == Status.CHARGING;
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
        {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
        }
    }

    /**
     * Sets BLOCKED at once. Later idle ticks keep BLOCKED while the problem is non-empty.
     */
    private void fail(String why)
    {
        this.problem = why;
        this.status = Status.BLOCKED;
        setChanged();
    }

    private void make(ServerLevel level)
    {
        // Cleared first so that every return path below stops charging. A failure keeps chargedMj,
        // so a later "make" can finish immediately.
        this.charging = false;
        var maker = WorldMaker.get();
        if (maker.isEmpty())
        {
            fail("no world maker is installed (Hard Hoof Portals is missing)");
            return;
        }
        var result = maker.get().create(level.getServer(), plan.request());
        if (!result.ok())
        {
            fail(result.problem());
            return;
        }
        // A successful result is expected to carry the created world.
        var world = result.value().orElseThrow();
        // Subtracts the cost rather than zeroing the charge, so any surplus carries over.
        this.chargedMj -= plan.costMillijoules();
        this.worlds.add(new Made(world.id().toString(), plan.name, plan.size,
                plan.terrain, plan.climate, plan.ocean, plan.seed));
        this.problem = "";
        // A burst of particles and the portal sound mark a finished world.
        swirl(level, true);
        level.playSound(null, worldPosition, SoundEvents.END_PORTAL_SPAWN,
                SoundSource.BLOCKS, 0.6f, 1.4f);
        // The next world gets a fresh seed.
        this.plan = new Plan(plan.name, plan.size, plan.terrain, plan.climate, plan.ocean,
                nextSeed(level));
        setChanged();
    }

    private static long nextSeed(ServerLevel level)
    {
        // nextInt(MAX_SEED) gives 0 to MAX_SEED−1; adding 1 gives 1 to MAX_SEED.
        return 1 + level.getRandom().nextInt(MAX_SEED);
    }

    private void swirl(ServerLevel level, boolean burst)
    {
        // A finished world gets 60 reverse-portal particles; a charging tick gets 4 portal
        // particles.
        int count = burst ? 60 : 4;
        for (int i = 0; i < count; i++)
        {
            double angle = level.getRandom().nextDouble() * Math.PI * 2;
            // Particles land on a ring 0.7 to 1.3 blocks from the block's centre, at 0.2 to 1.8
            // blocks above its base.
            double radius = 0.7 + level.getRandom().nextDouble() * 0.6;
            level.sendParticles(burst ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.PORTAL,
                    worldPosition.getX() + 0.5 + Math.cos(angle) * radius,
                    worldPosition.getY() + 0.2 + level.getRandom().nextDouble() * 1.6,
                    worldPosition.getZ() + 0.5 + Math.sin(angle) * radius,
                    1, 0, 0, 0, burst ? 0.05 : 0.2);
        }
    }

    private void close(ServerLevel level)
    {
        // The doorway fields are cleared even when no world maker is present to close the doorway.
        if (doorway != null)
        {
            WorldMaker.get().ifPresent(m -> m.closeDoorway(level.getServer(), doorway));
        }
        this.doorway = null;
        this.doorwayWorld = null;
        setChanged();
    }

    // ---- settings --------------------------------------------------------

    public void set(String key, Object value)
    {
        // Builds the new plan in p and assigns it only after the switch, so any thrown
        // DeviceException leaves the plan unchanged.
        Plan p = plan;
        // Keys are matched case-insensitively; operation names in call are matched exactly.
        switch (key.toLowerCase(Locale.ROOT))
        {
            case "size" ->
            {
                int s = DimensionCreatorRules.number(value);
                int max = maxSize();
                // With no core, the size cannot be set at all. With a core allowing 8, sizes 1 to
                // 8 pass.
                if (max == 0)
                {
                    throw new DeviceException("put a World Core in the creator first");
                }
                if (s < 1 || s > max)
                {
                    throw new DeviceException("this core makes worlds 1 to " + max + " chunks across");
                }
                p = new Plan(p.name, s, p.terrain, p.climate, p.ocean, p.seed);
            }
            case "terrain" -> p = new Plan(p.name, p.size,
                    DimensionCreatorRules.pick(DimensionCreatorRules.TERRAINS, value, "terrain"),
                    p.climate, p.ocean, p.seed);
            case "climate" -> p = new Plan(p.name, p.size, p.terrain,
                    DimensionCreatorRules.pick(DimensionCreatorRules.CLIMATES, value, "climate"),
                    p.ocean, p.seed);
            // "sea" is another name for "ocean"; values from 0 to 95 are accepted.
            case "ocean", "sea" ->
            {
                int o = DimensionCreatorRules.number(value);
                if (o < 0 || o > 95)
                {
                    throw new DeviceException("the sea covers 0 to 95 percent");
                }
                p = new Plan(p.name, p.size, p.terrain, p.climate, o, p.seed);
            }
            case "seed" ->
            {
                long s = DimensionCreatorRules.number(value);
                // Accepts 0 to MAX_SEED, although generated seeds start at 1.
                if (s < 0L || s > MAX_SEED)
                {
                    throw new DeviceException("a seed is 0 to " + MAX_SEED);
                }
                p = new Plan(p.name, p.size, p.terrain, p.climate, p.ocean, s);
            }
            case "name" ->
            {
                // DimensionCreatorRules.name reshapes the text; an empty result is rejected.
                String n = DimensionCreatorRules.name(String.valueOf(value));
                if (n.isEmpty())
                {
                    throw new DeviceException("a name needs letters or digits");
                }
                p = new Plan(n, p.size, p.terrain, p.climate, p.ocean, p.seed);
            }
            default -> throw new DeviceException("the plan has no '" + key
                    + "'; it has size, terrain, climate, ocean, seed and name");
        }
        this.plan = p;
        // Editing while charging is allowed, and the tick then charges toward the new plan's cost.
        // An old failure reason is cleared only when not charging.
        if (!charging)
        {
            this.problem = "";
        }
        setChanged();
    }

    // ---- Device ----------------------------------------------------------

    @Override
    public DeviceInfo info()
    {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        // Uses the network name set for this position, or the block's translated name when off a
        // server level or when NetworkNames has none.
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback)
                : fallback;
        return new DeviceInfo(deviceId, "dimension_creator", label);
    }

    @Override
    public String rename(String name)
    {
        if (level instanceof ServerLevel server)
        {
            String set = NetworkNames.set(server, worldPosition, name);
            // A null from NetworkNames.set makes this return the current label.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the creator is not in a world");
    }

    @Override
    public List<OpSpec> ops()
    {
        return List.of(
                OpSpec.of("status", "{status, problem, core_size, plan, need_j, charged_j, watts, stored_j, doorway}"),
                OpSpec.of("options", "{terrains, climates, max_size, j_per_chunk, max_watts}"),
                OpSpec.of("set", "Sets part of the plan: size, terrain, climate, ocean, seed or name.", "key", "value"),
                OpSpec.of("preview", "The planned world's map as a list of RGB numbers, pixels by pixels (default "
                        + PREVIEW_PIXELS + ").", "pixels"),
                OpSpec.of("make", "Starts charging; the world is made when the charge is full."),
                OpSpec.of("cancel", "Stops charging. The charge so far is kept for the next world."),
                OpSpec.of("worlds", "The worlds this creator made: [{n, id, name, size, terrain, climate, ocean, seed}]. "
                        + "A Gateway opens doorways to them."));
    }

    /** The server level this creator sits in. */
    private ServerLevel world()
    {
        // Fails instead of returning null, so operations that need the server stop with a readable
        // error.
        if (level instanceof ServerLevel server)
        {
            return server;
        }
        throw new DeviceException("the creator is not in a world");
    }

    @Override
    public Object call(String op, List<Object> args)
    {
        return switch (op)
        {
            case "status" -> report();
            case "options" ->
            {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("terrains", List.copyOf(DimensionCreatorRules.TERRAINS));
                m.put("climates", List.copyOf(DimensionCreatorRules.CLIMATES));
                // Numbers are put in as doubles, as in report and describe.
                m.put("max_size", (double) maxSize());
                m.put("j_per_chunk", (double) JOULES_PER_CHUNK);
                // 384,000 mW gives 384 W.
                m.put("max_watts", (double) (MAX_CHARGE_MW / 1000));
                yield m;
            }
            case "set" ->
            {
                // The first argument becomes the key by its string form; the reply is the updated
                // report.
                if (args.size() < 2)
                {
                    throw new DeviceException("set needs a key and a value, like: set size 4");
                }
                set(String.valueOf(args.get(0)), args.get(1));
                yield report();
            }
            case "preview" ->
            {
                // The default is 48 pixels; anything outside 8 to 96 is rejected before any
                // rendering.
                int pixels = args.isEmpty() ? PREVIEW_PIXELS
                        : DimensionCreatorRules.number(args.getFirst());
                if (pixels < 8 || pixels > PREVIEW_MAX)
                {
                    throw new DeviceException("a preview is 8 to " + PREVIEW_MAX + " pixels across");
                }
                // One map per plan: a "computer" asking in a loop must not
                // spend a render a tick. The key includes the size, or a
                // ring of four and a world of twenty-eight would share a map.
                String key = plan + "@" + pixels;
                // Renders again only when nothing is cached or the plan or pixel count has
                // changed.
                if (preview == null || !key.equals(previewFor))
                {
                    var maker = WorldMaker.get()
                            .orElseThrow(() -> new DeviceException("no world maker is installed"));
                    var result = maker.preview(world().getServer(),
                            plan.request(), pixels);
                    if (!result.ok())
                    {
                        throw new DeviceException(result.problem());
                    }
                    // Going to have to box them here
                    List<Object> out = new ArrayList<>(pixels * pixels);
                    // Each int RGB value is boxed as a double, one per pixel.
                    for (int rgb : result.value().orElseThrow())
                    {
                        out.add((double) rgb);
                    }
                    // The cache is kept immutable, and callers get a fresh mutable copy below, so
                    // changes they make never reach the cache.
                    this.preview = List.copyOf(out);
                    this.previewFor = key;
                }
                yield new ArrayList<>(preview);
            }
            case "make" ->
            {
                // Only checks that charging can start; the energy itself is drawn later by
                // serverTick.
                int max = maxSize();
                if (max == 0)
                {
                    throw new DeviceException("put a World Core in the creator first");
                }
                if (plan.size > max)
                {
                    throw new DeviceException("this core makes worlds up to " + max + " chunks across");
                }
                if (WorldMaker.get().isEmpty())
                {
                    throw new DeviceException("no world maker is installed");
                }
                this.charging = true;
                this.problem = "";
                setChanged();
                yield report();
            }
            case "cancel" ->
            {
                // chargedMj is left as it is, so the next "make" resumes from it.
                this.charging = false;
                setChanged();
                yield report();
            }
            case "worlds" ->
            {
                // Each entry is numbered from 1 by describe.
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < worlds.size(); i++)
                {
                    out.add(describe(i));
                }
                yield out;
            }
            // Making worlds and opening doorways are split; this operation only points the caller
            // to the Gateway.
            case "open" -> throw new DeviceException(
                    "the creator makes worlds; a Gateway opens doorways to them: gate open <world>");
            case "close" ->
            {
                close(world());
                yield report();
            }
            // With no argument, the empty string is passed as the new name.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the dimension creator has no operation '" + op + "'");
        };
    }

    /**
     * Builds the map that status, set, make, cancel and close all return. Energies are in joules
     * from millijoules, and blocks is size × 16, so size 4 gives 64.
     */
    private Map<String, Object> report()
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status.name().toLowerCase(Locale.ROOT));
        m.put("problem", problem);
        m.put("core_size", (double) maxSize());
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("name", plan.name);
        p.put("size", (double) plan.size);
        p.put("blocks", plan.size * 16.0);
        p.put("terrain", plan.terrain);
        p.put("climate", plan.climate);
        p.put("ocean", (double) plan.ocean);
        p.put("seed", (double) plan.seed);
        m.put("plan", p);
        m.put("charging", charging);
        m.put("need_j", plan.costMillijoules() / 1000.0);
        m.put("charged_j", chargedMj / 1000.0);
        m.put("watts", pouredMw / 1000.0);
        m.put("stored_j", power.storedMillijoules() / 1000.0);
        m.put("worlds", (double) worlds.size());
        return m;
    }

    private Map<String, Object> describe(int i)
    {
        Made w = worlds.get(i);
        Map<String, Object> m = new LinkedHashMap<>();
        // Numbers start at 1, so world index 0 is reported as n = 1.
        m.put("n", (double) (i + 1));
        m.put("id", w.id);
        m.put("name", w.name);
        m.put("size", (double) w.size);
        m.put("terrain", w.terrain);
        m.put("climate", w.climate);
        m.put("ocean", (double) w.ocean);
        m.put("seed", (double) w.seed);
        return m;
    }

    // ---- power -----------------------------------------------------------

    public @Nullable MachinePower powerTerminal(@Nullable Direction side)
    {
        // Power is offered only on the side opposite FACING, the back of the block; any other
        // side, or a null side, gets null.
        return side != null && side == getBlockState().getValue(AbstractFurnaceBlock.FACING).getOpposite()
                ? power : null;
    }

    public String problem()
    {
        return problem;
    }

    // ---- menu, persistence, drops ----------------------------------------

    @Override
    public Component getDisplayName()
    {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player)
    {
        // The menu shares the live core slots and the data slots, so it shows the entity's current
        // values.
        return new DimensionCreatorMenu(id, inv, core, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state)
    {
        // Without a level there is nowhere to drop the core.
        if (level == null)
        {
            return;
        }
        // Drops a copy of the core and then empties the slot, so the stack is not also kept in the
        // creator.
        Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), core.stack(CORE_SLOT).copy());
        core.setStack(CORE_SLOT, ItemStack.EMPTY);
        if (level instanceof ServerLevel server)
        {
            // A removed creator closes any doorway it kept open.
            close(server);
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out)
    {
        super.saveAdditional(out);
        core.serialize(out);
        power.save(out);
        out.store("plan", Plan.CODEC, plan);
        out.putBoolean("charging", charging);
        out.putLong("charged_mj", chargedMj);
        out.putString("problem", problem);
        // Saves a snapshot copy of the worlds list.
        out.store("worlds", Made.CODEC.listOf(), List.copyOf(worlds));
        if (doorway != null && doorwayWorld != null)
        {
            out.putString("doorway", doorway.toString());
            out.putString("doorway_world", doorwayWorld.toString());
        }
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in)
    {
        super.loadAdditional(in);
        core.deserialize(in);
        power.load(in);
        // If no plan is saved, the one from the constructor is kept.
        in.read("plan", Plan.CODEC).ifPresent(p -> this.plan = p);
        this.charging = in.getBooleanOr("charging", false);
        this.chargedMj = in.getLongOr("charged_mj", 0L);
        this.problem = in.getStringOr("problem", "");
        // Cleared before loading so that loading into an existing entity does not duplicate the
        // worlds.
        worlds.clear();
        in.read("worlds", Made.CODEC.listOf()).ifPresent(worlds::addAll);
        // tryParse gives null for a malformed string, which leaves the doorway null.
        this.doorway = in.getString("doorway").map(Identifier::tryParse).orElse(null);
        this.doorwayWorld = in.getString("doorway_world").map(Identifier::tryParse).orElse(null);
        // Keeps the fresh id when none was saved.
        this.deviceId = DeviceIds.load(in, deviceId);
    }
}
