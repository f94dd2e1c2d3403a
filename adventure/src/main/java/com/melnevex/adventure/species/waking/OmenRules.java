package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.time.LocalTime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The environmental probes and the omens they name.
 *
 * <p>Evaluation order is fixed — first match wins:
 * <ol>
 *   <li>witnessed   — two or more other players within {@value #WITNESS_RANGE}m</li>
 *   <li>storm_born  — thundering outdoors (local conditions where known)</li>
 *   <li>fire_born   — a real fire within {@value #FIRE_RANGE}m</li>
 *   <li>moon_born   — night under open sky and a full moon</li>
 *   <li>moonless    — night under open sky and a new moon</li>
 *   <li>deep_born   — {@value #DEEP_COVER_M}m of cover overhead</li>
 *   <li>high_born   — at or above {@value #HIGH_ALTITUDE_M}m, open sky</li>
 *   <li>sea_born    — head under water</li>
 *   <li>blood_born  — an enemy you killed within {@value #BLOOD_TICKS} ticks</li>
 *   <li>dawn_born   — open sky in the first light of morning</li>
 *   <li>hearth_born — near your own respawn point</li>
 *   <li>unmarked    — none of the above</li>
 * </ol>
 *
 * <p>{@link #pick} is pure over a {@link Moment}; everything that touches a
 * level lives in {@link #read} / {@link #evaluate}.
 */
public final class OmenRules {
    public static final double WITNESS_RANGE = 24.0;

    public static final int FIRE_RANGE = 3;

    public static final double HEARTH_RANGE = 6.0;

    public static final double DEEP_COVER_M = 48.0;

    public static final double HIGH_ALTITUDE_M = 200.0;

    public static final int BLOOD_TICKS = 200;

    /** Sun elevation below which it counts as night for the sky probes. */
    static final double NIGHT = -6.0;

    /** Dawn reaches this far above the horizon. */
    static final double DAWN_TOP = 10.0;

    /** Moon damage multiplier for moon_born. */
    public static final float MOON_DAMAGE = 1.1f;

    /** Visibility multiplier for moonless. */
    public static final double MOONLESS_SEEN = 0.75;

    private static final Map<UUID, Long> KILLS = new ConcurrentHashMap<>();

    /** Everything the probes need, already read. Pure input to {@link #pick}. */
    public record Moment(int witnesses, boolean thunder, boolean openSky,
            boolean nearFire, boolean night, MoonPhase moon, double coverM,
            double altitudeM, boolean eyesInWater, boolean recentKill,
            boolean sunrise, boolean nearHearth) {
        public static final Moment PLAIN = new Moment(0, false, true, false, false,
                MoonPhase.FULL_MOON, 0.0, 0.0, false, false, false, false);
    }

    /** First matching probe wins; unmarked otherwise. */
    public static Omen pick(Moment m) {
        // Order matters: witnesses outrank every sky probe, so a full-moon night with two
        // onlookers still yields witnessed.
        if (m.witnesses() >= 2) return Omen.WITNESSED;
        // Storm needs open sky too; thunder heard from under a roof falls through to the later
        // probes.
        if (m.thunder() && m.openSky()) return Omen.STORM_BORN;
        if (m.nearFire()) return Omen.FIRE_BORN;
        if (m.night() && m.openSky() && m.moon() == MoonPhase.FULL_MOON) return Omen.MOON_BORN;
        if (m.night() && m.openSky() && m.moon() == MoonPhase.NEW_MOON) return Omen.MOONLESS;
        // Deep cover has no open-sky check, so it is reached only when the sky probes above failed
        // or did not apply.
        if (m.coverM() >= DEEP_COVER_M) return Omen.DEEP_BORN;
        if (m.altitudeM() >= HIGH_ALTITUDE_M && m.openSky()) return Omen.HIGH_BORN;
        if (m.eyesInWater()) return Omen.SEA_BORN;
        if (m.recentKill()) return Omen.BLOOD_BORN;
        if (m.sunrise() && m.openSky()) return Omen.DAWN_BORN;
        if (m.nearHearth()) return Omen.HEARTH_BORN;
        return Omen.UNMARKED;
    }

    /** Reads the world for one player and names their omen. */
    static Omen evaluate(ServerPlayer player) {
        return pick(read(player));
    }

    /**
     * Reads every probe for the player at eye height; the result is handed to pick and touches no
     * level afterward.
     */
    public static Moment read(ServerPlayer player) {
        ServerLevel level = player.level();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        Reading reading = Environment.read(level, eyes);
        boolean openSky = level.canSeeSky(eyes);
        double x = player.getX();
        double z = player.getZ();
        // Fixed-time dimensions never count as night or sunrise; sun is forced to 0 so neither
        // bound can match.
        boolean timed = !level.dimensionType().hasFixedTime();
        double sun = timed ? LocalTime.sunElevation(level, x, z) : 0.0;
        boolean night = timed && sun < NIGHT;
        int tod = LocalTime.timeOfDay(level, x);
        // Morning is the wrapped tick range 18000..23999 plus 0..5999, so the sun check alone
        // decides dawn versus dusk.
        boolean morning = tod >= 18000 || tod < 6000;
        // Sunrise needs the sun between NIGHT and DAWN_TOP inclusive; for example -6.0 and 10.0
        // both count, -6.1 does not.
        boolean sunrise = timed && morning && sun >= NIGHT && sun <= DAWN_TOP;
        MoonPhase moon = level.environmentAttributes()
                .getValue(EnvironmentAttributes.MOON_PHASE, eyes);
        Long killed = KILLS.get(player.getUUID());
        // Kill time is compared in game ticks; a kill at tick 1000 stays recent through tick 1200.
        boolean recentKill = killed != null
                && level.getGameTime() - killed <= BLOOD_TICKS;
        return new Moment(
                witnesses(player),
                thunder(level, eyes),
                openSky,
                nearFire(level, player.blockPosition()),
                night,
                moon,
                reading.coverM(),
                reading.altitudeM(),
                player.isEyeInFluid(FluidTags.WATER),
                recentKill,
                sunrise,
                nearHearth(player));
    }

    /** Other players within range: line of sight does not count. */
    public static int witnesses(ServerPlayer player) {
        int n = 0;
        for (Player other : player.level().players()) {
            if (other == player || other.isSpectator()) continue;
            // Compared squared to skip a square root: 24 * 24 = 576.
            if (other.distanceToSqr(player) <= WITNESS_RANGE * WITNESS_RANGE) n++;
        }
        return n;
    }

    /** Outdoor thunder — the local weather conditions where there are some, else the level flag. */
    static boolean thunder(Level level, BlockPos pos) {
        LocalWeather.Conditions c = LocalWeather.of(level, pos);
        // Local conditions, when present, need both wetness and thunder strength of at least 0.5;
        // the level flag is used only when there are none.
        return c != null ? c.wet() && c.thunder() >= 0.5f
                : level.isThundering();
    }

    /**
     * A fire within {@value #FIRE_RANGE}m: an actually-lit campfire, fire, or
     * lava, not any sign of the things — a torch on the wall is not a hearth.
     */
    public static boolean nearFire(Level level, BlockPos feet) {
        // Box is 7 blocks wide and deep and 8 tall, one extra block above so fire at head height
        // counts.
        for (BlockPos p : BlockPos.betweenClosed(
                feet.offset(-FIRE_RANGE, -FIRE_RANGE, -FIRE_RANGE),
                feet.offset(FIRE_RANGE, FIRE_RANGE + 1, FIRE_RANGE))) {
            BlockState state = level.getBlockState(p);
            if (state.is(BlockTags.FIRE) || state.getFluidState().is(FluidTags.LAVA)) return true;
            // Only lit campfires count; the property check keeps getValue from throwing on a state
            // without LIT.
            if (state.is(BlockTags.CAMPFIRES)
                    && state.hasProperty(BlockStateProperties.LIT)
                    && state.getValue(BlockStateProperties.LIT)) return true;
        }
        return false;
    }

    /** Within {@value #HEARTH_RANGE}m of the player's respawn point in this dimension. */
    static boolean nearHearth(ServerPlayer player) {
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        // A spawn point in another dimension never counts, whatever its coordinates.
        if (respawn == null || respawn.respawnData().dimension() != player.level().dimension()) {
            return false;
        }
        // Distance is measured to the block centre; 6 squared is 36.
        return Vec3.atCenterOf(respawn.respawnData().pos())
                .distanceToSqr(player.position()) <= HEARTH_RANGE * HEARTH_RANGE;
    }

    /** True when the sun is below {@link #NIGHT} in a timed dimension. */
    public static boolean night(Player player) {
        Level level = player.level();
        return !level.dimensionType().hasFixedTime()
                && LocalTime.sunElevation(level, player.getX(), player.getZ()) < NIGHT;
    }

    /**
     * Lightning is handled at LOWEST priority so its cancel is the last word over other listeners.
     */
    static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
                EntityStruckByLightningEvent.class, OmenRules::lightning);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, OmenRules::moonDamage);
        NeoForge.EVENT_BUS.addListener(LivingEvent.LivingVisibilityEvent.class, OmenRules::moonless);
        NeoForge.EVENT_BUS.addListener(LivingDeathEvent.class, OmenRules::kill);
        // Kill times are dropped on logout, so a kill does not carry over a relog.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                e -> KILLS.remove(e.getEntity().getUUID()));
    }

    /** The won omen of a woken player, or null for anyone unwoken. */
    private static Omen omen(Player player) {
        SpeciesState state = SpeciesData.state(player);
        return state.woken() ? state.omenOrNull() : null;
    }

    private static void lightning(EntityStruckByLightningEvent event) {
        if (event.getEntity() instanceof Player player
                && omen(player) == Omen.STORM_BORN) {
            event.setCanceled(true);
        }
    }

    /**
     * Bonus applies to damage the player deals, and only while it is night for them now, not just
     * at waking.
     */
    private static void moonDamage(LivingIncomingDamageEvent event) {
        if (event.getSource().getEntity() instanceof Player player
                && omen(player) == Omen.MOON_BORN
                && night(player)) {
            event.setAmount(event.getAmount() * MOON_DAMAGE);
        }
    }

    private static void moonless(LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof Player player
                && omen(player) == Omen.MOONLESS) {
            event.modifyVisibility(MOONLESS_SEEN);
        }
    }

    /** Remembers when an unwoken player killed an enemy. */
    private static void kill(LivingDeathEvent event) {
        // Only unwoken players are recorded, since blood_born matters only before the omen is
        // fixed.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && event.getEntity() instanceof Enemy
                && !SpeciesData.state(player).woken()) {
            KILLS.put(player.getUUID(), player.level().getGameTime());
        }
    }

    /** Marks a kill at the current game time, without waiting for a death event. */
    static void killedNow(ServerPlayer player) {
        KILLS.put(player.getUUID(), player.level().getGameTime());
    }

    private OmenRules() {}
}
