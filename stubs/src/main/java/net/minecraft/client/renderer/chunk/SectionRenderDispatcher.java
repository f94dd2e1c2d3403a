// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionRenderDispatcher
package net.minecraft.client.renderer.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** Compiles render sections' meshes off the render thread and uploads them. */
public class SectionRenderDispatcher {

    /** One 16-block section of the view, with its current mesh. */
    public class RenderSection {
        private long sectionNode;
        private SectionMesh mesh = CompiledSectionMesh.EMPTY;

        /**
         * The index argument is ignored here, while Minecraft's section keeps it as its slot.
         */
        public RenderSection(int index, long sectionNode) {
            this.sectionNode = sectionNode;
        }

        public long getSectionNode() {
            return sectionNode;
        }


        public BlockPos getRenderOrigin() {
            return SectionPos.of(sectionNode).origin();
        }

        public SectionMesh getSectionMesh() {
            return mesh;
        }


    }

    /** Builds the sections' meshes. */
    private final SectionCompiler sectionCompiler = new SectionCompiler();

    private final java.util.concurrent.atomic.AtomicInteger compileQueue = new java.util.concurrent.atomic.AtomicInteger();

    /** How many sections wait to be compiled; none without a GPU to compile for. */
    public int getCompileQueueSize() {
        return compileQueue.get();
    }
}
