package com.melnevex.magic.bend;

import com.melnevex.magic.MelneVexMagic;
import com.melnevex.magic.LenientCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Every pending bend in one dimension, persisted from the moment it opens until its
 * springback runs, so no displaced block is lost across unloads or restarts.
 *
 * <p>A bend records each moved block as a {@link Piece}; springback re-reads the world
 * before putting a block back and does not overwrite what has since been built there.
 */
public final class BendData extends SavedData {
    /**
     * One block's transfer. {@code from}+{@code state} is the moved block; {@code to} is
     * where it rests while bent and {@code displaced} what stood there before, or
     * {@code to} is absent for a pit (the block just left its column).
     */
    public record Piece(BlockPos from, Optional<BlockPos> to, BlockState state, BlockState displaced) {
        /**
         * "to" is optional so pit pieces, which have no resting place, are saved without that
         * field.
         */
        public static final Codec<Piece> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("from").forGetter(Piece::from),
                BlockPos.CODEC.optionalFieldOf("to").forGetter(Piece::to),
                BlockState.CODEC.fieldOf("state").forGetter(Piece::state),
                BlockState.CODEC.fieldOf("displaced").forGetter(Piece::displaced))
                .apply(i, Piece::new));

        /** Where the block rests while bent, if anywhere. */
        public Optional<BlockPos> bentAt() {
            // Same value as to(); the alternate name reads better at call sites.
            return to;
        }
    }

    public record Bend(long until, List<Piece> pieces) {
        /**
         * Pieces decode leniently: an unreadable block is dropped while the rest of the bend is
         * still restored, and a missing field becomes an empty list.
         */
        public static final Codec<Bend> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("until").forGetter(Bend::until),
                LenientCodecs.list(Piece.CODEC, "bent block")
                        .optionalFieldOf("pieces", List.of()).forGetter(Bend::pieces))
                .apply(i, Bend::new));

        public Bend {
            // The piece list is copied into an immutable list so a saved bend cannot change after
            // it is recorded.
            pieces = List.copyOf(pieces);
        }
    }

    /**
     * Bends decode leniently too, so one bad bend does not lose the whole dimension's pending
     * bends.
     */
    public static final Codec<BendData> CODEC = RecordCodecBuilder.create(i -> i.group(
            LenientCodecs.list(Bend.CODEC, "bend")
                    .optionalFieldOf("bends", List.of())
                    .forGetter(d -> List.copyOf(d.bends)))
            .apply(i, BendData::new));

    public static final SavedDataType<BendData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath(
                    MelneVexMagic.MOD_ID, "bends"),
            BendData::new, CODEC);

    /**
     * Package-private and mutable; Bends reads it directly, but changes should go through add and
     * remove so the data is marked dirty.
     */
    final List<Bend> bends;

    public BendData() {
        this(List.of());
    }

    private BendData(List<Bend> bends) {
        this.bends = new ArrayList<>(bends);
    }

    public static BendData get(ServerLevel level) {
        // Loads the saved data for this dimension or creates it empty; every level keeps its own
        // bends.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    void add(Bend bend) {
        bends.add(bend);
        setDirty();
    }

    void remove(Bend bend) {
        // The data is marked dirty only when a bend was actually removed, so removing an absent
        // bend does not force a save.
        if (bends.remove(bend)) {
            setDirty();
        }
    }

    public List<Bend> bends() {
        return List.copyOf(bends);
    }
}
