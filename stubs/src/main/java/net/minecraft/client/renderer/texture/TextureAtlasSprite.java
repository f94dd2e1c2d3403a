// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite
package net.minecraft.client.renderer.texture;

/** A sprite placed in an atlas: its contents and the atlas area [u0, u1] x [v0, v1] it covers. */
public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    /** The atlas u at the fraction {@code offset} (0..1) across the sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    /** The atlas v at the fraction {@code offset} (0..1) down the sprite. */
    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** One texel of an animation frame as ABGR; the stand-in loads no texels, so every one is clear. */
    public int getPixelRGBA(int frame, int x, int y) {
        return 0;
    }
}
