// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;
import org.joml.Vector3fc;

/** One textured quad of a block model: four corners, their packed UVs, its face and material. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo) {

    /** How a quad is drawn: the sprite, the pass, item render types, tint, shading and light. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, @Nullable Object itemRenderType,
                               @Nullable Object itemGlintRenderType, @Nullable Object itemGlintSpecialRenderType,
                               int tintIndex, @Nullable Direction shadeDirectionOverride, int lightEmission,
                               boolean ambientOcclusion) {
        public static final int FLAG_TRANSLUCENT = 1;
        public static final int FLAG_CUTOUT = 2;
        public static final int FLAG_TINTED = 4;

        /** The material's traits as bits, as models report them. */
        public int flags() {
            int flags = 0;
            if (layer == ChunkSectionLayer.TRANSLUCENT) flags |= FLAG_TRANSLUCENT;
            if (layer == ChunkSectionLayer.CUTOUT) flags |= FLAG_CUTOUT;
            if (tintIndex >= 0) flags |= FLAG_TINTED;
            return flags;
        }
    }

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }
}
