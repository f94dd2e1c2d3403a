package com.melnevex.tech.travel.bell;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.environment.Physics;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Weather;
import com.melnevex.core.space.celestial.BodySurface;
import com.melnevex.tech.pressure.PressureZones;
import com.melnevex.tech.travel.lift.LiftCar;
import com.melnevex.tech.travel.lift.LiftHeadBlock;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * A diving bell: a lift car that traps a pocket of air when lowered into water.
 *
 * <p>Riders and anyone standing inside the pocket breathe from it; a bellows pump beside the lift
 * head tops it up with air taken from the {@link PressureZones} at its intake. The pocket's shape
 * and pressure come from {@link BellAir}.</p>
 */
public class DivingBell extends LiftCar {

    // Synced so the client side can show the pocket.
    private static final EntityDataAccessor<Float> DATA_AIR =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIM_ATM =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_MPA =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(DivingBell.class, EntityDataSerializers.BYTE);

    private static final int TELL = 20;          // report once a second
    private static final int HOSE_CHECK = 20;    // re-find the pump top-side each second

    private double air = 2500.0;   // litres, surface-referenced
    private int tellIn;

    public DivingBell(EntityType<? extends DivingBell> type, Level level) {
        super(type, level);
        // On bodies with a numerical surface and in vacuum the bell starts empty.
        if (PlanetFacts.surfaceOf(level) != null || PlanetFacts.isVacuum(level)) {
            air = 0.0;
            entityData.set(DATA_AIR, 0.0f);
            entityData.set(DATA_RIM_ATM, 0.0f);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults match the field: 2500 litres, 1 atm at the rim and 10.33 metres per atmosphere.
        builder.define(DATA_AIR, 2500.0f);
        builder.define(DATA_RIM_ATM, 1.0f);
        builder.define(DATA_MPA, 10.33f);
        builder.define(DATA_FLAGS, (byte) 0);
    }

    // --- Air store ------------------------------------------------------------------

    /** Trapped air, in litres. */
    public double air() {
        // The client only has the synced float; the server uses its own double.
        return level().isClientSide() ? entityData.get(DATA_AIR) : air;
    }

    /** The pressure at the rim — the ambient pressure of the pocket — in atmospheres. */
    public double rimAtm() {
        return entityData.get(DATA_RIM_ATM);
    }

    public double metresPerAtm() {
        return entityData.get(DATA_MPA);
    }

    /** Is the rim in water? */
    public boolean wet() {
        // Flag bits: 0b1 rim in water, 0b10 pump beside the head, 0b100 salt water.
        return (entityData.get(DATA_FLAGS) & 0b1) != 0;
    }

    /** Is a bellows pump standing beside the lift head? */
    public boolean hose() {
        return (entityData.get(DATA_FLAGS) & 0b10) != 0;
    }

    public BellAir.Pocket pocket() {
        DoubleUnaryOperator pressure = pressureAtRise();
        return pressure == null
                ? BellAir.pocket(air(), rimAtm(), metresPerAtm())
                : BellAir.pocket(air(), pressure);
    }

    /**
     * The pressure over how far the pocket has risen from the rim — null where the level has no
     * numerical surface.
     */
    private @Nullable DoubleUnaryOperator pressureAtRise() {
        BodySurface body = PlanetFacts.surfaceOf(level());
        if (body == null) return null;
        double rim = rimAtm();
        // Out of water the pocket has no water column, so the pressure is the rim pressure at
        // every height.
        if (!wet()) return rises -> rim;
        double anchorY = getY() - level().getSeaLevel();
        // Seawater density 1027 kg/m³ when the salt bit (0b100) is set, fresh water 1000
        // otherwise; dividing the pressure change by 101325 Pa turns it into atmospheres, floored
        // at zero.
        double kilograms = (entityData.get(DATA_FLAGS) & 0b100) != 0 ? 1027.0 : 1000.0;
        // Each metre of rise takes off the weight of the water column between the rim and that
        // height, using the body's own potential difference rather than a fixed gravity.
        return rises -> Math.max(0.0, rim - kilograms * body.potentialDifference(anchorY, anchorY + rises) / 101_325.0);
    }

    /** The water line inside the bell. */
    public double airFrom() {
        return getY() + pocket().airFrom();
    }

    /** The top of the bell. */
    public double crown() {
        return getY() + 2.5;
    }

    /** Is (x, y, z) inside the trapped air column? */
    public boolean inPocket(double x, double y, double z) {
        // The pocket is one block wide, centred on the bell, within 0.5 of its centre on x and z.
        if (!wet() || Math.abs(x - getX()) > 0.5 || Math.abs(z - getZ()) > 0.5) {
            return false;
        }
        return pocket().inAir(y - getY());
    }

    /** Is the block at this position inside the air column? */
    public boolean covers(BlockPos pos) {
        if (!wet()
                || pos.getX() != BlockPos.containing(getX(), 0, 0).getX()
                || pos.getZ() != BlockPos.containing(0, 0, getZ()).getZ()) {
            return false;
        }
        // A block counts when any part of it lies between the water line and the crown.
        return pos.getY() + 1 > airFrom() && pos.getY() < crown();
    }

    // --- Breathing ------------------------------------------------------------------

    /** The water reading, with the pocket's air in place of the water. */
    public Reading reading(Reading water) {
        double atm = pocket().atm();
        return new Reading(
                Reading.Medium.AIR,
                Physics.atmToKpa(atm),
                water.temperatureC(),
                Physics.atmToKpa(Physics.ppO2Atm(atm)),
                water.depthM(),
                water.altitudeM(),
                water.zone(),
                water.salt(),
                water.floorM(),
                water.coverM(),
                water.trend());
    }

    // --- The pump -------------------------------------------------------------------

    /**
     * One stroke of the bellows pump.
     *
     * <p>The air is taken from the {@link PressureZones} at the pump's intake. A full pocket only
     * bubbles; a stroke that cannot run says why.</p>
     *
     * @return the readout line for the player.
     */
    public Component pump() {
        if (!wet()) {
            return Component.translatable("message.melnevex_tech.bell.pump_dry");
        }
        BellAir.Pocket before = pocket();
        double intakeAtm = pumpIntakeAtm();
        // The negated test also rejects NaN as well as zero and negative pressure.
        if (!(intakeAtm > 0.0)) {
            return Component.translatable("message.melnevex_tech.bell.pump_no_air");
        }
        DoubleUnaryOperator pressure = pressureAtRise();
        double full = BellAir.fullAt(rimAtm());
        // Uses the server-side field, not the synced float, with a small tolerance so rounding at
        // the limit still counts as full.
        boolean wasFull = air >= full - 1e-6;
        double stroke;
        if (wasFull) {
            return Component.translatable("message.melnevex_tech.bell.pump_bubbles",
                    Math.round(before.share() * 100), String.format(Locale.ROOT, "%.1f", before.atm()));
        } else if (pressure != null) {
            // On a numerical surface the stroke works against the pressure over the rise.
            stroke = BellAir.stroke(air, intakeAtm, pressure);
        } else {
            // The legacy Terran profile has a stroke that depends only on the pocket pressure;
            // other profiles also weigh the intake pressure.
            stroke = PlanetFacts.environmentOf(level()).equals(EnvironmentProfile.LEGACY_TERRAN)
                    ? BellAir.stroke(before.atm())
                    : BellAir.stroke(before.atm(), intakeAtm);
        }
        // A zero or negative stroke means the pump cannot push against the pocket pressure.
        if (stroke <= 0.0) {
            // Too deep for this pump.
            return Component.translatable("message.melnevex_tech.bell.pump_too_deep",
                    String.format(Locale.ROOT, "%.1f", before.atm()), String.format(Locale.ROOT, "%.1f", 6.5));
        }
        // Never draws more than the room left below full, so a stroke near the limit takes only
        // what fits.
        double wanted = Math.min(stroke, Math.max(0.0, full - air));
        // Only the server draws from the pressure zones; on the client nothing is drawn and the
        // stroke reports no air.
        double drawn = level() instanceof ServerLevel server
                ? PressureZones.takeAir(server, pumpIntake(), wanted)
                : 0.0;
        // Negated the same way so a NaN or zero draw also counts as no air.
        if (!(drawn > 0.0)) {
            return Component.translatable("message.melnevex_tech.bell.pump_no_air");
        }
        // Added air that the pocket cannot hold at this pressure is vented back out.
        air = pressure == null ? BellAir.vent(air + drawn, rimAtm()) : BellAir.vent(air + drawn, pressure);
        sync();
        BellAir.Pocket now = pocket();
        // The wasFull branch has already returned, so this always picks the pumped message.
        return Component.translatable(wasFull ? "message.melnevex_tech.bell.pump_bubbles" : "message.melnevex_tech.bell.pumped",
                Math.round(now.share() * 100), String.format(Locale.ROOT, "%.1f", now.atm()));
    }

    /** The pressure of the air at the pump's intake, in atmospheres. */
    private double pumpIntakeAtm() {
        return PressureZones.intakeAirAtm(level(), pumpIntake());
    }

    /** Where the pump draws air: above a bellows pump beside the lift head, else above the head. */
    private BlockPos pumpIntake() {
        BlockPos intake = head().above();
        // With the head's chunk unloaded the neighbours are not read and air comes from above the
        // head.
        if (!level().isLoaded(head())) return intake;
        // Checks every side but below; the first bellows pump found in Direction order wins.
        for (Direction d : Direction.values()) {
            if (d != Direction.DOWN
                    && level().getBlockState(head().relative(d)).getBlock() instanceof BellowsPumpBlock) {
                intake = head().relative(d).above();
                break;
            }
        }
        return intake;
    }

    // --- Test hooks -----------------------------------------------------------------

    /** Sets the air outright (litres, surface-referenced). */
    public void setAirForTest(double surfaceLitres) {
        air = surfaceLitres;
        sync();
    }

    // --- Tick -----------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server) {
            airTick(server);
        }
    }

    private void airTick(ServerLevel level) {
        measure(level);
        if (!wet()) {
            // Dry: refill from the surrounding air, up to full at the rim pressure.
            double full = BellAir.fullAt(rimAtm());
            // Clamps first so air above full, for example after the rim pressure rises, drops to
            // full before refilling.
            air = Math.min(air, full);
            if (air < full) {
                double wanted = full - air;
                double drawn = PressureZones.takeAir(
                        level, BlockPos.containing(getX(), getY() + 0.05, getZ()), wanted);
                // A full draw snaps to exactly full so floating error does not leave the bell a
                // hair short.
                air = drawn >= wanted ? full : air + drawn;
            }
        } else {
            // The pocket is taken once before breathing, so every breather this tick uses the same
            // pressure.
            BellAir.Pocket pocket = pocket();
            int sup = 0;
            for (Entity e : getPassengers()) {
                if (e instanceof LivingEntity living && living.isAlive()
                        && inPocket(e.getX(), e.getEyeY(), e.getZ())) {
                    sup++;
                }
            }
            // Anyone else standing in the pocket breathes from it too.
            AABB search = new AABB(getX() - 0.5, getY(), getZ() - 0.5, getX() + 0.5, crown(), getZ() + 0.5);
            for (LivingEntity e : level.getEntitiesOfClass(
                             LivingEntity.class,
                             search,
                             e -> e.isAlive()
                                     && !e.isSpectator()
                                     && e.getVehicle() != this)) {
                if (inPocket(e.getX(), e.getEyeY(), e.getZ())) {
                    sup++;
                }
            }
            // Each breather uses air in proportion to the pocket pressure; air never goes below
            // zero and any excess is vented.
            DoubleUnaryOperator rise = pressureAtRise();
            double left = Math.max(0.0, air - sup * BellAir.breathPerTick(pocket.atm()));
            air = rise == null ? BellAir.vent(left, rimAtm()) : BellAir.vent(left, rise);
        }
        if (tickCount % HOSE_CHECK == 0) {
            setFlag(0b10, hasPump(level));
        }
        sync();

        // The countdown runs only while wet; the first wet tick reports at once because tellIn
        // starts at zero.
        if (--tellIn > 0 || !wet()) return;
        tellIn = TELL;
        BellAir.Pocket p = pocket();
        DoubleUnaryOperator pressure = pressureAtRise();
        double minutes = pressure == null
                ? BellAir.minutesLeft(p, rimAtm(), metresPerAtm(), air)
                : BellAir.minutesLeft(p, pressure, air);
        Component line = p.riderBreathes()
                ? Component.translatable("message.melnevex_tech.bell.air",
                String.format(Locale.ROOT, "%.1f", p.atm()), Math.round(p.share() * 100),
                minutes > 600 ? "600+" : Long.toString(Math.round(minutes)))
                : Component.translatable("message.melnevex_tech.bell.flooded",
                String.format(Locale.ROOT, "%.1f", p.atm()), Math.round(p.share() * 100));
        for (Entity e : getPassengers()) {
            if (e instanceof Player player) {
                player.sendOverlayMessage(line);
            }
        }
    }

    private void measure(ServerLevel level) {
        double rimY = getY();
        BlockPos rim = BlockPos.containing(getX(), rimY + 0.05, getZ());
        PlanetFacts.Column facts = Environment.facts(level, rim.getX(), rim.getZ());
        BodySurface body = PlanetFacts.surfaceOf(level);
        boolean numeric = body != null;
        boolean vacuum = PlanetFacts.isVacuum(level);
        // On a numerical surface sea level comes from the level itself; elsewhere it comes from
        // the column facts.
        double sea = numeric ? level.getSeaLevel() : facts.seaLevel();
        // Vacuum ignores weather, so the factor stays at 1.
        double weather = vacuum ? 1.0 : Weather.pressureFactor(level);

        // The rim is probed 0.05 above the bell's base so a base resting exactly on a block edge
        // reads the block it sits in.
        if (level.isLoaded(rim) && level.getFluidState(rim).is(FluidTags.WATER)) {
            int surface = Environment.water(level, rim, facts).surface();
            boolean salt = facts.salt(surface);
            // Air pressure at the water's surface.
            double surfaceAtm = PlanetFacts.pressureAtm(level, surface - sea) * weather;
            setFlag(0b1, true);
            setFlag(0b100, salt);
            entityData.set(DATA_MPA, (float) BellAir.metresPerAtm(salt));
            // Pressure at the rim, below the water column.
            double pressure = numeric
                    ? PlanetFacts.waterPressureAtm(level, surfaceAtm, surface, rimY, salt)
                    : BellAir.rimAtm(surfaceAtm, Math.max(0.0, surface - rimY), salt);
            entityData.set(DATA_RIM_ATM, (float) pressure);
        } else {
            setFlag(0b1, false);
            double pressure = PressureZones.intakeAirAtm(level, rim);
            // Out of water, open air outside any enclosed room uses the altitude pressure, but
            // only on non-numerical, non-vacuum levels with some pressure at the intake.
            if (pressure > 0.0 && !numeric && !vacuum
                    && PressureZones.intakeRoom(level, rim).isEmpty()) {
                // Open air with no enclosed room: use the altitude pressure.
                pressure = PlanetFacts.pressureAtm(level, rimY - sea) * weather;
            }
            entityData.set(DATA_RIM_ATM, (float) pressure);
        }
    }

    private boolean hasPump(ServerLevel level) {
        BlockPos head = head();
        // Without a loaded lift head block there is no pump, whatever stands nearby.
        if (!level.isLoaded(head) || !(level.getBlockState(head).getBlock() instanceof LiftHeadBlock)) {
            return false;
        }
        for (Direction d : Direction.values()) {
            if (d != Direction.DOWN && level.getBlockState(head.relative(d)).getBlock() instanceof BellowsPumpBlock) {
                return true;
            }
        }
        return false;
    }

    private void setFlag(int bit, boolean on) {
        byte f = entityData.get(DATA_FLAGS);
        entityData.set(DATA_FLAGS, (byte) (on ? f | bit : f & ~bit));
    }

    private void sync() {
        float shown = (float) air;
        // Only writes when the value moves by more than 0.001, which avoids a resend each tick for
        // unchanged air.
        if (Math.abs(entityData.get(DATA_AIR) - shown) > 0.001) {
            entityData.set(DATA_AIR, shown);
        }
    }

    @Override
    protected Component aboardMessage() {
        return Component.translatable("message.melnevex_tech.bell.aboard");
    }

    // --- Shape ----------------------------------------------------------------------

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // 1 wide and 2.5 tall, matching the crown at 2.5 above the base.
        return EntityDimensions.fixed(1.0f, 2.5f);
    }

    // --- Registry -------------------------------------------------------------------

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        DivingBells.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        // Unregistered before the superclass removal, the reverse of the order used when adding.
        DivingBells.remove(this);
        super.onRemovedFromLevel();
    }

    // --- Persistence ----------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putDouble("air_l", air);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // Saves from before this field existed load with the default 2500 litres.
        air = in.getDoubleOr("air_l", 2500.0);
        sync();
    }
}
