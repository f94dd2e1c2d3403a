package com.melnevex.magic.school.eldritch;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.school.Say;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.random.Weighted;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Sight turned outward: takes a look at whatever the player faces, or
 * what lies under them, and at hidden enemies nearby, and pushes the
 * readout to the client.
 */
public final class Glimpse {

    /**
     * Which mobs each player has already been told about during the
     * current cast. Unseen enemies are sensed once, when they are first
     * found, not on every touch afterwards.
     */
    private static final Map<UUID, Set<UUID>> SEEN = new ConcurrentHashMap<>();

    public static final Identifier SIGHT = Identifier.fromNamespaceAndPath("melnevex_magic", "glimpse");

    static void register() {
        // Forgetting a player at logout and everything at server stop keeps the map from holding
        // entries for players who are gone.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> SEEN.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> SEEN.clear());
    }

    /**
     * Everything that can be known about a block: what it is, where it
     * is, its light, what could spawn on it, its chunk and what it
     * stores, if anything.
     */
    public static List<Component> readBlock(ServerLevel level, BlockPos pos) {
        List<Component> out = new ArrayList<>();
        BlockState state = level.getBlockState(pos);
        out.add(say("block", state.getBlock().getName(), pos.getX(), pos.getY(), pos.getZ()));

        // Light and spawning are read at the space above, which is
        // what a spawned thing would actually stand in.
        BlockPos above = pos.above();
        int blockLight = level.getBrightness(LightLayer.BLOCK, above);
        int skyLight = level.getBrightness(LightLayer.SKY, above);
        out.add(say("light", blockLight, skyLight));

        // An enemy needs a surface to stand on and room to stand in.
        boolean floor = state.isValidSpawn(level, pos, EntityTypes.ZOMBIE)
            && level.getBlockState(above).getCollisionShape(level, above).isEmpty();
        if (!floor) {
            out.add(say("spawn.none"));
        } else if (blockLight == 0) {
            out.add(say("spawn.monsters"));
        } else {
            out.add(say("spawn.lit", blockLight));
        }

        Component brings = brings(level, pos);
        if (brings != null) {
            out.add(brings);
        }
        out.add(chunk(pos));
        out.addAll(store(level, pos));
        return out;
    }

    /** What kind of thing it is, how healthy it is, what it targets. */
    public static List<Component> readCreature(LivingEntity e) {
        List<Component> out = new ArrayList<>();
        out.add(say("creature", e.getName(), Say.n(e.getHealth()), Say.n(e.getMaxHealth())));
        if (e instanceof Mob mob) {
            LivingEntity target = mob.getTarget();
            out.add(target == null
                ? say("aim.none")
                : say("aim", target.getName()));
        }
        if (e.level() instanceof ServerLevel level) {
            BlockPos feet = e.blockPosition();
            out.add(say("light",
                level.getBrightness(LightLayer.BLOCK, feet),
                level.getBrightness(LightLayer.SKY, feet)));
            out.add(chunk(feet));
        }
        return out;
    }

    /**
     * The up to three most heavily weighted monsters that can spawn
     * here, read from the natural-spawn settings at this position.
     */
    private static @Nullable Component brings(ServerLevel level, BlockPos pos) {
        MobSpawnSettings natural = level.environmentAttributes()
            .getValue(EnvironmentAttributes.NATURAL_MOB_SPAWNS, pos);
        List<Weighted<MobSpawnSettings.SpawnerData>> mobs = new ArrayList<>(natural.getMobsToSpawn(MobCategory.MONSTER).unwrap());
        if (mobs.isEmpty()) {
            return say("brings.none");
        }
        // Highest weight first; equal weights keep the order the spawn settings listed them in,
        // since the sort is stable.
        mobs.sort(Comparator.comparingInt((Weighted<MobSpawnSettings.SpawnerData> w) -> w.weight()).reversed());
        MutableComponent names = Component.empty();
        for (int i = 0; i < Math.min(3, mobs.size()); i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(mobs.get(i).value().type().getDescription());
        }
        return say("brings", names);
    }

    /**
     * Which 16x16 chunk the block is in and how far it is from that
     * chunk's nearest edge.
     */
    private static Component chunk(BlockPos pos) {
        int cx = SectionPos.blockToSectionCoord(pos.getX());
        int cz = SectionPos.blockToSectionCoord(pos.getZ());
        // Masking with 15 gives the position inside the chunk even for negative coordinates: x -1
        // gives 15, in chunk -1, so it is 0 from the east edge.
        int lx = pos.getX() & 15;
        int lz = pos.getZ() & 15;
        int west = lx;
        int east = 15 - lx;
        int north = lz;
        int south = 15 - lz;

        int best = Math.min(Math.min(west, east), Math.min(north, south));
        // Ties go to east first, then west, then south, then north; a block at local x 0 and z 0
        // is 0 from both west and north and reports west.
        Direction side = best == east ? Direction.EAST
            : best == west ? Direction.WEST
            : best == south ? Direction.SOUTH
            : Direction.NORTH;
        return say("chunk", cx, cz, best,
            Component.translatable("gui.melnevex_magic.glimpse.dir." + side.getSerializedName()));
    }

    /**
     * What a block stores, read through its energy, fluid and item
     * capabilities. Only present if the block has a block entity.
     */
    public static List<Component> store(ServerLevel level, BlockPos pos) {
        List<Component> out = new ArrayList<>();
        // Blocks without a block entity are not asked for capabilities at all and give an empty
        // list.
        if (level.getBlockEntity(pos) == null) {
            return out;
        }

        EnergyHandler energy = level.getCapability(Capabilities.Energy.BLOCK, pos, null);
        // A handler with zero capacity adds no energy line, so a block with an inactive energy
        // side shows nothing.
        if (energy != null && energy.getCapacityAsLong() > 0L) {
            out.add(say("energy", joules(energy.getAmountAsLong()), joules(energy.getCapacityAsLong())));
        }

        ResourceHandler<FluidResource> fluids = level.getCapability(Capabilities.Fluid.BLOCK, pos, null);
        if (fluids != null) {
            // Only the first three fluid slots are listed; empty slots still show their capacity.
            for (int i = 0; i < Math.min(3, fluids.size()); i++) {
                FluidResource fluid = fluids.getResource(i);
                long cap = fluids.getCapacityAsLong(i, fluid);
                if (fluid.isEmpty()) {
                    out.add(say("fluid.empty", cap));
                } else {
                    out.add(say("fluid", fluid.getFluidType().getDescription(),
                        fluids.getAmountAsLong(i), cap));
                }
            }
        }

        ResourceHandler<ItemResource> items = level.getCapability(Capabilities.Item.BLOCK, pos, null);
        if (items != null && items.size() > 0) {
            int used = 0;
            long count = 0L;
            for (int i = 0; i < items.size(); i++) {
                long n = items.getAmountAsLong(i);
                // A slot counts as used only when it holds a real item and a positive amount;
                // count sums the items across those slots, not stacks.
                if (n > 0L && !items.getResource(i).isEmpty()) {
                    used++;
                    count += n;
                }
            }
            out.add(say("items", used, items.size(), count));
        }
        return out;
    }

    private static String joules(long fe) {
        // Values are scaled with one decimal under the root locale, so 1,500 gives "1.5 kJ" and
        // 2,500,000 gives "2.5 MJ"; below 1,000 the raw number is shown.
        if (fe >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.1f MJ", fe / 1_000_000D);
        }
        if (fe >= 1_000L) {
            return String.format(Locale.ROOT, "%.1f kJ", fe / 1_000D);
        }
        return fe + " J";
    }

    /** Start of a cast: forget which mobs were already reported. */
    static void begin(ServerPlayer player) {
        SEEN.remove(player.getUUID());
    }

    /**
     * The touch tick: what the player is looking at, plus what lies
     * hidden anywhere near them, pushed to the client that cast.
     */
    static void touched(ServerLevel level, LivingEntity holder, Condition condition) {
        // Only a server player has a client to receive the readout; other holders get nothing.
        if (!(holder instanceof ServerPlayer player)) {
            return;
        }

        List<Component> lines = new ArrayList<>(look(level, player));
        lines.addAll(unseen(level, player));

        // Hold the readout for the rest of the condition, plus time to
        // read it; without an end it is held for 40 ticks.
        long left = condition.hasEnd() ? condition.remaining(level.getGameTime()) : 40L;
        // Ten extra ticks give time to read the last readout; the sum is clamped before the cast
        // so a very long remaining time does not wrap to a negative duration.
        show(player, lines, (int) Math.min(Integer.MAX_VALUE, left + 10));
    }

    /**
     * The readout for whatever the player is facing: a creature if
     * something is, failing that the block, failing that just what is
     * under the feet. Never empty, so a read that looks at empty sky
     * still says where the light is.
     */
    static List<Component> look(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(8.0));

        BlockHitResult block = level.clip(new ClipContext(
            eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        // The entity search stops at the block that was hit, so a creature behind a wall is not
        // picked over the wall itself.
        Vec3 blockEnd = block.getType() == HitResult.Type.MISS ? end : block.getLocation();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(
            level, player, eye, blockEnd,
            player.getBoundingBox().expandTowards(player.getLookAngle().scale(8.0)).inflate(1.0),
            e -> e instanceof LivingEntity && e.isAlive() && e != player,
            0.3F);

        if (entity != null && entity.getEntity() instanceof LivingEntity living) {
            return readCreature(living);
        }
        if (block.getType() == HitResult.Type.BLOCK) {
            return readBlock(level, block.getBlockPos());
        }
        // When the ray meets nothing within 8 blocks, the block under the feet is read instead,
        // which keeps the result from ever being empty.
        return readBlock(level, player.blockPosition().below());
    }

    /**
     * What is near and hidden from the player. Enemies only, within
     * reach plus Insight, and only those with no line of sight, nearest
     * first.
     */
    private static List<Component> unseen(ServerLevel level, ServerPlayer player) {
        double reach = 20.0 + Insight.get(player);
        // The box is only a coarse filter around the block position; the distance test in the
        // predicate trims its corners to a true sphere of radius reach.
        List<Mob> hidden = level.getEntitiesOfClass(Mob.class,
            new AABB(player.blockPosition()).inflate(reach),
            mob -> mob instanceof Enemy && mob.isAlive()
                && mob.distanceTo(player) <= reach
                && !player.hasLineOfSight(mob));

        // Sorting by squared distance keeps the nearest first without a square root per
        // comparison; the three shown lines below are taken from this order.
        hidden.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(player)));

        // The set lives across touch ticks until begin, logout or server stop clears it, so each
        // hidden mob raises a sight nerve only once per cast even though it is listed on every
        // tick.
        Set<UUID> seen = SEEN.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        for (Mob m : hidden) {
            // add returns false for a mob already in the set, which is what skips the repeat.
            if (seen.add(m.getUUID())) {
                Nerve.sight(player, BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()),
                    3.0F,
                    Component.translatable("nerve.melnevex_magic.source.glimpsed",
                        m.getType().getDescription()),
                    Origin.of(m, player));
            }
        }

        List<Component> out = new ArrayList<>();
        if (hidden.isEmpty()) {
            out.add(say("unseen.none", (int) reach));
            return out;
        }

        out.add(say("unseen", hidden.size(), (int) reach));
        // At most three mobs are listed, though the header line counts them all.
        for (Mob m : hidden.subList(0, Math.min(3, hidden.size()))) {
            Vec3 d = m.position().subtract(player.position());
            out.add(say("unseen.one", m.getName(),
                (int) Math.round(Math.sqrt(d.x * d.x + d.z * d.z)),
                compass(d), (int) Math.round(d.y)));
        }
        return out;
    }

    /** Compass direction of an offset, in eight octants. */
    private static Component compass(Vec3 d) {
        // atan2 takes x first and negated z so the angle runs clockwise from north, matching the
        // names table: an offset of (1, 0, -1) gives 45 degrees, octant 1, "ne".
        double angle = Math.toDegrees(Math.atan2(d.x, -d.z)); // 0 = north (negative z)
        // Rounding to the nearest 45 degrees centres each octant on its direction; floorMod folds
        // the negative half, so -135 degrees gives -3, then 5, "sw", and 180 gives 4, "s".
        int octant = Math.floorMod((int) Math.round(angle / 45.0), 8);
        String[] names = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
        return Component.translatable("gui.melnevex_magic.glimpse.compass." + names[octant]);
    }

    /** Push a readout to a player, held for the given number of ticks. */
    public static void show(ServerPlayer player, List<Component> lines, int ticks) {
        EldritchNetwork.send(player, new EldritchNetwork.Readout(lines, ticks));
    }

    private static MutableComponent say(String key, Object... args) {
        return Component.translatable("gui.melnevex_magic.glimpse." + key, args);
    }

    private Glimpse() {
    }
}
