/*
 * Runs the controller of a graphite reactor pile on the server. Each tick it pays a power draw and
 * counts down to a structure rescan; on its staggered beat it reads slug burnups into an array,
 * gathers the boilers, steps the shared ReactorModel, hands heat to the boilers and writes burnups
 * back. The burnup array runs parallel to the lattice's channels and to the scan's channel list,
 * and is rebuilt whenever a rescan sees a different pile. The same state is offered three ways: as
 * an indexed MachineData list for the menu, as bus operations through call(), and as saved fields
 * through saveAdditional and loadAdditional.
 */
package com.melnevex.tech.nuclear;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.steam.BoilerBlockEntity;
import com.melnevex.tech.tier.TierFirsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Controller of the graphite pile. It rescans the structure every two seconds, steps the reactor
 * model every five ticks, hands the heat to the boilers and answers on the computer bus. A meltdown
 * is handed to {@link ReactorAccidents}.
 */
public final class PileControllerBlockEntity extends BlockEntity implements MenuProvider, Device {

    /**
     * Ticks between physics beats; at 20 ticks a second that is four beats a second, which matches
     * the 0.25 s step given to the model and the 20.0 / CYCLE factor that turns per-beat joules
     * into watts.
     */
    public static final int CYCLE = 5;
    /** One rescan every two seconds. */
    public static final int CHECK_TICKS = 40;
    /** The machinery's draw per tick while the pile is formed. */
    public static final long DRAW_MW = 30_000L;
    /**
     * Same unit as storedMillijoules, which both the menu and status divide by 1000, so the buffer
     * shows as 6,000 J.
     */
    public static final long CAPACITY_MJ = 6_000_000L;
    /** Energy released after which the pile's graphite turns activated. */
    public static final double ACTIVATION_J = 1e6;

    /**
     * Holds all reactor physics state; the controller only feeds it inputs each beat and reads
     * results back.
     */
    private final ReactorModel model = new ReactorModel();
    /**
     * Charged every tick in serverTick and reached from outside only through powerTerminal.
     */
    private final MachinePower power = new MachinePower(CAPACITY_MJ, 2_000);

    /**
     * Latest structure result; replaced on every rescan even when the lattice is kept, so boilers
     * and problem stay current.
     */
    private PileStructure.Scan scan = PileStructure.Scan.NONE;
    /**
     * Replaced only when a rescan finds a changed pile, which also resets burnup.
     */
    private Lattice lattice = Lattice.NONE;
    /** Burnup of every scanned channel, from its slug; NaN where the channel is empty. */
    private double[] burnup = new double[0];

    /**
     * Starts at zero, so the first serverTick decrements it to -1 and rescans at once.
     */
    private int checkIn;
    /** Ticks in the current beat whose draw went unpaid. */
    private int unpaid;
    /**
     * Sampled once per beat and passed to the model.
     */
    private boolean redstone;
    /**
     * One-shot and saved, so the graphite is marked only once, across reloads too.
     */
    private boolean activated;
    /**
     * Saved, so the first-criticality showpiece goes out at most once per controller.
     */
    private boolean showpieceSent;
    /** Heat that reached the boilers this beat, in watts, for the heat-out line. */
    private double outW;
    /** Steam produced this beat, in mB/s. */
    private double steamMbS;
    /**
     * Counted during each beat; setupBits turns it into the water step.
     */
    private int boilersWithWater;

    /**
     * Set by setBuilder; while null, no showpiece is sent and the meltdown receives null.
     */
    private @Nullable UUID builder;
    private String builderName = "";
    /**
     * A fresh id for a new entity; loadAdditional swaps in the saved one.
     */
    private String deviceId = DeviceIds.fresh();

    /**
     * The menu reads these values by position, so inserting or reordering entries shifts every
     * later index. Several are scaled to fit small ints: core temperature goes in tenths clamped
     * to a short, so 412.37 becomes 4124; rods go in thousandths; the fuel budget line has 1 taken
     * off when positive, so 1.02 is sent as 2000 pcm; the protection entry packs protection on as
     * bit 1 and may-be-off as bit 2.
     */
    public final MachineData data = new MachineData()
            .add(() -> model.state().ordinal())
            .add(() -> scan.problem().ordinal())
            .add(() -> pcm(model.k() - 1.0))
            .add(() -> PileMenu.log(model.heatW()))
            .add(() -> PileMenu.log(model.fissionW()))
            .add(() -> Math.clamp(Math.round(model.coreC() * 10.0), -32768, 32767))
            .add(() -> (int) Math.round(model.rods() * 1000.0))
            .add(() -> (int) Math.round(model.rodTarget() * 1000.0))
            .add(() -> (int) Math.round(fuel().burnup() * 1000.0))
            .add(() -> model.trip().ordinal())
            .add(() -> model.alarm().ordinal())
            .add(() -> PileMenu.log(outW))
            .add(() -> PileMenu.log(model.lossW()))
            .add(() -> scan.sx()).add(() -> scan.sy()).add(() -> scan.sz())
            .add(() -> lattice.channels())
            .add(() -> fuel().fuelled())
            .add(() -> fuel().spent())
            .add(() -> scan.boilers().size())
            .add(() -> pcm(model.kBudget().fuel() - (model.kBudget().fuel() > 0.0 ? 1 : 0)))
            .add(() -> pcm(model.kBudget().leakage()))
            .add(() -> pcm(model.kBudget().burnup()))
            .add(() -> pcm(model.kBudget().spent()))
            .add(() -> pcm(model.kBudget().rods()))
            .add(() -> pcm(model.kBudget().temperature()))
            .add(() -> PileMenu.log(lattice.ratedW()))
            .add(() -> (model.protection() ? 1 : 0) | (protectionMayBeOff() ? 2 : 0))
            .add(() -> Math.clamp(Math.round(model.doublingS() * 10.0), -32768, 32767))
            .clamped(() -> power.storedMillijoules() / 1000L)
            .clamped(() -> CAPACITY_MJ / 1000L)
            .flag(power::supplied)
            .add(() -> PileMenu.steamRate(steamMbS))
            .add(this::setupBits)
            .flag(model::resettable)
            .add(() -> pcm(model.shutdownK() - 1.0))
            .add(() -> PileMenu.log(model.decayW()))
            .add(() -> scan.missing().size());

    /**
     * The entity type comes from the NuclearContent registry; all other state starts at its field
     * defaults.
     */
    public PileControllerBlockEntity(BlockPos pos, BlockState state) {
        super(NuclearContent.CONTROLLER_ENTITY.get(), pos, state);
    }

    /** Reactivity in pcm, signed and clamped to a short. */
    private static int pcm(double dk) {
        // One pcm is 1e-5 of k, so dk 0.0037 gives 370, while dk 0.5 would give 50000 and is
        // clamped to 32767.
        return Math.clamp(Math.round(dk * 1e5), -32768, 32767);
    }

    public ReactorModel model() {
        return model;
    }

    public MachinePower power() {
        return power;
    }

    public PileStructure.Scan scan() {
        return scan;
    }

    public Lattice lattice() {
        return lattice;
    }

    public Lattice.Fuel fuel() {
        // Asked afresh on every call, from whatever burnups the last beat read.
        return lattice.fuel(burnup);
    }

    /** Heat into the steam loop this pass, W. */
    public double heatOutW() {
        return outW;
    }

    public double steamMbPerS() {
        // Taken from the last beat; zero until one has run.
        return steamMbS;
    }

    // --------------------------------------------------------------- ticks

    void setBuilder(UUID id, String name) {
        // Marks the entity changed so the builder is saved with it.
        this.builder = id;
        this.builderName = name;
        setChanged();
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // A pile that is not formed draws nothing; run reports whether this tick's draw was paid.
        boolean paid = power.run(scan.formed() ? DRAW_MW : 0L);
        // Only a formed pile counts shortfalls; the count is cleared after each beat, so a single
        // unpaid tick out of the five leaves the model unpowered for that beat.
        if (!paid && scan.formed()) {
            unpaid++;
        }
        // Pre-decrement, so a rescan runs every CHECK_TICKS ticks.
        if (--checkIn <= 0) {
            checkIn = CHECK_TICKS;
            rescan(level, state);
        }
        // Staggered by position so neighbouring machines do not all land on one beat.
        if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), CYCLE) != 0) {
            return;
        }
        // Example: game time 1003 with a position long of 2 gives 1005, which is 0 mod 5, so this
        // controller's beat runs on that tick.
        cycle(level, state);
        // Cleared only after a beat, so the count covers the ticks since the previous beat.
        unpaid = 0;
    }

    /** Re-walks the pile; a changed structure gets a fresh lattice. */
    public void rescan(ServerLevel level, BlockState state) {
        // The controller uses the furnace FACING property to orient the scan.
        Direction facing = state.getValue(AbstractFurnaceBlock.FACING);
        var next = PileStructure.scan(level, worldPosition, facing);
        // Any change in channel positions, size, formed flag or cells counts as a new pile; an
        // identical walk keeps the lattice and the burnups.
        if (!next.channels().equals(scan.channels())
                || next.sx() != scan.sx() || next.sy() != scan.sy() || next.sz() != scan.sz()
                || next.formed() != scan.formed() || !next.cells().equals(scan.cells())) {
            // A changed pile is a new pile: a new lattice and fresh burnups.
            this.lattice = next.lattice();
            // The new array holds zeros, not NaN; the next beat's read loop overwrites every entry
            // from the slugs before the model uses it.
            this.burnup = new double[lattice.channels()];
        }
        this.scan = next;
    }

    /** The physics beat: one quarter-second step on everything as it now stands. */
    private void cycle(ServerLevel level, BlockState state) {
        boolean formed = scan.formed();
        // Parallel to scan.channels, with null where a channel is unloaded or holds no fuel
        // channel entity.
        List<FuelChannelBlockEntity> channels = channels(level);
        // Read the burnup the slugs carry.
        for (int i = 0; i < burnup.length; i++) {
            // Indexes past the list, and null entries, read as an empty channel.
            FuelChannelBlockEntity c = i < channels.size() ? channels.get(i) : null;
            ItemStack s = c == null ? ItemStack.EMPTY : c.slug();
            // Empty is NaN, a spent slug is 1.0, and any other item is read through
            // UraniumSlugItem.burnup.
            burnup[i] = s.isEmpty() ? Double.NaN
                    : s.getItem() instanceof SpentSlugItem ? 1.0 : UraniumSlugItem.burnup(s);
        }

        List<PileHeat.Sink> boilers = new ArrayList<>();
        boilersWithWater = 0;
        // Only loaded boilers with a boiler entity take heat; a boiler counts as watered when it
        // has water or a drum above zero.
        for (BlockPos p : scan.boilers()) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof BoilerBlockEntity b) {
                boilers.add(PileHeat.of(b));
                if (b.water().amount() > 0 || b.drum() > 0) {
                    boilersWithWater++;
                }
            }
        }
        this.redstone = level.hasNeighborSignal(worldPosition);
        // Powered when every tick of the beat was paid, or when the pile is not formed and so drew
        // nothing.
        boolean powered = unpaid == 0 || !formed;

        // An unformed pile steps with an empty lattice and no burnups; 0.25 s is CYCLE ticks at 20
        // ticks a second.
        ReactorModel.Step step = model.advance(0.25,
                new ReactorModel.Inputs(formed ? lattice : Lattice.NONE,
                        formed ? burnup : new double[0], boilers.size(), PileHeat.roomW(boilers),
                        powered, formed, redstone));

        // What the boilers could not take stays in the core.
        long taken = PileHeat.deliver((long) Math.floor(step.heatOutJ() * 1000.0), boilers);
        model.keep(step.heatOutJ() - taken / 1000.0);
        // Taken millijoules per beat, made joules, times four beats a second: 10000 mJ gives 40 W.
        this.outW = taken / 1000.0 * 20.0 / CYCLE;
        // The same 10000 mJ gives 10000 / 1500 ≈ 6.67 mB per beat, about 26.7 mB/s.
        this.steamMbS = taken / 1500.0 * 20.0 / CYCLE; // 1.5 J of heat per mB of steam

        long now = level.getGameTime();
        // Write the burnup back, and spend the slug that ran out.
        for (int i = 0; formed && i < burnup.length && i < channels.size(); i++) {
            FuelChannelBlockEntity c = channels.get(i);
            ItemStack s = c == null ? ItemStack.EMPTY : c.slug();
            // Empty channels and spent slugs are left as they are.
            if (!(s.getItem() instanceof UraniumSlugItem)) {
                continue;
            }
            if (burnup[i] >= 1.0) {
                // A slug at full burnup becomes a spent slug stamped with the current game time.
                c.setSlug(SpentSlugItem.at(new ItemStack(NuclearContent.SPENT_SLUG.get()), now));
            } else if (Math.abs(burnup[i] - UraniumSlugItem.burnup(s)) > 0.0) {
                c.setSlug(UraniumSlugItem.withBurnup(s.copy(), burnup[i]));
            }
        }

        events(level, state, step);

        // Dose rate follows the heat; a molten core stays hot regardless.
        double svh = 0.5 * model.heatW();
        if (model.melted()) {
            svh = Math.max(svh, 50.0);
        }
        // A zero size means no box was scanned, so the dose zone is released instead.
        if (svh > 1e-7 && scan.sx() > 0) {
            Radiation.hold(level, worldPosition.asLong(), scan.box(), svh, model.melted() ? 16 : 48,
                    Radiation.Kind.PILE, worldPosition);
        } else {
            // Keyed by the position long, the same key hold uses, so this clears this controller's
            // zone.
            Radiation.release(level, worldPosition.asLong());
        }

        // The furnace's lit flag shows fission above a watt.
        boolean lit = model.fissionW() > 1.0;
        // The block is set only when the flag differs, so a steady pile causes no block update per
        // beat.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
        setChanged();
    }

    /** Trips, first criticality, activation, meltdown and recovery, and the ash over a working core. */
    private void events(ServerLevel level, BlockState state, ReactorModel.Step step) {
        // A MELTED trip is left out here; step.melted() handles it below.
        if (step.tripped() != ReactorModel.Trip.NONE && step.tripped() != ReactorModel.Trip.MELTED) {
            level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.6f);
            tell(level, Component.translatable("message.melnevex_tech.pile.tripped",
                    tripName(step.tripped())));
        }
        if (step.firstCritical()) {
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.0f, 0.6f);
            tell(level, Component.translatable("message.melnevex_tech.pile.critical"));
            // Needs a recorded builder; the flag is set first so it never fires twice.
            if (!showpieceSent && builder != null) {
                showpieceSent = true;
                TierFirsts.showpiece(level, builder, builderName, Tier.T5);
            }
        }
        // Fires on the first beat with energyJ at or above 1e6; the flag stops later beats from
        // walking the graphite again.
        if (!activated && model.energyJ() >= ACTIVATION_J) {
            activate(level);
        }

        // step.melted() marks the beat of the melt itself, while model.melted() below stays true
        // afterwards.
        if (step.melted()) {
            // Every loaded slug is spent by the melt.
            List<FuelChannelBlockEntity> channels = channels(level);
            long now = level.getGameTime();
            for (FuelChannelBlockEntity c : channels) {
                if (c != null && !c.slug().isEmpty()) {
                    c.setSlug(SpentSlugItem.at(new ItemStack(NuclearContent.SPENT_SLUG.get()), now));
                }
            }
            ReactorAccidents.meltdown(level, worldPosition, scan.box(), scan.graphite(), builder);
        }

        // Once a molten core has been shoveled out and its channels hold nothing, it may recover.
        if (model.melted() && scan.formed() && fuel().spent() == 0 && fuel().fuelled() == 0) {
            // Recovery is announced once because recovered() is expected to clear model.melted();
            // if it did not, this would repeat every beat.
            model.recovered();
            tell(level, Component.translatable("message.melnevex_tech.pile.recovered"));
        }

        // Beats fall five ticks apart, so exactly one beat in each 80-tick span lands in the
        // window 0 to 4 and puffs ash.
        if (model.fissionW() > 100.0 && (level.getGameTime() % 80) < CYCLE) {
            AABB box = scan.box();
            level.sendParticles(ParticleTypes.WHITE_ASH,
                    box.getCenter().x, box.maxY + 0.2, box.getCenter().z,
                    3, box.getXsize() / 3.0, 0.1, box.getZsize() / 3.0, 0.0);
        }
    }

    /** Marks the pile's graphite as activated, once. */
    private void activate(ServerLevel level) {
        // Set before the walk, so the mark is attempted only once, even if some graphite was
        // unloaded.
        activated = true;
        for (BlockPos p : scan.graphite()) {
            BlockState s = level.getBlockState(p);
            // Already-activated graphite is skipped; UPDATE_CLIENTS sends the change to clients.
            if (s.getBlock() instanceof GraphiteBlock && !s.getValue(GraphiteBlock.ACTIVATED)) {
                level.setBlock(p, s.setValue(GraphiteBlock.ACTIVATED, true), Block.UPDATE_CLIENTS);
            }
        }
    }

    private List<FuelChannelBlockEntity> channels(ServerLevel level) {
        // Keeps one slot per scanned channel, null included, so index i always lines up with
        // burnup[i].
        List<FuelChannelBlockEntity> out = new ArrayList<>(scan.channels().size());
        for (BlockPos p : scan.channels()) {
            out.add(level.isLoaded(p) && level.getBlockEntity(p) instanceof FuelChannelBlockEntity c ? c : null);
        }
        return out;
    }

    private void tell(ServerLevel level, Component message) {
        for (ServerPlayer p : level.players()) {
            // Squared distance against 48 squared: players within 48 blocks of the controller see
            // the message.
            if (p.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 48.0 * 48.0) {
                p.sendOverlayMessage(message);
            }
        }
    }

    // ------------------------------------------------------------ buttons

    /** Which setup steps are done, one bit each, as the menu reads them. */
    private int setupBits() {
        // Example: a formed box with fuel but no watered boiler and no power, and rods holding
        // shutdown k at 0.99, gives 1 | 2 | 4 = 7.
        int bits = 0;
        PileStructure.Problem p = scan.problem();
        // A box counts as built when the only problem left is missing channels, missing rods or a
        // second controller.
        boolean box = p == PileStructure.Problem.NONE
                || p == PileStructure.Problem.NO_CHANNELS
                || p == PileStructure.Problem.NO_RODS
                || p == PileStructure.Problem.TWO_CONTROLLERS;
        if (box) {
            bits |= 1;
        }
        if (fuel().fuelled() > 0) {
            bits |= 2;
        }
        // Shutdown k must sit at least 500 pcm below 1.
        if (scan.rods() > 0 && model.shutdownK() <= 0.995) {
            bits |= 4;
        }
        if (boilersWithWater > 0) {
            bits |= 8;
        }
        if (power.supplied() || power.storedMillijoules() > 0) {
            bits |= 0x10;
        }
        return bits;
    }

    private boolean protectionMayBeOff() {
        // False on the client and when the entity has no level.
        return level instanceof ServerLevel level && ReactorAccidents.protectionMayBeOff(level);
    }

    /** A trip's name, where both the GUI and the bus want it. */
    static Component tripName(ReactorModel.Trip trip) {
        // The translation key is built from the trip's id.
        return Component.translatable("gui.melnevex_tech.pile.trip." + trip.id());
    }

    // -------------------------------------------------------------- bus

    @Override
    public DeviceInfo info() {
        // Uses the block's translated name unless the network holds a saved name for this
        // position.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel l ? NetworkNames.getOr(l, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "reactor", label);
    }

    @Override
    public String rename(String name) {
        if (level instanceof ServerLevel l) {
            String set = NetworkNames.set(l, worldPosition, name);
            // A null from set falls back to the current label.
            return set == null ? info().label() : set;
        }
        throw new DeviceException("the pile is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        // Each OpSpec names an operation that call() handles, with its help text and argument
        // names.
        return List.of(
                OpSpec.of("status", "{status, k, power_w, core_c, rods, trip, ...}: the pile now. See /rom/doc/api.txt."),
                OpSpec.of("budget", "[{line, dk}]: what adds to k and what takes from it: fuel, leakage, burnup, spent, rods, temperature."),
                OpSpec.of("rods", "Drives every rod to a percent in: 0 all out, 100 all in. Refused while tripped.", "percent"),
                OpSpec.of("scram", "Drops every rod at once and names the trip MANUAL."),
                OpSpec.of("reset", "Clears a trip once its cause has cleared. The rods stay in."),
                OpSpec.of("channels", "[{x, y, z, slug, burnup, flux}]: every fuel channel, from the pile's low corner."),
                OpSpec.of("protection", "Automatic SCRAM on (true) or off. Off only under the Realistic accident rule.", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> status();
            case "budget" -> budget();
            case "rods" -> {
                if (args.isEmpty()) {
                    throw new DeviceException("rods needs a percent in, 0 (out) to 100 (in)");
                }
                // Percent becomes a 0 to 1 fraction, so 35 gives 0.35; setRodTarget refuses with
                // false while tripped.
                double pct = number(args.getFirst());
                if (!model.setRodTarget(pct / 100.0)) {
                    throw new DeviceException("tripped: " + tripName(model.trip()).getString() + ". Reset first.");
                }
                setChanged();
                yield status();
            }
            case "scram" -> {
                model.scram();
                setChanged();
                yield status();
            }
            case "reset" -> {
                // With no trip, reset answers true without touching the model.
                if (model.trip() == ReactorModel.Trip.NONE) {
                    yield true;
                }
                if (!model.reset()) {
                    throw new DeviceException("the trip cannot be reset yet: " + tripName(model.trip()).getString());
                }
                setChanged();
                yield true;
            }
            case "channels" -> channelList();
            case "protection" -> {
                // No argument means on; the model refuses off unless the accident rule allows it.
                boolean on = args.isEmpty() || truth(args.getFirst());
                if (!model.setProtection(on, protectionMayBeOff())) {
                    throw new DeviceException("protection can only be switched off under the Realistic accident rule "
                            + "(gamerule melnevex_tech:reactor_accidents 2)");
                }
                setChanged();
                yield model.protection();
            }
            // Routes to the Device rename, an empty name when no argument is given.
            case "rename" -> rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the reactor has no operation '" + op + "'");
        };
    }

    /**
     * LinkedHashMap keeps keys in insertion order, so the bus reply lists fields in this order.
     */
    private Map<String, Object> status() {
        Lattice.Fuel fuel = fuel();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "graphite_pile");
        m.put("status", model.state().name().toLowerCase(Locale.ROOT));
        m.put("formed", scan.formed());
        m.put("problem", scan.problem() == PileStructure.Problem.NONE ? null : scan.problem().id());
        m.put("k", model.k());
        m.put("doubling_s", model.doublingS());
        m.put("power_w", model.heatW());
        m.put("fission_w", model.fissionW());
        m.put("decay_w", model.decayW());
        m.put("rated_w", lattice.ratedW());
        m.put("core_c", model.coreC());
        // Fixed values for scripts; the model's own trip and boiling points are not read here.
        m.put("trip_c", 400.0);
        m.put("boil_c", 198.0);
        m.put("rods", model.rods() * 100.0);
        m.put("rods_target", model.rodTarget() * 100.0);
        m.put("rod_worth", lattice.rodWorth());
        m.put("shutdown_k", model.shutdownK());
        m.put("trip", model.trip() == ReactorModel.Trip.NONE ? null : model.trip().id());
        m.put("trip_text", model.trip() == ReactorModel.Trip.NONE ? null : tripName(model.trip()).getString());
        m.put("resettable", model.resettable());
        m.put("alarm", model.alarm() == ReactorModel.Trip.NONE ? null : model.alarm().id());
        m.put("protection", model.protection());
        m.put("protection_allowed_off", protectionMayBeOff());
        m.put("heat_out_w", outW);
        m.put("loss_w", model.lossW());
        m.put("steam_mb_s", steamMbS);
        // Counts are sent as doubles, like every other number in the reply.
        m.put("boilers", (double) scan.boilers().size());
        m.put("size", List.of((double) scan.sx(), (double) scan.sy(), (double) scan.sz()));
        m.put("channels", (double) lattice.channels());
        m.put("fuelled", (double) fuel.fuelled());
        m.put("spent", (double) fuel.spent());
        m.put("burnup", fuel.burnup() * 100.0);
        m.put("energy_mj", model.energyJ() / 1.0e6);
        m.put("supplied", power.supplied());
        m.put("stored_j", power.storedMillijoules() / 1000.0);
        return m;
    }

    private List<Object> budget() {
        // Unlike the menu data, the fuel line is sent raw, with no 1 taken off.
        ReactorModel.Budget b = model.kBudget();
        List<Object> out = new ArrayList<>();
        out.add(line("fuel", b.fuel()));
        out.add(line("leakage", b.leakage()));
        out.add(line("burnup", b.burnup()));
        out.add(line("spent", b.spent()));
        out.add(line("rods", b.rods()));
        out.add(line("temperature", b.temperature()));
        return out;
    }

    private static Map<String, Object> line(String name, double dk) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("line", name);
        m.put("dk", dk);
        return m;
    }

    /** The core map: where every channel is, and what it last was. */
    private List<Object> channelList() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < lattice.channels(); i++) {
            int[] c = lattice.channel(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("x", (double) c[0]);
            m.put("y", (double) c[1]);
            m.put("z", (double) c[2]);
            double b = i < burnup.length ? burnup[i] : Double.NaN;
            m.put("slug", Double.isNaN(b) ? "empty" : b >= 1.0 ? "spent" : "fuel");
            m.put("burnup", Double.isNaN(b) ? 0.0 : b * 100.0);
            m.put("flux", lattice.flux(i));
            out.add(m);
        }
        return out;
    }

    /**
     * Accepts any Number, or a string that parses after trimming, so " 42 " gives 42.0.
     */
    private static double number(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            throw new DeviceException("expected a number, got " + v);
        }
    }

    /**
     * Case-insensitive true, on, 1 or yes gives true; anything else, such as "off", gives false.
     */
    private static boolean truth(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("on") || s.equals("1") || s.equals("yes");
    }

    // --------------------------------------------------- power terminal

    /** Power comes in through the two sides and the bottom; never the front, back or top. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // No side means no terminal.
        if (side == null) {
            return null;
        }
        Direction facing = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // Facing north, the north, south and up sides return null, while east, west and down get
        // the buffer.
        return side == facing || side == facing.getOpposite() || side == Direction.UP ? null : power;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu shares this entity's data list, so it reads values by the order set above.
        return new PileMenu(id, data, worldPosition, inv.player.level());
    }

    @Override
    public void setRemoved() {
        // Releases this controller's dose zone before removal.
        if (level instanceof ServerLevel l) {
            Radiation.release(l, worldPosition.asLong());
        }
        super.setRemoved();
    }

    // --------------------------------------------------------------- persistence

    @Override
    protected void saveAdditional(ValueOutput out) {
        // Scan, lattice and burnups are not saved; the first tick after loading rescans and the
        // next beat reads the slugs again.
        super.saveAdditional(out);
        power.save(out);
        ReactorModel.Snapshot s = model.snapshot();
        out.putDouble("fission_w", s.fissionW());
        out.putDouble("decay_0", s.decay0());
        out.putDouble("decay_1", s.decay1());
        out.putDouble("decay_2", s.decay2());
        out.putDouble("core_c", s.coreC());
        out.putDouble("rods", s.rods());
        out.putDouble("rod_target", s.rodTarget());
        out.putString("trip", s.trip().id());
        out.putString("alarm", s.alarm().id());
        out.putBoolean("protection", s.protection());
        out.putBoolean("ever_critical", s.everCritical());
        out.putBoolean("melted", s.melted());
        out.putDouble("energy_j", s.energyJ());
        out.putDouble("heat_out_j", s.heatOutJ());
        out.putBoolean("activated", activated);
        out.putBoolean("showpiece_sent", showpieceSent);
        if (builder != null) {
            out.store("builder", UUIDUtil.CODEC, builder);
        }
        out.putString("builder_name", builderName);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        // Missing keys give a cold, shut pile: core at 20, rods and target fully in, protection
        // on, no trip.
        model.restore(new ReactorModel.Snapshot(
                in.getDoubleOr("fission_w", 0.0),
                in.getDoubleOr("decay_0", 0.0),
                in.getDoubleOr("decay_1", 0.0),
                in.getDoubleOr("decay_2", 0.0),
                in.getDoubleOr("core_c", 20.0),
                in.getDoubleOr("rods", 1.0),
                in.getDoubleOr("rod_target", 1.0),
                trip(in.getStringOr("trip", "none")),
                trip(in.getStringOr("alarm", "none")),
                in.getBooleanOr("protection", true),
                in.getBooleanOr("ever_critical", false),
                in.getBooleanOr("melted", false),
                in.getDoubleOr("energy_j", 0.0),
                in.getDoubleOr("heat_out_j", 0.0)));
        this.activated = in.getBooleanOr("activated", false);
        this.showpieceSent = in.getBooleanOr("showpiece_sent", false);
        this.builder = in.read("builder", UUIDUtil.CODEC).orElse(null);
        this.builderName = in.getStringOr("builder_name", "");
        // The fresh id made at construction is the fallback when none was saved.
        this.deviceId = DeviceIds.load(in, deviceId);
    }

    private static ReactorModel.Trip trip(String id) {
        // An unknown or missing id reads as NONE.
        return Arrays.stream(ReactorModel.Trip.values())
                .filter(t -> t.id().equals(id)).findFirst().orElse(ReactorModel.Trip.NONE);
    }
}
