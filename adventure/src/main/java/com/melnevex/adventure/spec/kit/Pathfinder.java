package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.SpecTechniques;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.Bonus;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.planet.WorldEvent;
import com.melnevex.core.planet.WorldEvents;
import com.melnevex.core.planet.WorldWrap;
import com.melnevex.core.trait.PlayerTraits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Pathfinder specialization kit.
 *
 * <p><b>technique — waymark.</b> A press with no mark (or a shift-press) sets the mark where she
 * stands. A press with a mark set starts a channel of {@link #CHANNEL_TICKS} ticks; moving, taking
 * damage or pressing again cancels it. When it completes she is teleported back to the mark, and at
 * tier 3+ nearby allies come with her.
 *
 * <p><b>passive — storm radar + stride.</b> Nearby storms are sent to her as bearing marks every
 * {@link #STORM_EVERY} ticks. Exhaustion from sprinting and sprint-jumping is refunded server-side.
 * Plus heat/cold tolerance, thin air, and from tier 1 a higher safe fall distance.
 */
public final class Pathfinder implements SpecKit {

    /**
     * The only instance; the constructor is private and all state lives in the static maps.
     */
    public static final Pathfinder KIT = new Pathfinder();

    /** Fx channel for the storm radar. */
    public static final String STORM_FX = "pathfinder_storms";
    /** Farthest storm edge the radar reports, in blocks. */
    public static final int STORM_RANGE = 384;
    /**
     * Three seconds at 20 ticks per second.
     */
    public static final int STORM_EVERY = 3 * 20;
    /** Channel length in ticks. */
    public static final int CHANNEL_TICKS = 60;

    /** Species data key for the stored {@link Mark}. */
    public static final String WAYMARK = "waymark";
    /** How far waymark companions may stand from her (tier 3+). */
    static final double ALLY_RADIUS = 4.0;
    /**
     * Unused here; the tier-1 safe fall bonus below writes the value 4 directly.
     */
    public static final int SURE_FOOTED = 4;

    /** Exhaustion refunded per centimetre actually sprinted. */
    static final float SPRINT_PER_CM = 0.001F;
    /** Exhaustion refunded per jump made while sprinting. */
    static final float SPRINT_JUMP = 0.15F;

    /**
     * 16 sectors give one probe direction every 22.5 degrees.
     */
    private static final int SECTORS = 16;
    /** Probe distances for the local weather sweep, nearest first. */
    private static final int[] RINGS = {64, 144, 240, 336};

    /**
     * `until` is in level game time; `from` is where movement is measured from.
     */
    private record Channel(ResourceKey<Level> dimension, Vec3 from, long until) {}

    /** A saved return point: dimension, position and facing. */
    public record Mark(Identifier dimension, Vec3 pos, float yRot, float xRot) {

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putString("dim", dimension.toString());
            t.putDouble("x", pos.x);
            t.putDouble("y", pos.y);
            t.putDouble("z", pos.z);
            t.putFloat("yaw", yRot);
            t.putFloat("pitch", xRot);
            return t;
        }

        /** Null when the dimension is missing or can't be parsed. */
        public static @Nullable Mark load(CompoundTag t) {
            // Coordinates and facing fall back to 0 when their keys are missing; only the
            // dimension decides whether the mark loads.
            Identifier dim = Identifier.tryParse(t.getStringOr("dim", ""));
            // tryParse of an empty string is not relied on; the empty check makes a missing "dim"
            // key give null either way.
            if (dim == null || t.getStringOr("dim", "").isEmpty()) return null;
            return new Mark(dim,
                    new Vec3(t.getDoubleOr("x", 0), t.getDoubleOr("y", 0), t.getDoubleOr("z", 0)),
                    t.getFloatOr("yaw", 0), t.getFloatOr("pitch", 0));
        }
    }

    // -- transient state (server-only) ------------------------------------------------------

    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /** {sprint cm, jumps} as of last tick. */
    private static final Map<UUID, int[]> SPRINT = new HashMap<>();
    /** Last storm marks sent to each player. */
    private static final Map<UUID, List<Long>> LAST_STORMS = new HashMap<>();

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Pathfinder::beforeTick);
        NeoForge.EVENT_BUS.addListener(Pathfinder::afterTick);
        NeoForge.EVENT_BUS.addListener(Pathfinder::onHurt);
        // Logging out clears the channel, so a channel never survives a relog; the sprint baseline
        // is also set again on the next tick.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> forgetPlayer(e.getEntity().getUUID()));
        // Transient maps outlive the integrated world otherwise (singleplayer leak).
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            CHANNELS.clear();
            SPRINT.clear();
            LAST_STORMS.clear();
        });
    }

    private static void forgetPlayer(UUID id) {
        CHANNELS.remove(id);
        SPRINT.remove(id);
        LAST_STORMS.remove(id);
    }

    @Override
    public List<Bonus> bonuses(int effectiveTier) {
        List<Bonus> out = new ArrayList<>(List.of(
                Bonus.add(() -> PlayerTraits.HEAT_TOLERANCE, 5),
                Bonus.add(() -> PlayerTraits.COLD_TOLERANCE, 5),
                Bonus.add(() -> PlayerTraits.THIN_AIR, 0.3)));
        // Tier 1+: safe falls four blocks higher.
        if (effectiveTier >= 1)
            out.add(Bonus.add(() -> Attributes.SAFE_FALL_DISTANCE, 4));
        return out;
    }

    @Override
    public void onForget(ServerPlayer player) {
        forgetPlayer(player.getUUID());
        // The waymark is dropped along with the spec, and the radar is cleared.
        SpeciesData.update(player, s -> s.withData(t -> t.remove(WAYMARK)));
        // An empty fx list clears the marks on her screen; LAST_STORMS was already cleared just
        // above, so the next radar send starts fresh.
        KitMessages.fx(player, STORM_FX, 0, List.of());
    }

    // -- the stride + the radar ---------------------------------------------------------------

    private static boolean pathfinder(ServerPlayer player) {
        return SpeciesData.state(player).specOrNull() == Specialization.PATHFINDER;
    }

    /** Refunds the exhaustion earned by sprinting and sprint-jumping since last tick. */
    private static void beforeTick(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !pathfinder(player)) return;
        ServerStatsCounter stats = player.getStats();
        int cm = stats.getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM));
        int jumps = stats.getValue(Stats.CUSTOM.get(Stats.JUMP));
        // The new counters are stored before the checks below, so the baseline moves on every tick
        // even when no refund is paid, and creative ticks never build up a refund for later.
        int[] last = SPRINT.put(player.getUUID(), new int[]{cm, jumps});
        // First sight sets the baseline — she doesn't get paid for walking in.
        if (last == null || player.getAbilities().invulnerable) return;
        float refund = 0;
        // Only growth is refunded; a counter that drops (stats reset) pays nothing and the new
        // lower value becomes the baseline. Example: 250 cm sprinted gives 250 * 0.001 = 0.25
        // exhaustion back.
        if (cm > last[0]) refund += (cm - last[0]) * SPRINT_PER_CM;
        // Only jumps made while sprinting are refunded.
        if (jumps > last[1] && player.isSprinting()) refund += (jumps - last[1]) * SPRINT_JUMP;
        // A negative addExhaustion takes exhaustion away; the refund is applied before the tick's
        // own food update runs.
        if (refund > 0F) player.getFoodData().addExhaustion(-refund);
    }

    private static void afterTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Channel channel = CHANNELS.get(player.getUUID());
        if (channel != null) channel(player, channel);

        // Storm radar: an empty list is only sent on first send or to clear earlier marks.
        if ((player.tickCount + 7) % STORM_EVERY != 0 || !pathfinder(player)) return;
        List<Long> marks = new ArrayList<>();
        for (SpecMath.StormMark m : storms(player.level(), player.getX(), player.getZ(), player.getY())) {
            marks.add(SpecMath.pack(m));
        }
        List<Long> last = LAST_STORMS.put(player.getUUID(), marks);
        // Sends when there are marks, on the first send, or when the last send had marks; two
        // empty sweeps in a row send nothing, so an idle player gets no packets.
        if (!marks.isEmpty() || last == null || !last.isEmpty()) {
            KitMessages.fx(player, STORM_FX, marks.size(), marks);
        }
    }

    /**
     * Storms around the given point, as bearing marks. Two sources:
     * <ul>
     *   <li><b>world events</b> — warned or active tornadoes, storms, hurricanes and hail in this
     *       dimension whose edge lies within {@link #STORM_RANGE}.</li>
     *   <li><b>local weather</b> — when LocalWeather is installed, {@link #SECTORS} directions are
     *       probed at each of the {@link #RINGS} distances; the nearest hit per sector counts.</li>
     * </ul>
     */
    public static List<SpecMath.StormMark> storms(ServerLevel level, double x, double z, double y) {
        List<SpecMath.StormMark> out = new ArrayList<>();
        for (WorldEvent.Entry e : WorldEvents.live(level)) {
            if (!e.dimension().equals(level.dimension())) continue;
            SpecMath.Storm kind = switch (e.kind()) {
                case TORNADO -> SpecMath.Storm.TORNADO;
                case STORM, HURRICANE, HAIL -> SpecMath.Storm.STORM;
                default -> null;
            };
            if (kind == null) continue;
            // Only warned or active events count.
            if (e.stage() != WorldEvent.Stage.ACTIVE && e.stage() != WorldEvent.Stage.WARNING) continue;
            double dx = WorldWrap.dx(level, x, e.x());
            double dz = WorldWrap.dz(level, z, e.z());
            double d = Math.hypot(dx, dz);
            // Distance to the storm's edge, not its eye.
            double edge = Math.max(0, d - e.radius());
            // Skip storms out of range, and ones centred on her (no bearing).
            if (edge > STORM_RANGE || d < 1) continue;
            // Bearing is taken from the origin to the wrapped offset, so a storm across the world
            // seam reads in the short direction.
            out.add(new SpecMath.StormMark(kind, (int) Math.round(SpecMath.bearing(0, 0, dx, dz)),
                    (int) edge, (int) e.radius()));
        }
        if (LocalWeather.installed().isPresent()) {
            SpecMath.Storm[] kinds = new SpecMath.Storm[SECTORS];
            int[] distances = new int[SECTORS];
            for (int s = 0; s < SECTORS; s++) {
                // Sector 0 points to -z (north) and bearings run clockwise through +x, matching pz
                // = z - cos(b) * r below; 16 sectors are 22.5 degrees apart.
                double b = Math.toRadians(s * 360.0 / SECTORS);
                for (int r : RINGS) {
                    double px = x + Math.sin(b) * r;
                    double pz = z - Math.cos(b) * r;
                    SpecMath.Storm kind = wild(level, px, pz, y);
                    if (kind != null) {
                        kinds[s] = kind;
                        distances[s] = r;
                        // Rings are nearest first, so the first hit is the closest distance for
                        // that sector; a sector with no hit keeps a null kind and distance 0.
                        break;
                    }
                }
            }
            // Merge the per-sector hits into marks.
            out.addAll(SpecMath.merge(kinds, distances, 0));
        }
        return out;
    }

    /** Classifies the local weather at a point: blizzard, storm, or null for nothing notable. */
    private static SpecMath.@Nullable Storm wild(ServerLevel level, double x, double z, double y) {
        var c = LocalWeather.of(level, x, z);
        if (c == null) return null;
        // A blizzard needs both strong precipitation and wind, and snow-cold ground at her own
        // height, not at the surface of the probed point.
        boolean hard = c.precipitation() >= 0.60F && c.wind() >= 0.45F;
        if (hard) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (level.getBiome(pos).value().coldEnoughToSnow(pos, level.getSeaLevel())) return SpecMath.Storm.BLIZZARD;
        }
        // Hard weather that is too warm for a blizzard is checked again here with higher limits,
        // so it may still count as a storm or as nothing.
        if (c.thunder() >= 0.5F || (c.precipitation() >= 0.75F && c.wind() >= 0.60F)) return SpecMath.Storm.STORM;
        return null;
    }

    // -- the waymark -------------------------------------------------------------------------

    /** Null when no mark is set (never, or a record that didn't survive reading). */
    public static @Nullable Mark mark(ServerPlayer player) {
        // A stored tag that Mark.load rejects reads the same as no mark, so the next press sets a
        // fresh one instead of starting a return.
        return SpeciesData.state(player).data().getCompound(WAYMARK).map(Mark::load).orElse(null);
    }

    /** Presses that cancel a channel or set a mark are free; only starting a return is not. */
    @Override
    public boolean freePress(ServerPlayer player, int effectiveTier) {
        // Must agree with the branches in technique(): these three cases are exactly the ones that
        // cancel or set a mark rather than start a channel.
        return CHANNELS.containsKey(player.getUUID()) || player.isShiftKeyDown() || mark(player) == null;
    }

    @Override
    public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int activeTier) {
        if (phase != SpeciesKit.Phase.PRESS) return false;

        // A press during a channel only cancels it; it never sets or replaces the mark in the same
        // press.
        if (CHANNELS.containsKey(player.getUUID())) {
            cancel(player, "message.melnevex_adventure.waymark.cancelled");
            return false;
        }

        Mark mark = mark(player);
        // Shift-press sets a new mark anywhere; so does a press with no mark set.
        if (mark == null || player.isShiftKeyDown()) {
            setMark(player);
            return false;
        }

        ServerLevel level = player.level();
        // The same check runs again when the channel completes, because the mark or her reach may
        // change in between.
        String refusal = refusal(player, mark);
        if (refusal != null) {
            // Tell her the distance to the mark and her reach.
            player.sendOverlayMessage(Component.translatable(refusal,
                    (int) WorldWrap.distance(level, player.position(), mark.pos()), (int) reach(player)));
            return false;
        }
        // Game time, not tickCount, so the end point matches the `now` read in channel(); 60 ticks
        // is three seconds at 20 ticks per second.
        long until = level.getGameTime() + CHANNEL_TICKS;
        CHANNELS.put(player.getUUID(), new Channel(level.dimension(), player.position(), until));
        // Flag the technique as active until the channel ends.
        SpeciesData.update(player, s -> s.withData(t -> t.putLong("technique_active_until", until)));
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 1, 0.8F);
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.waymark.returning"));
        // Returns false on every path; the cooldown is started by channel() only after a
        // successful return, so a refused or cancelled channel costs nothing.
        return false;
    }

    private static void setMark(ServerPlayer player) {
        Mark mark = new Mark(player.level().dimension().identifier(), player.position(),
                player.getYRot(), player.getXRot());
        SpeciesData.update(player, s -> s.withData(t -> t.put(WAYMARK, mark.save())));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 1, 1.4F);
        player.level().sendParticles(ParticleTypes.WAX_ON, player.getX(), player.getY() + 0.2,
                player.getZ(), 12, 0.4, 0.1, 0.4, 0.02);
        BlockPos at = player.blockPosition();
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.waymark.set",
                at.getX(), at.getY(), at.getZ()));
    }

    /** Waymark reach in blocks, from her Exploring level. */
    static double reach(ServerPlayer player) {
        return SpecMath.waymarkReach(RpgData.rpg(player).level(Skill.EXPLORING));
    }

    /**
     * Why this mark can't be used from here, or null — shared by channel start and completion.
     * The mark must be in her current dimension and within {@link #reach} in world distance
     * ({@link WorldWrap#distance}).
     */
    private static @Nullable String refusal(ServerPlayer player, Mark mark) {
        if (!mark.dimension().equals(player.level().dimension().identifier()))
            return "message.melnevex_adventure.waymark.other_world";
        if (WorldWrap.distance(player.level(), player.position(), mark.pos()) > reach(player))
            return "message.melnevex_adventure.waymark.too_far";
        return null;
    }

    private static void cancel(ServerPlayer player, String why) {
        CHANNELS.remove(player.getUUID());
        SpeciesData.update(player, s -> s.withData(t -> t.remove("technique_active_until")));
        player.sendOverlayMessage(Component.translatable(why));
    }

    /** Taking damage during the channel cancels it. */
    private static void onHurt(LivingDamageEvent.Post event) {
        // A hit fully absorbed (zero damage after armour and absorption) does not cancel the
        // channel.
        if (event.getInflictedDamage() <= 0) return;
        if (event.getEntity() instanceof ServerPlayer player && CHANNELS.containsKey(player.getUUID()))
            cancel(player, "message.melnevex_adventure.waymark.hit");
    }

    private static void channel(ServerPlayer player, Channel channel) {
        ServerLevel level = player.level();
        // Drop the channel silently if she died, changed dimension or lost the spec.
        if (!player.isAlive() || !level.dimension().equals(channel.dimension()) || !pathfinder(player)) {
            CHANNELS.remove(player.getUUID());
            return;
        }
        Vec3 at = player.position();
        // Moving away from where the channel started cancels it.
        if (Math.hypot(at.x - channel.from().x, at.z - channel.from().z) > 0.3
                || Math.abs(at.y - channel.from().y) > 0.6) {
            cancel(player, "message.melnevex_adventure.waymark.moved");
            return;
        }

        long now = level.getGameTime();
        if (now % 4 == 0)
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y + 1, at.z, 6, 0.4, 0.6, 0.4, 0.02);
        // The channel ends on the first tick at or after `until`, so it lasts at least
        // CHANNEL_TICKS ticks.
        if (now < channel.until()) return;

        // Removed before the refusal checks so a refusal, a missing mark or a blocked spot cannot
        // leave a channel that fires again on the next tick.
        CHANNELS.remove(player.getUUID());
        // The channel is over either way — success, refusal or a missing mark.
        SpeciesData.update(player, s -> s.withData(t -> t.remove("technique_active_until")));
        Mark mark = mark(player);
        int tier = Specialization.PATHFINDER.tier(RpgData.rpg(player));
        String refusal = mark == null ? "message.melnevex_adventure.waymark.refused" : refusal(player, mark);
        if (refusal != null) { // the mark may have become unusable during the channel
            // The distance argument is 0 here, unlike the refusal at press time, which reports the
            // actual distance.
            player.sendOverlayMessage(Component.translatable(refusal, 0, (int) reach(player)));
            return;
        }
        if (returnTo(player, mark, tier))
            SpecTechniques.startCooldown(player, SpecMath.waymarkCooldown(tier));
    }

    /**
     * Teleports her, and at tier 3+ nearby allies, to the mark. False when the spot is blocked or
     * her own teleport is vetoed.
     */
    public static boolean returnTo(ServerPlayer player, Mark mark, int tier) {
        ServerLevel level = player.level();
        Vec3 to = mark.pos();
        // Her hitbox at her current pose is tested at the mark, so a mark set while standing may
        // read as blocked when she is crouching, and the other way round.
        if (!level.noCollision(player, player.getDimensions(player.getPose()).makeBoundingBox(to))) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.waymark.blocked"));
            return false;
        }
        // Other listeners may veto the teleport.
        if (NeoForge.EVENT_BUS.post(new WaymarkEvent(player, player, level, to)).isCanceled()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.waymark.refused"));
            return false;
        }

        // Tier 3+: living allies within ALLY_RADIUS come along.
        Vec3 from = player.position();
        // The box is inflated by the radius, and the squared-distance test then trims its corners
        // to a true sphere of 4 blocks.
        List<LivingEntity> allies = tier >= 3
                ? level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(ALLY_RADIUS),
                        e -> e != player && e.isAlive() && !e.isSpectator()
                                && e.distanceToSqr(player) <= ALLY_RADIUS * ALLY_RADIUS
                                && Allegiance.allied(e, player))
                : List.of();

        level.playSound(null, from.x, from.y, from.z, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.9F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1, from.z, 30, 0.5, 0.8, 0.5, 0.05);
        // Riders are dismounted first; the mount is never moved unless it qualifies as an ally
        // itself.
        if (player.isPassenger()) player.stopRiding();
        // An empty relative set makes every coordinate and the facing absolute, so she arrives
        // facing the way she did when the mark was set.
        player.teleportTo(level, to.x, to.y, to.z, Set.of(), mark.yRot(), mark.xRot(), false);
        for (LivingEntity ally : allies) {
            // Allies keep their offset from her, moved to the mark; if that spot is blocked they
            // are put on the mark itself, which is not checked again.
            Vec3 there = to.add(ally.position().subtract(from));
            if (!level.noCollision(ally, ally.getDimensions(ally.getPose()).makeBoundingBox(there))) there = to;
            // A vetoed ally stays behind.
            if (NeoForge.EVENT_BUS.post(new WaymarkEvent(ally, player, level, there)).isCanceled()) continue;
            if (ally.isPassenger()) ally.stopRiding();
            // Allies keep their own facing, unlike her.
            ally.teleportTo(level, there.x, there.y, there.z, Set.of(), ally.getYRot(), ally.getXRot(), false);
        }
        level.playSound(null, to.x, to.y, to.z, SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.8F, 1.1F);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, to.x, to.y + 1, to.z, 30, 0.5, 0.8, 0.5, 0.05);
        return true;
    }

    private Pathfinder() {}

    /**
     * Posted on {@link NeoForge#EVENT_BUS} before a pathfinder return teleports the player or one
     * of her companions. Cancelling it for her own teleport refuses the whole return; cancelling it
     * for a companion leaves only that companion behind.
     *
     * @param target the entity being moved
     * @param pathfinder the pathfinder making the return (== target for her own return)
     * @param level her destination world
     * @param to where the entity is being put
     */
    public static class WaymarkEvent extends EntityTeleportEvent {
        private final ServerPlayer pathfinder;

        public WaymarkEvent(Entity target, ServerPlayer pathfinder, ServerLevel level, Vec3 to) {
            super(target, level, to.x, to.y, to.z);
            this.pathfinder = pathfinder;
        }

        public ServerPlayer getPathfinder() {
            return pathfinder;
        }
    }

}
