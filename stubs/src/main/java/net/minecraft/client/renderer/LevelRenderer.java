// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer
package net.minecraft.client.renderer;

/** Draws a level. */
public class LevelRenderer {

    private final net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher =
            new net.minecraft.client.renderer.chunk.SectionRenderDispatcher();
    /**
     * This is never assigned in this stub, so it stays null and isSectionCompiledAndVisible always
     * answers false. The game builds it when a level is shown.
     */
    private @org.jspecify.annotations.Nullable ViewArea viewArea;

    /** The render sections around the camera, or null before a level is shown. */
    public @org.jspecify.annotations.Nullable ViewArea viewArea() {
        return viewArea;
    }

    public net.minecraft.client.renderer.chunk.SectionRenderDispatcher sectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    private final SectionOcclusionGraph sectionOcclusionGraph = new SectionOcclusionGraph();
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections =
            new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();
    private final it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> nearbyVisibleSections =
            new it.unimi.dsi.fastutil.objects.ObjectArrayList<>();

    public SectionOcclusionGraph sectionOcclusionGraph() {
        return sectionOcclusionGraph;
    }

    /** The sections drawn this frame. */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections() {
        return visibleSections;
    }

    /** The visible sections near the camera, compiled first. */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> nearbyVisibleSections() {
        return nearbyVisibleSections;
    }

    /** Empties the drawn lists, so the next frame fills them afresh. */
    public void clearVisibleSections() {
        visibleSections.clear();
        nearbyVisibleSections.clear();
    }

    /** Whether the section holding the block is compiled, in view, and has faded in for {@code fadeMillis}. */
    public boolean isSectionCompiledAndVisible(net.minecraft.core.BlockPos pos, long fadeMillis) {
        // This stub never reads fadeMillis, so fade-in plays no part in the answer, unlike the
        // game, which checks how far the section has faded in.
        if (viewArea == null) return false;
        net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection section = viewArea.getRenderSectionAt(pos);
        return section != null && visibleSections.contains(section)
                && section.getSectionMesh() != net.minecraft.client.renderer.chunk.CompiledSectionMesh.EMPTY;
    }

    private final SkyRenderer skyRenderer = new SkyRenderer();

    public SkyRenderer skyRenderer() {
        return skyRenderer;
    }
}
