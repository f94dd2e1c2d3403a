package com.melnevex.tech.vessel;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

import org.jspecify.annotations.Nullable;

/**
 * The yard the vessels' blocks live in: a row of plots spaced {@link #SPACING} blocks apart along X, each
 * holding one hull at height {@link #PLOT_Y}. While the yard dimension is absent, the overworld is used
 * instead, with the plots shifted to {@link #FALLBACK_Z}.
 */
public final class Yard {

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION,
            Identifier.fromNamespaceAndPath("melnevex_tech", "yard"));

    /** Plot pitch in blocks. */
    public static final int SPACING = 256;

    /** Height of a plot's local origin in the yard. */
    public static final int PLOT_Y = 128;

    /** Chunk tickets for the plots; on load every entity-owned ticket is dropped. */
    public static final TicketController TICKETS = new TicketController(
            Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_yard"),
            (level, tickets) -> {
                // The keys are copied first because removeAllTickets changes the map being
                // iterated.
                for (UUID owner : new ArrayList<>(tickets.getEntityTickets().keySet())) {
                    tickets.removeAllTickets(owner);
                }
            });

    /** Z offset of the plots when the overworld stands in for the yard. */
    public static final int FALLBACK_Z = 1_000_000;

    private static volatile int zBase;
    private static volatile boolean fallback;

    private Yard() {
    }

    static void registerTickets(RegisterTicketControllersEvent event) {
        event.register(TICKETS);
    }

    /** The level the plots live in: the yard dimension, or the overworld while it is absent. */
    public static @Nullable ServerLevel level(MinecraftServer server) {
        ServerLevel yard = server.getLevel(LEVEL);
        // Recomputed on every call, so isYard, toYard and toLocal follow whichever level was last
        // resolved here.
        fallback = yard == null;
        zBase = fallback ? FALLBACK_Z : 0;
        return fallback ? server.overworld() : yard;
    }

    /** Whether {@code level} currently carries the plots. */
    public static boolean isYard(Level level) {
        // Client-side overworld never counts, since the fallback flag reflects only the server's
        // choice.
        return level.dimension().equals(LEVEL)
                || (fallback && level.dimension().equals(Level.OVERWORLD) && !level.isClientSide());
    }

    /** The yard position of a hull-local position inside {@code plot}. */
    public static BlockPos toYard(int plot, BlockPos local) {
        // Plot 3 with local (5, -2, 7) maps to (773, 126, 7), or (773, 126, 1000007) in fallback.
        return new BlockPos(plot * SPACING + local.getX(), PLOT_Y + local.getY(), zBase + local.getZ());
    }

    /** The plot a yard position belongs to, or -1 when it lies outside every plot's reach. */
    public static int plotOf(BlockPos yard) {
        // Adding half a pitch centres each plot on plot * SPACING: X 127 belongs to plot 0, X 128
        // to plot 1, X -129 gives -1 and is rejected.
        int plot = Math.floorDiv(yard.getX() + SPACING / 2, SPACING);
        return plot >= 0 && VesselShape.inReach(toLocal(plot, yard)) ? plot : -1;
    }

    /** The hull-local position of the same block inside {@code plot}. */
    public static BlockPos toLocal(int plot, BlockPos yard) {
        return new BlockPos(yard.getX() - plot * SPACING, yard.getY() - PLOT_Y, yard.getZ() - zBase);
    }

    /** Forces (or releases) the chunks under a plot's local box, padded by one block. */
    public static void force(ServerLevel yard, UUID owner, int plot, AABB localBox, boolean add) {
        // Y is irrelevant to chunk forcing, so 0 is passed; the one-block pad catches blocks whose
        // shape spills over the edge.
        BlockPos a = toYard(plot, BlockPos.containing(localBox.minX - 1, 0, localBox.minZ - 1));
        BlockPos b = toYard(plot, BlockPos.containing(localBox.maxX + 1, 0, localBox.maxZ + 1));
        // Shifting by 4 turns block X/Z into chunk X/Z, rounding negatives down.
        for (int cx = a.getX() >> 4; cx <= b.getX() >> 4; cx++) {
            for (int cz = a.getZ() >> 4; cz <= b.getZ() >> 4; cz++) {
                TICKETS.forceChunk(yard, owner, cx, cz, add, true);
            }
        }
    }

    /** The plot numbering: increasing plot numbers with a freelist of returned ones. */
    public static final class Plots extends SavedData {

        private static final Codec<Plots> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("next").forGetter(p -> p.next),
                Codec.INT.listOf().fieldOf("free").forGetter(p -> p.free)
        ).apply(i, Plots::new));

        public static final SavedDataType<Plots> TYPE =
                new SavedDataType<>(Identifier.fromNamespaceAndPath("melnevex_tech", "vessel_plots"),
                        (Supplier<Plots>) Plots::new, CODEC);

        private int next;
        private final List<Integer> free;

        public Plots() {
            // Plot 0 sits at the origin, so numbering starts at 1 and give ignores anything below
            // 1.
            this(1, List.of()); // Plot 0 is never handed out.
        }

        private Plots(int next, List<Integer> free) {
            this.next = next;
            // Copied into a mutable list because the codec and default may hand in an immutable
            // one.
            this.free = new ArrayList<>(free);
        }

        public static Plots of(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }

        public int take() {
            setDirty();
            // Reused plots come back last-in first-out; dirty is marked even when the freelist was
            // empty because next changes.
            return free.isEmpty() ? next++ : free.removeLast();
        }

        public void give(int plot) {
            // Duplicate returns are dropped so a plot can never be handed out twice.
            if (plot > 0 && !free.contains(plot)) {
                free.add(plot);
                setDirty();
            }
        }
    }
}
