/*
 * Seats up to 64 light-emitting entities nearest the camera on each scan, and reports their
 * interpolated cells and brightness for a frame. scan refills the parallel seat arrays, positions
 * reads them out and clear empties them. luminance takes the strongest of fire, entity-type data,
 * the glow status and held, dropped or displayed items. Per-item and per-type emissions are packed
 * into ints and cached in static maps until clearCache empties them.
 */
package com.melnevex.core.client.light;

import com.melnevex.core.condition.Conditions;
import com.melnevex.core.status.CoreStatuses;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.phys.Vec3;

final class LightSources {

    static final int MAX = 64;
    /**
     * Packed layout: bits 0-3 hold the luminance, 0x10 marks water sensitivity, and 0x20 marks a
     * cached entry. The 0x20 bit tells a cached dark entry apart from a missing key, which reads
     * as 0.
     */
    private static final int WATER = 0x10;
    private static final int KNOWN = 0x20;

    private static final Reference2IntOpenHashMap<Item> ITEMS =
            new Reference2IntOpenHashMap<>();
    private static final Reference2IntOpenHashMap<EntityType<?>> TYPES =
            new Reference2IntOpenHashMap<>();

    /**
     * Parallel arrays indexed by seat; only seats 0 to count-1 are valid.
     */
    private final Entity[] entities = new Entity[MAX];
    private final int[] luminance = new int[MAX];
    private final double[] distance = new double[MAX];
    private int count;

    static void clearCache() {
        ITEMS.clear();
        TYPES.clear();
    }

    void scan(ClientLevel level, Vec3 camera, double maxDistance) {
        count = 0;
        // Squared distances are compared throughout, so no square root is taken.
        double maxDistSq = maxDistance * maxDistance;

        for (Entity entity : level.entitiesForRendering()) {
            if (entity.isRemoved() || entity.isSpectator()) {
                continue;
            }

            int light = luminance(entity);
            if (light <= 0) {
                continue;
            }

            double distSq = entity.distanceToSqr(camera);
            if (distSq > maxDistSq) {
                continue;
            }

            // When every seat is taken, the farthest seat goes to a closer candidate. For example,
            // with the farthest seat at 900 (30 blocks), a candidate at 400 takes it, and one at
            // 900 or more is skipped.
            int at = count;
            if (count == MAX) {
                at = 0;
                for (int i = 1; i < MAX; i++) {
                    if (distance[i] > distance[at]) {
                        at = i;
                    }
                }
                if (distance[at] <= distSq) {
                    continue; // everything already seated is closer
                }
            } else {
                count++;
            }

            entities[at] = entity;
            luminance[at] = light;
            distance[at] = distSq;
        }

        // Nulls the leftover seats of a longer previous scan so removed entities are not kept
        // alive. Seats fill from 0 upward, so the first null ends the run.
        for (int i = count; i < MAX && entities[i] != null; i++) {
            entities[i] = null;
        }
    }

    void clear() {
        for (int i = 0; i < count; i++) {
            entities[i] = null;
        }
        count = 0;
    }

    /**
     * Skips removed entities and packs the rest to the front. The returned count can be below
     * count, each array must hold at least count entries, and only that many entries are written.
     */
    int positions(float partialTick, int[] ids, long[] cells, int[] levels) {
        int written = 0;
        for (int i = 0; i < count; i++) {
            Entity entity = entities[i];
            if (entity.isRemoved()) {
                continue;
            }

            double x;
            double y;
            double z;
            if (entity instanceof LivingEntity) {
                // Living sources light from eye height.
                Vec3 eyes = entity.getEyePosition(partialTick);
                x = eyes.x;
                y = eyes.y;
                z = eyes.z;
            } else {
                // Other entities light from the centre of their box: the interpolated feet
                // position raised by half the box height.
                x = Mth.lerp(partialTick, entity.xo, entity.getX());
                y = Mth.lerp(partialTick, entity.yo, entity.getY()) + entity.getBbHeight() * 0.5;
                z = Mth.lerp(partialTick, entity.zo, entity.getZ());
            }

            ids[written] = entity.getId();
            // Mth.floor rounds down, so -0.5 falls in cell -1 rather than 0.
            cells[written] = BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z));
            levels[written] = luminance[i];
            written++;
        }
        return written;
    }

    static int luminance(Entity entity) {
        // A burning entity lights at full strength.
        int best = entity.displayFireAnimation() ? 15 : 0;

        best = Math.max(best, lit(type(entity.getType()), entity));

        if (entity instanceof LivingEntity living) {
            if (Conditions.has(living, CoreStatuses.GLOW)) {
                best = Math.max(best, 9);
            }
            best = Math.max(best, lit(item(living.getMainHandItem()), entity));
            best = Math.max(best, lit(item(living.getOffhandItem()), entity));
        } else if (entity instanceof ItemEntity item) {
            best = Math.max(best, lit(item(item.getItem()), entity));
        } else if (entity instanceof ItemSupplier supplier) {
            // Entities shown as an item stack light like that item.
            best = Math.max(best, lit(item(supplier.getItem()), entity));
        }
        return best;
    }

    private static int lit(int packed, Entity entity) {
        int level = packed & 0xF;
        if (level == 0) {
            return 0;
        }
        // A water-sensitive emitter gives nothing while its entity is under water.
        return (packed & WATER) != 0 && entity.isUnderWater() ? 0 : level;
    }

    private static int item(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }

        var item = stack.getItem();
        // A missing entry reads 0 and lacks KNOWN, so it falls through to the data lookup.
        int packed = ITEMS.getInt(item);
        if ((packed & KNOWN) != 0) {
            return packed;
        }

        var emission = item.builtInRegistryHolder().getData(DynamicLightData.ITEMS);
        if (emission == null) {
            // Items without data fall back to the light their block emits.
            emission = blockEmission(item);
        }

        packed = pack(emission);
        ITEMS.put(item, packed);
        return packed;
    }

    private static int type(EntityType<?> type) {
        int packed = TYPES.getInt(type);
        if ((packed & KNOWN) != 0) {
            return packed;
        }

        var emission = type.builtInRegistryHolder().getData(DynamicLightData.ENTITIES);
        // Types without data are cached as DARK so the lookup is not repeated for them.
        packed = pack(emission == null ? DynamicLightData.Emission.DARK : emission);
        TYPES.put(type, packed);
        return packed;
    }

    private static DynamicLightData.Emission blockEmission(Item item) {
        if (!(item instanceof BlockItem blockItem)) {
            return DynamicLightData.Emission.DARK;
        }
        // The block's default state is read against an empty getter at the origin. The level is
        // clamped to the 4-bit range, and any runtime failure counts as dark.
        try {
            BlockGetter empty = EmptyBlockGetter.INSTANCE;
            int level = blockItem.getBlock().defaultBlockState().getLightEmission(empty, BlockPos.ZERO);
            return new DynamicLightData.Emission(Mth.clamp(level, 0, 15), false);
        } catch (RuntimeException e) {
            return DynamicLightData.Emission.DARK;
        }
    }

    private static int pack(DynamicLightData.Emission emission) {
        // Luminance is ORed in unmasked, so it must already be 0-15 or it would spill into the
        // flag bits.
        return KNOWN | emission.luminance() | (emission.waterSensitive() ? WATER : 0);
    }
}
