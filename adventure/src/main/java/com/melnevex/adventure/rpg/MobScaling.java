/*
 * Picks a level and optional elite affixes for a hostile or tagged mob and turns them into
 * attribute modifiers. assign gathers the inputs: flat distance from world spawn, a per-dimension
 * bonus, world age in days, the average level of players within 64 blocks, blocks of cover above
 * the mob and a random -1 to 2. It feeds them to levelForCover, rolls affixes, stores the result
 * in the MOB attachment, applies modifiers and then refills health. killXp reuses the stored
 * MobInfo to price a kill. Every modifier uses the same id, so reapplying replaces rather than
 * stacks.
 */
package com.melnevex.adventure.rpg;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

public final class MobScaling {
    public static final int SHALLOW_COVER = 64;
    public static final int DEEP_COVER = 96;
    public static final int COVER_PER_LEVEL = 100;
    public static final int MAX_DEPTH_BONUS = 15;
    public static final int MAX_LEVEL = 100;

    /**
     * Sums the terms, rounds and clamps to 1 to 100. Example: 3000 blocks out gives 1+10 = 11,
     * cover 200 adds 7, overworld adds 0, 21 days adds 3, nearby level 20 adds 5, random 1 adds 1,
     * for 27. Days use integer division, so 13 days adds only 1; distance stops counting past 9000
     * blocks.
     */
    public static int levelForCover(double distanceFromSpawn, int cover, int dimensionBonus,
                                    long worldDays, double nearbyPlayerLevel, int random) {
        double level = 1 + Math.min(30, distanceFromSpawn / 300.0);
        level += depthBonus(cover);
        level += dimensionBonus;
        level += Math.min(10, worldDays / 7);
        level += nearbyPlayerLevel / 4.0;
        level += random;
        return Math.clamp(Math.round(level), 1, MAX_LEVEL);
    }

    /**
     * Below 64 blocks of cover gives 0 and 64 to 95 gives 3. From 96 it starts at 6 and rises by 1
     * per further 100 blocks, capped at 15, so cover 396 gives 6+3 = 9.
     */
    public static int depthBonus(int cover) {
        if (cover < SHALLOW_COVER) {
            return 0;
        }
        if (cover < DEEP_COVER) {
            return 3;
        }
        return Math.min(MAX_DEPTH_BONUS, 6 + (cover - DEEP_COVER) / 100);
    }

    /**
     * Cover is the ocean-floor heightmap top minus the mob's y. For a mob in water, the walk
     * climbs until it leaves the water or reaches the heightmap top, and the ice test checks the
     * block where it stopped.
     */
    public static int rockCover(Level level, BlockPos pos) {
        int ground = level.getHeight(Heightmap.Types.OCEAN_FLOOR, pos.getX(), pos.getZ());
        int cover = cover(pos.getY(), ground);
        if (cover != 0 && level.getFluidState(pos).is(FluidTags.WATER)) {
            var up = pos.mutable();
            while (up.getY() < ground && level.getFluidState(up).is(FluidTags.WATER)) {
                up.move(Direction.UP);
            }
            // Water capped by ice close to the ground top counts as no cover.
            boolean subZero = ground - up.getY() <= 64 && level.getBlockState(up).is(BlockTags.ICE);
            if (subZero) {
                return 0;
            }
        }
        return cover;
    }

    /**
     * Negative when the mob stands above the heightmap top, so it is clamped to 0.
     */
    public static int cover(int y, int groundTop) {
        return Math.max(0, groundTop - y);
    }

    /**
     * Only dimensions with sky light and no ceiling use depth, so a ceilinged dimension such as
     * the vanilla nether always gets cover 0.
     */
    public static boolean depthCounts(DimensionType type) {
        return type.hasSkyLight() && !type.hasCeiling();
    }

    /**
     * 3.1% at level 1, plus 0.1% per level, capped at 12% from level 90.
     */
    public static double eliteChance(int level) {
        return Math.min(0.12, 0.03 + level * 0.001);
    }

    /**
     * This and the next two return the extra amount over base, all zero at level 1. Level 11 gives
     * +70% health, +40% damage and +1.2 armor.
     */
    public static double healthMultiplier(int level) {
        return 0.07 * (level - 1);
    }

    public static double damageMultiplier(int level) {
        return 0.04 * (level - 1);
    }

    public static double armorBonus(int level) {
        return 0.12 * (level - 1);
    }

    /**
     * Base of 4 plus a third of max health, raised 8% per level above 1, then times 2.5 for elite
     * and 2 for champion, rounded, at least 1. Example: 20 health at level 11 gives (4+6.67)*1.8 =
     * 19.2, so 19.
     */
    public static long killXp(float maxHealth, MobInfo info) {
        double xp = (4 + maxHealth / 3.0) * (1 + 0.08 * Math.max(0, info.level() - 1));
        if (info.elite()) {
            xp *= 2.5;
        }
        if (info.champion()) {
            xp *= 2;
        }
        return Math.max(1, Math.round(xp));
    }

    private static final Identifier LEVEL_ID = Identifier.fromNamespaceAndPath("melnevex_adventure", "mob/level");

    public static final net.minecraft.tags.TagKey<net.minecraft.world.entity.EntityType<?>> LEVELED =
            net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                    Identifier.fromNamespaceAndPath("melnevex_adventure", "leveled"));

    /**
     * Scales monsters and anything in the leveled tag, but never types in the bosses tag.
     */
    public static boolean scales(net.minecraft.world.entity.LivingEntity entity) {
        return (entity instanceof net.minecraft.world.entity.monster.Enemy || entity.typeHolder().is(LEVELED))
                && !entity.typeHolder().is(net.neoforged.neoforge.common.Tags.EntityTypes.BOSSES);
    }

    public static void assign(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity mob) {
        net.minecraft.util.RandomSource random = mob.getRandom();
        BlockPos pos = mob.blockPosition();
        BlockPos spawn = level.getRespawnData().pos();
        // Replaces the spawn's y with the mob's, so height difference does not add to distance.
        double distance = Math.sqrt(pos.distSqr(new BlockPos(spawn.getX(), pos.getY(), spawn.getZ())));
        // Dimension bonus: 0 for the overworld, 12 for the nether, 25 for the end and 15 for any
        // other.
        int dim = level.dimension() == net.minecraft.world.level.Level.OVERWORLD ? 0
                : level.dimension() == net.minecraft.world.level.Level.NETHER ? 12
                : level.dimension() == net.minecraft.world.level.Level.END ? 25 : 15;
        // 24000 ticks per day.
        long days = level.getGameTime() / 24000L;
        double nearby = 0;
        int count = 0;
        // Averages the levels of players within 64 blocks; with none, nearby stays 0.
        for (var player : level.getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                mob.getBoundingBox().inflate(64))) {
            nearby += com.melnevex.adventure.progression.AdventureData.get(player).level();
            count++;
        }
        if (count > 0) {
            nearby /= count;
        }
        int cover = depthCounts(level.dimensionType()) ? rockCover(level, pos) : 0;
        // nextInt(4) - 1 gives a random term from -1 to 2.
        int lvl = levelForCover(distance, cover, dim, days, nearby, random.nextInt(4) - 1);
        int affixes = 0;
        // An elite gets one affix drawn from all Affix values and a 20% chance of a second. The
        // pool removes each pick, so the two are always distinct, and their bits are ORed into one
        // mask.
        if (random.nextDouble() < eliteChance(lvl)) {
            java.util.List<Affix> pool = new java.util.ArrayList<>(java.util.List.of(Affix.VALUES));
            affixes |= pool.remove(random.nextInt(pool.size())).bit();
            if (random.nextDouble() < 0.2) {
                affixes |= pool.remove(random.nextInt(pool.size())).bit();
            }
        }
        MobInfo info = new MobInfo(lvl, affixes);
        mob.setData(RpgData.MOB, info);
        apply(mob, info);
        // Runs after apply so the mob starts at its raised max health instead of its old value.
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Elite adds +50% health, JUGGERNAUT +100% health and 0.8 knockback resistance, BRUTAL +40%
     * damage, ARMORED +8 armor and 4 toughness, and SWIFT +30% speed.
     */
    private static void apply(net.minecraft.world.entity.LivingEntity mob, MobInfo info) {
        int l = info.level();
        double health = healthMultiplier(l) + (info.elite() ? 0.5 : 0) + (info.has(Affix.JUGGERNAUT) ? 1.0 : 0);
        double damage = damageMultiplier(l) + (info.has(Affix.BRUTAL) ? 0.4 : 0);
        double armor = armorBonus(l) + (info.has(Affix.ARMORED) ? 8 : 0);
        modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH,
                health, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                damage, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR,
                armor, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        if (info.has(Affix.ARMORED)) {
            modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.ARMOR_TOUGHNESS,
                    4.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        }
        if (info.has(Affix.SWIFT)) {
            modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED,
                    0.3, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        if (info.has(Affix.JUGGERNAUT)) {
            modify(mob, net.minecraft.world.entity.ai.attributes.Attributes.KNOCKBACK_RESISTANCE,
                    0.8, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        }
    }

    private static void modify(net.minecraft.world.entity.LivingEntity mob,
                               net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                               double amount,
                               net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op) {
        var instance = mob.getAttribute(attribute);
        // A missing attribute or a zero amount is skipped, so a level-1 mob with no affixes gets
        // no modifiers. Because every call uses LEVEL_ID, addOrReplace swaps out an earlier
        // modifier on the same attribute.
        if (instance == null || amount == 0) {
            return;
        }
        instance.addOrReplacePermanentModifier(
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(LEVEL_ID, amount, op));
    }

    private MobScaling() {
    }
}
