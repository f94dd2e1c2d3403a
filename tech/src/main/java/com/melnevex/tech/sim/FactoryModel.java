/*
 * Holds every site of a world in two levels of TreeMap, first by dimension name, then by site id.
 * It hands out site ids and advances lagging sites to a tick. It also reads and writes the whole
 * model in one versioned binary layout. The same catalog is kept on the model and pushed to every
 * site when it is replaced.
 */
package com.melnevex.tech.sim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/** A world's factories, keyed dimension, then site. */
public final class FactoryModel {

    // only this exact version is read; any other is rejected
    static final int VERSION = 2;

    /**
     * Not final, because catalog(fresh) swaps it at run time.
     */
    private Catalog catalog;
    // ordered maps keep iteration deterministic
    private final Map<String, Map<Long, Site>> dimensions = new TreeMap<>();
    /**
     * The next id newId will return; add and read keep it above every site id held.
     */
    private long nextId = 1;

    public FactoryModel(Catalog catalog) {
        this.catalog = catalog;
    }

    public Catalog catalog() {
        return catalog;
    }

    /** Install a fresh catalog on the model and every site. */
    public void catalog(Catalog fresh) {
        // Sets the model's field first, then installs the catalog on each site returned by
        // sites().
        catalog = fresh;
        for (Site site : sites()) {
            site.catalog(fresh);
        }
    }

    public long newId() {
        // Returns the current value, then increments it, so successive calls give 1, 2, 3 on a
        // fresh model.
        return nextId++;
    }

    public Site add(String dimension, Site site) {
        Map<Long, Site> sites = dimensions.computeIfAbsent(dimension, d -> new TreeMap<>());
        // A duplicate id in the same dimension throws and leaves the existing site in place. The
        // same id in a different dimension is allowed.
        if (sites.putIfAbsent(site.id(), site) != null) {
            throw new IllegalArgumentException("site " + site.id() + " twice in " + dimension);
        }
        // Adding site 10 while nextId is 3 raises nextId to 11, so a later newId cannot repeat an
        // added id.
        nextId = Math.max(nextId, site.id() + 1);
        return site;
    }

    public @Nullable Site remove(String dimension, long id) {
        Map<Long, Site> sites = dimensions.get(dimension);
        if (sites == null) {
            return null;
        }
        Site site = sites.remove(id);
        // An emptied dimension is dropped, so dimensions() lists only dimensions that still hold
        // sites.
        if (sites.isEmpty()) {
            dimensions.remove(dimension);
        }
        return site;
    }

    public List<Site> removeDimension(String dimension) {
        Map<Long, Site> sites = dimensions.remove(dimension);
        // Returns a copy of the removed sites, or an empty list when the dimension was absent.
        return sites == null ? List.of() : List.copyOf(sites.values());
    }

    public @Nullable Site site(String dimension, long id) {
        Map<Long, Site> sites = dimensions.get(dimension);
        return sites == null ? null : sites.get(id);
    }

    public List<Site> sites() {
        // Builds a new list on each call, in dimension-name order, then id order.
        List<Site> out = new ArrayList<>();
        for (Map<Long, Site> sites : dimensions.values()) {
            out.addAll(sites.values());
        }
        return out;
    }

    public Collection<Site> sites(String dimension) {
        Map<Long, Site> sites = dimensions.get(dimension);
        // Returns the map's live values view, not a copy.
        return sites == null ? List.of() : sites.values();
    }

    public List<String> dimensions() {
        return List.copyOf(dimensions.keySet());
    }

    /** Advance every site that is behind to a tick. */
    public void advance(long to) {
        for (Map<Long, Site> sites : dimensions.values()) {
            for (Site site : sites.values()) {
                // Sites already at or past the tick are left as they are.
                if (site.now() < to) {
                    site.advance(to);
                }
            }
        }
    }

    public void write(DataOutput out) throws IOException {
        // Layout: version int, nextId long, dimension count, then each dimension's name, its site
        // count and its sites.
        out.writeInt(VERSION);
        out.writeLong(nextId);
        out.writeInt(dimensions.size());
        for (Map.Entry<String, Map<Long, Site>> dim : dimensions.entrySet()) {
            out.writeUTF(dim.getKey());
            out.writeInt(dim.getValue().size());
            for (Site site : dim.getValue().values()) {
                site.write(out);
            }
        }
    }

    public static FactoryModel read(DataInput in, Catalog catalog) throws IOException {
        int version = in.readInt();
        if (version != VERSION) {
            throw new IOException("factory model version " + version + ", expected " + VERSION);
        }
        FactoryModel model = new FactoryModel(catalog);
        // Sites are added after nextId is read, so add raises nextId above any stored id that
        // exceeds it.
        model.nextId = in.readLong();
        int dims = in.readInt();
        for (int i = 0; i < dims; i++) {
            String dimension = in.readUTF();
            int n = in.readInt();
            for (int j = 0; j < n; j++) {
                // A repeated id within one dimension throws IllegalArgumentException from add, not
                // IOException.
                model.add(dimension, Site.read(in, catalog, Site.Mode.EVENTS));
            }
        }
        return model;
    }

    /** The whole model as bytes. */
    public byte[] toBytes() {
        try {
            var bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            // Wraps the checked IOException from write into an unchecked one.
            throw new UncheckedIOException(e);
        }
    }

    public static FactoryModel fromBytes(byte[] bytes, Catalog catalog) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)), catalog);
        } catch (IOException e) {
            // Truncated or mismatched bytes surface here as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
