package com.melnevex.portals.client.water;

import com.melnevex.portals.MelneVexPortals;
import com.melnevex.portals.client.PortalSectionLevels;
import com.melnevex.portals.client.TallView;
import com.melnevex.portals.mixin.client.water.WaterDispatcherAccess;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 Capture hook of the water pipeline: while a section compiles, the water top cells offered
 to it are recorded per thread, and at the end a {@link SurfaceMesh} is built from them and
 queued in {@link #PUBLISHED}.
 */
public final class SurfaceCapture {
    static volatile boolean enabled;

    // Set after the first build failure, so the cause is logged only once.
    static volatile boolean failed;

    /** Monotonic capture order; each begun capture takes the next value. */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final ThreadLocal<Build> CURRENT = new ThreadLocal<>();

    // One reusable build buffer per thread; begin clears it.
    private static final ThreadLocal<Build> SPARE = ThreadLocal.withInitial(Build::new);

    /** Meshes built off the render thread, waiting to be committed. */
    static final ConcurrentLinkedQueue<Published> PUBLISHED = new ConcurrentLinkedQueue<>();

    record Published(Object level, long node, long sequence,
                     SurfaceMesh mesh, long buildNanos) {}

    private static final class Build {
        final SurfaceMeshBuilder.Cells cells = new SurfaceMeshBuilder.Cells();
        @Nullable BlockAndTintGetter region;
        @Nullable Object level;
        long node;
        long sequence;
        long started;
        int originX;
        int originY;
        int originZ;
    }

    private SurfaceCapture() {}

    static long sequenceNow() { return SEQUENCE.get(); }

    /** Begins capturing one section compile, when enabled and {@code compiler} is the
     * compiler of the current section render dispatcher. Returns whether capture began. */
    public static boolean begin(Object compiler, SectionPos pos, RenderSectionRegion region) {
        // Any leftover capture on this thread is dropped first, so a new begin never inherits a
        // previous section's state.
        CURRENT.remove();
        if (!enabled) {
            return false;
        }
        SectionRenderDispatcher dispatcher = Minecraft.getInstance().levelRenderer.sectionRenderDispatcher();
        // Only compiles from the current dispatcher's compiler are captured; other compilers get
        // no surface.
        if (dispatcher == null || ((WaterDispatcherAccess) dispatcher).melnevex$compiler() != compiler) {
            return false;
        }

        Build build = SPARE.get();
        build.cells.clear();
        build.region = region;
        build.level = PortalSectionLevels.levelOf(region);
        build.node = pos.asLong();
        // Sequences grow per begun capture, so a later compile of the same section always outranks
        // an earlier one in the cache.
        build.sequence = SEQUENCE.incrementAndGet();
        build.originX = pos.minBlockX();
        build.originY = pos.minBlockY();
        build.originZ = pos.minBlockZ();
        build.started = System.nanoTime();

        CURRENT.set(build);
        return true;
    }

    /** Ends the capture of this thread; a completed one builds its mesh and publishes it. */
    public static void end(boolean completed) {
        Build build = CURRENT.get();
        CURRENT.remove();
        if (build == null) {
            return;
        }

        BlockAndTintGetter region = build.region;
        Object level = build.level;
        // The region and level are released even when the build is skipped, so the reused
        // per-thread buffer holds no reference to them.
        build.region = null;
        build.level = null;
        if (!completed || region == null || level == null) {
            return;
        }

        final SurfaceMesh mesh;
        try {
            mesh = SurfaceMeshBuilder.build(build.originX, build.originY, build.originZ, build.cells,
                    new RegionWorld(region, build.originX, build.originY, build.originZ));
        } catch (RuntimeException e) {
            if (!failed) {
                MelneVexPortals.LOGGER.error("Hard Hoof water surface could not be built; "
                        + "vanilla water tops are drawn instead", e);
            }
            failed = true;
            return;
        }
        PUBLISHED.add(new Published(level, build.node, build.sequence, mesh,
                System.nanoTime() - build.started));
    }

    /**
     Offers one fluid cell of the section being captured. It is recorded when it is a
     surface cell with respect to the block above; returns whether it was recorded.
     */
    public static boolean offer(BlockAndTintGetter level, BlockPos pos, BlockState state,
                                float nw, float sw, float se, float ne, int light) {
        Build build = CURRENT.get();
        // Cells offered for a different region than the one captured on this thread are ignored.
        if (build == null || build.region != level) {
            return false;
        }
        if (!SurfaceMeshBuilder.surfaceCell(state, level.getBlockState(pos.above()))) {
            return false;
        }
        // Coordinates are masked to 0..15 within the section.
        build.cells.add(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15,
                nw, sw, se, ne, light);
        return true;
    }

    /** A section's view including one section outward on every side; beyond that, blocks
     * read as air and light as 0. */
    private static final class RegionWorld implements SurfaceMeshBuilder.World {
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();

        private final BlockAndTintGetter region;
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private final int minX;
        private final int minY;
        private final int minZ;
        private final boolean tall;

        RegionWorld(BlockAndTintGetter region, int originX, int originY, int originZ) {
            this.region = region;
            this.minX = originX - 16;
            this.minY = originY - 16;
            this.minZ = originZ - 16;
            // The tall flag is fixed from the region's height when this view is built.
            this.tall = TallView.isTall(region.getHeight());
        }

        private boolean inside(int x, int y, int z) {
            return x >= minX && y >= minY && z >= minZ
                    && x < minX + 48 && y < minY + 48 && z < minZ + 48;
        }

        @Override
        public BlockState state(int x, int y, int z) {
            return inside(x, y, z) ? region.getBlockState(cursor.set(x, y, z)) : AIR;
        }

        @Override
        public int light(int x, int y, int z) {
            // The brighter of the block itself and the block above it.
            if (!inside(x, y, z) || !inside(x, y + 1, z)) {
                return 0;
            }
            BlockPos at = new BlockPos(x, y, z);
            return LightCoordsUtil.max(
                    LightCoordsUtil.getLightCoords(region, at),
                    LightCoordsUtil.getLightCoords(region, at.above()));
        }

        @Override
        public int sky(int x, int y, int z) {
            return inside(x, y, z) ? region.getBrightness(
                    LightLayer.SKY, cursor.set(x, y, z)) : 0;
        }

        @Override
        public boolean tall() {
            return tall;
        }
    }
}
