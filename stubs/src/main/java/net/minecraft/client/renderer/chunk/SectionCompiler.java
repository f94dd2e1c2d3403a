// Stand-in for Minecraft's net.minecraft.client.renderer.chunk.SectionCompiler
package net.minecraft.client.renderer.chunk;

/** Turns a section's blocks into meshes; without a GPU the stand-in compiles nothing. */
public class SectionCompiler {
    /** What compiling a section gives: which faces see each other through it. */
    public static final class Results {
        public final VisibilitySet visibilitySet = new VisibilitySet();
    }
}
