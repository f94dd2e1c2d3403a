// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacements
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

/** Each entity type's spawn placement, heightmap and rule, as registered. */
public final class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();

    /** A type's whole spawn setup. */
    public record Data(SpawnPlacementType placement, Heightmap.Types heightmap, SpawnPredicate<?> predicate) {
    }

    /** Whether an entity of a type may spawn at a position for a reason. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, EntitySpawnReason reason, BlockPos pos, RandomSource random);
    }

    private SpawnPlacements() {
    }

    // The game's own monsters spawn on the ground, in the dark.
    static {
        for (EntityType<? extends net.minecraft.world.entity.monster.Monster> monster : java.util.List.of(EntityTypes.ZOMBIE,
                EntityTypes.SKELETON, EntityTypes.SPIDER, EntityTypes.CREEPER)) {
            register(monster, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.world.entity.monster.Monster::checkMonsterSpawnRules);
        }
    }

    /** Whether a type may spawn at a position for a reason: its placement and its rule allow it (a type with neither, anywhere). */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
            EntitySpawnReason reason, BlockPos pos, RandomSource random) {
        Data data = DATA.get(type);
        // Minecraft tests only the rule here and checks placement separately; this stub also
        // requires the placement to pass.
        return data == null || data.placement().isSpawnPositionOk(level, pos, type)
                && ((SpawnPredicate<T>) data.predicate()).test(type, level, reason, pos, random);
    }

    public static synchronized <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement,
                                                                Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        // A second registration silently replaces the first here; Minecraft throws on a duplicate.
        DATA.put(type, new Data(placement, heightmap, predicate));
    }

    /** The type's registered rule, or null when it has none. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> SpawnPredicate<T> rule(EntityType<T> type) {
        Data data = DATA.get(type);
        return data == null ? null : (SpawnPredicate<T>) data.predicate();
    }


}
