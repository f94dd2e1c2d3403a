/*
 * Client-side state of the portal network, kept in insertion-ordered maps so that `endpoints()`
 * and `catalog()` list entries in the order the last update gave them. Readiness is a set of
 * dimension ids pruned whenever the catalog is replaced. Drawing resources are made lazily per
 * doorway through the factory, and are closed when a link update drops that doorway or when
 * `clear` runs. Both generations start at `Long.MIN_VALUE`, so the first update of each kind is
 * always applied.
 */
package com.melnevex.portals.client;

import com.melnevex.portals.dim.DimensionDefinition;
import com.melnevex.portals.portal.PortalEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * What the client knows of the portal network: the dimension catalog, every doorway the server
 * announced, which dimensions are ready, and the per-doorway drawing resources.
 *
 * <p>Catalog and link updates carry a generation; an update older than the last one applied is
 * ignored, so a late packet cannot roll the state back.
 */
public final class PortalClientWorlds<T> {
    /**
     * Called with the doorway id by `computeIfAbsent` the first time that doorway's resources are
     * asked for.
     */
    private final Function<Identifier, PortalWorldResources<T>> resourceFactory;
    private long catalogGeneration = Long.MIN_VALUE;
    private long linkGeneration = Long.MIN_VALUE;
    private final Map<Identifier, DimensionDefinition> catalog = new LinkedHashMap<>();
    private final Map<Identifier, PortalEndpoint> endpoints = new LinkedHashMap<>();
    private final Set<Identifier> ready = new HashSet<>();
    private final Map<Identifier, PortalWorldResources<T>> resources = new HashMap<>();
    private @Nullable ResourceKey<Level> currentDimension;

    public PortalClientWorlds(Function<Identifier, PortalWorldResources<T>> resourceFactory) {
        this.resourceFactory = resourceFactory;
    }

    /** Replaces the catalog unless {@code generation} is older than the one applied. */
    public boolean applyCatalog(long generation, List<DimensionDefinition> dimensions) {
        // The comparison is strict, so an equal generation applies again: after 5 has been
        // applied, another 5 is accepted and a 4 is refused.
        if (generation < catalogGeneration) return false;
        catalogGeneration = generation;
        catalog.clear();
        // If the list repeats an id, the later definition wins.
        for (DimensionDefinition d : dimensions) catalog.put(d.id(), d);
        // Readiness only stands for dimensions still in the catalog.
        ready.retainAll(catalog.keySet());
        return true;
    }

    /**
     * Replaces the doorways unless {@code generation} is older than the one applied. Resources of
     * doorways that are gone are closed.
     */
    public boolean applyLinks(long generation, List<PortalEndpoint> list) {
        if (generation < linkGeneration) return false;
        linkGeneration = generation;
        endpoints.clear();
        for (PortalEndpoint e : list) endpoints.put(e.id(), e);
        // Removing through the iterator lets closed entries be dropped during the walk without a
        // `ConcurrentModificationException`.
        for (var it = resources.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            if (!endpoints.containsKey(entry.getKey())) {
                entry.getValue().close();
                it.remove();
            }
        }
        return true;
    }

    /**
     * Returns a copy, so a caller's list does not change when a later link update replaces the
     * map.
     */
    public List<PortalEndpoint> endpoints() {
        return List.copyOf(endpoints.values());
    }

    public Optional<PortalEndpoint> endpoint(Identifier id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    /** The doorway linked to {@code id}, if both are known. */
    public Optional<PortalEndpoint> partnerOf(Identifier id) {
        PortalEndpoint e = endpoints.get(id);
        // Empty when the doorway is unknown or unlinked, or when its partner's id is not among the
        // known endpoints.
        if (e == null || e.link().isEmpty()) return Optional.empty();
        return Optional.ofNullable(endpoints.get(e.link().get()));
    }

    /** The doorways in one dimension. */
    public List<PortalEndpoint> in(ResourceKey<Level> dimension) {
        List<PortalEndpoint> out = new ArrayList<>();
        for (PortalEndpoint e : endpoints.values()) if (e.dimension().equals(dimension)) out.add(e);
        return out;
    }

    public List<DimensionDefinition> catalog() {
        return List.copyOf(catalog.values());
    }

    public Optional<DimensionDefinition> definition(Identifier dimension) {
        return Optional.ofNullable(catalog.get(dimension));
    }

    /**
     * The id is not checked against the catalog; readiness for an uncatalogued id lasts only until
     * the next `applyCatalog` prunes it.
     */
    public void markReady(Identifier dimension) {
        ready.add(dimension);
    }

    public boolean isReady(Identifier dimension) {
        return ready.contains(dimension);
    }

    public void setCurrentDimension(ResourceKey<Level> dimension) {
        currentDimension = dimension;
    }

    public @Nullable ResourceKey<Level> currentDimension() {
        return currentDimension;
    }

    /** The drawing resources of a doorway, made on first use. */
    public PortalWorldResources<T> resources(Identifier portal) {
        // Resources made for an id that is not among the endpoints are closed by the next link
        // update.
        return resources.computeIfAbsent(portal, resourceFactory);
    }

    public long catalogGeneration() {
        return catalogGeneration;
    }

    public long linkGeneration() {
        return linkGeneration;
    }

    /** Forgets everything and closes every resource; the next updates are accepted whatever their generation. */
    public void clear() {
        // Each resource is closed before the map is emptied, so none are lost unclosed.
        for (PortalWorldResources<T> r : resources.values()) r.close();
        resources.clear();
        catalog.clear();
        endpoints.clear();
        ready.clear();
        currentDimension = null;
        catalogGeneration = Long.MIN_VALUE;
        linkGeneration = Long.MIN_VALUE;
    }
}
