package com.melnevex.magic.school.time;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Tuft;
import com.melnevex.magic.cast.CastVisuals;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * STASIS - freeze a roomful of living things (and their projectiles) in place.
 * Players are stilled with a short timeout and bosses are left alone; ordinary
 * mobs are frozen outright. Damage caused to a stilled mob is recorded and
 * delivered on release.
 */
public final class Stasis {

    private Stasis() {
    }

    /** Tuft spent each second the spell is held. */
    public static final double UPKEEP = 4.0;

    public static final int BASE_TICKS = 80;
    public static final int MOST_TICKS = 240;
    public static final double SINGLE_RADIUS = 2.0;

    static final class Held {
        final UUID caster;
        final net.minecraft.resources.ResourceKey<Level> level;
        final Vec3 centre;
        final double radius;
        final long until;
        long nextUpkeep;
        final Set<UUID> stilled = new HashSet<>();
        final Set<UUID> hanging = new HashSet<>();
        final Map<UUID, Float> banked = new HashMap<>();

        Held(UUID caster, net.minecraft.resources.ResourceKey<Level> level,
                Vec3 centre, double radius, long now, int ticks) {
            this.caster = caster;
            this.level = level;
            this.centre = centre;
            this.radius = radius;
            this.until = now + ticks;
            this.nextUpkeep = now + 20;
        }

        boolean inside(Entity e) {
            // Counts half the entity's width, so a mob whose edge reaches the sphere is caught:
            // with radius 2 and width 0.6, anything up to 2.3 from the centre.
            return e.position().distanceTo(centre) <= radius + e.getBbWidth() / 2;
        }
    }

    /**
     * Copy-on-write, so the tick handlers can iterate while release removes entries without a
     * concurrent modification failure.
     */
    private static final List<Held> HELD = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Persistent-data key under which a hung projectile keeps its own motion
     *  and gravity. */
    public static final String HANG = "melnevex_magic:stasis_hang";

    /** Hooks the per-tick sweep, tick skipping, damage banking and load-time
     *  loosening, and forgets every stasis when the server stops. */
    static void register() {
        NeoForge.EVENT_BUS.addListener(Stasis::tick);
        NeoForge.EVENT_BUS.addListener(Stasis::skipTick);
        NeoForge.EVENT_BUS.addListener(Stasis::bank);
        NeoForge.EVENT_BUS.addListener(Stasis::loosenOnLoad);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HELD.clear());
    }

    /** Ticks of stasis for a given duration, capped at {@link #MOST_TICKS}. */
    public static int ticks(double duration) {
        // One second of duration at BASE_TICKS 80 gives 80 ticks; 3.5 gives 280, cut to 240.
        return (int) Math.min(MOST_TICKS, Math.round(BASE_TICKS * duration));
    }

    public static boolean any() {
        return !HELD.isEmpty();
    }

    /** Cast stasis: still everything nearby immediately, then keep sweeping
     *  while it is held to catch late arrivals and projectiles. */
    public static void begin(ServerPlayer caster, Vec3 centre, double radius, int ticks) {
        ServerLevel level = caster.level();
        Held held = new Held(caster.getUUID(), level.dimension(), centre, radius, level.getGameTime(), ticks);
        HELD.add(held);
        gather(level, held, caster, ticks);
        CastVisuals.ring(level, centre, radius, School.TIME.accent() & 0xFFFFFF);
    }

    /** Whether an entity is currently held by any stasis. */
    public static boolean stopped(Entity entity) {
        if (HELD.isEmpty())
            return false;
        UUID id = entity.getUUID();
        for (Held h : HELD) {
            if (h.stilled.contains(id) || h.hanging.contains(id))
                return true;
        }
        return false;
    }

    /** Release every stasis currently held. */
    public static void releaseAll(MinecraftServer server) {
        for (Held h : List.copyOf(HELD))
            release(server, h, null);
    }

    private static void tick(ServerTickEvent.Post event) {
        if (HELD.isEmpty())
            return;
        MinecraftServer server = event.getServer();
        // Walks a snapshot, since release removes the entry from HELD during the loop.
        for (Held h : List.copyOf(HELD)) {
            ServerLevel level = server.getLevel(h.level);
            ServerPlayer caster = server.getPlayerList().getPlayer(h.caster);
            if (level == null) {
                // The dimension is gone, so nothing can be released there; the entry is simply
                // dropped.
                HELD.remove(h);
                continue;
            }
            long now = level.getGameTime();
            // A caster who logs out, dies or changes dimension ends the stasis at once, with
            // banked damage delivered.
            if (caster == null || !caster.isAlive() || caster.level() != level) {
                release(server, h, null);
                continue;
            }
            if (now >= h.until) {
                release(server, h, null);
                continue;
            }
            if (now >= h.nextUpkeep) {
                // Steps from the last due time rather than from now, so upkeep stays on a fixed
                // one-second rhythm.
                h.nextUpkeep += 20;
                if (!Tuft.spend(caster, (float) UPKEEP)) {
                    release(server, h, Component.translatable("message.melnevex_magic.stopped.stasis"));
                    continue;
                }
                Progression.practise(caster, School.TIME, UPKEEP);
            }
            // Sweeps every fifth tick only; the first sweep happens in begin, so arrivals between
            // sweeps wait at most four ticks.
            if (now % 5 == 0)
                gather(level, h, caster, (int) (h.until - now));
        }
    }

    private static void gather(ServerLevel level, Held h, ServerPlayer caster, int ticksLeft) {
        // The box is one block wider than the radius so entities whose position lies just outside
        // it but whose width reaches in are still found; inside() then does the exact test.
        AABB box = new AABB(h.centre, h.centre).inflate(h.radius + 1);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> e.isAlive() && h.inside(e))) {
            if (e == caster || e.typeHolder().is(Tags.EntityTypes.BOSSES))
                continue;
            // Players stand still - but a warded player refuses the spell, the
            // same way a ward keeps harm off them.
            if (e instanceof net.minecraft.world.entity.player.Player) {
                if (!Allegiance.allied(caster, e)
                        && !Allegiance.harm(caster, e, null).allowed())
                    continue;
                // Players get only a ten-tick stilling that each sweep renews, and are not
                // recorded in stilled, so they keep ticking and take damage normally; leaving the
                // area frees them within half a second.
                Conditions.apply(e, TimeContent.STILLED.get(), 1, 10, origin(caster, e));
                continue;
            }
            // Already held: reapplying would only refresh the condition, which already outlasts
            // the stasis.
            if (h.stilled.contains(e.getUUID()))
                continue;
            // A creature freezes outright - until its ticks run out. A little
            // longer than was claimed, so the sweep is never what lets it go.
            if (Conditions
                    .apply(e, TimeContent.STILLED.get(), 1, ticksLeft + 20, origin(caster, e))
                    .isPresent()) {
                // Recorded only when the condition actually landed, so a resisted mob is neither
                // tick-skipped nor has its damage banked.
                h.stilled.add(e.getUUID());
                e.setDeltaMovement(Vec3.ZERO);
                e.syncVelocity = true;
            }
        }
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, box,
                p -> p.isAlive() && h.inside(p))) {
            if (h.hanging.contains(p.getUUID()))
                continue;
            h.hanging.add(p.getUUID());
            hang(p);
        }
    }

    /** Hang a projectile in the air. Its motion and gravity are kept in its
     *  persistent data, so they survive a save and can be given back. */
    public static void hang(Entity p) {
        net.minecraft.nbt.CompoundTag data = p.getPersistentData();
        // Only the first hanging records motion; hanging again would otherwise save the zeroed
        // velocity and gravity-off state and lose the real flight.
        if (!data.contains(HANG)) {
            net.minecraft.nbt.CompoundTag hang = new net.minecraft.nbt.CompoundTag();
            Vec3 v = p.getDeltaMovement();
            hang.putDouble("vx", v.x);
            hang.putDouble("vy", v.y);
            hang.putDouble("vz", v.z);
            hang.putBoolean("no_gravity", p.isNoGravity());
            data.put(HANG, hang);
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.setNoGravity(true);
        p.syncVelocity = true;
    }

    /** Let a projectile have its own flight again. */
    public static boolean loosen(Entity p) {
        net.minecraft.nbt.CompoundTag data = p.getPersistentData();
        net.minecraft.nbt.CompoundTag hang = data.getCompound(HANG).orElse(null);
        if (hang == null)
            return false;
        // Removed before restoring, so loosening twice returns false the second time and changes
        // nothing.
        data.remove(HANG);
        p.setNoGravity(hang.getBooleanOr("no_gravity", false));
        p.setDeltaMovement(hang.getDoubleOr("vx", 0), hang.getDoubleOr("vy", 0),
                hang.getDoubleOr("vz", 0));
        p.syncVelocity = true;
        return true;
    }

    /** A projectile that comes back hung after a save carries on with its
     *  own flight, unless a stasis still holds it. */
    private static void loosenOnLoad(EntityJoinLevelEvent event) {
        net.minecraft.world.entity.Entity e = event.getEntity();
        if (event.getLevel().isClientSide()
                || !e.getPersistentData().contains(HANG))
            return;
        java.util.UUID id = e.getUUID();
        // A stasis still in this session holds it; only hang data left over from before a restart
        // is undone here.
        for (Held h : HELD) {
            if (h.hanging.contains(id))
                return;
        }
        loosen(e);
    }

    private static void release(MinecraftServer server, Held h, @Nullable Component why) {
        // Removed first, so stoppedByOther below sees only the other stases.
        HELD.remove(h);
        ServerLevel level = server.getLevel(h.level);
        ServerPlayer caster = server.getPlayerList().getPlayer(h.caster);
        if (why != null && caster != null)
            caster.sendOverlayMessage(why);
        if (level == null)
            return;

        // Damage banked while stilled lands now.
        for (UUID id : h.stilled) {
            if (!(level.getEntity(id) instanceof LivingEntity e))
                continue;
            // Ends the condition explicitly because it was applied with ticks left plus 20 and
            // would otherwise outlast the release.
            Conditions.end(e, TimeContent.STILLED.getId(), EndReason.EXPIRED);
            float banked = h.banked.getOrDefault(id, 0f);
            if (banked > 0 && e.isAlive()) {
                DamageSource source = caster != null
                        ? level.damageSources().indirectMagic(caster, caster)
                        : level.damageSources().magic();
                // Clears hurt immunity so the banked sum lands even if the mob was just hit.
                e.setInvulnerableTime(0);
                e.hurtServer(level, source, banked);
            }
        }
        for (UUID id : h.hanging) {
            // Another stasis that still holds this projectile keeps it hanging.
            net.minecraft.world.entity.Entity p = level.getEntity(id);
            if (p != null && !stoppedByOther(p, h))
                loosen(p);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                h.centre.x, h.centre.y + 1, h.centre.z, 16, h.radius / 2, 0.5, h.radius / 2, 0.02);
    }

    private static boolean stoppedByOther(net.minecraft.world.entity.Entity p, Held released) {
        for (Held other : HELD)
            if (other != released && other.hanging.contains(p.getUUID()))
                return true;
        return false;
    }

    /** Skip a stilled mob's ticking entirely, so nothing inside it can act. */
    private static void skipTick(EntityTickEvent.Pre event) {
        if (HELD.isEmpty())
            return;
        net.minecraft.world.entity.Entity e = event.getEntity();
        // Players are never skipped, since their stilling is only a slowdown; client side is left
        // alone.
        if (!e.level().isClientSide() && !(e instanceof net.minecraft.world.entity.player.Player)
                && stopped(e))
            event.setCanceled(true);
    }

    /** Damage against a stilled mob is absorbed by the spell and delivered on
     *  release. */
    private static void bank(LivingIncomingDamageEvent event) {
        if (HELD.isEmpty())
            return;
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide() || e instanceof net.minecraft.world.entity.player.Player)
            return;
        for (Held h : HELD) {
            if (h.stilled.contains(e.getUUID())) {
                // Hits add up: two hits of 4 and 6 are delivered on release as one hit of 10.
                h.banked.merge(e.getUUID(), event.getAmount(), Float::sum);
                // Cancelled so the mob takes nothing now; the first stasis holding it takes the
                // whole amount.
                event.setCanceled(true);
                return;
            }
        }
    }

    private static Origin origin(ServerPlayer caster, LivingEntity target) {
        return Origin.spell(TimeGlyphs.STASIS.getId(),
                Component.translatable(TimeGlyphs.STASIS.get().langKey()), caster, target);
    }

    /** Everything held right now. */
    public static List<UUID> holding() {
        // A mob or projectile held by two stases appears twice.
        List<UUID> out = new ArrayList<>();
        for (Held h : HELD) {
            out.addAll(h.stilled);
            out.addAll(h.hanging);
        }
        return out;
    }

}
