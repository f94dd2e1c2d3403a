package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.light.SkyDarkness;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveSources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/// Figments: things that come of a fraying mind. They form in the dark near the player,
/// walk toward them, and strike at their nerve on arrival. Light dispels them.
///
/// A figment is only particles and sounds sent to its own player; there is no entity on
/// the server.
///
/// State is per player and entirely in memory. Figments are never written to disk.
public final class Figments {

    /// Ticks after entering FRAYING before the first figment may form.
    private static final long FORMING_AFTER = 100;
    /// Gap between one figment and the next arriving.
    private static final long INTERVAL = 400;
    /// How many walk at once, at most.
    private static final int MAX = 2;
    /// Close enough to reach the player.
    private static final double NEAR = 1.4;
    /// Blocks per second.
    private static final double SPEED = 1.0;
    /// How often the heading is recomputed and any noise considered.
    private static final long STEP = 5;
    /// Minimum ticks between sounds from one figment.
    private static final long HEARD_EVERY = 80;
    /// Server-wide ceiling on figments.
    private static final int CAP = 64;
    /// Age in ticks after which a figment fades.
    private static final long SCATTER_AFTER = 2400;
    /// Stood in light this high, it is dispelled.
    private static final int DISPEL = 8;
    /// Or the player's own light at least this, within five blocks.
    private static final int NEAR_LIGHT = 12;

    /**
     * Serves both as the nerve source id and as the origin id of a figment's strike.
     */
    public static final Identifier FIGMENT =
            Identifier.fromNamespaceAndPath("melnevex_magic", "figment");

    /**
     * A dark, slightly enlarged dust mote for the figment's body.
     */
    private static final DustParticleOptions MOTE = new DustParticleOptions(0x1B1822, 1.4f);

    /// One figment: its id, position, the tick it formed and the tick it last made a noise.
    public record Figment(int id, Vec3 pos, long born, long noise) {
        /**
         * Records are immutable, so moving or sounding yields a new figment that replaces the old
         * in the list.
         */
        Figment at(Vec3 p) { return new Figment(id, p, born, noise); }
        Figment heard(long now) { return new Figment(id, pos, born, now); }
    }

    /**
     * Per-player figment lists; a list is replaced whole by step, never edited in place there.
     */
    private static final Map<UUID, List<Figment>> BY_PLAYER = new ConcurrentHashMap<>();
    /**
     * The earliest game tick at which the next figment may form; absent means none will form.
     */
    private static final Map<UUID, Long> NEXT = new ConcurrentHashMap<>();
    /**
     * Ids are server-wide and keep counting across players and shutdowns.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    static void register() {
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, Figments::bandChanged);
        // A broken nerve ends the state, so its figments go too.
        NeoForge.EVENT_BUS.addListener(NerveEvent.Broke.class, e -> disperse(e.getPlayer()));
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Figments::tick);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                e -> disperse(e.getEntity().getUUID()));
        // Figments belong to the level they formed in.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerChangedDimensionEvent.class,
                e -> disperse(e.getEntity().getUUID()));
        // Nothing carries over past a shutdown.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class,
                e -> { BY_PLAYER.clear(); NEXT.clear(); });
    }

    /// Everything currently walking for this player.
    public static List<Figment> of(ServerPlayer player) {
        // A copy, so callers never see or change the live list.
        return List.copyOf(BY_PLAYER.getOrDefault(player.getUUID(), List.of()));
    }

    /// How many figments walk across the whole server.
    public static int total() {
        return BY_PLAYER.values().stream().mapToInt(List::size).sum();
    }

    private static void bandChanged(NerveEvent.BandChanged event) {
        ServerPlayer player = event.getPlayer();
        // Only a worsening into FRAYING starts the countdown; easing back into it from a lower
        // band schedules nothing.
        if (event.getTo() == NerveBand.FRAYING && event.worse()) {
            NEXT.put(player.getUUID(), player.level().getGameTime() + FORMING_AFTER);
        } else if (event.getTo() != NerveBand.FRAYING) {
            disperse(player);
        }
    }

    /// Runs every fifth tick per player.
    private static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || (player.level().getGameTime() + player.getId()) % STEP != 0) return;
        ServerLevel level = player.level();
        // Any of these ends the state, clearing figments and the schedule alike.
        boolean shut = Nerve.band(player) != NerveBand.FRAYING
                || !EldritchContent.figments(level)
                || !player.isAlive() || player.isCreative() || player.isSpectator();
        List<Figment> mine = BY_PLAYER.get(player.getUUID());
        if (shut) {
            // Leaving the state empties it.
            if (mine != null) disperse(player);
            return;
        }
        long now = level.getGameTime();
        Long next = NEXT.get(player.getUUID());
        int count = mine == null ? 0 : mine.size();
        // Formation needs the countdown passed, room under both the per-player and server caps,
        // and the player in near dark.
        if (next != null && now >= next && count < MAX && total() < CAP
                && NerveSources.light(player) <= 3) {
            Vec3 at = spot(level, player);
            // The next attempt is scheduled whether or not a spot was found.
            NEXT.put(player.getUUID(), now + INTERVAL);
            if (at != null) form(player, at);
        }
        step(level, player);
    }

    /// Forms a figment for this player at the given spot.
    public static Figment form(ServerPlayer player, Vec3 at) {
        // Born and last noise both start now, so it stays quiet for its first HEARD_EVERY ticks.
        Figment f = new Figment(IDS.incrementAndGet(), at, player.level().getGameTime(),
                player.level().getGameTime());
        BY_PLAYER.computeIfAbsent(player.getUUID(), k -> new ArrayList<>()).add(f);
        return f;
    }

    /// Stops new figments forming for this player until the band changes again.
    static void noneNew(ServerPlayer player) {
        // Existing figments keep walking; only new forming stops.
        NEXT.remove(player.getUUID());
    }

    /// Move every figment one step toward its player. Old ones fade, lit ones are
    /// dispelled, and those that arrive strike and are gone.
    static void step(ServerLevel level, ServerPlayer player) {
        List<Figment> mine = BY_PLAYER.get(player.getUUID());
        if (mine == null || mine.isEmpty()) return;
        long now = level.getGameTime();
        List<Figment> kept = new ArrayList<>(mine.size());
        // Aimed just above the player's feet.
        Vec3 goal = player.position().add(0, 0.2, 0);
        for (Figment f : mine) {
            // Faded after 2400 ticks, about two minutes, without dispel or strike.
            if (now - f.born() > SCATTER_AFTER) continue;
            if (lit(level, player, f.pos())) {
                dispel(level, player, f);
                continue;
            }
            Vec3 d = goal.subtract(f.pos());
            if (d.length() <= NEAR) {
                reach(player);
                continue; // Reached the player: it strikes and is gone.
            }
            // Per step it moves SPEED × STEP / 20 blocks: 1.0 × 5 / 20 = 0.25 blocks every fifth
            // tick, one block a second.
            Vec3 moved = f.pos().add(d.normalize().scale(SPEED * STEP / 20.0));
            // A figment does not move into solid blocks; it waits instead.
            Figment next = level.getBlockState(BlockPos.containing(moved.add(0, 0.9, 0))).isSolidRender()
                    ? f : f.at(moved);
            // Now and then it makes a sound where it stands.
            if (now - next.noise() >= HEARD_EVERY && player.getRandom().nextInt(3) == 0) {
                noise(player, next.pos());
                next = next.heard(now);
            }
            draw(level, player, next.pos());
            kept.add(next);
        }
        // An empty list is removed so a player with none has no entry.
        if (kept.isEmpty()) BY_PLAYER.remove(player.getUUID()); else BY_PLAYER.put(player.getUUID(), kept);
    }

    /// Lit if the block at its head is bright enough, or the player carries strong light
    /// within five blocks of it.
    private static boolean lit(ServerLevel level, ServerPlayer player, Vec3 pos) {
        BlockPos at = BlockPos.containing(pos.add(0, 0.9, 0));
        // Sky light is reduced by SkyDarkness, so night sky does not count as lit.
        if (level.getRawBrightness(at, SkyDarkness.at(level, at)) >= DISPEL) return true;
        // Five blocks is measured from the player's feet to the figment's feet.
        return NerveSources.light(player) >= NEAR_LIGHT
                && player.position().distanceTo(pos) <= 5;
    }

    /// Dispelled by light: a puff of smoke, and figment dust left behind.
    private static void dispel(ServerLevel level, ServerPlayer player, Figment f) {
        level.sendParticles(player, ParticleTypes.SMOKE, true, false,
                f.pos().x, f.pos().y + 0.9, f.pos().z, 12, 0.2, 0.5, 0.2, 0.01);
        ItemEntity dust = new ItemEntity(level, f.pos().x, f.pos().y + 0.5, f.pos().z,
                new ItemStack(EldritchContent.FIGMENT_DUST.get()));
        // Default delay keeps the dust from being picked up at once.
        dust.setDefaultPickUpDelay();
        level.addFreshEntity(dust);
    }

    private static void reach(ServerPlayer player) {
        // Clear-eyed players are untouched.
        if (Nerve.clearEyed(player)) return;
        Component label = Component.translatable("nerve.melnevex_magic.source.figment");
        // Each arrival costs 4 nerve, labelled as figment damage.
        Nerve.attack(player, 4.0f, FIGMENT, label,
                Origin.environment(FIGMENT, label, player));
    }

    /// Clear every figment for this player.
    public static void disperse(ServerPlayer player) {
        disperse(player.getUUID());
    }

    /// Clear by UUID, for when the player object may be gone.
    private static void disperse(UUID player) {
        // Removing absent keys is harmless, so this may run any number of times.
        BY_PLAYER.remove(player);
        NEXT.remove(player);
    }

    /// A dark, open spot 8 to 14 blocks from the player, with headroom and ground below,
    /// or null if none is found in a few tries.
    private static @Nullable Vec3 spot(ServerLevel level, ServerPlayer player) {
        RandomSource random = player.getRandom();
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance is uniform in 8 to 14 blocks, at a uniform angle around the player.
            double dist = 8 + random.nextDouble() * 6;
            BlockPos base = BlockPos.containing(player.getX() + Math.cos(angle) * dist,
                    player.getY(), player.getZ() + Math.sin(angle) * dist);
            // Searches from three above to three below the player's height; an unloaded block ends
            // that column early.
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos p = base.above(dy);
                if (!level.isLoaded(p)) break;
                // Needs two air blocks of headroom, a non-air block underneath, and light at most
                // 3.
                if (level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()
                        && !level.getBlockState(p.below()).isAir()
                        && level.getRawBrightness(p, SkyDarkness.at(level, p)) <= 3) {
                    return Vec3.atBottomCenterOf(p);
                }
            }
        }
        return null;
    }

    /// Stream a handful of motes to this player and no one else.
    private static void draw(ServerLevel level, ServerPlayer player, Vec3 pos) {
        level.sendParticles(player, MOTE, true, false,
                pos.x, pos.y + 0.9, pos.z, 5, 0.15, 0.45, 0.15, 0.0);
    }

    /// A distant sound, sent to this player alone.
    private static void noise(ServerPlayer player, Vec3 pos) {
        // Guards players whose connection is not yet or no longer set.
        if (player.connection == null) return;
        player.connection.send(new ClientboundSoundPacket(
                SoundEvents.AMBIENT_CAVE, SoundSource.AMBIENT,
                pos.x, pos.y + 1, pos.z, 0.5f, 0.8f, player.getRandom().nextLong()));
    }

    private Figments() {}
}
