// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture
package net.minecraft.client.renderer.texture;

/** The hurt-flash overlay coordinates; none by default. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
