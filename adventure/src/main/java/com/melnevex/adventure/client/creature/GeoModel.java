/*
 * Parses a creature's Bedrock geometry JSON into bone and cube records once, then builds model
 * layers from them on demand. load reads only the first geometry entry. layer turns the bones into
 * a part tree whose offsets are relative to each parent's pivot, flipping Bedrock's upward y into
 * the model's downward y about 24. baby gives the scaling that derives the baby layer from the
 * adult one. Rotated cubes become child parts of their bone, named after it with a _box suffix and
 * index. The parsed records are never modified, so layer can be called repeatedly, for example
 * with different inflate values for body and collar.
 */
package com.melnevex.adventure.client.creature;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.geom.builders.MeshTransformer;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * A creature's Bedrock geometry ({@code geo/creature/<id>.geo.json} on the classpath), parsed
 * once and turned into model layers: the body as authored, or inflated for the collar. Bones keep
 * their authored names, which is what {@link CreatureRig} and the models look parts up by.
 */
public final class GeoModel {

    /** Resolved from the classpath root, like the species geometry. */
    private static final String ROOT = "/assets/melnevex_adventure/geo/creature/";

    /** A baby is drawn at half size. */
    private static final float BABY_SCALE = 0.5F;

    /** Arrays are x, y, z in Bedrock space; a null rotation means an unturned cube. */
    private record Box(float[] origin, float[] size, int u, int v, float inflate, boolean mirror,
                       float[] pivot, @Nullable float[] rotation) {
    }

    /**
     * Pivot and rotation are Bedrock x, y, z, with rotation in degrees; both default to zeros when
     * the JSON omits them, and a null parent makes this a root bone.
     */
    private record Bone(String name, @Nullable String parent, float[] pivot, float[] rotation, List<Box> boxes) {
    }

    /**
     * Used only to name the creature in error messages.
     */
    private final String id;
    private final List<Bone> bones;
    /**
     * Taken from the geometry's description and handed to the layer, so cube UV offsets are
     * measured against this texture size.
     */
    private final int textureWidth;
    private final int textureHeight;

    private GeoModel(String id, List<Bone> bones, int textureWidth, int textureHeight) {
        this.id = id;
        this.bones = bones;
        this.textureWidth = textureWidth;
        this.textureHeight = textureHeight;
    }

    /** Reads and parses the geometry of creature {@code id}. */
    public static GeoModel load(String id) {
        final JsonObject geo;
        // The resource path is ROOT, then the id, then ".geo.json"; a missing file gives a null
        // stream, which is turned into an exception that names the creature.
        try (InputStream in = GeoModel.class.getResourceAsStream(ROOT + id + ".geo.json")) {
            if (in == null) {
                throw new IllegalStateException("No geometry for creature " + id);
            }
            // Only the first geometry entry of the file is read.
            geo = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (IOException e) {
            // I/O failures while reading are wrapped with the creature id, so the message says
            // which geometry failed.
            throw new IllegalStateException("Bad geometry for creature " + id, e);
        }
        JsonObject description = geo.getAsJsonObject("description");
        List<Bone> bones = new ArrayList<>();
        // Bones are stored in file order; layer resolves parents by name, so this order does not
        // matter.
        for (JsonElement b : geo.getAsJsonArray("bones")) {
            bones.add(bone(b.getAsJsonObject()));
        }
        return new GeoModel(id, bones,
                description.get("texture_width").getAsInt(),
                description.get("texture_height").getAsInt());
    }

    /** The parts as a layer, every cube grown by {@code inflate} on top of its own inflate. */
    public LayerDefinition layer(float inflate) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        Map<String, PartDefinition> parts = new HashMap<>();
        // The model-space pivot of each built bone, kept so a child's offset can be taken relative
        // to its parent's pivot.
        Map<String, float[]> pivots = new HashMap<>();

        // Bones may come in any order; each pass builds those whose parent is built.
        List<Bone> left = new ArrayList<>(bones);
        // Each outer pass builds every bone whose parent is already built. For example, if "head"
        // (parent "body") is listed before "body", head is skipped on pass one and built on pass
        // two.
        while (!left.isEmpty()) {
            int before = left.size();
            Iterator<Bone> it = left.iterator();
            while (it.hasNext()) {
                Bone bone = it.next();
                PartDefinition parent;
                float[] from;
                if (bone.parent() == null) {
                    parent = root;
                    // Root bones are offset from the origin, so their pose offset is simply their
                    // converted pivot.
                    from = new float[3];
                } else if (parts.containsKey(bone.parent())) {
                    parent = parts.get(bone.parent());
                    from = pivots.get(bone.parent());
                } else {
                    // The parent is not built yet, so this bone stays in the list for a later
                    // pass.
                    continue;
                }
                float[] at = java(bone.pivot());
                // A cube cannot turn, so each rotated cube gets a child part of its own, turned at
                // its pivot.
                CubeListBuilder cubes = CubeListBuilder.create();
                List<Box> turned = new ArrayList<>();
                for (Box box : bone.boxes()) {
                    if (box.rotation() != null) {
                        turned.add(box);
                    } else {
                        // Unturned cubes go straight onto the bone, placed relative to the bone's
                        // pivot.
                        add(cubes, box, at, inflate);
                    }
                }
                // The offset is this pivot minus the parent's. For example, a parent at model y 12
                // and a bone at Bedrock y 16 (model y 8) gives an offset of y -4, which is 4 units
                // up because model y points down.
                PartDefinition part = parent.addOrReplaceChild(bone.name(), cubes, pose(at, from, bone.rotation()));
                for (int i = 0; i < turned.size(); i++) {
                    Box box = turned.get(i);
                    float[] boxAt = java(box.pivot());
                    // Named by the bone and the cube's index among that bone's turned cubes, so
                    // the second turned cube of "tail" becomes "tail_box1". Its offset is taken
                    // from the bone's pivot, so it also follows the bone's own rotation.
                    part.addOrReplaceChild(bone.name() + "_box" + i,
                            add(CubeListBuilder.create(), box, boxAt, inflate), pose(boxAt, at, box.rotation()));
                }
                // Recorded once built, so later bones that name it as their parent can attach to
                // it.
                parts.put(bone.name(), part);
                pivots.put(bone.name(), at);
                it.remove();
            }
            // A pass that built nothing means some named parent never appears, or bones name each
            // other as parents, so further passes would loop forever.
            if (left.size() == before) {
                throw new IllegalStateException(id + ": parts with missing parents: "
                        + left.stream().map(Bone::name).toList());
            }
        }
        return LayerDefinition.create(mesh, textureWidth, textureHeight);
    }

    /** How a baby's layer is derived from the adult one. */
    public MeshTransformer baby() {
        // Every part is scaled uniformly by BABY_SCALE, so a baby keeps the adult's proportions at
        // half the size.
        return MeshTransformer.scaling(BABY_SCALE);
    }

    private static Bone bone(JsonObject b) {
        List<Box> boxes = new ArrayList<>();
        // A bone without a pivot turns about 0, 0, 0; a cube without one turns about its bone's.
        float[] pivot = floats(b, "pivot", new float[3]);
        if (b.has("cubes")) {
            for (JsonElement c : b.getAsJsonArray("cubes")) {
                JsonObject cube = c.getAsJsonObject();
                JsonArray uv = cube.getAsJsonArray("uv");
                // The uv array supplies a single pair of texture offsets. A cube without its own
                // pivot reuses its bone's pivot array as is.
                boxes.add(new Box(
                        floats(cube, "origin", new float[3]), floats(cube, "size", new float[3]),
                        uv.get(0).getAsInt(), uv.get(1).getAsInt(),
                        cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0.0F,
                        cube.has("mirror") && cube.get("mirror").getAsBoolean(),
                        floats(cube, "pivot", pivot), floats(cube, "rotation", null)));
            }
        }
        return new Bone(b.get("name").getAsString(),
                b.has("parent") ? b.get("parent").getAsString() : null,
                pivot, floats(b, "rotation", new float[3]), boxes);
    }

    /**
     * Reads the first three numbers of a JSON array as x, y, z. When the key is absent, the
     * fallback is returned as given; it is null for cube rotation, which marks an unturned cube.
     */
    private static float[] floats(JsonObject o, String key, float[] fallback) {
        if (!o.has(key)) return fallback;
        JsonArray a = o.getAsJsonArray(key);
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    /**
     * Adds one cube and returns the same builder, so the call can also fill a fresh builder for a
     * turned cube.
     */
    private static CubeListBuilder add(CubeListBuilder cubes, Box box, float[] at, float inflate) {
        // For example, a cube with origin y 0 and size y 4 under a pivot at Bedrock y 4 (model y
        // 20) starts at 24 - 4 - 20 = 0 and extends 4 down. It spans model 20 to 24, which is
        // Bedrock 4 down to 0, and its growth is its own inflate plus the layer's.
        float[] o = box.origin(), s = box.size();
        // y is flipped, so the box's top in Bedrock becomes its lowest y here.
        return cubes.texOffs(box.u(), box.v()).mirror(box.mirror())
                .addBox(o[0] - at[0], 24.0F - (o[1] + s[1]) - at[1], o[2] - at[2], s[0], s[1], s[2],
                        new CubeDeformation(box.inflate() + inflate));
    }

    /**
     * The offset is at relative to from. The degrees are converted to radians axis by axis, with
     * no change of sign.
     */
    private static PartPose pose(float[] at, float[] from, float[] degrees) {
        return PartPose.offsetAndRotation(at[0] - from[0], at[1] - from[1], at[2] - from[2],
                degrees[0] * Mth.DEG_TO_RAD, degrees[1] * Mth.DEG_TO_RAD, degrees[2] * Mth.DEG_TO_RAD);
    }

    private static float[] java(float[] bedrock) {
        // Flips y about 24: Bedrock 24 becomes 0 here, and Bedrock 0 becomes 24.
        return new float[]{bedrock[0], 24.0F - bedrock[1], bedrock[2]};
    }
}
