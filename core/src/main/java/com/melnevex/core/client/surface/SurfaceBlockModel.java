/*
 * Builds block models whose six faces are assembled, per block position, from rectangles cut out
 * of one texture atlas, with a second end sprite for columns. The codec-decoded Unbaked record
 * bakes a rotated fallback part and an atlas carrier into this model. The constructor checks that
 * the fallback is a plain full cube and that the atlas has the exact size its kind expects; if
 * either check fails, collectParts just returns the fallback. For each face, collectParts asks
 * SurfaceCoordinates for a frame and a tile or strip layout, then turns every rectangle into a
 * cached one-quad part through piece and bakePiece. Caches belong to each model and are cleared
 * together through the weak LIVE set.
 */
package com.melnevex.core.client.surface;

import static com.melnevex.core.client.surface.SurfaceCoordinates.TEXELS;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.event.RegisterBlockStateModels;
import net.neoforged.neoforge.client.model.DynamicBlockStateModel;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Composites each block face from pieces of one coordinate atlas.
 */
public final class SurfaceBlockModel implements DynamicBlockStateModel {
    /** Live models, held weakly, so that their derived caches can be dropped together. */
    private static final Set<SurfaceBlockModel> LIVE =
            Collections.newSetFromMap(new WeakHashMap<>());

    private enum Kind { BOARDS, STONE, FOLIAGE, COLUMN }
    /**
     * Stone and foliage atlases are a grid of 32-texel tiles, 16 per row; 512x384 gives 12 rows or
     * 192 tiles, which covers the highest index 2*64+3*16+15=191.
     */
    static final int STONE_TILE = 32;
    static final int STONE_COLUMNS = 16;
    /** Live atlas dimensions; piece math is authored against exactly these. */
    static final int STONE_WIDTH = STONE_TILE * STONE_COLUMNS, STONE_HEIGHT = 384;
    /**
     * Column side atlas of 8-texel slots: sideSlotX reaches at most slot 40, ending at x=328, and
     * the ends sprite holds a 4x4 grid of 32-texel tiles.
     */
    static final int SIDE_WIDTH = 336, SIDE_HEIGHT = 128;
    static final int END_SIZE = 128;
    /**
     * PLAIN keeps the identity corner order, TRANSPOSED swaps face u and v; values from END upward
     * are end turns.
     */
    static final int PLAIN = 0;
    static final int TRANSPOSED = 1;
    /** End pieces carry four turns, so roles occupy orientations four through seven. */
    static final int END = 4;
    private static final Direction[] FACES =
            {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    private final BlockStateModelPart fallback;
    private final TextureAtlasSprite atlas;
    private final TextureAtlasSprite ends;
    private final Kind kind;
    private final boolean across;
    private final int seed;
    /**
     * Computed once at bake time; when false, collectParts adds only the fallback.
     */
    private final boolean supported;
    /** Cache key of one baked piece. */
    private record PieceKey(int face, int u, int v, int width, int height, int x, int y, int orient) {}

    /**
     * Pieces hold only block-local geometry, so one entry serves every position and block that
     * yields the same key.
     */
    private final SurfacePartCache<PieceKey, BlockStateModelPart> cache = new SurfacePartCache<>(4096);

    private SurfaceBlockModel(
            BlockStateModelPart fallback,
            BlockStateModelPart carrier,
            String kind,
            int seed,
            boolean across
    ) {
        this.fallback = fallback;
        // The codec admits only the four lowercase names, so valueOf succeeds; Locale.ROOT keeps
        // the uppercasing independent of the default locale.
        this.kind = Kind.valueOf(kind.toUpperCase(Locale.ROOT));
        atlas = carrier.particleMaterial().sprite();
        List<BakedQuad> up = carrier.getQuads(Direction.UP);
        // Columns take the end sprite from the carrier's first up quad; with no up quad ends
        // equals atlas, which makes supported false.
        ends = this.kind == Kind.COLUMN && !up.isEmpty()
                ? up.getFirst().materialInfo().sprite() : atlas;
        this.across = across;
        this.seed = seed;
        // Each of the six faces must carry exactly one quad covering the whole face; bakePiece
        // relies on this when it reads getFirst for a face.
        boolean cube = true;
        for (Direction face : FACES) {
            List<BakedQuad> quads = fallback.getQuads(face);
            cube &= quads.size() == 1 && isFullFace(quads.getFirst(), face);
        }
        int width = switch (this.kind) {
            case BOARDS -> 128;
            case STONE, FOLIAGE -> STONE_WIDTH;
            case COLUMN -> SIDE_WIDTH;
        };
        int height = switch (this.kind) {
            case BOARDS -> 2048;
            case STONE, FOLIAGE -> STONE_HEIGHT;
            case COLUMN -> SIDE_HEIGHT;
        };
        // Unculled quads (null direction) would not be reproduced by the pieces, so their presence
        // also disables the model.
        supported = cube && fallback.getQuads(null).isEmpty()
                && atlas.contents().width() == width && atlas.contents().height() == height
                && (this.kind != Kind.COLUMN
                || ends != atlas && ends.contents().width() == END_SIZE
                && ends.contents().height() == END_SIZE);
        // WeakHashMap is not synchronized, and clearCaches iterates the same set under this lock.
        synchronized (LIVE) {
            LIVE.add(this);
        }
    }

    public static void register(RegisterBlockStateModels event) {
        event.registerModel(
                Identifier.fromNamespaceAndPath("melnevex_core", "surface"), Unbaked.CODEC);
    }

    public static void clearCaches() {
        synchronized (LIVE) {
            for (SurfaceBlockModel model : LIVE) {
                model.cache.clear();
            }
        }
    }

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
            RandomSource random, List<BlockStateModelPart> parts) {
        // Requests with the EMPTY getter or for an air state get the fallback part unchanged.
        if (!supported || level == BlockAndTintGetter.EMPTY || state.isAir()) {
            parts.add(fallback);
            return;
        }
        Direction.Axis axis = kind == Kind.COLUMN
                ? state.getOptionalValue(BlockStateProperties.AXIS).orElse(null) : null;
        // The axis decides which faces are ends and how side strips run, so a column state without
        // AXIS falls back.
        if (kind == Kind.COLUMN && axis == null) {
            parts.add(fallback);
            return;
        }
        // Stone samples its environment at the block: ground height and rock temperature.
        SurfaceEnvironmentClient.Sample sample = kind == Kind.STONE
                ? SurfaceEnvironmentClient.sample(pos) : null;
        // Missing or invalid samples use ground 64 and 20 °C; at 20 °C the heat term in smoothness
        // is zero because it only rises above 60 °C.
        double ground = sample != null && sample.valid() ? sample.groundY() : 64.0;
        double temperature = sample != null && sample.valid() ? sample.rockTemperatureC() : 20.0;
        // Face index 0..5 follows FACES, which matches Direction ordinal order and the numbering
        // in point and SurfaceCoordinates.frame.
        for (int face = 0; face < 6; face++) {
            SurfaceCoordinates.Frame frame = SurfaceCoordinates.frame(face, pos.getX(), pos.getY(), pos.getZ());
            switch (kind) {
                case BOARDS -> {
                    for (SurfaceCoordinates.Segment segment : SurfaceCoordinates.boards(seed, frame)) {
                        // Each board segment becomes an 8-texel-tall piece; a board of length 48,
                        // tone 1, grain 2 is atlasRow 2*9+5=23, so y=23*16+4=372, and x starts 16
                        // texels in plus the crop.
                        parts.add(piece(face, segment.localU(), segment.localV(),
                                segment.width(), TEXELS / 4,
                                TEXELS / 2 + segment.cropU(),
                                segment.atlasRow() * (TEXELS / 2) + TEXELS / 8, PLAIN));
                    }
                }
                case STONE, FOLIAGE -> {
                    int tile = kind == Kind.STONE
                            ? SurfaceCoordinates.stoneIndex(seed, frame, pos.getY(), ground, temperature)
                            : SurfaceCoordinates.foliageIndex(seed, frame);
                    // Tile index to grid cell: tile 83 gives x=83%16*32=96, y=83/16*32=160.
                    parts.add(piece(face, 0, 0, TEXELS, TEXELS,
                            tile % STONE_COLUMNS * STONE_TILE, tile / STONE_COLUMNS * STONE_TILE, PLAIN));
                }
                case COLUMN -> {
                    if (SurfaceCoordinates.isEnd(face, axis.ordinal())) {
                        // The low two bits are the turn, the rest the tile: end 38 gives tile 9 at
                        // x=32, y=64 with orient END+2=6.
                        int end = SurfaceCoordinates.columnEnd(seed, frame);
                        int tile = end >> 2;
                        parts.add(piece(face, 0, 0, TEXELS, TEXELS,
                                tile % 4 * STONE_TILE, tile / 4 * STONE_TILE, END + (end & 3)));
                    } else {
                        for (SurfaceCoordinates.Strip strip : SurfaceCoordinates.columnSides(
                                seed, frame, axis.ordinal(), across)) {
                            // The slot picks a plank image by length, tone and grain; crop shifts
                            // down to the part of the board that reaches this cell.
                            parts.add(piece(face, strip.faceU(), strip.faceV(), strip.width(),
                                    strip.height(),
                                    sideSlotX(strip.length(), strip.tone(), strip.grain()),
                                    sideSlotY(strip.length(), strip.tone(), strip.grain()) + strip.crop(),
                                    strip.alongU() ? TRANSPOSED : PLAIN));
                        }
                    }
                }
            }
        }
    }

    private BlockStateModelPart piece(int face, int u, int v, int width, int height, int x, int y, int orient) {
        // Keys with equal fields reuse one baked part; the first request bakes it through
        // bakePiece.
        return cache.get(new PieceKey(face, u, v, width, height, x, y, orient), this::bakePiece);
    }

    @Override
    public Material.Baked particleMaterial() {
        return fallback.particleMaterial();
    }

    @Override
    public int materialFlags() {
        return fallback.materialFlags();
    }

    /** Atlas x of the side slot for a plank of the given length, tone and grain. */
    static int sideSlotX(int length, int tone, int grain) {
        // c is one of nine tone and grain pairs, n the length step; lengths other than 64 take
        // slot 4*c+min(n,8-n), so tone 1, grain 2, length 48 gives c=5, n=2, x=22*8=176, while
        // length 64 (n=4) uses slots 36..40, two pairs per slot.
        int c = tone * 3 + grain;
        int n = (length - TEXELS) / 8; // 0..8
        return (n == 4 ? 9 * 4 + c / 2 : 4 * c + Math.min(n, 8 - n)) * (TEXELS / 4);
    }

    static int sideSlotY(int length, int tone, int grain) {
        int n = (length - TEXELS) / 8;
        // Lengths n and 8-n share one slot: the shorter sits at y=0 and the longer ends at y=128,
        // so 48 and 80 fill the 128-texel height exactly; length-64 planks stack at y 0 or 64 by
        // the parity of c.
        return n == 4 ? (tone * 3 + grain) % 2 * (TEXELS * 2)
                : (n < 4 ? 0 : TEXELS * 4 - length);
    }

    /** Map face-local pixels onto the atlas tile through named orientations. */
    static int[] corners(int orient) {
        // With uv in NW, SW, SE, NE order, {0,3,2,1} gives the SW vertex the NE texture corner, so
        // face v follows atlas u.
        if (orient == TRANSPOSED) {
            // Transpose: face u runs along atlas v and face v along atlas u.
            return new int[] {0, 3, 2, 1};
        }
        // Turn t rotates the corner list by t quarter turns; orientations below END other than
        // TRANSPOSED use turn 0.
        int turn = orient >= END ? orient - END : 0;
        return new int[] {turn, turn + 1 & 3, turn + 2 & 3, turn + 3 & 3};
    }

    private BlockStateModelPart bakePiece(PieceKey key) {
        Direction direction = FACES[key.face];
        // The fallback quad on this face supplies layer, tint, shading and lighting, and only the
        // sprite is replaced.
        BakedQuad.MaterialInfo source = fallback.getQuads(direction).getFirst().materialInfo();
        TextureAtlasSprite sprite = key.orient >= END ? ends : atlas;
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(
                sprite,
                source.layer(),
                source.itemRenderType(),
                source.itemGlintRenderType(),
                source.itemGlintSpecialRenderType(),
                source.tintIndex(),
                source.shadeDirectionOverride(),
                source.lightEmission(),
                source.ambientOcclusion()
        );
        boolean transposed = key.orient == TRANSPOSED;
        // When transposed the atlas rectangle takes the key's height as its width and the key's
        // width as its height.
        float w = transposed ? key.height : key.width, h = transposed ? key.width : key.height;
        // getU and getV take a fraction of the sprite and return coordinates inside the sprite's
        // region of the shared texture.
        float u0 = sprite.getU((float) key.x / sprite.contents().width());
        float u1 = sprite.getU((key.x + w) / sprite.contents().width());
        float v0 = sprite.getV((float) key.y / sprite.contents().height());
        float v1 = sprite.getV((key.y + h) / sprite.contents().height());
        // Corners in face-local order: NW, SW, SE, NE.
        long[] uv = {
                UVPair.pack(u0, v0), UVPair.pack(u0, v1), UVPair.pack(u1, v1), UVPair.pack(u1, v0)
        };
        int[] c = corners(key.orient);
        // Key positions are in texels of a 32-texel face, so dividing by 32 gives block units
        // 0..1.
        float a = key.u / 32f, b = key.v / 32f, right = (key.u + key.width) / 32f, bottom = (key.v + key.height) / 32f;
        BakedQuad quad = new BakedQuad(
                point(key.face, a, b), point(key.face, a, bottom),
                point(key.face, right, bottom), point(key.face, right, b),
                uv[c[0]], uv[c[1]], uv[c[2]], uv[c[3]], direction, material
        );
        // Each piece carries a single quad tied to its face direction, so face culling applies to
        // it like to the fallback.
        return new Piece(direction, List.of(quad), fallback.particleMaterial(),
                fallback.ambientOcclusion(), material.flags());
    }

    /**
     * Block-normalized point at face-local {@code (u, v)} on the given face.
     */
    static Vector3fc point(int face, float u, float v) {
        // Maps face-local (u, v) in 0..1 onto the block's unit cube, with (0, 0) as the face's
        // top-left when seen from outside; face 2 at (0, 0) is (1, 1, 0).
        return switch (face) {
            case 0 -> new Vector3f(u, 0f, 1f - v);
            case 1 -> new Vector3f(u, 1f, v);
            case 2 -> new Vector3f(1f - u, 1f - v, 0f);
            case 3 -> new Vector3f(u, 1f - v, 1f);
            case 4 -> new Vector3f(0f, 1f - v, u);
            case 5 -> new Vector3f(1f, 1f - v, 1f - u);
            default -> throw new IllegalArgumentException("Unknown face " + face);
        };
    }

    private static boolean isFullFace(BakedQuad quad, Direction direction) {
        if (quad.direction() != direction) {
            return false;
        }
        int face = direction.ordinal();
        for (int corner = 0; corner < 4; corner++) {
            // A full face has a vertex at each of its four corners.
            Vector3fc wanted = point(face, corner >= 2 ? 1f : 0f,
                    corner == 1 || corner == 2 ? 1f : 0f);
            boolean present = false;
            for (int vertex = 0; vertex < 4; vertex++) {
                // A squared distance below 1e-6 means a vertex lies within 0.001 of the corner,
                // allowing float rounding from rotation.
                present |= quad.position(vertex).distanceSquared(wanted) < 1e-6f;
            }
            if (!present) {
                return false;
            }
        }
        return true;
    }

    private record Piece(
            Direction direction,
            List<BakedQuad> quads,
            Material.Baked particleMaterial,
            TriState ambientOcclusion,
            int materialFlags
    ) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction face) {
            // Quads come back only for the piece's own direction; every other face and the
            // unculled list are empty.
            return face == direction ? quads : List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            // DEFAULT counts as enabled, so only an explicit FALSE turns ambient occlusion off.
            return ambientOcclusion != TriState.FALSE;
        }
    }

    public record Unbaked(
            String kind,
            Identifier atlas,
            Identifier fallback,
            int seed,
            Variant.SimpleModelState rotation,
            String lay
    ) implements CustomUnbakedBlockStateModel {
        /**
         * Rejecting unknown kinds at decode time keeps Kind.valueOf in the constructor from
         * failing.
         */
        private static final Codec<String> KIND = Codec.STRING.validate(value ->
                Set.of("boards", "stone", "foliage", "column").contains(value)
                        ? DataResult.success(value)
                        : DataResult.error(() -> "Surface kind must be boards, stone, foliage or column"));
        private static final Codec<String> LAY = Codec.STRING.validate(value ->
                value.equals("along") || value.equals("across")
                        ? DataResult.success(value)
                        : DataResult.error(() -> "Surface lay must be along or across"));
        /**
         * lay may be omitted and defaults to along; rotation is read from the same map as the
         * other fields.
         */
        public static final MapCodec<Unbaked> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                KIND.fieldOf("kind").forGetter(Unbaked::kind),
                Identifier.CODEC.fieldOf("atlas").forGetter(Unbaked::atlas),
                Identifier.CODEC.fieldOf("fallback").forGetter(Unbaked::fallback),
                Codec.INT.fieldOf("seed").forGetter(Unbaked::seed),
                Variant.SimpleModelState.MAP_CODEC.forGetter(Unbaked::rotation),
                LAY.optionalFieldOf("lay", "along").forGetter(Unbaked::lay)
        ).apply(instance, Unbaked::new));

        @Override
        public MapCodec<? extends CustomUnbakedBlockStateModel> codec() {
            return CODEC;
        }

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            // Both models must be resolved before bake, which bakes a Variant for each.
            resolver.markDependency(atlas);
            resolver.markDependency(fallback);
        }

        @Override
        public BlockStateModel bake(ModelBaker baker) {
            // Only the fallback gets the state rotation; the atlas carrier is baked unrotated, as
            // it serves only as a source of sprites.
            return new SurfaceBlockModel(
                    new Variant(fallback, rotation).bake(baker),
                    new Variant(atlas).bake(baker),
                    kind, seed, lay.equals("across"));
        }
    }
}
