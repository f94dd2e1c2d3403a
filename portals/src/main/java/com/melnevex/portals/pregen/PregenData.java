/*
 * Holds the pregeneration jobs keyed by dimension, along with the gen-ahead on/off flag, as world
 * saved data read and written through a codec. Both fields are optional on load: no jobs gives an
 * empty map and no flag gives true. Changes made through the live jobs map are saved only after
 * touch() marks the data dirty.
 */
package com.melnevex.portals.pregen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The registry of pregeneration jobs, one per dimension, and the gen-ahead
 * setting, persisted with the world.
 */
public final class PregenData extends SavedData {
    /**
     * On encode the jobs are copied out in map order. On decode, a missing list yields no jobs and
     * a missing gen_ahead yields true.
     */
    static final Codec<PregenData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            PregenJob.CODEC.listOf().optionalFieldOf("jobs", List.of())
                    .forGetter(d -> List.copyOf(d.jobs.values())),
            Codec.BOOL.optionalFieldOf("gen_ahead", true).forGetter(d -> d.genAhead)
    ).apply(instance, PregenData::new));

    /**
     * When the world has no saved entry, the no-argument constructor supplies a fresh instance
     * with gen-ahead on.
     */
    public static final SavedDataType<PregenData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("melnevex_portals", "pregen"),
            PregenData::new,
            CODEC);

    /**
     * If the loaded list repeats a dimension, the later job replaces the earlier one but keeps the
     * earlier position in iteration order.
     */
    private final Map<Identifier, PregenJob> jobs = new LinkedHashMap<>();
    /** Whether gen-ahead runs at all: the committed command setting. */
    private boolean genAhead;

    public PregenData() {
        this(List.of(), true);
    }

    private PregenData(List<PregenJob> jobs, boolean genAhead) {
        for (PregenJob job : jobs) this.jobs.put(job.dimension(), job);
        this.genAhead = genAhead;
    }

    /**
     * This is the live map, so edits through it do not mark the data dirty on their own.
     */
    public Map<Identifier, PregenJob> jobs() { return jobs; }

    public boolean genAhead() { return genAhead; }

    /**
     * Marking the data dirty makes the new flag part of the next world save.
     */
    public void setGenAhead(boolean on) {
        genAhead = on;
        setDirty();
    }

    public void touch() {
        setDirty();
    }
}
