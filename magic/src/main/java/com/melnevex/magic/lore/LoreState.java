package com.melnevex.magic.lore;

import com.melnevex.magic.glyph.Glyph;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A caster's knowledge of magic, stored on the player.
 *
 * <h2>Grasp, not knowledge</h2>
 * Each glyph carries a grasp (0 → 1) of how well you understand it, kept by glyph id.
 * Alongside it are the glyph leans learned, the resonances found, and the hashes of the
 * sentences cast recently.
 */
public record LoreState(Map<String, Float> grasp, Set<String> learned, List<String> findings,
                        List<Integer> sentences) {

    public static final LoreState EMPTY = new LoreState(Map.of(), Set.of(), List.of(), List.of());

    /**
     * Memory for recently cast sentences is bounded: only the newest this many are kept,
     * and an older sentence cast again counts as new.
     */
    public static final int MAX_SENTENCES = 512;

    public LoreState {
        grasp = Map.copyOf(grasp);
        learned = Set.copyOf(learned);
        findings = List.copyOf(findings);
        // Keeps only the newest MAX_SENTENCES by dropping from the front, so the oldest sentences
        // are forgotten first. Example: 513 entries become the last 512.
        sentences = List.copyOf(sentences.size() > MAX_SENTENCES
                ? sentences.subList(sentences.size() - MAX_SENTENCES, sentences.size()) : sentences);
    }

    public float grasp(Glyph glyph) {
        return grasp.getOrDefault(glyph.id().toString(), 0F);
    }

    public boolean knows(Glyph glyph, Aspect aspect) {
        return learned.contains(key(glyph, aspect));
    }

    public boolean found(String id) {
        return findings.contains(id);
    }

    /** Whether this exact glyph sentence has been cast before. */
    public boolean cast(int sentence) {
        return sentences.contains(sentence);
    }

    public LoreState withGrasp(Glyph glyph, float value) {
        Map<String, Float> next = new java.util.HashMap<>(grasp);
        // Grasp is clamped into 0 to 1 whatever the caller passes.
        next.put(glyph.id().toString(), Math.clamp(value, 0F, 1F));
        return new LoreState(next, learned, findings, sentences);
    }

    /** Adds a learned lean; unchanged if it is already known. */
    public LoreState withLearned(Glyph glyph, Aspect aspect) {
        if (knows(glyph, aspect)) {
            return this;
        }
        // A linked set keeps learning order, but the copy in the constructor does not guarantee
        // order survives.
        Set<String> next = new LinkedHashSet<>(learned);
        next.add(key(glyph, aspect));
        return new LoreState(grasp, next, findings, sentences);
    }

    public LoreState withFinding(String id) {
        if (found(id)) {
            return this;
        }
        List<String> next = new ArrayList<>(findings);
        next.add(id);
        return new LoreState(grasp, learned, next, sentences);
    }

    public LoreState withSentence(int sentence) {
        if (cast(sentence)) {
            return this;
        }
        List<Integer> next = new ArrayList<>(sentences);
        // A new hash goes at the end, which is the newest end that the constructor trims against.
        next.add(sentence);
        return new LoreState(grasp, learned, findings, next);
    }

    public static String key(Glyph glyph, Aspect aspect) {
        // Used as the learned entry and in the Discovery messages; both must build it this same
        // way.
        return glyph.id() + "|" + aspect.id();
    }

    // ── persistence ───────────────────────────────────────────────────────────

    public static final MapCodec<LoreState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.FLOAT).optionalFieldOf("grasp", Map.of())
                    .forGetter(LoreState::grasp),
            Codec.STRING.listOf().optionalFieldOf("learned", List.of())
                    .forGetter(s -> List.copyOf(s.learned)),
            Codec.STRING.listOf().optionalFieldOf("findings", List.of())
                    .forGetter(LoreState::findings),
            Codec.INT.listOf().optionalFieldOf("sentences", List.of())
                    .forGetter(LoreState::sentences)
    ).apply(i, (grasp, learned, findings, sentences) ->
            new LoreState(grasp, new LinkedHashSet<>(learned), findings, sentences)));

    // The client copy carries no sentences.
    public static final StreamCodec<ByteBuf, LoreState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.FLOAT, 4096),
            s -> new HashMap<>(s.grasp),
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8192)),
            s -> List.copyOf(s.learned),
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(256)),
            LoreState::findings,
            (grasp, learned, findings) -> new LoreState(grasp, new LinkedHashSet<>(learned), findings, List.of()));
}
