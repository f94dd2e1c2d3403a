package com.melnevex.environment.body;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.GasMix;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.PlanetFacts;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.Resistances;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Samples what this body needs from the ambient {@link Reading}, the worn {@link BodyGear}, and {@link PlanetFacts}.
 */
public final class BodyInputs {

    /**
     * Blocks that warm a nearby player, unless they have a lit state and are unlit.
     */
    public static final TagKey<Block> HEAT_SOURCES = TagKey.create(
            Registries.BLOCK, Identifier.fromNamespaceAndPath("melnevex_environment", "heat_sources"));

    private BodyInputs() {
    }

    /**
     * Builds one sample of body inputs. Also updates the body's last position and exertion as a
     * side effect of the activity step, so it should run once per sample.
     */
    public static Inputs of(ServerPlayer player, Reading r, Body body, long now) {
        ServerLevel level = player.level();
        boolean eyesWet = r.underwater();
        BodyGear.Gas gas = null;
        double insulation = 1.0;
        double floorShift = 0;
        // A breathless body takes no gas from its gear.
        boolean breathless = BodyTraits.of(player).breathless();
        // Gas comes from the first gear piece that offers any, in BodyGear.all() order. Every
        // piece still contributes insulation and cold-floor shift.
        for (BodyGear g : BodyGear.all()) {
            if (gas == null && !breathless) {
                gas = g.gas(player, r);
            }
            // Each factor is floored at 1, so gear never lowers insulation. Two pieces at 1.5 and
            // 2 give 3.0.
            insulation *= Math.max(1, g.insulation(player, r));
            // Negative shifts are dropped. Only positive shifts add up.
            floorShift += Math.max(0, g.coldFloorShiftC(player));
        }

        // Breathing: gear gas first, nothing while underwater without it, otherwise the ambient air.
        boolean breathing;
        // Trace gases stay 0 while breathing gear gas or holding breath, so they count only when
        // breathing ambient air.
        double ppO2, he = 0, ch4 = 0, co2 = 0, co = 0, h2s = 0;
        if (gas != null) {
            breathing = true;
            ppO2 = gas.oxygen();
            he = gas.helium();
        } else if (eyesWet) {
            breathing = false;
            // This oxygen fraction is only a placeholder while not breathing, and stays inside 0
            // to 1.
            ppO2 = 0.2095;
        } else {
            breathing = true;
            // This is a fraction of total pressure, not a partial pressure. Zero pressure gives 0
            // rather than dividing by zero.
            ppO2 = r.pressureKpa() > 0 ? Math.clamp(r.oxygenKpa() / r.pressureKpa(), 0.0, 1.0) : 0.0;
            GasMix g = r.gas();
            ch4 = g.methane();
            co2 = g.carbonDioxide();
            co = g.carbonMonoxide();
            h2s = g.hydrogenSulfide();
        }

        double ambientAtm = Math.max(0, r.pressureAtm());
        // Metres of water per atmosphere. At 20.12 m of salt water the column is 2 atm.
        double metresPerAtm = r.salt() ? 10.06 : 10.33;
        // Surface pressure: underwater, the ambient less the water column above; otherwise the planet's
        // pressure at this altitude, never above the ambient.
        double surface = eyesWet
                ? Math.max(PlanetFacts.isVacuum(level) ? 0.0 : 0.01, ambientAtm - r.depthM() / metresPerAtm)
                : Math.min(ambientAtm, PlanetFacts.pressureAtm(level, r.altitudeM()));

        BlockPos feet = player.blockPosition();
        // Water at the feet counts as immersion even with the head above it.
        boolean feetWet = !eyesWet && level.getFluidState(feet).is(FluidTags.WATER);
        double envTempC = r.temperatureC();
        if (feetWet) {
            // A second reading at the feet. It uses the water temperature only if that block
            // itself reads as underwater.
            Reading atFeet = Environment.read(level, feet);
            if (atFeet.underwater()) {
                envTempC = atFeet.temperatureC();
            }
        }

        boolean wet = eyesWet || feetWet;
        // The eye block holds water while the eyes do not read as underwater, such as an air
        // pocket. That still counts as diving.
        boolean inPocket = !eyesWet && level.getFluidState(BlockPos.containing(player.getEyePosition())).is(FluidTags.WATER);
        boolean diving = wet || gas != null || inPocket;

        // Any cover, or being underwater, shelters from the wind.
        boolean sheltered = eyesWet || r.coverM() > 0;
        double windKmh = sheltered ? 0 : windKmh(level, player.getX(), player.getZ(), r.altitudeM());
        // Without the parentheses this reads as (wet || vacuum) ? false : rain at the eyes.
        boolean raining = wet || PlanetFacts.isVacuum(level)
                ? false : level.isRainingAt(BlockPos.containing(player.getEyePosition()));

        // Nearby heat only counts out of the water, when the air is cool or the core is below normal.
        double warmth = !wet && (r.temperatureC() < 20.0 || body.coreC < 36.95) ? warmth(level, player) : 0;
        double humidity = humidity(level, player, r);

        Physiology.Activity activity = activity(player, body, now);

        double heatImmune = Resistances.value(player, ResistKind.THERMAL);

        return new Inputs(breathing, ambientAtm, ppO2, he, surface, metresPerAtm,
                r.altitudeM(), wet, envTempC, r.temperatureC(), windKmh, raining, warmth, humidity, activity, heatImmune,
                floorShift, insulation, diving, ch4, co2, co, h2s);
    }

    /**
     * Open-air wind in km/h: an altitude-scaled breeze, stronger in rain and thunder.
     */
    static double windKmh(ServerLevel level, double x, double z, double altitudeM) {
        if (PlanetFacts.isVacuum(level)) {
            return 0; // no atmosphere, no wind
        } // local weather, where present, takes precedence over the level's
        LocalWeather.Conditions lw = LocalWeather.of(level, x, z);
        if (lw != null) {
            return windKmh(altitudeM, lw.wet(), lw.wet() ? lw.thunder() : 0);
        }
        return windKmh(altitudeM, level.isRaining(), level.isThundering() ? 1 : 0);
    }

    /**
     * Same breeze, from caller-supplied conditions; capped at 60 km/h.
     */
    static double windKmh(double altitudeM, boolean raining, double thunder) {
        // 10 km/h at or below sea level, plus 10 per 500 m. 1500 m gives 40 km/h.
        double kmh = 10 + 10 * Math.max(0, altitudeM) / 500.0;
        if (raining || thunder > 0) {
            // Rain alone adds 5. Full thunder adds 15 in total.
            kmh += 5 + 10 * Math.clamp(thunder, 0.0, 1.0);
        }
        // The cap keeps very high altitudes from giving extreme wind.
        return Math.min(60, kmh);
    }

    /**
     * Is it falling at this position? Local weather, else the level's own.
     */
    static boolean precipitationOver(ServerLevel level, BlockPos pos) {
        if (PlanetFacts.isVacuum(level)) {
            return false; // no atmosphere to carry rain
        }
        LocalWeather.Conditions lw = LocalWeather.of(level, pos);
        return lw != null ? lw.wet() : level.isRaining();
    }

    /**
     * Relative humidity 0-100: climate baseline plus rain. Underwater: saturated.
     */
    static double humidity(ServerLevel level, ServerPlayer player, Reading r) {
        if (r.underwater()) {
            return 100;
        }
        // Vacuum with some residual pressure falls through to the climate baseline.
        if (PlanetFacts.isVacuum(level) && r.pressureKpa() == 0) {
            return 0; // true vacuum
        }
        if (r.coverM() >= 16) {
            return 60; // deep under cover
        }
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        Biome biome = level.getBiome(eyes).value();
        return humidity(biome.getModifiedClimateSettings().downfall(),
                biome.hasPrecipitation() && precipitationOver(level, eyes));
    }

    /**
     * Humidity from a biome's downfall, raised to at least 85 while precipitation falls.
     */
    static double humidity(double downfall, boolean falling) {
        // Downfall 0.5 gives 55. Downfall 1 gives 90, which rain cannot raise.
        double rh = 20 + 70 * Math.clamp(downfall, 0.0, 1.0);
        return falling ? Math.max(rh, 85) : rh;
    }

    /**
     * Strongest warmth 0-1 from a heat source in the box around the player, fading with distance from the chest.
     */
    static double warmth(ServerLevel level, ServerPlayer player) {
        BlockPos base = player.blockPosition();
        double px = player.getX();
        double py = player.getY() + 0.9; // chest height
        double pz = player.getZ();
        double best = 0;
        // Scans a 7×5×7 box from one block below the feet to three above.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-3, -1, -3), base.offset(3, 3, 3))) {
            BlockState s = level.getBlockState(p);
            if (!s.is(HEAT_SOURCES)) {
                continue;
            }
            if (s.hasProperty(BlockStateProperties.LIT) && !s.getValue(BlockStateProperties.LIT)) {
                continue; // an unlit source radiates nothing
            }
            double dx = p.getX() + 0.5 - px;
            double dy = p.getY() + 0.5 - py;
            double dz = p.getZ() + 0.5 - pz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // full warmth within 1.5 blocks, none beyond 4.5
            best = Math.max(best, Math.clamp(1.0 - (dist - 1.5) / 3.0, 0.0, 1.0));
            // Full warmth cannot be beaten, so the scan stops early.
            if (best >= 1.0) {
                break;
            }
        }
        return best;
    }

    /**
     * Activity tier from horizontal movement since the last sample, sprinting, swimming, and recent work
     * (breaking blocks or attacking), which arms a short window that reads as hard activity.
     */
    static Physiology.Activity activity(ServerPlayer player, Body body, long now) {
        double x = player.getX();
        double z = player.getZ();
        // There is no previous position on the first sample, so it counts as no movement.
        double moved = body.hasPos ? Math.sqrt((x - body.lastX) * (x - body.lastX) + (z - body.lastZ) * (z - body.lastZ)) : 0;
        body.lastX = x;
        body.lastZ = z;
        body.hasPos = true;
        moved = Math.min(moved, 20); // a teleport (or a load) is not a long walk

        // Work within the last 40 ticks counts as hard activity.
        boolean exertion = now - body.lastExertTick < EXERTION_TICKS;
        // 0.02 is a resting baseline. Sprinting 10 blocks adds 1.0, and swimming the same adds
        // 0.1.
        body.exertion = 0.02
                + (player.isSprinting() ? 0.1 * moved : 0)
                + (player.isSwimming() ? 0.01 * moved : 0)
                + (exertion ? 0.1 : 0);
        if (player.isSprinting() || player.isSwimming() || exertion) {
            return Physiology.Activity.HARD;
        }
        return moved > 1.0 ? Physiology.Activity.WALK : Physiology.Activity.REST;
    }

    /**
     * How long, in ticks, a break or attack keeps the body working hard.
     */
    static final int EXERTION_TICKS = 40;

    static void onBreak(BreakBlockEvent ev) {
        if (ev.getPlayer() instanceof ServerPlayer p) {
            exerted(p);
        }
    }

    /**
     * This fires repeatedly while mining, so holding the break keeps refreshing the exertion
     * window.
     */
    static void onBreakSpeed(PlayerEvent.BreakSpeed ev) {
        if (ev.getEntity() instanceof ServerPlayer p) {
            exerted(p);
        }
    }

    static void onAttack(AttackEntityEvent ev) {
        if (ev.getEntity() instanceof ServerPlayer p) {
            exerted(p);
        }
    }

    /**
     * Players without body data are ignored instead of being given it.
     */
    private static void exerted(ServerPlayer p) {
        Body body = p.getExistingDataOrNull(BodySystem.BODY.get());
        if (body != null) {
            // Game time must be the same clock as the now passed to activity, or the window
            // comparison is off.
            body.lastExertTick = p.level().getGameTime();
        }
    }
}
