package com.melnevex.magic.school.space;

import com.melnevex.magic.LenientCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/**
 * Where the anchor stones are in this level, saved with the level.
 */
public final class Anchors extends SavedData {

    /**
     * Saved as a plain list of positions; a missing "anchors" field loads as no stones, and the
     * lenient list reads what it can under the name "anchor stone".
     */
    public static final Codec<Anchors> CODEC = RecordCodecBuilder.create(i -> i.group(
                    LenientCodecs.list(BlockPos.CODEC, "anchor stone").optionalFieldOf("anchors", List.of())
                            .forGetter(a -> List.copyOf(a.anchors)))
            .apply(i, Anchors::new));

    public static final SavedDataType<Anchors> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_magic", "anchors"), Anchors::new, CODEC);

    /**
     * Insertion-ordered set: a stone is held once, however often it is added, and saves in the
     * order it was first added.
     */
    private final Set<BlockPos> anchors;

    public Anchors() {
        this(List.of());
    }

    private Anchors(List<BlockPos> anchors) {
        this.anchors = new LinkedHashSet<>(anchors);
    }

    public static Anchors get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public void add(BlockPos pos) {
        // Stored immutable so a mutable position passed in cannot change inside the set later;
        // only a real change marks the data dirty.
        if (anchors.add(pos.immutable())) {
            setDirty();
        }
    }

    public void remove(BlockPos pos) {
        if (anchors.remove(pos)) {
            setDirty();
        }
    }

    public List<BlockPos> all() {
        // A copy, so callers may iterate while partner() removes stones.
        return List.copyOf(anchors);
    }

    /**
     * The nearest other stone whose distance from {@code pos} lies between the minimum and the
     * maximum. Stones in loaded chunks that are no longer anchor stones are forgotten on the way;
     * stones in unloaded chunks are kept and still count.
     */
    public @Nullable BlockPos partner(ServerLevel level, BlockPos pos, double minDist, double maxDist) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        // Forgotten stones are gathered and removed after the loop; removing inside it would break
        // iteration of the set.
        List<BlockPos> gone = new ArrayList<>();
        for (BlockPos p : anchors) {
            if (p.equals(pos)) {
                continue;
            }
            // An unloaded chunk is never read here, so its stone is kept rather than loading the
            // chunk to check.
            if (level.isLoaded(p) && !(level.getBlockState(p).getBlock() instanceof AnchorStoneBlock)) {
                gone.add(p); // gone, and we found out: the row forgets
                continue;
            }
            double d = Math.sqrt(p.distSqr(pos));
            // Both bounds are inclusive; on equal distances the stone met first in set order wins.
            if (d >= minDist && d <= maxDist && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        gone.forEach(this::remove);
        return best;
    }
}
