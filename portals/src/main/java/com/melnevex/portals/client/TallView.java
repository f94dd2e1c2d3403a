/*
 * Client-side helpers for worlds taller than TALL_HEIGHT that set how far the view reaches
 * vertically, register an optional fog pack, and cut render work. Empty culling compacts the
 * visible and nearby draw lists in place and marks each removed section through DropMark.
 * sectionBecameDirty and meshChanged clear that mark and ask for a frustum update or a list refill
 * so the section comes back. The sealed-water skip reads the centre section copy of a compile
 * region and its six face neighbours, and returns empty results instead of a compile when the
 * centre is all water and fully hidden. Switches come from system properties when the class loads,
 * and the volatile ones may be reassigned while other threads read them.
 */
package com.melnevex.portals.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.portals.mixin.tall.TallOcclusionGraphAccess;
import com.melnevex.portals.mixin.tall.TallSectionCopyAccess;
import com.melnevex.portals.mixin.tall.TallSectionRegionAccess;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.client.SectionUpdateTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionCopy;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;

import org.jspecify.annotations.Nullable;

/**
 * Far-view helpers for tall worlds.
 *
 * <ul>
 *   <li>{@link #dropEmptySections empty cull} drops fully-meshed empty sections from the draw lists
 *       (brought back by {@link #sectionBecameDirty} and {@link #meshChanged}).
 *   <li>{@link #enclosedWater sealed-water skip} skips compiling water sealed on all six sides.
 * </ul>
 */
public final class TallView {

  /**
   * Heights strictly above this count as tall, so a world exactly 1024 blocks high is not tall.
   */
  public static final int TALL_HEIGHT = 1024;
  /** Upper bound on the vertical reach, in sections. */
  public static final int MAX_VERTICAL_SECTIONS = 48;
  /** Number of water blocks that must lie below a position for {@link #deepWaterBelow}. */
  public static final int DEEP_WATER = 16;
  public static final float DEEP_TINT = 0.45F;

  /**
   * Every switch defaults to on and is turned off with a property such as
   * melnevex.tall.verticalView=false. FOG is final, so it stays fixed after class load.
   */
  public static volatile boolean verticalView = flag("melnevex.tall.verticalView");
  public static final boolean FOG = flag("melnevex.tall.fog");
  public static volatile boolean skipEmpty = flag("melnevex.tall.skipEmpty");
  public static volatile boolean waterSkip = flag("melnevex.tall.waterSkip");
  public static volatile boolean deepWater = flag("melnevex.tall.deepWater");
  /** Counters are only collected while screen capture is enabled. */
  public static final boolean COUNTING = ScreenCapture.ENABLED;
  /**
   * LongAdder allows concurrent updates. COMPILES and COMPILE_NANOS are filled only through
   * countCompile.
   */
  public static final LongAdder COMPILES = new LongAdder();
  public static final LongAdder COMPILE_NANOS = new LongAdder();
  public static final LongAdder WATER_SKIPPED = new LongAdder();

  /**
   * Cached default states, used as keys for the custom-renderer lookup and for fluid-face hiding.
   */
  private static final FluidState WATER = Fluids.WATER.defaultFluidState();
  private static final FluidState FLOWING_WATER = Fluids.FLOWING_WATER.defaultFluidState();
  /** Index of the centre section within a region's section copies. */
  private static final int CENTRE = RenderSectionRegion.index(0, 0, 0, 1, 1, 1);

  private TallView() {}

  /** True unless the property is set to "false" or "off"; defaults to true. */
  public static boolean flag(String name) {
    // Trimming and lowercasing make " OFF " and "False" disable the flag. Any other value, such as
    // "yes", leaves it on.
    String value = System.getProperty(name, "true").trim().toLowerCase(Locale.ROOT);
    return !"false".equals(value) && !value.equals("off");
  }

  public static boolean isTall(int heightInBlocks) {
    return heightInBlocks > TALL_HEIGHT;
  }

  /**
   * Sections to keep above and below the player: twice the render distance, capped at
   * {@link #MAX_VERTICAL_SECTIONS}, but never less than the render distance itself.
   */
  public static int verticalSections(int renderDistance) {
    // Worked values: distance 12 gives min(24, 48) = 24. Distance 32 is capped at 48. Distance 64
    // gives min(128, 48) = 48, but max(64, 48) = 64, so the result never drops below the render
    // distance.
    return Math.max(renderDistance, Math.min(2 * renderDistance, MAX_VERTICAL_SECTIONS));
  }

  /**
   * Vertical reach in sections: the extended reach while {@link #verticalView} is on, otherwise the
   * render distance.
   */
  public static int verticalReach(int renderDistance) {
    return verticalView ? verticalSections(renderDistance) : renderDistance;
  }

  /** Registers the bundled fog resource pack when {@link #FOG} is on. */
  static void addPacks(AddPackFindersEvent event) {
    // Because FOG is final, the pack is either offered or absent for the whole session.
    if (!FOG) return;
    event.addPackFinders(Identifier.fromNamespaceAndPath("melnevex_portals", "resourcepacks/tall_fog"),
      PackType.CLIENT_RESOURCES,
      Component.translatableWithFallback("pack.melnevex_portals.tall_fog", "Hard Hoof tall-world fog"),
      PackSource.BUILT_IN,
      true,
      Pack.Position.TOP
    );
  }

  /**
   * Removes sections with an empty mesh and a clean tracker state from both draw lists, marking
   * them so they can be brought back once they change. Sections still waiting for a compile are kept.
   */
  public static void dropEmptySections(
    ObjectArrayList<SectionRenderDispatcher.RenderSection> visible,
    ObjectArrayList<SectionRenderDispatcher.RenderSection> nearby,
    @Nullable SectionUpdateTracker tracker) {
    // Without a tracker no section can be shown to be clean, so both lists stay untouched.
    if (!skipEmpty || tracker == null) return;
    compact(visible, tracker);
    compact(nearby, tracker);
  }

  private static void compact(
    ObjectArrayList<SectionRenderDispatcher.RenderSection> list,
    SectionUpdateTracker tracker) {
    // kept is the write index and never passes i, so kept sections shift forward in order without
    // a second list. For example, [A empty, B, C empty] becomes [B] with size 1.
    int kept = 0;
    for (int i = 0, n = list.size(); i < n; i++) {
      SectionRenderDispatcher.RenderSection section = list.get(i);
      DropMark mark = mark(section);
      if (idle(section.getSectionMesh(), section.getSectionNode(), tracker)) {
        mark.melnevex$setDroppedEmpty(true);
        // The mesh is read again, and the section is dropped only if it is still EMPTY.
        if (section.getSectionMesh() == CompiledSectionMesh.EMPTY) continue;
        // The mesh was replaced after idle() read it, so the section stays.
        mark.melnevex$setDroppedEmpty(false);
      } else if (mark.melnevex$droppedEmpty()) {
        // A marked section that is no longer idle is back in the list, so its mark must not claim
        // it was dropped.
        mark.melnevex$setDroppedEmpty(false);
      }
      list.set(kept++, section);
    }
    // fastutil's size(int) truncates the list to the sections kept.
    list.size(kept);
  }

  private static DropMark mark(SectionRenderDispatcher.RenderSection section) {
    return (DropMark) section;
  }

  /**
   * Whether the section has an empty mesh and the tracker holds a clean state for this exact
   * section.
   */
  static boolean idle(SectionMesh mesh, long sectionNode, SectionUpdateTracker tracker) {
    if (mesh != CompiledSectionMesh.EMPTY) return false;
    SectionUpdateTracker.SectionDirtyState state = tracker.getDirtyState(sectionNode);
    // A missing state, or a state stored under a different node, does not prove this section
    // clean, so the section is kept.
    return state != null && state.getSectionNode() == sectionNode && !state.isDirty();
  }

  /**
   * Clears the drop mark of a section that was dropped as empty and has just been marked dirty,
   * and forces a frustum update so it is selected again.
   */
  public static void sectionBecameDirty(LevelRenderer renderer, int sectionX, int sectionY, int sectionZ) {
    ViewArea area = renderer.viewArea();
    if (area == null) return;
    // sectionToBlockCoord scales section coordinates to the block at the section's minimum corner.
    // For example, section y = -3 becomes block y = -48.
    SectionRenderDispatcher.RenderSection section = area.getRenderSectionAt(new BlockPos(
      SectionPos.sectionToBlockCoord(sectionX),
      SectionPos.sectionToBlockCoord(sectionY),
      SectionPos.sectionToBlockCoord(sectionZ)
    ));
    // The section found at that position must be the same section that became dirty. Otherwise it
    // is left alone.
    if (section == null || section.getSectionNode() != SectionPos.asLong(sectionX, sectionY, sectionZ)) return;
    if (!mark(section).melnevex$droppedEmpty()) return;
    mark(section).melnevex$setDroppedEmpty(false);
    // The next traversal has to reach the selector at all to see it again.
    ((TallOcclusionGraphAccess) renderer.sectionOcclusionGraph()).melnevex$needsFrustumUpdate().set(true);
  }

  /**
   * Clears the drop mark once a dropped section receives a non-empty mesh, and requests a refill of
   * the draw lists.
   */
  public static void meshChanged(SectionRenderDispatcher.RenderSection section, AtomicBoolean refillList) {
    meshChanged(section.getSectionMesh(), mark(section), refillList);
  }

  static void meshChanged(SectionMesh mesh, DropMark mark, AtomicBoolean refillList) {
    // Unmarked sections need nothing. A section that is still EMPTY would only be dropped again.
    if (!mark.melnevex$droppedEmpty() || mesh == CompiledSectionMesh.EMPTY) return;
    mark.melnevex$setDroppedEmpty(false);
    // The flag is only set here, and whoever reads it is responsible for clearing it.
    refillList.set(true);
  }

  /**
   * Returns empty results, visible through every face, for a section that is entirely water and
   * sealed on all six sides; otherwise {@code null}, so the section compiles normally.
   */
  public static SectionCompiler.@Nullable Results enclosedWater(
    RenderSectionRegion region,
    FluidStateModelSet fluids,
    List<AddSectionGeometryEvent.AdditionalSectionRenderer> additional) {
    // Cheap exits come first: the feature is off, extra geometry renderers are registered, or the
    // world is not tall.
    if (!waterSkip || !additional.isEmpty() || !isTall(region.getHeight())) return null;
    // Custom fluid renderers may draw geometry this check cannot predict.
    if (fluids.get(WATER).customRenderer() != null || fluids.get(FLOWING_WATER).customRenderer() != null) return null;
    SectionCopy[] sections = ((TallSectionRegionAccess) region).melnevex$sections();
    PalettedContainer<BlockState> centre = states(sections[CENTRE]);
    // Region offsets run 0 to 2 on each axis with the centre at 1. UP, with step (0, 1, 0), maps
    // to offset (1, 2, 1).
    if (!enclosedWater(centre, side -> states(sections[RenderSectionRegion.index(
      0, 0, 0,
      1 + side.getStepX(), 1 + side.getStepY(), 1 + side.getStepZ()
    )]))) return null;
    SectionCompiler.Results results = new SectionCompiler.Results();
    // Marking every face as seeing every other lets occlusion traversal pass through the skipped
    // section even though nothing is drawn there.
    results.visibilitySet.setAll(true);
    if (COUNTING) WATER_SKIPPED.increment();
    return results;
  }

  private static @Nullable PalettedContainer<BlockState> states(SectionCopy copy) {
    return ((TallSectionCopyAccess) copy).melnevex$states();
  }

  /**
   * True when the centre holds only water and every neighbour hides the water face towards it. A
   * missing centre is never skipped.
   */
  static boolean enclosedWater(
    @Nullable PalettedContainer<BlockState> centre,
    Function<Direction, @Nullable PalettedContainer<BlockState>> neighbours) {
    // maybeHas checks the palette, which may list states no cell uses. It can therefore only err
    // towards a normal compile, never towards a wrong skip.
    if (centre == null || centre.maybeHas(state -> !state.is(Blocks.WATER))) return false;
    for (Direction side : Direction.values()) {
      if (!hidesWater(neighbours.apply(side), side)) return false;
    }
    return true;
  }

  /** A missing neighbour never hides the water. */
  static boolean hidesWater(@Nullable PalettedContainer<BlockState> neighbour, Direction side) {
    // A null neighbour cannot hide the water, so the section is compiled.
    if (neighbour == null) return false;
    Direction face = side.getOpposite();
    // Fast path: if no state in the palette can fail, the face is hidden without scanning. Otherwise
    // the layer touching the centre section is checked cell by cell.
    if (!neighbour.maybeHas(candidate -> !hidesWater(candidate, side, face))) return true;
    // Only the neighbour layer touching the centre is checked. For DOWN, the neighbour lies below,
    // so its top layer y = 15 is the one read.
    for (int a = 0; a < SectionPos.SECTION_SIZE; a++) {
      for (int b = 0; b < SectionPos.SECTION_SIZE; b++) {
        // Each case reads the neighbour's border layer facing the centre. a and b cover the two
        // axes that run along that face.
        BlockState blockState = switch (side) {
          case DOWN -> neighbour.get(a, SectionPos.SECTION_SIZE - 1, b);
          case UP -> neighbour.get(a, 0, b);
          case NORTH -> neighbour.get(a, b, SectionPos.SECTION_SIZE - 1);
          case SOUTH -> neighbour.get(a, b, 0);
          case WEST -> neighbour.get(SectionPos.SECTION_SIZE - 1, a, b);
          case EAST -> neighbour.get(0, a, b);
        };
        if (!hidesWater(blockState, side, face)) return false;
      }
    }
    return true;
  }

  /**
   * Above the water only more water hides the face; on the other sides the block's own fluid-face
   * hiding decides.
   */
  private static boolean hidesWater(BlockState state, Direction side, Direction face) {
    // The upward face is hidden only by more water, whether still or flowing. Each other side asks
    // the neighbouring block whether it hides a water face turned towards it.
    return side == Direction.UP ? isWater(state.getFluidState()) : state.shouldHideAdjacentFluidFace(face, WATER);
  }

  public static boolean isWater(FluidState fluid) {
    // isSame compares the fluid type with Fluids.WATER, so flowing water also counts as water.
    return fluid.getType().isSame(Fluids.WATER);
  }

  /** Whether the {@link #DEEP_WATER} blocks directly below {@code pos} all hold water. */
  public static boolean deepWaterBelow(BlockGetter level, BlockPos pos) {
    // The cursor moves down before each test, so pos itself is never checked. Only pos-1 through
    // pos-16 are.
    BlockPos.MutableBlockPos cursor = pos.mutable();
    for (int below = 0; below < DEEP_WATER; below++) {
      if (isWater(level.getFluidState(cursor.move(Direction.DOWN)))) continue;
      return false;
    }
    return true;
  }

  /**
   * This method does not check COUNTING itself.
   */
  public static void countCompile(long nanos) {
    COMPILES.increment();
    COMPILE_NANOS.add(nanos);
  }

  /** Marks a render section that was dropped from the draw lists as empty. */
  public interface DropMark {

    /**
     * mark() casts every RenderSection to this interface, so the cast fails unless the section
     * class implements it.
     */
    boolean melnevex$droppedEmpty();

    void melnevex$setDroppedEmpty(boolean droppedEmpty);
  }
}
