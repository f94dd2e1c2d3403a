package com.melnevex.tech.mine.vent;

import com.melnevex.core.energy.EnergyScale;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachinePower;
import com.melnevex.tech.mine.MineContent;
import com.melnevex.tech.mine.MineMachineBlock;
import com.melnevex.tech.steam.SteamTank;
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
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jspecify.annotations.Nullable;

/**
 * An evaporative air cooler that chills the enclosed box its front opens into.
 *
 * <p>It reads the still air at its mouth, works out how much more cooling the box needs
 * to hold its set point, runs that share of its duty on power, and spends water from its
 * tank on the heat it takes out. Without water it shuts off and says so.
 */
public final class AirCoolerBlockEntity extends BlockEntity implements MenuProvider,
        Device, TieredMachine, MineMachineBlock.Ticking {
    /** The set point a cooler starts at, and the floor and ceiling a player may move it
     *  between. */
    public static final double DEFAULT_TARGET_C = 26;
    /**
     * setTargetC, the "target" op and loading all clamp to this range, so a stored value outside
     * it comes back inside it.
     */
    public static final double MIN_TARGET_C = 5;
    public static final double MAX_TARGET_C = 40;

    public enum Status {
        COOLING, COOL_ENOUGH, NO_POWER, NO_WATER, OFF, FRONT_BLOCKED, OPEN_AIR, REBUILDING;

        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * Fixed at construction from the block; a block that isn't a MineMachineBlock gets the first
     * tier.
     */
    private final CoolerTier tier;
    private final MachinePower power;
    private final SteamTank water;
    private final Rebuild rebuild = new Rebuild();
    private boolean enabled = true;
    /** The player's set point. */
    private double targetC = DEFAULT_TARGET_C;

    // Working state, recomputed by the field tick.
    private Status status = Status.OFF;
    /** The bus id, minted fresh and kept across saves. */
    private String deviceId = DeviceIds.fresh();
    /**
     * False until the first look, so a new or reloaded cooler finds its box on its first tick
     * instead of waiting for its slot.
     */
    private boolean looked;
    private boolean blocked; // a block where the mouth should be
    private boolean openAir; // no enclosed box drawing on this cooler
    private double want;     // the duty it wants, before power
    private double duty;     // the duty the power actually bought
    /**
     * The temperatures start as NaN to mean not yet read; the status map turns NaN into null.
     */
    private double coolingW, maxCoolingW, cop, airC = Double.NaN, stillC = Double.NaN;
    /**
     * Kept fractional and saved, so use below 1 mb per second still builds up into whole mb across
     * seconds and reloads.
     */
    private double evaporated;   // water evaporated so far; whole mb are taken from the tank
    private double waterUseKgPerS; // of the last cooling second, displayed
    private int volume;

    public final MachineData data;

    public AirCoolerBlockEntity(BlockPos pos, BlockState state) {
        super(MineContent.COOLER_ENTITY.get(), pos, state);
        MineMachineBlock b = state.getBlock() instanceof MineMachineBlock mb ? mb : null;
        this.tier = CoolerTier.of(b == null ? CoolerTier.FIRST : b.tier());
        this.power = new MachinePower(tier.capacityMillijoules(), 250);
        this.water = new SteamTank(1000, f -> f.isSame(Fluids.WATER),
                true, false, this::setChanged);
        this.cop = tier.cop();

        // The order of the entries here is the order the menu reads them in; adding or moving one
        // shifts every later index. Temperatures go out in tenths, duty in thousandths, and the
        // rest as scaled integers.
        this.data = new MachineData()
                .add(() -> status.ordinal())
                .add(() -> MineFanBlockEntity.deci(targetC))
                .add(() -> MineFanBlockEntity.deci(airC))
                .add(() -> MineFanBlockEntity.deci(stillC))
                .add(() -> (int) Math.round(duty * 1000))
                .clamped(() -> Math.round(EnergyScale.game(coolingW) * 100))
                .clamped(() -> Math.round(EnergyScale.game(maxCoolingW) * 100))
                .clamped(() -> Math.round(cop * 100))
                .add(water::amount)
                // mb per hour.
                .clamped(() -> Math.round(waterUseKgPerS * 3600))
                .add(() -> volume)
                .clamped(() -> power.powerMilliwatts() / 10)
                .clamped(() -> power.storedMillijoules() / 10)
                .clamped(() -> power.capacityMillijoules() / 10)
                .flag(power::supplied)
                .add(rebuild::ticksLeft)
                .add(this::setupBits);
    }

    public CoolerTier tier() { return tier; }
    public MachinePower power() { return power; }
    public SteamTank water() { return water; }
    public Status status() { return status; }
    public double targetC() { return targetC; }
    public double airC() { return airC; }
    public double stillC() { return stillC; }
    public double duty() { return duty; }
    public double coolingRealW() { return coolingW; }
    public double evaporated() { return evaporated; }
    @Override public Rebuild rebuild() { return rebuild; }

    public void setEnabled(boolean on) { enabled = on; setChanged(); }

    /** The target is clamped to the range a player may set. */
    public void setTargetC(double c) {
        targetC = Math.clamp(c, MIN_TARGET_C, MAX_TARGET_C);
        setChanged();
    }

    /** The airway out of the front: facing is the way it blows. */
    private Direction front() {
        return getBlockState().getValue(AbstractFurnaceBlock.FACING);
    }

    private long key() { return worldPosition.asLong(); }

    @Override
    public void serverTick(ServerLevel level, BlockState state) {
        // Each cooler takes its once-a-second work on its own tick within the second, set by
        // position mod 20, so that many coolers spread their work across ticks.
        boolean second = !looked
                || level.getGameTime() % 20L
                == java.lang.Math.floorMod(worldPosition.asLong(), 20);

        boolean lit;
        if (rebuild.tick(level, worldPosition)) {
            // Rebuilding: nothing runs.
            power.run(0);
            coolingW = 0;
            duty = 0;
            status = Status.REBUILDING;
            // A rebuilding cooler takes its cooling out of the vent field straight away instead of
            // leaving its last share in place.
            VentField.drop(level, key());
            lit = false;
        } else {
            // The box is re-found only once a second.
            VentSpace space = second ? look(level) : null;
            // Power is asked for every tick, but want only changes once a second, in look.
            long demand = Math.round(want * tier.milliwatts());
            boolean paid = power.run(demand);
            if (second) cool(level, space, demand > 0 && paid);
            else if (demand > 0 && !paid) duty = 0;

            // The order matters: the first condition that holds wins, so a blocked mouth shows
            // before missing water or power.
            status = !enabled ? Status.OFF
                    : blocked ? Status.FRONT_BLOCKED
                    : openAir ? Status.OPEN_AIR
                    : water.amount() <= 0 ? Status.NO_WATER
                    : want <= 0 ? Status.COOL_ENOUGH
                    : !paid ? Status.NO_POWER : Status.COOLING;
            lit = duty > 0;
        }
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), 3);
    }

    /** Reads the air at the mouth and finds the box; re-done roughly once a second. */
    private @Nullable VentSpace look(ServerLevel level) {
        looked = true;
        BlockPos mouth = worldPosition.relative(front());
        // An unloaded chunk counts as blocked, so a cooler never loads a chunk to look at its
        // mouth.
        blocked = !level.hasChunk(mouth.getX() >> 4, mouth.getZ() >> 4)
                || !VentSpace.isAir(level, mouth);
        VentSpace space = blocked || !enabled ? null : VentField.at(level, mouth);
        Reading air = blocked ? null : VentSpace.still(level, mouth);
        // An enabled cooler needs an enclosed box in front to draw against; a disabled one
        // only reports whether its mouth sees the sky.
        openAir = !blocked
                && (enabled ? space == null : VentSpace.sky(level, mouth))
                || air != null && air.coverM() <= 0;
        stillC = air == null ? Double.NaN : air.temperatureC();
        volume = space == null ? 0 : space.shape().volume();

        // COP depends on the set point, so the cooling it can reach is worked out again each
        // second.
        cop = VentPhysics.chillerCop(tier.cop(), targetC);
        maxCoolingW = EnergyScale.real(tier.watts()) * cop;
        // The share of its full cooling the box needs to hold the set point.
        want = 0;
        // Without water, an enclosed box or positive capacity, want stays 0 and so no power is
        // asked for.
        if (enabled && space != null && !openAir && water.amount() > 0 && maxCoolingW > 0) {
            // The box is asked without this cooler's own share, so a cooler does not count what it
            // already gives as cooling the box already has.
            double moreH = space.without(key()).moreCoolingToHold(stillC, targetC);
            // Needed heat over full capacity, held between 0 and 1: 500 W needed at 2000 W
            // capacity gives a duty of 0.25.
            want = Math.clamp(moreH / maxCoolingW, 0, 1);
        }
        return space;
    }

    /** Spends what the power bought and feeds the cooling into the vent field. */
    private void cool(ServerLevel level, @Nullable VentSpace space, boolean paid) {
        duty = paid ? want : 0;
        coolingW = duty * maxCoolingW;

        long now = level.getGameTime();
        // An empty map takes this cooler's share out of the field; the share lasts until the next
        // second's feed.
        VentField.feed(level, key(), space != null && coolingW > 0
                ? Map.of(space, new VentSpace.Share(0, 0, coolingW, now)) : Map.of());

        // Water is spent on the heat taken out plus the power drawn.
        waterUseKgPerS = VentPhysics.evaporatedKgPerS(
                coolingW + duty * EnergyScale.real(tier.watts()));
        evaporated += waterUseKgPerS;
        // Whole mb taken counts how many whole numbers the total has just passed: going from 2.7
        // to 3.4 takes 1.
        int take = (int) Math.floor(evaporated) - (int) Math.floor(evaporated - waterUseKgPerS);
        // The tank is only ever drawn in whole mb; this call runs once a second.
        if (take > 0) water.take(take);

        airC = blocked ? Double.NaN : Environment.read(level, worldPosition.relative(front())).temperatureC();
        setChanged();
    }

    private int setupBits() {
        boolean powered = power.supplied() || power.storedMillijoules() > 0;
        // Bit 1: powered; bit 2: water; bit 4: a clear mouth onto an enclosed box.
        return (powered ? 1 : 0) | (water.amount() > 0 ? 2 : 0) | ((!blocked && !openAir) ? 4 : 0);
    }

    /** The pack answers on every side but the front, which is the airway. */
    public @Nullable MachinePower powerTerminal(@Nullable Direction side) {
        // A null side, or the front side, gets no power handle.
        return side != null && side != front() ? power : null;
    }

    /** Water feeds it from any side. */
    public ResourceHandler<FluidResource> fluids(@Nullable Direction side) {
        return water;
    }

    // ---- the device surface ----

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        String label = level instanceof ServerLevel s
                ? NetworkNames.getOr(s, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "air_cooler", label);
    }

    @Override
    public String rename(String newLabel) {
        if (level instanceof ServerLevel s) {
            String applied = NetworkNames.set(s, worldPosition, newLabel);
            // A null from NetworkNames.set means no new name took; the label already in place is
            // returned.
            return applied == null ? info().label() : applied;
        }
        throw new DeviceException("the cooler is not in a world");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What the cooler is doing: the air in front and its set point, how hard it runs, heat taken out, water, power."),
                OpSpec.of("target", "Sets the temperature it holds the air at, 5 to 40 degrees.", "celsius"),
                OpSpec.of("enable", "Turns the cooler on (true) or off (false).", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> statusMap();
            case "target" -> {
                // Any Number is accepted and then clamped, so the value returned can differ from
                // the one sent.
                if (args.isEmpty() || !(args.getFirst() instanceof Number n))
                    throw new DeviceException("target needs a temperature in degrees");
                setTargetC(n.doubleValue());
                yield targetC;
            }
            case "enable" -> {
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on))
                    throw new DeviceException("enable needs true or false");
                setEnabled(on);
                yield enabled;
            }
            default -> throw new DeviceException("the air cooler has no operation '" + op + "'");
        };
    }

    private Map<String, Object> statusMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("status", status.key());
        out.put("enabled", enabled);
        out.put("tier", tier.tier().number());
        out.put("target_c", targetC);
        out.put("air_c", Double.isFinite(airC) ? airC : null);
        out.put("still_c", Double.isFinite(stillC) ? stillC : null);
        out.put("duty", duty);
        out.put("cooling_w", EnergyScale.game(coolingW));
        out.put("max_cooling_w", EnergyScale.game(maxCoolingW));
        out.put("cop", cop);
        out.put("water_mb", (double) water.amount());
        // Kilograms per second are shown as mb per hour, taking 1 kg of water as 1 mb.
        out.put("water_mb_per_hour", waterUseKgPerS * 3600);
        out.put("volume_m3", (double) volume);
        out.put("watts", power.powerMilliwatts() / 1000.0);
        return out;
    }

    @Override
    public Component getDisplayName() {
        return MineContent.AIR_COOLERS.name();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new CoolerMenu(id, tier.tier(), data, worldPosition, level);
    }

    @Override
    public void setRemoved() {
        // The cooler's share must leave the vent field when it goes, or the box would keep being
        // cooled with nothing there.
        if (level instanceof ServerLevel s) VentField.drop(s, key());
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        power.save(out);
        water.save(out, "water");
        out.putBoolean("enabled", enabled);
        out.putDouble("target_c", targetC);
        out.putDouble("evaporated_mb", evaporated);
        DeviceIds.save(out, deviceId);
        rebuild.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        power.load(in);
        water.load(in, "water");
        enabled = in.getBooleanOr("enabled", true);
        targetC = Math.clamp(in.getDoubleOr("target_c", DEFAULT_TARGET_C),
                MIN_TARGET_C, MAX_TARGET_C);
        // Negative saved totals are set to 0, so the whole-mb count never runs backwards.
        evaporated = Math.max(0, in.getDoubleOr("evaporated_mb", 0));
        // The id generated at construction is kept when no id was saved.
        deviceId = DeviceIds.load(in, deviceId);
        rebuild.load(in);
    }
}
