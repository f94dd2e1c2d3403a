/*
 * Holds every doorway of a server in insertion order, keyed by id, along with the counter for new
 * ids. Links are kept symmetric: link and unlink update both ends, and remove clears links that
 * pointed at the removed doorway. Every mutator synchronises on the registry. An Openings index of
 * the cells inside open doorways is built lazily and dropped on put and remove. link and unlink
 * leave it in place, since it reads only the open flag, dimension and frame.
 */
package com.melnevex.portals.portal;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Every doorway of one server, by id, in the order they were added, with the links between them.
 * Changed on the server thread; {@link #openings()} may be read from any thread.
 */
public final class PortalRegistry {
	/**
	 * Missing fields load as an empty registry with a counter of 1; saving next_id keeps the
	 * counter from starting over after a restart.
	 */
	public static final Codec<PortalRegistry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		PortalEndpoint.CODEC.listOf().optionalFieldOf("endpoints", List.of()).forGetter(PortalRegistry::all),
		Codec.LONG.optionalFieldOf("next_id", 1L).forGetter(registry -> registry.nextId)
	).apply(instance, PortalRegistry::new));

	private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();
	private long nextId;
	/** Rebuilt after each change; null until first asked for. */
	private volatile Openings openings;

	public PortalRegistry() {
		this(List.of(), 1L);
	}

	private PortalRegistry(List<PortalEndpoint> saved, long nextId) {
		for (PortalEndpoint endpoint : saved) {
			endpoints.put(endpoint.id(), endpoint);
		}
		// A saved counter of zero or below is raised to 1.
		this.nextId = Math.max(1L, nextId);
	}

	public synchronized List<PortalEndpoint> all() {
		// This returns a copy, so callers can keep it while the registry changes.
		return List.copyOf(endpoints.values());
	}

	public synchronized boolean isEmpty() {
		return endpoints.isEmpty();
	}

	/** The doorways standing in {@code dimension}, in the order they were added. */
	public synchronized List<PortalEndpoint> in(ResourceKey<Level> dimension) {
		List<PortalEndpoint> out = new ArrayList<>();
		for (PortalEndpoint endpoint : endpoints.values()) {
			if (endpoint.dimension().equals(dimension)) out.add(endpoint);
		}
		return out;
	}

	public synchronized Optional<PortalEndpoint> get(Identifier id) {
		return Optional.ofNullable(id == null ? null : endpoints.get(id));
	}

	/** The doorway {@code id} leads to, when it is linked and that doorway exists. */
	public synchronized Optional<PortalEndpoint> partnerOf(Identifier id) {
		// Optional.map turns a missing partner into empty, so a link to a removed id yields
		// nothing.
		return get(id).flatMap(PortalEndpoint::link).map(endpoints::get);
	}

	/** A fresh id no doorway has used. */
	public synchronized Identifier allocateId() {
		Identifier id;
		do {
			// Ids already in use are skipped: with portal_5 loaded and the counter at 5, this
			// returns portal_6 and leaves the counter at 7.
			id = Identifier.fromNamespaceAndPath("melnevex_portals", "portal_" + nextId++);
		} while (endpoints.containsKey(id));
		return id;
	}

	/** Adds or replaces a doorway. */
	public synchronized void put(PortalEndpoint endpoint) {
		endpoints.put(endpoint.id(), endpoint);
		openings = null;
	}

	/** Removes a doorway; a doorway linked to it is left unlinked. */
	public synchronized Optional<PortalEndpoint> remove(Identifier id) {
		PortalEndpoint removed = endpoints.remove(id);
		if (removed == null) {
			return Optional.empty();
		}
		// The loop iterates over a copy because it writes back into the same map.
		for (PortalEndpoint other : List.copyOf(endpoints.values())) {
			if (other.link().filter(id::equals).isPresent()) {
				endpoints.put(other.id(), other.withLink(Optional.empty()));
			}
		}
		openings = null;
		return Optional.of(removed);
	}

	/** Links two existing doorways both ways; false when either is missing or they are the same. */
	public synchronized boolean link(Identifier first, Identifier second) {
		PortalEndpoint a = endpoints.get(first);
		PortalEndpoint b = endpoints.get(second);
		if (a == null || b == null || first.equals(second)) {
			return false;
		}
		// Clearing both sides first also frees any former partners, so linking A to B while A was
		// linked to C leaves C unlinked.
		unlink(first);
		unlink(second);
		// Both doorways are read again because unlink has replaced the records still held in a and
		// b.
		endpoints.put(first, endpoints.get(first).withLink(Optional.of(second)));
		endpoints.put(second, endpoints.get(second).withLink(Optional.of(first)));
		return true;
	}

	/** Drops the link of {@code id} and the partner's link back to it. */
	public synchronized void unlink(Identifier id) {
		PortalEndpoint endpoint = endpoints.get(id);
		if (endpoint == null) {
			return;
		}
		endpoint.link().map(endpoints::get).ifPresent(partner -> {
			// The partner is cleared only if it still points back, so a one-sided link from
			// elsewhere is left alone.
			if (partner.link().filter(id::equals).isPresent()) {
				endpoints.put(partner.id(), partner.withLink(Optional.empty()));
			}
		});
		endpoints.put(id, endpoint.withLink(Optional.empty()));
	}

	/** The blocks inside open doorways, per dimension. */
	public Openings openings() {
		// Double-checked locking: the volatile read lets threads skip the lock once the index is
		// built, and the second read inside the lock stops two threads from both building it.
		Openings current = openings;
		if (current == null) {
			synchronized (this) {
				current = openings;
				if (current == null) {
					current = Openings.of(endpoints.values());
					openings = current;
				}
			}
		}
		return current;
	}

	/** An immutable index of the block cells inside open doorways. */
	public static final class Openings {
		private final Map<ResourceKey<Level>, LongSet> cells;

		private Openings(Map<ResourceKey<Level>, LongSet> cells) {
			this.cells = cells;
		}

		static Openings of(Iterable<PortalEndpoint> endpoints) {
			Map<ResourceKey<Level>, LongSet> cells = new HashMap<>();
			for (PortalEndpoint endpoint : endpoints) {
				if (!endpoint.open()) continue;
				LongSet set = cells.computeIfAbsent(endpoint.dimension(), key -> new LongOpenHashSet());
				PortalFrame frame = endpoint.frame();
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
				for (Vec3d c : frame.corners()) {
					// The box around the corners is grown by one cell on each side, so that no
					// cell whose centre could pass the test below is missed.
					minX = Math.min(minX, (int) Math.floor(c.x()) - 1);
					minY = Math.min(minY, (int) Math.floor(c.y()) - 1);
					minZ = Math.min(minZ, (int) Math.floor(c.z()) - 1);
					maxX = Math.max(maxX, (int) Math.floor(c.x()) + 1);
					maxY = Math.max(maxY, (int) Math.floor(c.y()) + 1);
					maxZ = Math.max(maxZ, (int) Math.floor(c.z()) + 1);
				}
				for (int x = minX; x <= maxX; x++) {
					for (int y = minY; y <= maxY; y++) {
						for (int z = minZ; z <= maxZ; z++) {
							// A cell is inside when its centre lies within the aperture and within half
							// a block of the plane.
							Vec3d local = frame.localOf(new Vec3d(x + 0.5, y + 0.5, z + 0.5));
							// Strict bounds leave out cells centred exactly on an edge. For an
							// upright frame with origin (9, 64, 20.5), width 3 and height 3, cell
							// (9, 64, 20) sits at local (1/6, 1/6, 0) and is inside.
							if (local.x() > 0 && local.x() < 1 && local.y() > 0 && local.y() < 1
								&& Math.abs(local.z()) < 0.5) {
								set.add(BlockPos.asLong(x, y, z));
							}
						}
					}
				}
			}
			return new Openings(cells);
		}

		/** Whether the block at {@code pos} lies inside an open doorway of {@code dimension}. */
		public boolean interior(ResourceKey<Level> dimension, BlockPos pos) {
			LongSet set = cells.get(dimension);
			// A dimension with no open doorway has no set, which reads as false.
			return set != null && set.contains(pos.asLong());
		}
	}
}
