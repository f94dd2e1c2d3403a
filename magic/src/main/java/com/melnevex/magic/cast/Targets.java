/*
 * Holds what a form found as an immutable record; the compact constructor copies both lists, so
 * later changes to the caller's lists never reach it, and a null list or null element throws.
 */
package com.melnevex.magic.cast;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a form found: the living bodies, the blocks, the face struck, the
 * point the cast lands at, and whether it is an area rather than one spot.
 */
public record Targets(List<LivingEntity> entities, List<BlockPos> blocks, Direction face, Vec3 point, boolean area) {

    public Targets {
        entities = List.copyOf(entities);
        blocks = List.copyOf(blocks);
    }

    /** The block before {@code pos} on the struck face. */
    public BlockPos front(BlockPos pos) {
        // For example, a pos of (0, 64, 0) struck on the UP face gives (0, 65, 0).
        return pos.relative(face);
    }
}
