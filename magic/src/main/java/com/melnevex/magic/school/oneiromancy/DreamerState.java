/*
 * Keeps each player's dream state in one immutable record, stored as a NeoForge data attachment
 * that is saved with MAP_CODEC and copied across death. Readers go through of, which gives EMPTY
 * when the player has no attachment yet. Every change is a read-modify-write: take the current
 * record, derive a new one with woke, spent, died, seen and the like, and store it with set. The
 * two residue lists hold at most MOST_RESIDUE entries, newest last, and a repeated entry moves to
 * the end instead of being stored twice.
 */
package com.melnevex.magic.school.oneiromancy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * What a dreamer carries between nights: when they last woke and whether it
 * was from a return, the deaths and the day's residue since the last dream,
 * whether they have dreamt at all, and a question put to the loom.
 *
 * @param nouns      things seen in the waking day
 * @param happenings things done or suffered in the waking day
 */
public record DreamerState(long lastWake, boolean lastReturn, int deaths, boolean firstDreamt,
        Optional<Question> question, List<String> nouns, List<String> happenings) {

    /** The most of each kind of residue kept. */
    public static final int MOST_RESIDUE = 12;

    /** A question put to the sleep loom: its kind, what it asks after, and when. */
    public record Question(String kind, String target, long asked) {
        /**
         * Only kind is required when decoding; a missing target decodes as the empty string and a
         * missing asked time as 0.
         */
        public static final Codec<Question> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("kind").forGetter(Question::kind),
                Codec.STRING.optionalFieldOf("target", "").forGetter(Question::target),
                Codec.LONG.optionalFieldOf("asked", 0L).forGetter(Question::asked)
        ).apply(i, Question::new));
    }

    /**
     * The value given to a player with no attachment, and the attachment's default: counters zero,
     * flags false, no question, empty residue.
     */
    public static final DreamerState EMPTY =
            new DreamerState(0, false, 0, false, Optional.empty(), List.of(), List.of());

    /**
     * Both lists are copied, so the record never shares a mutable list with a caller or with add.
     * List.copyOf throws NullPointerException on a null list or a null element, so such input
     * fails here.
     */
    public DreamerState {
        nouns = List.copyOf(nouns);
        happenings = List.copyOf(happenings);
    }

    /**
     * Every field is optional on decode and defaults to the same value as EMPTY, so stored data
     * that lacks any key still loads.
     */
    public static final MapCodec<DreamerState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("last_wake", 0L).forGetter(DreamerState::lastWake),
            Codec.BOOL.optionalFieldOf("last_return", false).forGetter(DreamerState::lastReturn),
            Codec.INT.optionalFieldOf("deaths", 0).forGetter(DreamerState::deaths),
            Codec.BOOL.optionalFieldOf("first_dreamt", false).forGetter(DreamerState::firstDreamt),
            Question.CODEC.optionalFieldOf("question").forGetter(DreamerState::question),
            Codec.STRING.listOf().optionalFieldOf("nouns", List.of()).forGetter(DreamerState::nouns),
            Codec.STRING.listOf().optionalFieldOf("happenings", List.of()).forGetter(DreamerState::happenings)
    ).apply(i, DreamerState::new));

    /**
     * Entries reach the game only after register hooks this register to the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** The dreamer's state, kept on the player through death. */
    public static final Supplier<AttachmentType<DreamerState>> ATTACHMENT = ATTACHMENTS.register("dreamer",
            () -> AttachmentType.builder(() -> EMPTY).serialize(MAP_CODEC).copyOnDeath().build());

    /**
     * Must be given the mod event bus during setup, before ATTACHMENT.get() is used.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /**
     * getExistingData does not create the attachment, so reading never attaches data to a player.
     */
    public static DreamerState of(Player player) {
        return player.getExistingData(ATTACHMENT).orElse(EMPTY);
    }

    /**
     * Replaces the whole attachment; a record derived with woke, died and the others has no effect
     * until it is passed here.
     */
    public static void set(ServerPlayer player, DreamerState state) {
        player.setData(ATTACHMENT, state);
    }

    /** Woke at {@code now}, from a return to the dream or not. */
    public DreamerState woke(long now, boolean returning) {
        return new DreamerState(now, returning, deaths, firstDreamt, question, nouns, happenings);
    }

    /** The night's dream is spent: the deaths and the day's residue go with it. */
    public DreamerState spent() {
        // Clears the deaths and both residue lists. The wake fields, firstDreamt and any pending
        // question survive, so a question stays until asking replaces it.
        return new DreamerState(lastWake, lastReturn, 0, firstDreamt, question, List.of(), List.of());
    }

    public DreamerState withFirstDreamt() {
        return new DreamerState(lastWake, lastReturn, deaths, true, question, nouns, happenings);
    }

    /**
     * Passing Optional.empty() clears the question.
     */
    public DreamerState asking(Optional<Question> question) {
        return new DreamerState(lastWake, lastReturn, deaths, firstDreamt, question, nouns, happenings);
    }

    public DreamerState died() {
        return new DreamerState(lastWake, lastReturn, deaths + 1, firstDreamt, question, nouns, happenings);
    }

    /** Remember a thing seen; the newest last, the oldest forgotten past the limit. */
    public DreamerState seen(String noun) {
        return new DreamerState(lastWake, lastReturn, deaths, firstDreamt, question, add(nouns, noun), happenings);
    }

    /** Remember a thing that happened. */
    public DreamerState happened(String happening) {
        return new DreamerState(lastWake, lastReturn, deaths, firstDreamt, question, nouns, add(happenings, happening));
    }

    /**
     * Returns the same list when the item is already newest. Otherwise it copies the list, removes
     * any earlier copy of the item, appends it and trims from the front. Example: with 12 nouns
     * a..l, seeing "c" gives 11 entries plus c at the end, so nothing is dropped; seeing a new "m"
     * gives 13, and "a" is dropped.
     */
    private static List<String> add(List<String> list, String item) {
        // Skipping the copy matters because repeated samples of the same place land here over and
        // over.
        if (!list.isEmpty() && list.getLast().equals(item)) return list;
        List<String> out = new ArrayList<>(list);
        out.remove(item);
        out.add(item);
        while (out.size() > MOST_RESIDUE) out.removeFirst();
        return out;
    }
}
