/*
 * One doorway's saved state as an immutable record; withOpen and withLink return changed copies.
 * The codec writes the link only when it is present and reads a missing open flag as true.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * One doorway: its id, the dimension it stands in, its frame, the doorway it leads to (if linked)
 * and whether it is open.
 */
public record PortalEndpoint(Identifier id, ResourceKey<Level> dimension, PortalFrame frame,
	Optional<Identifier> link, boolean open) {
	public static final Codec<PortalEndpoint> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Identifier.CODEC.fieldOf("id").forGetter(PortalEndpoint::id),
		ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension").forGetter(PortalEndpoint::dimension),
		PortalFrame.CODEC.fieldOf("frame").forGetter(PortalEndpoint::frame),
		Identifier.CODEC.optionalFieldOf("link").forGetter(PortalEndpoint::link),
		Codec.BOOL.optionalFieldOf("open", true).forGetter(PortalEndpoint::open)
	).apply(instance, PortalEndpoint::new));

	/**
	 * An unlinked doorway holds Optional.empty(), never null; the codec supplies that value when
	 * the link field is missing.
	 */
	public PortalEndpoint {
		if (id == null || dimension == null || frame == null || link == null) {
			throw new IllegalArgumentException("portal endpoint fields must not be null");
		}
	}

	/**
	 * This does not check that the target still exists; PortalRegistry.partnerOf does that.
	 */
	public boolean isLinked() {
		return link.isPresent();
	}

	public Vec3d center() {
		return frame.center();
	}

	public PortalEndpoint withOpen(boolean open) {
		return new PortalEndpoint(id, dimension, frame, link, open);
	}

	public PortalEndpoint withLink(Optional<Identifier> link) {
		return new PortalEndpoint(id, dimension, frame, link, open);
	}
}
