package com.melnevex.tech.nuclear;

import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.RadiationSickness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Radiation fields and dose.
 *
 * <p>Block sources register a {@link Source} under a key and stamp its
 * {@code heldAt} game time each time they re-hold it, so a source that is
 * no longer held drops out after three seconds. Item sources are not
 * registered — they are found from a player's inventory, nearby containers
 * and ground items by {@link #itemSources}.
 */
public final class Radiation {

    public enum Kind {
        PILE,
        SPENT_FUEL,
        FRESH_FUEL,
        WASTE,
        FALLOUT
    }

    /** A field: the box it occupies, its rate 1 m from that box, how far it
     * reaches, what kind it is, the block it belongs to, when it was last
     * held, and the item it comes from, if any. */
    public record Source(AABB box, double svhAt1m, int range, Kind kind, BlockPos origin, long heldAt,
                         @Nullable ItemStack item) {}
    /** What a player is standing in: the total rate with background, and the
     * single strongest source — the one the Geiger points at. */
    public record Reading(double svh, double strongestSvh, @Nullable Vec3 strongestAt,
                          @Nullable Kind strongestKind) {}
    private Radiation() {}

    /** Background dose rate, Sv/h. */
    public static final double BACKGROUND_SV_H = 1e-7;
    /** Dose rate 1 m from a running core, Sv/h per watt of heat. */
    public static final double CORE_SV_H_PER_W = 0.5;
    /** Freshly discharged spent slug, per item, Sv/h at 1 m. */
    public static final double SPENT_SV_H = 1000;
    /** Age scale, in seconds, of the spent-fuel decay curve. */
    public static final double SPENT_AGE_S = 50;
    /** Fresh uranium slug, per item, Sv/h at 1 m. */
    public static final double FRESH_SV_H = 20e-6;
    /** Activated graphite, per item, Sv/h at 1 m. */
    public static final double ACTIVATED_SV_H = 1e-3;
    /** Reach of the fields, in blocks. */
    public static final int PILE_RANGE = 48;   // running pile
    public static final int MELTED_RANGE = 16; // melted pile
    public static final int ITEM_RANGE = 12;   // item carry, containers, ground items
    // Near-zero must not be infinite: a point source under your feet should
    // not read a billion.
    public static final double MIN_DISTANCE = 0.5;
    /** Past this many half-values the field is noise and we stop the ray. */
    static final double CUTOFF_HALVINGS = 80;
    static final int MAX_RAY_BLOCKS = 128;
    static final int MAX_SLOTS = 256;
    public static final int PERIOD = 20;       // ticks between exposure passes
    static final double FLUSH_SV = 1e-4;
    static final int FLUSH_TICKS = 600;

    private static final Map<ServerLevel, Map<Long, Source>> SOURCES = new WeakHashMap<>();
    private static final Map<UUID, double[]> PENDING = new HashMap<>();
    /** How long a container's contents are believed between walks of it. */
    static final int CONTAINER_SCAN_TICKS = 100;

    private record Scan(ResourceKey<Level> dimension, BlockPos home, long at, List<Source> sources) {}
    private static final Map<UUID, Scan> CONTAINERS = new HashMap<>();

    /** Hold a field at the key. Re-hold it to keep it alive. */
    public static void hold(ServerLevel level, long key, AABB box, double svhAt1m, int range, Kind kind, BlockPos origin) {
        SOURCES.computeIfAbsent(level, l -> new HashMap<>())
                .put(key, new Source(box, svhAt1m, range, kind, origin.immutable(), level.getGameTime(), null));
    }

    /** Release a block source at once rather than waiting out the grace window. */
    public static void release(ServerLevel level, long key) {
        Map<Long, Source> map = SOURCES.get(level);
        if (map != null) map.remove(key);
    }

    /** Live sources in a level: a source not held for three seconds drops out. */
    public static List<Source> sources(ServerLevel level) {
        Map<Long, Source> map = SOURCES.get(level);
        if (map == null) return List.of();
        long now = level.getGameTime();
        // Sixty ticks is the three-second grace window: a block source must be re-held at least
        // this often or it is pruned here, on read.
        map.values().removeIf(s -> now - s.heldAt() > 60);
        // A copy, so callers can iterate while hold or release change the live map.
        return List.copyOf(map.values());
    }

    /** One source's dose rate at a point: inverse square off its nearest face,
     * zero past its range, attenuated along the straight line through what
     * stands between. Sources never count their own box as shielding. */
    public static double rateFrom(ServerLevel level, Source source, Vec3 at) {
        Vec3 near = nearest(source.box(), at);
        double d = at.distanceTo(near);
        if (d > source.range()) return 0;
        // The floor keeps the rate finite at zero distance: at MIN_DISTANCE 0.5 the rate is at
        // most four times the 1 m value.
        double open = source.svhAt1m() / Math.max(MIN_DISTANCE * MIN_DISTANCE, d * d);
        // Fields already under 1e-10 Sv/h skip the ray walk entirely.
        if (open < 1e-10) return 0;
        double h = shielding(level, at, near, source.box());
        // Each halving halves the rate, so 3 halvings leave one eighth; at CUTOFF_HALVINGS or more
        // the rate is taken as zero.
        return h >= CUTOFF_HALVINGS ? 0 : open * Math.pow(2, -h);
    }

    /** Attenuation along a straight line, in half-value units; blocks inside
     * the source's own box and unloaded blocks count as nothing. */
    public static double shielding(ServerLevel level, Vec3 from, Vec3 to, AABB own) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return Shielding.along(from.x, from.y, from.z, to.x, to.y, to.z, (x, y, z) -> {
            // Half-open bounds match block cells: a box from 0 to 2 excludes blocks 0 and 1 but
            // counts block 2.
            if (x >= own.minX && x < own.maxX && y >= own.minY && y < own.maxY
                    && z >= own.minZ && z < own.maxZ) return 0; // inside its own bounds
            at.set(x, y, z);
            // Unloaded blocks are treated as open air rather than loaded to be read.
            if (!level.isLoaded(at)) return 0;
            return Shielding.halvings(level.getBlockState(at));
        }, CUTOFF_HALVINGS, MAX_RAY_BLOCKS);
    }

    /** The point of a box nearest a given point, for rays and ranges. Inside a
     * box it is the point itself. */
    static Vec3 nearest(AABB box, Vec3 p) {
        // Clamping each axis on its own gives the closest box point; a zero-size item box always
        // yields its single point.
        return new Vec3(Math.clamp(p.x, box.minX, box.maxX),
                Math.clamp(p.y, box.minY, box.maxY),
                Math.clamp(p.z, box.minZ, box.maxZ));
    }

    /** A player's whole picture at eye height: background, every block source,
     * and their item sources. */
    public static Reading read(ServerLevel level, Player player) {
        Vec3 at = player.getEyePosition();
        List<Source> all = new ArrayList<>(sources(level));
        all.addAll(itemSources(level, player));
        double total = BACKGROUND_SV_H;
        double best = 0;
        @Nullable Source strongest = null;
        for (Source s : all) {
            double r = rateFrom(level, s, at);
            total += r;
            if (r > best) { best = r; strongest = s; }
        }
        return new Reading(total, best,
                strongest == null ? null : strongest.box().getCenter(),
                strongest == null ? null : strongest.kind());
    }

    /** One item stack's dose rate — zero for anything but spent slugs, fresh
     * slugs and activated graphite. */
    public static double itemSvh(ItemStack stack, long now) {
        return itemSvh(stack.getItem(), stack.getCount(), SpentSlugItem.discharged(stack), now);
    }

    /** Rate for a count of an item, given its discharge time (negative if unknown). */
    static double itemSvh(Item item, int count, long discharged, long now) {
        if (item == NuclearContent.SPENT_SLUG.get()) {
            // Ticks to seconds at 20 ticks per second; an unknown discharge time counts as freshly
            // discharged, the hottest case, and a discharge time in the future is floored to age
            // zero.
            double age = discharged < 0 ? 0 : Math.max(0, (now - discharged) / 20.0);
            return count * spentSvh(age);
        }
        if (item == NuclearContent.URANIUM_SLUG.get()) return count * FRESH_SV_H;
        if (item == NuclearContent.ACTIVATED_GRAPHITE.get()) return count * ACTIVATED_SV_H;
        return 0;
    }

    /** Per-item rate of spent fuel by age in seconds: a power-law fall from
     * SPENT_SV_H. */
    public static double spentSvh(double ageS) {
        // At 50 s of age the rate is SPENT_SV_H times 2^-1.2, about 435 Sv/h per item.
        return SPENT_SV_H * Math.pow(1 + Math.max(0, ageS) / SPENT_AGE_S, -1.2);
    }

    /** A player's item sources: what they carry (one source for everything,
     * worst stack's kind, ITEM_RANGE), containers nearby, and every hot
     * ground item within reach as its own source. */
    static List<Source> itemSources(ServerLevel level, Player player) {
        List<Source> out = new ArrayList<>();
        long now = level.getGameTime();
        BlockPos home = player.blockPosition();
        // Carried: one field at the player, scaled by the summed rates; the
        // worst stack names the Kind.
        double carried = 0;
        ItemStack worstCarried = null;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            double svh = itemSvh(stack, now);
            // The worst stack is chosen by per-stack rate, so a large stack of a mild item can
            // outrank a single hot one.
            if (svh > 0 && (worstCarried == null || svh > itemSvh(worstCarried, now))) {
                // Copied because the inventory stack can change after this pass while the Source
                // keeps referring to it.
                worstCarried = stack.copy();
            }
            carried += svh;
        }
        if (carried > 0) {
            // Placed 1 block above the feet so that a zero-size carried field sits inside the
            // player's body.
            Vec3 c = player.position().add(0, 1, 0);
            out.add(new Source(new AABB(c, c), carried, ITEM_RANGE, kindOf(worstCarried), home, now, worstCarried));
        }
        // Containers nearby: a chest of slugs is held by the block it sits in.
        out.addAll(containers(level, home, player.getUUID(), now));
        // Ground: each hot item within reach is its own source.
        int r = ITEM_RANGE;
        // The search box is the player's box inflated by ITEM_RANGE, a cube; rateFrom then applies
        // the spherical range.
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(r))) {
            double svh = itemSvh(item.getItem(), now);
            if (svh <= 0) continue;
            Vec3 c = item.position().add(0, 0.2, 0);
            out.add(new Source(new AABB(c, c), svh, r, kindOf(item.getItem()), item.blockPosition(), now, item.getItem().copy()));
        }
        return out;
    }

    /** Item-holding block entities within ITEM_RANGE, one source per block,
     * memoized per player for {@value CONTAINER_SCAN_TICKS} ticks while the
     * player stays within a few blocks. A chest that changed stays wrong for
     * at most the memo window. */
    private static List<Source> containers(ServerLevel level, BlockPos home, UUID player, long now) {
        Scan last = CONTAINERS.get(player);
        // A memo is reused only in the same dimension, inside the window, not from a time that
        // lies in the future, and while the player stays under 4 blocks Manhattan from where it
        // was taken.
        if (last != null && last.dimension() == level.dimension()
                && now - last.at() < CONTAINER_SCAN_TICKS && now >= last.at()
                && last.home().distManhattan(home) < 4) return last.sources();
        List<Source> out = new ArrayList<>();
        int r = ITEM_RANGE;
        // The >> 4 shift maps block coordinates to chunk coordinates, and floors correctly for
        // negatives; only chunks already loaded are visited.
        for (int cx = (home.getX() - r) >> 4; cx <= (home.getX() + r) >> 4; cx++)
        for (int cz = (home.getZ() - r) >> 4; cz <= (home.getZ() + r) >> 4; cz++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
            if (chunk == null) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                // Fuel channels are skipped here; this method adds no source for their contents.
                if (be instanceof FuelChannelBlockEntity) continue;
                BlockPos pos = be.getBlockPos();
                if (pos.distSqr(home) > (double) r * r) continue;
                ResourceHandler<ItemResource> items = level.getCapability(Capabilities.Item.BLOCK, pos, null);
                if (items == null) continue;
                double svh = 0;
                @Nullable ItemStack sample = null;
                // Slot walks are capped at MAX_SLOTS, so slots past 256 in a large handler never
                // count.
                int n = Math.min(items.size(), MAX_SLOTS);
                for (int i = 0; i < n; i++) {
                    ItemResource res = items.getResource(i);
                    if (res.isEmpty()) continue;
                    // -1 marks a missing discharge time, which itemSvh treats as age zero.
                    long discharged = res.getComponents().getOrDefault(NuclearContent.DISCHARGED.get(), -1L);
                    double one = itemSvh(res.getItem(), items.getAmountAsInt(i), discharged, now);
                    // The first hot slot, not the hottest, names the Kind and the blamed item for
                    // the whole block.
                    if (one > 0 && sample == null) sample = res.toStack(1);
                    svh += one;
                }
                if (svh > 0) out.add(new Source(new AABB(pos), svh, r, kindOf(sample), pos, now, sample));
            }
        }
        List<Source> list = List.copyOf(out);
        CONTAINERS.put(player, new Scan(level.dimension(), home.immutable(), now, list));
        return list;
    }

    static Kind kindOf(@Nullable ItemStack stack) {
        // A null stack maps to SPENT_FUEL, as do any items besides the two named ones.
        if (stack == null) return Kind.SPENT_FUEL;
        if (stack.is(NuclearContent.URANIUM_SLUG.get())) return Kind.FRESH_FUEL;
        if (stack.is(NuclearContent.ACTIVATED_GRAPHITE.get())) return Kind.WASTE;
        return Kind.SPENT_FUEL;
    }

    /** The provenance a dose carries: an item source blames its item, a block
     * source the block at the source's origin. */
    static Origin originOf(ServerLevel level, Source s, LivingEntity target) {
        if (s.item() != null) return Origin.item(s.item(), target);
        return Origin.block(level.getBlockState(s.origin()).getBlock(), s.origin(), level);
    }

    // --- ticker ----------------------------------------------------------

    /** Once a second: every living entity's exposure from block sources and
     * every survival player's from their item sources, pooled per entity and
     * handed to RadiationSickness.dose when a pool fills. Housekeeping drops
     * stale pools and container scans. */
    static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        // Exposure runs only on ticks divisible by PERIOD, so each pass accounts for PERIOD/20 = 1
        // second.
        if (now % PERIOD != 0) return;
        Contamination.hold(level);
        double seconds = PERIOD / 20.0;
        Map<LivingEntity, double[]> doses = new HashMap<>(); // entity → {summed Sv, largest single Sv}
        Map<LivingEntity, Source> worst = new HashMap<>();
        for (Source s : sources(level)) {
            AABB reach = s.box().inflate(s.range());
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, reach,
                    e -> e.isAlive() && !e.isSpectator())) {
                double r = rateFrom(level, s, e.getBoundingBox().getCenter());
                if (r <= 0) continue;
                // Sv/h times seconds over 3600 gives Sv: 36 Sv/h for 1 s is 0.01 Sv.
                add(doses, worst, e, s, r * seconds / 3600.0);
            }
        }
        for (ServerPlayer player : level.players()) {
            // Only survival and adventure players take item-source dose; every living entity in
            // reach still takes block-source dose.
            if (player.isSpectator() || player.isCreative()) continue;
            for (Source s : itemSources(level, player)) {
                double r = rateFrom(level, s, player.getBoundingBox().getCenter());
                if (r <= 0) continue;
                add(doses, worst, player, s, r * seconds / 3600.0);
            }
        }
        for (Map.Entry<LivingEntity, double[]> e : doses.entrySet()) {
            // The blamed source is the one that delivered the largest single contribution this
            // pass.
            give(level, e.getKey(), e.getValue()[0], worst.get(e.getKey()), now);
        }
        flushStale(level, now);
    }

    private static void add(Map<LivingEntity, double[]> doses, Map<LivingEntity, Source> worst,
                            LivingEntity e, Source s, double sv) {
        double[] d = doses.computeIfAbsent(e, k -> new double[2]);
        d[0] += sv;
        // A double[2] per entity holds the summed Sv and the largest single Sv; the worst source
        // changes only when a strictly larger share arrives.
        if (sv > d[1]) { d[1] = sv; worst.put(e, s); }
    }

    /** Pools small doses per entity and hands the pool on once it reaches
     * FLUSH_SV or FLUSH_TICKS have passed since it opened. */
    private static void give(ServerLevel level, LivingEntity e, double sv, Source from, long now) {
        // Keyed by UUID, so a pool follows the entity from one pass to the next; slot 1 holds the
        // tick at which the pool was opened.
        double[] p = PENDING.computeIfAbsent(e.getUUID(), k -> new double[]{0, now});
        p[0] += sv;
        // The pool is passed on at 1e-4 Sv or after 600 ticks, whichever comes first; only the
        // current pass's source is blamed for the whole pool.
        if (p[0] < FLUSH_SV && now - p[1] < FLUSH_TICKS) return;
        double dose = p[0];
        PENDING.remove(e.getUUID());
        RadiationSickness.dose(e, dose, originOf(level, from, e));
    }

    private static void flushStale(ServerLevel level, long now) {
        if (now % FLUSH_TICKS != 0) return;
        Iterator<double[]> it = PENDING.values().iterator();
        while (it.hasNext()) if (now - it.next()[1] > FLUSH_TICKS * 4) it.remove();
        // Only scans from this level's dimension are pruned, and only when older than 1200 ticks,
        // or when the clock has gone backward by that much.
        CONTAINERS.values().removeIf(s -> s.dimension() == level.dimension()
                && Math.abs(now - s.at()) > CONTAINER_SCAN_TICKS * 12);
    }

    static void clear() {
        SOURCES.clear();
        PENDING.clear();
        CONTAINERS.clear();
    }
}
