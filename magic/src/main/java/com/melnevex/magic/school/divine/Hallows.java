package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.magic.LenientCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Consecrated ground around a {@link ShrineBlock}.
 * <ul>
 *   <li>Undead cannot be raised inside a hallow ({@link #forbidsRaising}).</li>
 *   <li>Half of the natural hostile spawns inside a hallow fail their spawn check.</li>
 *   <li>Undead inside a hallow are struck with {@link DivineConditions#HALLOW_STRUCK}.</li>
 * </ul>
 * A hallow lapses after {@link #LASTS} ticks, or once its shrine is gone.
 */
public final class Hallows extends SavedData
{
    /** Radius of a hallow, in blocks. */
    public static final int RADIUS = 16;
    /** A player keeps at most this many hallows. */
    public static final int MOST_PER_PLAYER = 2;
    public static final float COST = 20;
    public static final float DESECRATION = 20;
    /** How long a hallow lasts, in ticks (one day). */
    public static final long LASTS = 24000;

    /** One consecrated spot. */
    public record Hallow(BlockPos pos, Power power, UUID owner, long until)
    {
        /**
         * An unknown power id read from disk decodes as REST instead of failing, so a renamed
         * power keeps the hallow rather than dropping the whole list.
         */
        static final Codec<Hallow> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(Hallow::pos),
            Codec.STRING.xmap(s -> Power.byId(s) == null ? Power.REST : Power.byId(s), Power::id)
                .fieldOf("power").forGetter(Hallow::power),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(Hallow::owner),
            Codec.LONG.fieldOf("until").forGetter(Hallow::until)
        ).apply(i, Hallow::new));

        /** Is {@code at} within {@link #RADIUS} blocks of this hallow's shrine. */
        public boolean covers(BlockPos at)
        {
            // Squared distance against squared radius avoids a square root; the cast to double
            // keeps the product exact. With RADIUS 16 a spot 16 blocks straight out (256) is
            // covered, the corner of the 16-cube (768) is not, so coverage is a sphere.
            return pos.distSqr(at) <= (double) RADIUS * RADIUS;
        }
    }

    public static final Codec<Hallows> CODEC = RecordCodecBuilder.create(i -> i.group(
        LenientCodecs.list(Hallow.CODEC, "hallow").optionalFieldOf("hallows", List.of())
            .forGetter(h -> List.copyOf(h.hallows))
    ).apply(i, Hallows::new));

    public static final SavedDataType<Hallows> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("melnevex_magic", "hallows"),
        Hallows::new,
        CODEC
    );

    private final List<Hallow> hallows;

    public Hallows()
    {
        this(List.of());
    }

    private Hallows(List<Hallow> hallows)
    {
        // Copied into a mutable list because the codec and the no-arg constructor hand in
        // immutable lists that removeIf and add would reject.
        this.hallows = new ArrayList<>(hallows);
    }

    public static Hallows get(ServerLevel level)
    {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    static void register()
    {
        NeoForge.EVENT_BUS.addListener(Hallows::halveSpawns);
        NeoForge.EVENT_BUS.addListener(Hallows::tick);
    }

    // ---- the map ---------------------------------------------------------------------

    /** Live hallows in {@code level}, pruning expired ones and those whose shrine is gone.
     *  A spot is only checked for its shrine when its chunk is loaded; unloaded, it's trusted. */
    public List<Hallow> live(ServerLevel level)
    {
        long now = level.getGameTime();
        // Expiry is inclusive: a hallow whose until equals the current game time is already gone.
        // The shrine test only runs on loaded chunks, since reading an unloaded block state would
        // force a load.
        boolean changed = hallows.removeIf(h -> h.until() <= now
            || (level.isLoaded(h.pos()) && !(level.getBlockState(h.pos()).getBlock() instanceof ShrineBlock)));
        if (changed)
        {
            setDirty();
        }
        // Callers get a snapshot, so they may iterate while hallow or lift changes the backing
        // list.
        return List.copyOf(hallows);
    }

    /** The hallow holding {@code pos}, if any. */
    public static @Nullable Hallow covering(ServerLevel level, BlockPos pos)
    {
        for (Hallow h : get(level).live(level))
        {
            if (h.covers(pos))
            {
                return h;
            }
        }
        return null;
    }

    /** Is raising the dead forbidden here? */
    public static boolean forbidsRaising(ServerLevel level, BlockPos pos)
    {
        return covering(level, pos) != null;
    }

    /** The hallow at exactly {@code pos}, if there is one. */
    public @Nullable Hallow at(ServerLevel level, BlockPos pos)
    {
        for (Hallow h : live(level))
        {
            if (h.pos().equals(pos))
            {
                return h;
            }
        }
        return null;
    }

    /** Hallows {@code owner} keeps, counted across every level of the server. */
    public static int keptBy(ServerLevel any, UUID owner)
    {
        int n = 0;

        // Every dimension is counted, and each call prunes stale hallows there as a side effect,
        // so the count only includes live ones.
        for (ServerLevel level : any.getServer().getAllLevels())
        {
            for (Hallow h : get(level).live(level))
            {
                if (h.owner().equals(owner))
                {
                    n++;
                }
            }
        }
        return n;
    }

    // ---- making and breaking ---------------------------------------------------------

    /** Hallow {@code pos} in {@code power}, replacing any hallow already there. */
    public Hallow hallow(ServerLevel level, BlockPos pos, Power power, UUID owner)
    {
        // At most one hallow per position: a new one replaces the old and gets a fresh LASTS-tick
        // term, so re-hallowing renews rather than stacks.
        hallows.removeIf(h -> h.pos().equals(pos));
        // Stored immutable because callers may pass a mutable BlockPos that they keep changing.
        Hallow h = new Hallow(pos.immutable(), power, owner, level.getGameTime() + LASTS);
        hallows.add(h);
        setDirty();
        return h;
    }

    /** Lift the hallow at {@code pos}. */
    public void lift(BlockPos pos)
    {
        if (hallows.removeIf(h -> h.pos().equals(pos)))
        {
            setDirty();
        }
    }

    // ---- the consequences ------------------------------------------------------------

    /** Half of the naturally-spawning hostiles inside a hallow fail their spawn check. */
    private static void halveSpawns(MobSpawnEvent.PositionCheck event)
    {
        if (event.getSpawnType() != EntitySpawnReason.NATURAL
            || !(event.getEntity() instanceof Enemy))
        {
            return;
        }

        ServerLevel level = event.getLevel().getLevel();
        Hallows data = get(level);

        // Cheap exit before building a BlockPos and pruning, since this runs for every natural
        // hostile spawn check.
        if (data.hallows.isEmpty())
        {
            return;
        }

        BlockPos pos = BlockPos.containing(event.getX(), event.getY(), event.getZ());

        // The coin flip runs only inside a hallow, so on average half of those spawns fail.
        if (covering(level, pos) != null && level.getRandom().nextBoolean())
        {
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
        }
    }

    /** Every two seconds the undead in a hallow are struck (60 ticks, so the condition
     *  lapses once they leave). */
    private static void tick(LevelTickEvent.Post event)
    {
        // Strikes every 40 ticks while the condition lasts 60, so an undead inside keeps it
        // without gaps and loses it within 60 ticks of leaving.
        if (event.getLevel() instanceof ServerLevel level && level.getGameTime() % 40 == 0)
        {
            strike(level);
        }
    }

    public static void strike(ServerLevel level)
    {
        Hallows data = get(level);

        if (data.hallows.isEmpty())
        {
            return;
        }

        for (Hallow h : data.live(level))
        {
            // Unloaded hallows are skipped; live() trusted their shrine without looking, so the
            // block there cannot be read for the origin.
            if (!level.isLoaded(h.pos()))
            {
                continue;
            }

            Origin origin = Origin.block(level.getBlockState(h.pos()).getBlock(), h.pos(), level);

            // The box is a cube around the shrine; covers then trims it to the sphere used
            // everywhere else.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(h.pos()).inflate(RADIUS),
                e -> e.isAlive()
                    && e.typeHolder().is(EntityTypeTags.UNDEAD)
                    && h.covers(e.blockPosition())))
            {
                Conditions.apply(e, DivineConditions.HALLOW_STRUCK.get(), 1, 60, origin);
            }
        }
    }

    /** Does {@code e} have an allegiance chain, i.e. was it raised or bound by someone. */
    static boolean raised(LivingEntity e)
    {
        return !Allegiance.chain(e).isEmpty();
    }
}
