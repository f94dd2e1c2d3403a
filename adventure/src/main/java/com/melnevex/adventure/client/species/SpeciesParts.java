package com.melnevex.adventure.client.species;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnevex.adventure.species.Species;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Builds the species parts from the Bedrock geometry files shipped in the mod's assets, and
 * mounts them on the player mesh for the slim or wide arm shape.
 *
 * Bedrock measures y upward from the feet, the Java model downward from 24, so every y is
 * taken off 24.
 */
public final class SpeciesParts {

	/**
	 * The leading slash resolves the path from the classpath root rather than this class's
	 * package.
	 */
	private static final String ROOT = "/assets/melnevex_adventure/geo/species/";

	/** Bones the player mesh already has; they are reused rather than built. */
	private static final Set<String> PLAYER_BONES = Set.of("head", "body", "right_arm", "left_arm");

	/** The model layer the parts for one body and one arm are filed under. */
	public static ModelLayerLocation layer(final Species species, final boolean slim) {
		return layer(species, 0, slim);
	}

	/** The model layer for one body, in a coat, wearing one arm. */
	public static ModelLayerLocation layer(final Species species, final int coat, final boolean slim) {
		return new ModelLayerLocation(
			Identifier.fromNamespaceAndPath("melnevex_adventure", "species/" + geometry(species, coat)),
			slim ? "slim" : "wide");
	}

	/**
	 * Which geometry a coat is worn on. A construct in coat 3 has a geometry file of its own.
	 */
	private static String geometry(final Species species, final int coat) {
		// Compared after normalizing the coat, so any coat that normalizes to 3 uses that
		// geometry. Every other species, and every other construct coat, uses the species id.
		return (species == Species.CONSTRUCT && species.normalizeCoat(coat) == 3) ? "construct_sweet" : species.id();
	}

	/**
	 * The texture for one species in one coat.
	 */
	public static Identifier texture(final Species species, final int coat) {
		return Identifier.fromNamespaceAndPath("melnevex_adventure",
			"textures/entity/species/" + species.id() + "_" + species.normalizeCoat(coat) + ".png");
	}

	/**
	 * All arrays are x, y, z in Bedrock space, with y still upward. Rotations are in degrees; a
	 * null rotation means an unturned cube.
	 */
	private record Box(float[] origin, float[] size, int u, int v, float inflate, boolean mirror,
					   @Nullable float[] pivot, @Nullable float[] rotation) {
	}

	/**
	 * Parent is null only for top-level bones, which are accepted only when they are player bones.
	 */
	private record Bone(String name, @Nullable String parent, float[] pivot, float[] rotation, List<Box> boxes) {
	}

	/** The layer definition of one body's parts, for one arm of it, ready to be entered into
	 * the model layer registry and baked from there. */
	public static LayerDefinition create(final Species species, final boolean slim) {
		return create(species, 0, slim);
	}

	/** The layer definition of one body's parts, in one coat, for one arm of it, ready to be entered into
	 * the model layer registry and baked from there. */
	public static LayerDefinition create(final Species species, final int coat, final boolean slim) {
		final JsonObject geo;

		try (final InputStream in = SpeciesParts.class.getResourceAsStream(
			ROOT + geometry(species, coat) + ".geo.json")) {
			if (in == null) {
				throw new IllegalStateException("No parts for species " + species.id() + " (run scripts/generate_species_assets.py)");
			}

			// Only the first geometry entry of the file is read.
			geo = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
		} catch (final IOException e) {
			throw new IllegalStateException("Bad parts for species " + species.id(), e);
		}

		final JsonObject description = geo.getAsJsonObject("description");

		final List<Bone> bones = new ArrayList<>();
		for (final JsonElement b : geo.getAsJsonArray("bones")) {
			bones.add(bone(b.getAsJsonObject()));
		}

		final MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, slim);
		final PartDefinition root = mesh.getRoot().clearRecursively();

		final Map<String, PartDefinition> parts = new HashMap<>();
		final Map<String, float[]> pivots = new HashMap<>();

		//bones left out, so that whatever hangs off them is left out too
		final Set<String> skipped = new HashSet<>();

		//parts made for the other arm width are left out
		final String otherWidth = slim ? "_wide" : "_slim";

		//bones are built once their parent is built; each pass must place at least one
		final List<Bone> left = new ArrayList<>(bones);
		// Bones may come in any order in the file. Each pass removes what it can place, so the
		// loop ends either when all are placed or when a pass places none.
		while (!left.isEmpty()) {
			final int before = left.size();

			final Iterator<Bone> it = left.iterator();
			while (it.hasNext()) {
				final Bone bone = it.next();

				// Player bones are taken from the mesh as they are; only their pivot is recorded,
				// so their children can be offset from it.
				if (PLAYER_BONES.contains(bone.name())) {
					parts.put(bone.name(), root.getChild(bone.name()));
					pivots.put(bone.name(), java(bone.pivot()));
					it.remove();
					continue;
				}

				if (bone.parent() == null) {
					throw new IllegalStateException(species.id() + ": part " + bone.name() + " hangs from nothing");
				}

				// A skipped bone also skips its whole subtree. A child visited before its parent
				// is skipped waits, and is dropped on a later pass.
				if (skipped.contains(bone.parent()) || bone.name().endsWith(otherWidth)) {
					skipped.add(bone.name());
					it.remove();
					continue;
				}

				// The parent is not built yet; the bone stays for a later pass.
				if (!parts.containsKey(bone.parent())) continue;

				final float[] from = pivots.get(bone.parent());
				final float[] at = java(bone.pivot());

				//a cube cannot turn, so each rotated cube is set in a child part of its own,
				//placed at the cube's pivot and turned there
				final CubeListBuilder cubes = CubeListBuilder.create();
				final List<Box> turned = new ArrayList<>();
				for (final Box box : bone.boxes()) {
					if (box.rotation() != null) {
						turned.add(box);
					} else {
						add(cubes, box, at);
					}
				}

				// Offsets are relative to the parent's pivot. A parent at Bedrock y 0 (24 here)
				// and a bone at Bedrock y 4 (20 here) give an offset of -4.
				final PartDefinition part = parts.get(bone.parent()).addOrReplaceChild(
					bone.name(), cubes, pose(at, from, bone.rotation()));

				for (int i = 0; i < turned.size(); i++) {
					final Box box = turned.get(i);
					final float[] boxAt = java(box.pivot());
					// Suffixes count only the rotated boxes, starting at "_box0".
					part.addOrReplaceChild(bone.name() + "_box" + i,
						add(CubeListBuilder.create(), box, boxAt), pose(boxAt, at, box.rotation()));
				}

				parts.put(bone.name(), part);
				pivots.put(bone.name(), at);
				it.remove();
			}

			if (left.size() == before) {
				throw new IllegalStateException(species.id() + ": parts with missing parents: "
					+ left.stream().map(Bone::name).toList());
			}
		}

		return LayerDefinition.create(mesh,
			description.get("texture_width").getAsInt(),
			description.get("texture_height").getAsInt());
	}

	private static Bone bone(final JsonObject b) {
		final List<Box> boxes = new ArrayList<>();
		// A bone without a pivot turns about 0, 0, 0.
		final float[] pivot = floats(b, "pivot", new float[3]);

		//a cube may have its own pivot; without one it turns about the bone's
		if (b.has("cubes")) {
			for (final JsonElement c : b.getAsJsonArray("cubes")) {
				final JsonObject cube = c.getAsJsonObject();
				final JsonArray uv = cube.getAsJsonArray("uv");

				boxes.add(new Box(
					floats(cube, "origin", null), floats(cube, "size", null),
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

	private static float[] floats(final JsonObject o, final String key, @Nullable final float[] fallback) {
		if (!o.has(key)) return fallback;

		final JsonArray a = o.getAsJsonArray(key);
		// Only the first three numbers are read.
		return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
	}

	private static CubeListBuilder add(final CubeListBuilder cubes, final Box box, final float[] at) {
		final float[] o = box.origin(), s = box.size();

		//y is flipped, so the box's top in Bedrock becomes its lowest y here
		return cubes.texOffs(box.u(), box.v()).mirror(box.mirror())
			.addBox(o[0] - at[0], 24.0F - (o[1] + s[1]) - at[1], o[2] - at[2], s[0], s[1], s[2],
				new CubeDeformation(box.inflate()));
	}

	private static PartPose pose(final float[] at, final float[] from, final float[] degrees) {
		return PartPose.offsetAndRotation(at[0] - from[0], at[1] - from[1], at[2] - from[2],
			degrees[0] * Mth.DEG_TO_RAD, degrees[1] * Mth.DEG_TO_RAD, degrees[2] * Mth.DEG_TO_RAD);
	}

	private static float[] java(final float[] bedrock) {
		// Flips y about 24: Bedrock 24 becomes 0 here, and Bedrock 0 becomes 24.
		return new float[]{bedrock[0], 24.0F - bedrock[1], bedrock[2]};
	}

	private SpeciesParts() {
	}
}
