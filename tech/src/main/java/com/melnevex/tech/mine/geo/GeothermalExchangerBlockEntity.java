package com.melnevex.tech.mine.geo;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.logistics.FluidTankBlockEntity;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.Reach;
import com.melnevex.tech.mine.MineContent;
import com.melnevex.tech.mine.MineMachineBlock;
import com.melnevex.tech.steam.FluidPipes;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.steam.SteamTank;
import com.melnevex.tech.steam.SteamTurbineBlockEntity;
import com.melnevex.tech.steam.WaterPumpBlockEntity;
import com.melnevex.tech.tier.Rebuild;
import com.melnevex.tech.tier.TieredMachine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * Geothermal exchanger: once a second it surveys the string of {@link GeoProbeBlock}s below it, works out the heat the
 * rock can give, and boils water into steam every {@link #CYCLE} ticks. Heat drawn builds up a drawdown that cools the
 * rock around the probes and recovers over time.
 */
public final class GeothermalExchangerBlockEntity extends BlockEntity implements MenuProvider, Device, TieredMachine,
        MineMachineBlock.Ticking {

    /** Boil period in ticks. */
    public static final int CYCLE = 5;
    private static final int EXTRA_SCAN = 64; // how far past the tier's limit a column is still scanned.
    private static final double COLD_MB_PER_S = 0.01; // below this steam rate the rock counts as cold.

    public enum Status {
        MAKING_STEAM, NO_WATER, STEAM_FULL, NO_PROBES, COLD_ROCK, REBUILDING;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final GeoTier tier;
    private final Rebuild rebuild = new Rebuild();

    private final SteamTank water = new SteamTank(1000, f -> f.isSame(Fluids.WATER), true, false, this::setChanged);
    private final SteamTank steam = new SteamTank(8000, f -> f.isSame(SteamContent.STEAM.get()), false, true, this::setChanged);
    private final ResourceHandler<FluidResource> fluids = new CombinedResourceHandler<>(water, steam);

    private Status status = Status.NO_PROBES;
    private String deviceId = DeviceIds.fresh();
    private boolean surveyed;
    private boolean timed; // set once a survey has stamped lastSurvey.
    private long lastSurvey; // the previous survey stamp: the elapsed time the drawdown clock needs.
    private int probes;
    private int extra;
    private int setup;
    private int drum; // millibuckets in the boil drum.
    private double sinkC = Double.NaN;
    private double hotC = Double.NaN; // heat-weighted rock temperature across the probes.
    private double rockTopC = Double.NaN; // rock temperature at the topmost probe.
    private double rockBottomC = Double.NaN;
    private double contact;
    private double share = 1.0;
    private double heatW;
    private double rateMbS;
    private double drawdownK;
    private double carry;

    private int madeNow; // mB of steam made in the second being counted.
    private int madeLast; // mB of steam made in the last finished second.
    /** Heat drawn this second, in joules; credited in {@link #boil} and settled into the drawdown at each survey. */
    private double heatNowJ;

    /** Heat drawn over the last finished second, in watts. */
    private double heatLastW;
    private long madeTotal;

    private double rockOverride = Double.NaN; // when finite, replaces the surveyed rock temperature at every probe.

    public final MachineData data = new MachineData()
            .add(() -> status.ordinal())
            .add(() -> probes)
            .add(() -> extra)
            .add(() -> deci(rockTopC))
            .add(() -> deci(rockBottomC))
            .add(() -> deci(sinkC))
            .add(() -> deci(hotC))
            .add(() -> (int) Math.round(contact * 1000))
            .add(() -> (int) Math.round(share * 1000)) // thousandths.
            .clamped(() -> Math.round(heatW))
            .clamped(() -> Math.round(heatLastW))
            .add(() -> (int) Math.round(GeoPhysics.cycleEfficiency(hotC, sinkC) * 10000))
            .clamped(() -> Math.round(rateMbS * 10)) // tenths of a mB per second.
            .add(() -> madeLast)
            .add(water::amount)
            .add(steam::amount)
            .clamped(() -> Math.round(drawdownK * 100))
            .add(() -> setup)
            .add(rebuild::ticksLeft);

    public GeothermalExchangerBlockEntity(BlockPos pos, BlockState state) {
        super(MineContent.EXCHANGER_ENTITY.get(), pos, state);
        // When the block is not a mine machine block, the entity falls back to the first tier
        // rather than failing.
        MineMachineBlock block = state.getBlock() instanceof MineMachineBlock b ? b : null;
        this.tier = GeoTier.of(block == null ? GeoTier.FIRST : block.tier());
    }

    /** Tenths of a degree, clamped; a sentinel below the clamped range when the value is not finite. */
    static int deci(double c) {
        // Short.MIN_VALUE lies one below the clamped range, so a reader can tell "unknown" apart
        // from a real reading of -3276.7 degrees.
        return Double.isFinite(c) ? Math.clamp(Math.round(c * 10), -32767, 32767) : Short.MIN_VALUE;
    }

    public GeoTier tier() {
        return tier;
    }

    public SteamTank water() {
        return water;
    }

    public SteamTank steam() {
        return steam;
    }

    /** mB held in the boil drum. */
    public int drum() {
        return drum;
    }

    public Status status() {
        return status;
    }

    public int probes() {
        return probes;
    }

    public double sinkC() {
        return sinkC;
    }

    public double rockTopC() {
        return rockTopC;
    }

    /** The heat-weighted rock temperature handed to the sink. */
    public double hotC() {
        return hotC;
    }

    public double heatW() {
        return heatW;
    }

    /** Steam rate the probes can sustain, in mB per second, as of the last survey. */
    public double rateMbS() {
        return rateMbS;
    }

    /** The steam made in the last finished second. */
    public int madeLastSecond() {
        return madeLast;
    }

    public long madeTotal() {
        return madeTotal;
    }

    public double drawdownK() {
        return drawdownK;
    }

    public double share() {
        return share;
    }

    @Override
    public Rebuild rebuild() {
        return rebuild;
    }

    /** Replaces the rock temperature at every probe; a non-finite value restores the surveyed one. */
    public void rockOverride(double celsius) {
        rockOverride = celsius;
    }

    public boolean powered(ServerLevel level, BlockPos pos) {
        // Power follows the last finished second, not the current one, so it stays steady for the
        // whole second.
        return madeLast > 0; // powered while the last finished second made steam.
    }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        long time = level.getGameTime();
        // The survey runs on the first tick after load or placement, then once every 20 ticks on a
        // phase taken from the position, so exchangers spread their surveys across the second
        // instead of all landing on one tick.
        boolean heat = !surveyed || time % 20L == Math.floorMod(worldPosition.asLong(), 20);
        boolean live;
        if (rebuild.tick(level, worldPosition)) {
            status = Status.REBUILDING;
            live = false;
            // Releasing the claim lets neighbouring strings stop sharing the field with this one
            // while it rebuilds.
            GeoField.forget(level, worldPosition); // the string is rebuilding: drop its claim on the field.
        } else {
            if (heat) {
                survey(level, time);
            }
            // Boil cycles are phased by position the same way, so neighbouring exchangers do not
            // all push steam on the same tick.
            if (time % CYCLE == Math.floorMod(worldPosition.asLong(), CYCLE)) {
                boil(level);
            }
            // Checks run in priority order: no probes hides every other state, cold rock hides
            // water and steam trouble, and water counts as missing only when both the tank and the
            // drum are empty.
            status = probes == 0 ? Status.NO_PROBES : rateMbS < COLD_MB_PER_S ? Status.COLD_ROCK
                    : water.amount() <= 0 && drum <= 0 ? Status.NO_WATER
                    : steam.room() <= 0 ? Status.STEAM_FULL : Status.MAKING_STEAM;
            live = madeLast > 0; // lit only when the last finished second made steam.
        }
        if (state.getValue(AbstractFurnaceBlock.LIT) != live) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, live), 3);
        }
    }

    private void survey(ServerLevel level, long time) {
        // the drawdown advances by elapsed game time. A gap longer than two seconds recovers with no draw for all but its
        // last second, which carries the heat drawn since the previous survey.
        double dtSeconds = timed ? Math.max(0L, time - lastSurvey) / 20.0 : 0.0;
        // The drawdown is shared by the probes the previous survey counted, because the heat in
        // heatNowJ was drawn through that string.
        int ring = Math.max(1, probes); // never divide by zero for an empty string.
        // For a long gap, such as after a reload, only the last second carries the drawn heat, so
        // that heat is not spread thin across the whole gap. For example, with a gap of 100 s, 99
        // s recover with no draw and the final 1 s carries heatNowJ.
        if (dtSeconds > 2.0) {
            double held = Math.min(dtSeconds, 1.0);
            drawdownK = GeoPhysics.drawdownAfter(drawdownK, 0.0, ring, dtSeconds - held);
            drawdownK = GeoPhysics.drawdownAfter(drawdownK, heatNowJ, ring, held);
        } else if (dtSeconds > 0.0) {
            drawdownK = GeoPhysics.drawdownAfter(drawdownK, heatNowJ / dtSeconds, ring, dtSeconds);
        }
        // the heat drawn since the previous survey, in watts over at most one second.
        heatLastW = dtSeconds > 0.0 ? heatNowJ / Math.min(dtSeconds, 1.0) : 0.0;
        // These are reset on the same tick as the drawdown settles, so madeLast and heatLastW
        // describe the same span as the drawdown step.
        madeLast = madeNow; // the second just finished.
        madeNow = 0;
        // timed is saved, so the first survey after a reload measures the gap from the saved
        // stamp.
        heatNowJ = 0.0; // the heat ledger turns with its second, the same edge.
        lastSurvey = time;
        surveyed = true;
        timed = true;

        int down = 0;
        // The scan goes up to EXTRA_SCAN blocks past the tier limit, so probes beyond what the
        // tier can use are still counted into extra for display. It stops at the first block that
        // is not a probe.
        while (down < tier.probes() + EXTRA_SCAN
                && level.getBlockState(worldPosition.below(down + 1)).getBlock() instanceof GeoProbeBlock) {
            down++;
        }
        probes = Math.min(down, tier.probes());
        extra = down - probes;

        PlanetFacts.Column facts = Environment.facts(level, worldPosition.getX(), worldPosition.getZ());
        sinkC = GeoPhysics.sinkC(facts.surfaceAirC());
        heatW = 0;
        contact = 0;
        hotC = Double.NaN;
        rockTopC = Double.NaN;
        rockBottomC = Double.NaN;
        rateMbS = 0;

        if (probes == 0) {
            GeoField.forget(level, worldPosition);
            share = 1.0;
        } else {
            // The span runs from the block just below the exchanger down to the deepest probe it
            // uses; probes past the tier limit are left out.
            GeoField.Span span = new GeoField.Span(worldPosition.getX(), worldPosition.getZ(),
                    worldPosition.getY() - 1, worldPosition.getY() - probes);
            // The share is read before this span is recorded, so it reflects the other claims on
            // the field as they stood, and it scales every probe's heat.
            share = GeoField.share(level, worldPosition, span);
            // The span is written on every survey, so any stale entry for this position is
            // replaced.
            GeoField.set(level, worldPosition, span); // self-correction: whatever the field last believed, this truth wins.

            double weighted = 0;
            for (int i = 1; i <= probes; i++) {
                BlockPos pos = worldPosition.below(i);
                // The override replaces the rock temperature at every depth but leaves drawdown
                // and contact in play.
                double rock = Double.isFinite(rockOverride) ? rockOverride : facts.rockTemperatureC(pos.getY());
                if (i == 1) {
                    rockTopC = rock;
                }
                rockBottomC = rock;
                double fit = GeoPhysics.contact(solidSides(level, pos));
                contact += fit / probes; // the average contact of the whole string.
                // The same drawdown is taken from every probe, so a deep, hot probe and a shallow
                // one lose the same number of kelvin.
                double local = rock - drawdownK; // the rock around this probe, less the shared drawdown.
                double probeHeat = GeoPhysics.probeHeatW(local, sinkC, fit) * share;
                heatW += probeHeat;
                weighted += probeHeat * local; // heat-weighted, so a probe giving little heat barely moves hotC.
            }
            // When the probes give no heat, the top probe's cooled rock temperature stands in, so
            // hotC stays finite while probes exist.
            hotC = heatW > 0 ? weighted / heatW : rockTopC - drawdownK;
            rateMbS = GeoPhysics.steamMbPerS(heatW, hotC, sinkC);
        }

        List<BlockEntity> joined = Reach.byPipe(level, worldPosition);
        // The setup bits are heat available, a water source (stored water or a pump or tank joined
        // by pipe), and a turbine joined by pipe.
        setup = Reach.bits(
                probes > 0 && rateMbS >= COLD_MB_PER_S,
                water.amount() > 0 || drum > 0 || Reach.any(joined, WaterPumpBlockEntity.class, FluidTankBlockEntity.class),
                Reach.any(joined, SteamTurbineBlockEntity.class));
        setChanged();
    }

    /** Horizontal neighbours that are dry, full, solid blocks and not probes. */
    private static int solidSides(ServerLevel level, BlockPos pos) {
        int sides = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(d);
            // The chunk is checked before getBlockState so the survey never loads or generates a
            // chunk just to test contact.
            if (!level.hasChunk(side.getX() >> 4, side.getZ() >> 4)) {
                continue; // an unloaded neighbour counts as open.
            }
            BlockState state = level.getBlockState(side);
            if (state.getFluidState().isEmpty() && state.isCollisionShapeFullBlock(level, side)
                    && !(state.getBlock() instanceof GeoProbeBlock)) {
                sides++;
            }
        }
        return sides;
    }

    /** One boil cycle: turns this cycle's share of the steam rate into steam, then pushes steam into the pipes. */
    private void boil(ServerLevel level) {
        // The cycle's steam target is the per-second rate times CYCLE over 20, plus the fraction
        // carried from earlier cycles. At 2 mB/s that is 0.5 mB per cycle, so steam comes out in
        // whole millibuckets every other cycle while carry holds the remainder.
        GeoPhysics.Boil b = GeoPhysics.boil(rateMbS * CYCLE / 20.0 + carry, water.amount(), steam.room(), drum);
        carry = b.carry();
        drum = b.drum();
        if (b.waterDrawn() > 0) {
            water.take(b.waterDrawn());
        }
        if (b.steamMade() > 0) {
            steam.add(SteamContent.STEAM.get(), b.steamMade());
            madeNow += b.steamMade();
            madeTotal += b.steamMade();
            // The heat is priced at the current hotC and sinkC, which the next survey will change;
            // the drawdown settles this sum at that survey.
            heatNowJ += b.steamMade() * GeoPhysics.heatPerMbJ(hotC, sinkC); // the part of this second's heat drawn so far.
        }
        if (steam.amount() > 0) {
            // At most 500 mB are offered per cycle, and only the amount the pipes accepted is
            // removed from the tank.
            steam.take(FluidPipes.push(level, worldPosition, SteamContent.STEAM.get(), Math.min(steam.amount(), 500)));
        }
    }

    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return fluids;
    }

    // ---- Computer bus ----

    @Override
    public DeviceInfo info() {
        // without a network name the rig reports its block's own name.
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel server
                ? NetworkNames.getOr(server, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "geothermal_exchanger", label);
    }

    @Override
    public String rename(String label) {
        if (level instanceof ServerLevel server) {
            String applied = NetworkNames.set(server, worldPosition, label);
            // A null result means the name was cleared, so the label reported is the block's
            // default name.
            return applied == null ? info().label() : applied; // cleared → back to the default, which is what we report.
        }
        throw new DeviceException("the exchanger is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(OpSpec.of("status",
                "What the exchanger is doing: its string, the rock and the sink, heat drawn, steam made, drawdown, tanks."));
    }

    @Override
    public Object call(String operation, List<Object> args) {
        if (!operation.equals("status")) {
            throw new DeviceException("the geothermal exchanger has no operation '" + operation + "'");
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("status", status.key());
        s.put("tier", tier.tier().number());
        s.put("probes", (double) probes);
        s.put("max_probes", (double) tier.probes());
        // A non-finite temperature is sent as null, because NaN only means there are no probes.
        s.put("rock_top_c", Double.isFinite(rockTopC) ? rockTopC : null);
        s.put("rock_bottom_c", Double.isFinite(rockBottomC) ? rockBottomC : null);
        s.put("sink_c", sinkC);
        s.put("contact", contact);
        s.put("share", share);
        s.put("heat_w", heatW);
        s.put("efficiency", GeoPhysics.cycleEfficiency(hotC, sinkC));
        s.put("steam_mb_per_s", rateMbS);
        s.put("made_mb_last_s", (double) madeLast);
        s.put("turbine_w", GeoPhysics.turbineW(rateMbS));
        s.put("drawdown_k", drawdownK);
        s.put("water_mb", (double) water.amount());
        s.put("steam_mb", (double) steam.amount());
        return s;
    }

    @Override
    public Component getDisplayName() {
        return MineContent.GEO_EXCHANGERS.name();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new GeoMenu(containerId, tier.tier(), data, worldPosition, level);
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel server) {
            // Removing the exchanger drops its claim on the field so other strings get their full
            // share back.
            GeoField.forget(server, worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        water.save(output, "water");
        steam.save(output, "steam");
        output.putInt("drum", drum);
        output.putDouble("drawdown_k", drawdownK);
        output.putBoolean("timed", timed);
        output.putLong("last_survey", lastSurvey);
        output.putLong("made_total", madeTotal);
        DeviceIds.save(output, deviceId);
        rebuild.save(output);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        water.load(input, "water");
        steam.load(input, "steam");
        // Saved drum values are clamped to 0 through 1672 mB, so a corrupt or edited save cannot
        // overfill the drum.
        drum = Math.clamp(input.getIntOr("drum", 0), 0, 256 + 1416);
        // A negative drawdown from a save would warm the rock, so it is raised to zero.
        drawdownK = Math.max(0.0, input.getDoubleOr("drawdown_k", 0.0));
        timed = input.getBooleanOr("timed", false);
        lastSurvey = input.getLongOr("last_survey", 0L);
        madeTotal = Math.max(0L, input.getLongOr("made_total", 0L));
        deviceId = DeviceIds.load(input, deviceId);
        rebuild.load(input);
    }
}
