// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner
package net.minecraft.world.level;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

import org.jspecify.annotations.Nullable;

/**
 * Spawns mobs in loaded chunks near players: each tick a chunk takes a random spot (up to one above its
 * surface), and each category its column's biome spawns, below the level's cap, a type by weight. The type's placement
 * rule, then {@link MobSpawnEvent.PositionCheck} (FAIL refuses, SUCCEED skips the mob's own check) decide,
 * and the mob joins the level.
 */
public final class NaturalSpawner {
    /** A spot spawns only with a player within 128 blocks and none within 24. */
    private static final double FAR = 128.0;
    private static final double NEAR = 24.0;
    /** The most mobs of one category a level holds; spawning that category stops there. */
    private static final int CAP = 70;

    private NaturalSpawner() {
    }

    /** The players of the level last asked for, as they stood at that tick. */
    private static @Nullable ServerLevel playersOf;
    private static long playersAt;
    private static List<ServerPlayer> players = List.of();

    /** One spawn attempt in a loaded chunk. */
    public static void spawnForChunk(ServerLevel level, LevelChunk chunk) {
        if (playersOf != level || playersAt != level.getGameTime()) {
            playersOf = level;
            playersAt = level.getGameTime();
            players = level.players().stream().filter(p -> !p.isSpectator()).toList();
        }
        int x = chunk.getPos().getMinBlockX() + level.getRandom().nextInt(16);
        int z = chunk.getPos().getMinBlockZ() + level.getRandom().nextInt(16);
        if (players.stream().noneMatch(p -> Math.abs(p.getX() - x) <= FAR && Math.abs(p.getZ() - z) <= FAR)) return;
        // The column's biome, as it stands at sea level; a column whose biome spawns nothing is passed over.
        MobSpawnSettings settings = level.getBiome(new BlockPos(x, level.getSeaLevel(), z)).value().getMobSettings();
        if (settings == MobSpawnSettings.EMPTY) return;
        int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1;
        BlockPos pos = new BlockPos(x, level.getMinY() + level.getRandom().nextInt(top - level.getMinY() + 1), z);
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer player : players) nearest = Math.min(nearest, player.distanceToSqr(x + 0.5, pos.getY(), z + 0.5));
        if (nearest > FAR * FAR || nearest < NEAR * NEAR) return;
        for (MobCategory category : MobCategory.values()) {
            Optional<MobSpawnSettings.SpawnerData> picked = settings.getMobs(category).getRandom(level.getRandom());
            // At most one mob per category per attempt in this stub, unlike Minecraft, which
            // spawns packs around the spot.
            if (picked.isPresent() && count(level, category) < CAP) spawn(level, picked.get().type(), pos);
        }
    }

    private static long count(ServerLevel level, MobCategory category) {
        return level.entities().stream().filter(e -> e instanceof Mob && e.getType().getCategory() == category).count();
    }

    private static <T extends Entity> void spawn(ServerLevel level, EntityType<T> type, BlockPos pos) {
        if (!SpawnPlacements.checkSpawnRules(type, level, EntitySpawnReason.NATURAL, pos, level.getRandom())) return;
        if (!(type.create(level, EntitySpawnReason.NATURAL) instanceof Mob mob)) return;
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        MobSpawnEvent.PositionCheck check = NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(mob, level, EntitySpawnReason.NATURAL));
        if (check.getResult() == MobSpawnEvent.PositionCheck.Result.FAIL
                || check.getResult() == MobSpawnEvent.PositionCheck.Result.DEFAULT && !mob.checkSpawnObstruction(level)) return;
        level.addFreshEntity(mob);
    }
}
