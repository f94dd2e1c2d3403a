/*
 * Holds one player's species progress as an immutable record: species, coat, omen, waking flags
 * and times, skill and technique cooldowns, specialization and a free-form data tag. MAP_CODEC
 * stores it by named field, and each missing field falls back to the same value that NEW holds.
 * STREAM_CODEC sends it over the network by fixed field order. Every instance, decoded ones
 * included, passes through the compact constructor, which fixes up the coat and a null tag. The
 * with* methods and unwoken return new instances, and withData edits a copy of the tag, never the
 * held one.
 */
package com.melnevex.adventure.species;

import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.waking.Omen;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A player's persisted species state: species, coat, omen, specialization, cooldowns and free-form data.
 */
public record SpeciesState(
        String species, int coat, String omen, boolean called, long wokeAt, boolean offered,
        long skillReadyAt, String spec, long specSince, long techniqueReadyAt, CompoundTag data) {

    /**
     * An all-default state whose values match what MAP_CODEC returns for an empty map.
     */
    public static final SpeciesState NEW = new SpeciesState(
            "", 0, "", false, 0L, false, 0L, "", 0L, 0L, new CompoundTag());

    /**
     * Keys inside the free-form data tag rather than record components; they are read back through
     * getInt and getLong and written through withData.
     */
    public static final String SKILL_ACTIVE_UNTIL = "skill_active_until";
    public static final String SKILL_CHARGE_START = "skill_charge_start";
    public static final String SKILL_CHARGE_TICKS = "skill_charge_ticks";
    public static final String TECHNIQUE_ACTIVE_UNTIL = "technique_active_until";

    /**
     * Every field is optional and falls back to its default when absent.
     */
    public static final MapCodec<SpeciesState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("species", "").forGetter(SpeciesState::species),
            Codec.INT.optionalFieldOf("coat", 0).forGetter(SpeciesState::coat),
            Codec.STRING.optionalFieldOf("omen", "").forGetter(SpeciesState::omen),
            Codec.BOOL.optionalFieldOf("called", false).forGetter(SpeciesState::called),
            Codec.LONG.optionalFieldOf("woke_at", 0L).forGetter(SpeciesState::wokeAt),
            Codec.BOOL.optionalFieldOf("offered", false).forGetter(SpeciesState::offered),
            Codec.LONG.optionalFieldOf("skill_ready_at", 0L).forGetter(SpeciesState::skillReadyAt),
            Codec.STRING.optionalFieldOf("spec", "").forGetter(SpeciesState::spec),
            Codec.LONG.optionalFieldOf("spec_since", 0L).forGetter(SpeciesState::specSince),
            Codec.LONG.optionalFieldOf("technique_ready_at", 0L).forGetter(SpeciesState::techniqueReadyAt),
            CompoundTag.CODEC.optionalFieldOf("data", new CompoundTag()).forGetter(SpeciesState::data)
    ).apply(i, (species, coat, omen, called, wokeAt, offered, skillReadyAt, spec, specSince, techniqueReadyAt, data) ->
            new SpeciesState(species, coat, omen, called, wokeAt, offered, skillReadyAt, spec, specSince, techniqueReadyAt, data)));

    /**
     * The reader lambda must read fields in exactly the order the writer writes them, so adding or
     * moving a component means changing both sides together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeciesState> STREAM_CODEC = StreamCodec.of(
            (buf, s) -> {
                buf.writeUtf(s.species);
                buf.writeVarInt(s.coat);
                buf.writeUtf(s.omen);
                buf.writeBoolean(s.called);
                buf.writeVarLong(s.wokeAt);
                buf.writeBoolean(s.offered);
                buf.writeVarLong(s.skillReadyAt);
                buf.writeUtf(s.spec);
                buf.writeVarLong(s.specSince);
                buf.writeVarLong(s.techniqueReadyAt);
                // The tag is written last, matching the final read in the decoder.
                ByteBufCodecs.COMPOUND_TAG.encode(buf, s.data);
            },
            buf -> new SpeciesState(buf.readUtf(), buf.readVarInt(), buf.readUtf(), buf.readBoolean(), buf.readVarLong(),
                    buf.readBoolean(), buf.readVarLong(), buf.readUtf(), buf.readVarLong(), buf.readVarLong(),
                    ByteBufCodecs.COMPOUND_TAG.decode(buf))
    );

    /**
     * Runs for every construction path, including both codecs. If the species id resolves to no
     * species, the coat is forced to 0; otherwise that species normalizes it. A null tag becomes
     * an empty one, so getInt, getLong and withData never see null.
     */
    public SpeciesState {
        Species s = Species.byId(species);
        coat = s == null ? 0 : s.normalizeCoat(coat);
        data = data == null ? new CompoundTag() : data;
    }

    public Species speciesOrNull() { return Species.byId(species); }

    public Omen omenOrNull() { return Omen.byId(omen); }

    public Specialization specOrNull() { return Specialization.byId(spec); }

    /**
     * A player counts as woken only while the stored species id resolves to a Species.
     */
    public boolean woken() { return speciesOrNull() != null; }

    /**
     * Records the waking: wokeAt becomes now, offered becomes true and the skill cooldown resets
     * to 0, while the spec fields and data carry over. A null species or omen throws
     * NullPointerException on id().
     */
    public SpeciesState withSpecies(Species s, int coat, Omen omen, boolean called, long now) {
        return new SpeciesState(s.id(), coat, omen.id(), called, now, true, 0L, spec, specSince, techniqueReadyAt, data);
    }

    /**
     * Clears the species, coat, omen, called flag, wake time and skill cooldown. It keeps offered
     * as true and leaves the spec fields and data unchanged.
     */
    public SpeciesState unwoken() {
        return new SpeciesState("", 0, "", false, 0L, true, 0L, spec, specSince, techniqueReadyAt, data);
    }

    public SpeciesState withOffered() {
        return new SpeciesState(species, coat, omen, called, wokeAt, true, skillReadyAt, spec, specSince, techniqueReadyAt, data);
    }

    /**
     * The constructor still normalizes nextCoat against the current species, so the stored coat
     * may differ from the argument.
     */
    public SpeciesState withCoat(int nextCoat) {
        return new SpeciesState(species, nextCoat, omen, called, wokeAt, offered, skillReadyAt, spec, specSince, techniqueReadyAt, data);
    }

    public SpeciesState withSkillReadyAt(long tick) {
        return new SpeciesState(species, coat, omen, called, wokeAt, offered, tick, spec, specSince, techniqueReadyAt, data);
    }

    /**
     * A null specialization stores an empty id, but specSince is still set to now and the given
     * technique cooldown is still applied.
     */
    public SpeciesState withSpec(Specialization s, long now, long techniqueReadyAt) {
        return new SpeciesState(species, coat, omen, called, wokeAt, offered, skillReadyAt,
                s == null ? "" : s.id(), now, techniqueReadyAt, data);
    }

    public SpeciesState withTechniqueReadyAt(long tick) {
        return new SpeciesState(species, coat, omen, called, wokeAt, offered, skillReadyAt, spec, specSince, tick, data);
    }

    /**
     * The consumer receives a copy, so this instance's tag stays unchanged and only the returned
     * state carries the edit.
     */
    public SpeciesState withData(Consumer<CompoundTag> edit) {
        CompoundTag copy = data.copy();
        edit.accept(copy);
        return new SpeciesState(species, coat, omen, called, wokeAt, offered, skillReadyAt, spec, specSince, techniqueReadyAt, copy);
    }

    /**
     * Returns fallback when the key is absent.
     */
    public int getInt(String key, int fallback) { return data.getIntOr(key, fallback); }

    public long getLong(String key, long fallback) { return data.getLongOr(key, fallback); }
}
