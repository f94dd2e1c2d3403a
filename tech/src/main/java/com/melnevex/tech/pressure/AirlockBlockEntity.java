package com.melnevex.tech.pressure;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.OpSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The airlock: a small sealed chamber with one hatch onto the sea and one onto the inside. A cycle floods it from
 * dry (the air it held goes into the receiver) or drains it from flooded (the water is pumped out layer by layer,
 * paid in power, and refilled with air from the receiver or the hull's gas). The doors are held shut while it works.
 *
 * <p>Computer-callable (status/cycle/flood/drain/rename) and driven by redstone edges or hatch requests.</p>
 */
public final class AirlockBlockEntity extends HullControllerBlockEntity {
    // ---- tunables ----
    /** Largest chamber the scan accepts. */
    public static final int MAX_BLOCKS = 16;
    public static final double PUMP_W = 400.0;
    public static final double PUMP_EFFICIENCY = 0.6;
    /** Ticks spent with both doors shut before a cycle's flood or drain begins. */
    public static final int FLOOD_TICKS = 20;

    public enum Phase { DRY, FLOODING, FLOODED, DRAINING }

    /** The lifecycle the {@link #cycle()}/{@link #request} calls drive. Saved so a half-cycle survives reload. */
    private Phase phase = Phase.DRY;
    /** Whether the phase has been resolved once; after that the saved phase wins over the scan. */
    private boolean phaseKnown;

    // ---- the seal's geometry, found by the scan ----
    /** The hatch that opens onto the sea, the one opening onto ship interior, and the block each one looks across. */
    private @Nullable BlockPos seaHatch;
    private @Nullable BlockPos innerHatch;
    private @Nullable BlockPos seaBeyond;
    private @Nullable BlockPos innerBeyond;

    // ---- the cycle's state, saved so a power cut or a reload resumes cleanly ----
    /** Litres of air held back; filled by a flood, spent by a drain. */
    private double receiverL;
    /** Advance of the current water-out lift toward its cost; saved so the work resumes exactly. */
    private double progressJ;
    private int floodWait;
    private boolean powered;
    private long cycles;
    /** The water layer {@link #progressJ} pays for. A different layer restarts the payment. */
    private @Nullable WaterLayer paidLayer;

    public AirlockBlockEntity(final BlockPos pos, final BlockState state) {
        super(PressureContent.AIRLOCK_ENTITY.get(), pos, state, 2000000L);
    }

    @Override
    public HullControllerBlock.Kind kind() {
        return HullControllerBlock.Kind.AIRLOCK;
    }

    @Override
    protected int maxBlocks() {
        return MAX_BLOCKS;
    }

    @Override
    protected boolean hatchesAsWalls() {
        return true;
    }

    // ---- readbacks ----
    public Phase phase() {
        return this.phase;
    }

    public double receiverLitres() {
        return this.receiverL;
    }

    public long cycles() {
        return this.cycles;
    }

    public @Nullable BlockPos seaHatch() {
        return this.seaHatch;
    }

    public @Nullable BlockPos innerHatch() {
        return this.innerHatch;
    }

    // ---- the seal's two sides ----

    /** Cached inner pressure and the game time it stays valid until. */
    private double innerCache = Double.NaN;
    private long innerUntil;

    /** The pressure on the inner side, read at the cell beyond the inner hatch; ambient when that cell is not air
     * or there is no inner hatch. Cached for {@link #FLOOD_TICKS} ticks. */
    public double innerAtm() {
        if (this.level == null) return 1.0;
        if (this.innerBeyond == null) return this.ambientAtm(this.worldPosition);
        long now = this.level.getGameTime();
        // The third test catches game time that moved backwards, such as after a time change, so
        // the cache cannot stay stale for long.
        if (Double.isNaN(this.innerCache) || now >= this.innerUntil || now < this.innerUntil - FLOOD_TICKS) {
            var r = Environment.read(this.level, this.innerBeyond);
            // A non-air cell beyond the inner hatch falls back to the ambient pressure at that
            // cell's own depth, not at the controller's.
            this.innerCache = r.medium() == Reading.Medium.AIR ? r.pressureAtm() : this.ambientAtm(this.innerBeyond);
            this.innerUntil = now + FLOOD_TICKS;
        }
        return this.innerCache;
    }

    /** Ambient pressure at the given position's depth relative to its column's sea level. */
    private double ambientAtm(final BlockPos p) {
        return PlanetFacts.pressureAtm(this.level, p.getY() - Environment.facts(this.level, p.getX(), p.getZ()).seaLevel());
    }

    @Override
    public double insideAtm() {
        // While flooding or flooded the chamber is at sea pressure; otherwise it matches the inner side.
        return this.phase == Phase.FLOODED || this.phase == Phase.FLOODING ? this.outsideAtm() : this.innerAtm();
    }

    /** Only a dry or draining chamber holds a difference against the sea. */
    @Override
    protected double pressureDifference() {
        return this.phase == Phase.DRY || this.phase == Phase.DRAINING
                ? Math.abs(this.outsideAtm() - this.innerAtm()) : 0.0;
    }

    // ---- the per-kind status panel slice ----

    @Override
    protected double extra(final int idx) {
        return switch (idx) {
            case 0 -> this.phase.ordinal();
            // Panel values are capped at 32000, so larger receivers or cycle counts read as 32000.
            case 1 -> Math.min(32000, this.receiverL);
            case 2 -> this.water().size();
            case 3 -> Math.min(32000L, this.cycles);
            default -> 0;
        };
    }

    @Override
    protected void scanned() {
        // Re-derive the hatches after every scan; the saved phase survives.
        this.innerCache = Double.NaN;
        // Hatches are cleared first so a scan that finds no seal leaves the airlock with no
        // hatches rather than stale ones.
        this.innerBeyond = this.seaBeyond = this.innerHatch = this.seaHatch = null;
        // Paid progress is dropped on every rescan, so a changed chamber starts each layer's
        // payment over.
        this.progressJ = 0.0;
        if (this.level == null || this.space == null || !this.space.sealed()) return;
        int seas = 0;
        int inners = 0;
        for (long w : this.space.walls()) {
            BlockPos h = BlockPos.of(w);
            if (!(this.level.getBlockState(h).getBlock() instanceof HatchBlock)) continue;
            // The hatch's inside face tells which way it looks; water beyond it makes it the sea hatch.
            for (Direction d : Direction.values()) {
                BlockPos in = h.relative(d);
                // Only the first face that touches the interior decides the hatch's role; the face
                // opposite it is the cell it looks across.
                if (!this.space.contains(in)) continue; // this side is not interior: try the next face
                BlockPos beyond = h.relative(d.getOpposite());
                FluidState f = this.level.getFluidState(beyond);
                if (f.is(FluidTags.WATER)) { seas++; this.seaHatch = h; this.seaBeyond = beyond; }
                else { inners++; this.innerHatch = h; this.innerBeyond = beyond; }
                break;
            }
        }
        // Exactly one hatch of each kind is required; otherwise the airlock cannot cycle.
        if (seas != 1 || inners != 1) this.seaHatch = this.innerHatch = this.seaBeyond = this.innerBeyond = null;
        if (!this.phaseKnown) {
            // The first resolution: water filling more than half the volume means it starts flooded.
            this.phase = this.water().size() * 2 > this.space.volume() ? Phase.FLOODED : Phase.DRY;
            this.phaseKnown = true;
        }
    }

    // ---- holds and the cycle ----

    /** A door may not be opened mid-cycle from the wrong side: the reason it is held, or null if it may open. */
    public @Nullable Component holdsShut(final BlockPos pos) {
        // The sea hatch may open only when flooded, and the inner hatch only when dry.
        if (pos.equals(this.seaHatch) && this.phase != Phase.FLOODED)
            return Component.translatable("message.melnevex_tech.airlock.sea_held");
        if (pos.equals(this.innerHatch) && this.phase != Phase.DRY)
            return Component.translatable("message.melnevex_tech.airlock.inner_held");
        return null;
    }

    /** A door was opened on a request: the one valid open starts the cycle that reaches its other state. */
    public Component request(final BlockPos pos) {
        if (pos.equals(this.seaHatch) && this.phase == Phase.DRY) {
            this.cycle();
            return Component.translatable("message.melnevex_tech.airlock.flooding");
        }
        if (pos.equals(this.innerHatch) && this.phase == Phase.FLOODED) {
            this.cycle();
            return Component.translatable("message.melnevex_tech.airlock.draining");
        }
        return Component.translatable("message.melnevex_tech.airlock.busy");
    }

    /** Begin a cycle: flood if dry, drain if flooded. {@code false} while already mid-cycle. */
    public boolean cycle() {
        // Without both hatches no cycle starts, whatever the phase.
        if (this.seaHatch == null || this.innerHatch == null) return false;
        if (this.phase == Phase.DRY) this.phase = Phase.FLOODING;
        else if (this.phase == Phase.FLOODED) this.phase = Phase.DRAINING;
        else return false;
        // The same wait holds the doors shut before a flood and before a drain.
        this.floodWait = FLOOD_TICKS; // doors shut first, on whichever side
        this.progressJ = 0.0;
        this.setChanged();
        return true;
    }

    /** The redstone line's rising edge is one request; a held signal does not repeat it. */
    void redstone(final boolean on) {
        // Only a rising edge triggers a cycle; the state is recorded either way so the next edge
        // is seen.
        if (on && !this.powered) this.cycle();
        this.powered = on;
    }

    // ---- the cycle, advanced once per controller tick ----

    @Override
    protected void work(final ServerLevel level) {
        // A seal problem takes precedence over the phase, so a broken chamber never floods or
        // drains.
        Status problem = this.sealProblem();
        if (problem != null) {
            this.status = problem;
            this.power.run(0L);
            return;
        }
        if (this.seaHatch == null || this.innerHatch == null) {
            this.status = Status.NEEDS_HATCHES;
            this.power.run(0L);
            return;
        }
        switch (this.phase) {
            case DRY -> {
                // The idle phases keep re-shutting the door they forbid each tick, so one opened
                // by hand closes again.
                this.shut(level, this.seaHatch);
                this.status = Status.DRY;
                this.power.run(0L);
            }
            case FLOODED -> {
                this.shut(level, this.innerHatch);
                this.status = Status.FLOODED;
                this.power.run(0L);
            }
            case FLOODING -> this.flood(level);
            case DRAINING -> this.drain(level);
        }
    }

    /** Close a hatch if it is open. */
    private void shut(final ServerLevel level, final BlockPos hatch) {
        BlockState s = level.getBlockState(hatch);
        if (s.getBlock() instanceof HatchBlock && s.getValue(HatchBlock.OPEN))
            HatchBlock.set(level, hatch, s, false, null);
    }

    /** Open a hatch if it is closed, waterlogging it or not to match the side it opens onto. */
    private void open(final ServerLevel level, final BlockPos hatch, final boolean wet) {
        BlockState s = level.getBlockState(hatch);
        if (!(s.getBlock() instanceof HatchBlock) || s.getValue(HatchBlock.OPEN)) return;
        HatchBlock.set(level, hatch, s.setValue(HatchBlock.WATERLOGGED, wet), true, null);
    }

    private void flood(final ServerLevel level) {
        this.status = Status.FLOODING;
        this.power.run(0L); // flooding costs no power
        // Both doors stay shut until the chamber is full.
        this.shut(level, this.seaHatch);
        this.shut(level, this.innerHatch);
        // The decrement happens before the check, so the chamber floods on the FLOOD_TICKS-th tick
        // spent in this phase.
        if (--this.floodWait > 0) return;
        // The displaced air goes into the receiver at the inner side's pressure: a litre per litre of water.
        double matched = this.innerAtm();
        for (var p : this.space.interior()) {
            BlockPos pos = BlockPos.of(p);
            BlockState s = level.getBlockState(pos);
            if (s.isAir()) {
                level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                // A full air block displaces 1000 litres scaled by the inner pressure, so at 2 atm
                // each one adds 2000 litres to the receiver.
                this.receiverL += 1000.0 * matched;
            } else if (s.hasProperty(BlockStateProperties.WATERLOGGED) && !s.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(pos, s.setValue(BlockStateProperties.WATERLOGGED, true), Block.UPDATE_ALL);
                // Waterlogging a block counts as half a block of displaced air.
                this.receiverL += 500.0 * matched;
            }
        }
        // The whole flood completes in a single tick once the wait is over; only the sea hatch
        // opens afterwards, matching the door held shut in FLOODED.
        this.phase = Phase.FLOODED;
        this.open(level, this.seaHatch, true);
        this.cycles++;
        this.setChanged();
    }

    /** Water blocks still inside the chamber. */
    private List<BlockPos> water() {
        return this.waterInside();
    }

    /** Pump the chamber empty one top layer at a time, paying the lift in power and refilling it with air. */
    private void drain(final ServerLevel level) {
        // Hold every door shut while draining.
        this.shut(level, this.seaHatch);
        this.shut(level, this.innerHatch);
        if (this.floodWait > 0) {
            this.floodWait--;
            this.status = Status.DRAINING;
            this.power.run(0L);
            return;
        }
        List<BlockPos> water = this.water();
        // An empty chamber ends the drain and opens only the inner hatch, dry, which matches the
        // door left free in DRY.
        if (water.isEmpty()) {
            this.phase = Phase.DRY;
            this.status = Status.DRY;
            this.power.run(0L);
            this.open(level, this.innerHatch, false);
            this.cycles++;
            this.setChanged();
            return;
        }
        List<BlockPos> layer = this.topLayer(water);
        double inner = this.innerAtm();
        boolean physical = this.numerical();
        double blocks = this.waterVolumeM3(layer);
        if (physical) {
            var actual = new WaterLayer(layer, blocks);
            // The paid layer is compared by its blocks and volume, so water that shifts between
            // ticks zeroes the progress rather than crediting old work to a new layer.
            if (!actual.equals(this.paidLayer)) {
                // A different top layer restarts the paid progress.
                this.progressJ = 0.0;
                this.paidLayer = actual;
            }
        }
        // Litres of air needed to replace the layer at the inner side's pressure.
        double volume = (physical ? blocks : layer.size()) * 1000.0 * inner;
        double need = this.pumpLayerGameJ(layer, inner, PUMP_EFFICIENCY);
        // Any non-finite or negative figure halts the drain with NO_POWER and pays nothing.
        if (!Double.isFinite(need) || !Double.isFinite(volume) || need < 0.0) {
            // A non-finite or negative cost never drains the layer.
            this.status = Status.NO_POWER;
            this.power.run(0L);
            return;
        }
        // The receiver and the hull's gas together must cover the air that replaces the layer.
        if (this.receiverL + this.gasLitres() < volume) {
            this.status = Status.NO_AIR;
            this.power.run(0L);
            return;
        }
        // Pay the lift in steps of at most 20 per tick.
        double step = Math.min(FLOOD_TICKS, Math.max(0.0, need - this.progressJ));
        // A failed payment keeps the progress already paid; the lift resumes from there once power
        // returns.
        if (!this.pay(step)) {
            this.status = Status.NO_POWER;
            return;
        }
        this.status = Status.DRAINING;
        this.progressJ += step;
        // The 1e-9 slack lets floating-point rounding in the accumulated steps finish the layer
        // instead of leaving a sliver of cost unpaid forever.
        if (this.progressJ + 1e-9 < need) return;
        this.progressJ = 0.0;
        this.paidLayer = null;
        // Refill with air from the receiver first, then from the hull's gas.
        double fromReceiver = Math.min(this.receiverL, volume);
        this.receiverL -= fromReceiver;
        if (fromReceiver < volume) this.takeGas(volume - fromReceiver);
        for (BlockPos p : layer) this.dry(level, p);
        this.setChanged();
    }

    // ---- the computer: cycle, flood or drain on a request ----

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "The airlock: {status, phase, receiver_l, water_left, cycles, sea_atm, inner_atm, ...}."),
                OpSpec.of("cycle", "Floods it if dry, drains it if flooded. Returns true when it started."),
                OpSpec.of("flood", "Floods it (only from dry)."),
                OpSpec.of("drain", "Drains it (only from flooded)."));
    }

    @Override
    public Object call(final String op, final List<Object> args) {
        return switch (op) {
            case "status" -> this.statusMap();
            case "cycle" -> this.cycle();
            // The phase check keeps flood from starting a drain; && short-circuits so cycle() is
            // not called from any other phase.
            case "flood" -> this.phase == Phase.DRY && this.cycle();
            case "drain" -> this.phase == Phase.FLOODED && this.cycle();
            // A missing name argument renames to an empty string.
            case "rename" -> this.rename(args.isEmpty() ? "" : String.valueOf(args.getFirst()));
            default -> throw new DeviceException("the airlock has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> m = this.commonStatus();
        m.put("phase", this.phase.name().toLowerCase(Locale.ROOT));
        m.put("receiver_l", this.receiverL);
        m.put("water_left", (double) this.water().size());
        m.put("cycles", (double) this.cycles);
        m.put("sea_atm", this.outsideAtm());
        m.put("inner_atm", this.innerAtm());
        m.put("hatches", this.seaHatch != null && this.innerHatch != null);
        return m;
    }

    // ---- persistence: the phase, the receiver and the cycle's place, so a half-cycle survives a reload ----

    @Override
    protected void saveAdditional(final ValueOutput out) {
        super.saveAdditional(out);
        out.putString("phase", this.phase.name());
        out.putBoolean("phase_known", this.phaseKnown);
        out.putDouble("receiver_l", this.receiverL);
        out.putDouble("progress_j", this.progressJ);
        out.putInt("flood_wait", this.floodWait);
        out.putLong("cycles", this.cycles);
        if (this.paidLayer != null) {
            // The paid layer is saved only when present, so a save from a pure flood restores it
            // as null.
            out.store("pump_layer", BlockPos.CODEC.listOf(), this.paidLayer.blocks());
            out.putDouble("pump_layer_volume", this.paidLayer.volumeM3());
        }
    }

    @Override
    protected void loadAdditional(final ValueInput in) {
        super.loadAdditional(in);
        try {
            // An unknown or corrupt phase name falls back to DRY instead of failing the load.
            this.phase = Phase.valueOf(in.getStringOr("phase", "DRY"));
        } catch (IllegalArgumentException e) {
            this.phase = Phase.DRY;
        }
        this.phaseKnown = in.getBooleanOr("phase_known", false);
        this.receiverL = in.getDoubleOr("receiver_l", 0.0);
        // Non-finite or negative stored amounts reset to zero so a bad save cannot wedge the
        // drain's sums.
        if (!Double.isFinite(this.receiverL) || this.receiverL < 0.0) this.receiverL = 0.0;
        this.progressJ = in.getDoubleOr("progress_j", 0.0);
        if (!Double.isFinite(this.progressJ) || this.progressJ < 0.0) this.progressJ = 0.0;
        this.floodWait = Math.max(0, in.getIntOr("flood_wait", 0));
        this.cycles = Math.max(0L, in.getLongOr("cycles", 0L));
        this.paidLayer = in.read("pump_layer", BlockPos.CODEC.listOf())
                .map(blocks -> new WaterLayer(blocks, in.getDoubleOr("pump_layer_volume", 0.0))).orElse(null);
    }

    /** Test seam: set the receiver so a test airlock can be cycled. */
    public void setReceiverForTest(final double litres) {
        this.receiverL = litres;
    }
}
